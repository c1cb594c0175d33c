/*
 * Runs a calling client from one singleton. init chains an HTTP login, a login-info fetch, a push
 * WebSocket and SIP registration in the native layer, and each step starts only from the success
 * callback of the step before it. After that, the agent, number and call methods use the stored
 * LoginInfo and the native layer, while native events are turned into CallStateListener calls. All
 * session state lives in this object, so init must run before anything that reads config, storage
 * or the agent id. logout clears the session but keeps config and the call listener.
 */
package com.welberen.callsdk

import android.app.Application
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welberen.callsdk.bean.AgentConfig
import com.welberen.callsdk.bean.DisplayNumber
import com.welberen.callsdk.bean.LoginInfo
import com.welberen.callsdk.bean.NumberGroupListResponse
import com.welberen.callsdk.bean.SipParams
import com.welberen.callsdk.config.SDKConfig
import com.welberen.callsdk.constant.CallEvent
import com.welberen.callsdk.constant.ErrorCode
import com.welberen.callsdk.http.HttpManager
import com.welberen.callsdk.impl.NativeCallInterfaceImpl
import com.welberen.callsdk.listener.AgentConfigListener
import com.welberen.callsdk.listener.CallEventCallback
import com.welberen.callsdk.listener.CallStateListener
import com.welberen.callsdk.listener.DisplayNumberListListener
import com.welberen.callsdk.listener.InitListener
import com.welberen.callsdk.listener.LoginListener
import com.welberen.callsdk.listener.NumberGroupListListener
import com.welberen.callsdk.listener.OnResponseListener
import com.welberen.callsdk.socket.AppSocketManager
import com.welberen.callsdk.socket.websocket.WebSocketHandler
import com.welberen.callsdk.socket.websocket.WebSocketManager
import com.welberen.callsdk.utils.HttpParser
import com.welberen.callsdk.utils.Loger
import com.welberen.callsdk.utils.SPUtils
import com.welberen.callsdk.utils.SocketConnectionState

import org.json.JSONObject

/**
 * SDK 入口：登录初始化、坐席配置、外呼与通话控制。所有回调都在主线程调用。
 */
object CallSDK {

    private const val TAG = "CallSDK"

    private val gson = Gson()
    /**
     * There is one native call layer for the life of the process; startNative initializes it again
     * on each init, and stopNative only unInitializes it after a successful registration.
     */
    private val nativeCall: NativeCallInterface = NativeCallInterfaceImpl()

    /**
     * Set by init and never cleared afterwards; getConfig throws until init has run.
     */
    private var config: SDKConfig? = null
    /**
     * Filled from the login-info response; it is null before login and after logout, and agentId
     * treats null as not logged in.
     */
    private var loginInfo: LoginInfo? = null
    /**
     * Replaced by every makeCall and read when each native event is delivered, so events that
     * arrive before the first makeCall reach no listener.
     */
    private var callStateListener: CallStateListener? = null
    /**
     * Holds the id returned by the native makeCall; it is cleared on release or failure, and
     * hangupCall then falls back to asking the native layer.
     */
    private var currentCallId: String? = null
    /**
     * True only after a REGISTER_OK since the last stop; it gates both the pending init
     * continuation and stopNative.
     */
    private var nativeStarted = false

    fun getConfig(): SDKConfig = config ?: throw IllegalStateException("CallSDK.init has not been called")

    fun getLoginInfo(): LoginInfo? = loginInfo

    /**
     * 登录：cloudConfig → loginPre → login → loginInfo → 推送长连接 → SIP 注册，全部成功后 onInitSuccess
     */
    fun init(application: Application, sdkConfig: SDKConfig, listener: InitListener) {
        // Stored before any request, because startNative later reads logSetting from it.
        config = sdkConfig
        sdkConfig.logSetting?.let { Loger.setConfig(it) }
        // Storage has to be ready before the socket and SIP steps read their host, token and SIP
        // info from it.
        SPUtils.init(application)
        val http = HttpManager.getInstance()
        http.updateBaseUrl(sdkConfig.baseUrl)
        // Every failure path of the chain goes through this lambda, which posts onInitFailed to
        // the main thread; more than one step can call it.
        val fail = { code: Int, msg: String -> main { listener.onInitFailed(code, msg) } }

        // The chain continues only on login success; a login failure passes the server's code and
        // message straight to the listener.
        http.login(sdkConfig.imCid, sdkConfig.imCPwd, null, object : LoginListener {
            override fun onSuccess() {
                // The body's data field is parsed into LoginInfo; a parse error is caught by
                // response and reported with ErrorCode.UNKNOWN.
                http.getLoginInfo(response({ body ->
                    loginInfo = gson.fromJson(HttpParser.getData(body), LoginInfo::class.java)
                    // The continuations are nested: the push socket's open starts the native
                    // layer, and the first successful registration posts onInitSuccess.
                    connectPushSocket(listener, fail) { startNative(application, fail) { main { listener.onInitSuccess() } } }
                }) { fail(ErrorCode.UNKNOWN, it) })
            }

            override fun onFailed(errorCode: Int, errorMsg: String) {
                fail(errorCode, errorMsg)
            }
        })
    }

    /** 踢下线通知交给建立这条连接的会话的 listener */
    private fun connectPushSocket(listener: InitListener, fail: (Int, String) -> Unit, next: () -> Unit) {
        // On success the host and token are read back from storage under WS_HOST and wsToken, not
        // from the response body.
        HttpManager.getInstance().getWsToken(response({
            val url = SPUtils.getString("WS_HOST", "")
            // A missing or empty host ends init with a failure before any connection is attempted.
            if (url.isEmpty()) {
                fail(ErrorCode.UNKNOWN, "没有推送服务器地址")
                return@response
            }
            // This flag tells a failed connect apart from a later drop: only a close that comes
            // before any open fails init.
            var opened = false
            // The variable is captured so that onClose can check whether this connection is still
            // the one the app socket manager holds.
            var socket: WebSocketManager? = null
            // The connection is registered under the app key, which closes any earlier push
            // connection; a host H and token T give the URL H?wsToken=T.
            socket = WebSocketHandler.connect(AppSocketManager.APPSOCKETKEY, url + "?wsToken=" + SPUtils.getString("wsToken", ""),
                object : WebSocketManager.Listener {
                    override fun onOpen() {
                        // Marks the connection as usable and clears any earlier kick before the
                        // native step starts; this runs on the socket client's thread.
                        opened = true
                        SocketConnectionState.IS_SOCKET_CONNECTED = true
                        AppSocketManager.getInstance().setKicked(false)
                        AppSocketManager.getInstance().setLogin(true)
                        next()
                    }

                    override fun onMessage(message: String) {
                        // Only a JSON message whose type field equals kick has an effect; it sets
                        // the kicked flag and notifies the listener of the init that opened this
                        // socket.
                        if (JSONObject(message).optString("type") == "kick") {
                            AppSocketManager.getInstance().setKicked(true)
                            main { listener.onKicked() }
                        }
                    }

                    override fun onClose(code: Int, reason: String?, remote: Boolean) {
                        // 被新连接替换掉的旧连接不再改动连接状态
                        if (AppSocketManager.getInstance().appSocketClient === socket) {
                            SocketConnectionState.IS_SOCKET_CONNECTED = false
                            AppSocketManager.getInstance().setLogin(false)
                        }
                        // A close after a successful open only updates the state above, because
                        // init has already moved past this step.
                        if (!opened) {
                            fail(ErrorCode.UNKNOWN, "推送连接失败: ${reason ?: code}")
                        }
                    }
                })
        }) { fail(ErrorCode.UNKNOWN, it) })
    }

    /**
     * 启动原生通话层：取 SIP 参数后注册，注册结果经 CallEvent.REGISTER 回来
     */
    private fun startNative(application: Application, fail: (Int, String) -> Unit, next: () -> Unit) {
        // Releases a layer registered by an earlier init, so registration starts again from
        // scratch.
        stopNative()
        HttpManager.getInstance().getWebRtcInfo(response({
            // The stored SIP info may wrap the parameters in a sip object or be the parameters
            // itself; both shapes are parsed into SipParams.
            val data = SPUtils.getString("webRtcSipInfo", "")
            val sip = JSONObject(data).optJSONObject("sip")
            val sipParams = gson.fromJson(sip?.toString() ?: data, SipParams::class.java)
            nativeCall.init(application)
            nativeCall.setAudioContext(application)
            nativeCall.setCallBackParams(object : CallEventCallback {
                override fun onCallEvent(event: Int, id: String?, message: ByteArray?, state: Int): Any? {
                    // Until REGISTER_OK arrives, each REGISTER event settles the pending init: OK
                    // sets nativeStarted and continues, while any other state goes to fail as the
                    // error code. After that, REGISTER events only reach onNativeEvent.
                    if (event == CallEvent.REGISTER && !nativeStarted) {
                        nativeStarted = state == CallEvent.REGISTER_OK
                        if (nativeStarted) next() else fail(state, "SIP 注册失败")
                    }
                    // Every event, including a REGISTER already handled above, is also forwarded
                    // to the call listener; a null id becomes an empty string.
                    onNativeEvent(event, id ?: "", message, state)
                    return null
                }
            })
            // A nonzero result is treated as failure and stops the chain here.
            if (nativeCall.initialize() != 0) {
                fail(ErrorCode.UNKNOWN, "通话模块初始化失败")
                return@response
            }
            // The native log level and trace flag follow the same LogConfig that Loger uses.
            config?.logSetting?.let {
                nativeCall.setLogLevel(it.level)
                nativeCall.setTraceFlag(it.traceFlag)
            }
            // A zero result means the outcome arrives later as a REGISTER event through the
            // callback set above.
            if (nativeCall.connectToCCP(sipParams) != 0) {
                fail(ErrorCode.UNKNOWN, "SIP 注册失败")
            }
        }) { fail(ErrorCode.UNKNOWN, it) })
    }

    /** 注销并释放已启动的原生通话层；未启动时什么也不做 */
    private fun stopNative() {
        if (nativeStarted) {
            nativeCall.unInitialize()
            nativeStarted = false
        }
    }

    /**
     * Delivery is posted to the main thread and the listener is read only at that point, so a
     * makeCall made in between decides which listener gets the event.
     */
    private fun onNativeEvent(event: Int, callId: String, message: ByteArray?, state: Int) = main {
        val listener = callStateListener
        when (event) {
            // A REGISTER with any state other than REGISTER_OK is reported as a disconnect.
            CallEvent.REGISTER -> if (state == CallEvent.REGISTER_OK) listener?.onConnected() else listener?.onDisconnected()
            CallEvent.UNREGISTER -> listener?.onDisconnected()
            CallEvent.CALL_INCOMING -> listener?.onIncomingCall(callId)
            CallEvent.CALL_PROCEEDING -> listener?.onCallProceeding(callId)
            CallEvent.CALL_ALERTING -> listener?.onCallAlerting(callId)
            CallEvent.CALL_ANSWERED -> listener?.onCallAnswered(callId)
            CallEvent.CALL_RELEASED -> {
                // Clearing the id first means a later hangupCall asks the native layer for the
                // current call instead.
                currentCallId = null
                listener?.onCallReleased(state, callId)
            }
            CallEvent.CALL_FAILED -> {
                currentCallId = null
                // The failure reason is decoded from the message bytes as UTF-8; a missing message
                // gives an empty reason.
                listener?.onCallFailed(callId, state, message?.toString(Charsets.UTF_8) ?: "")
            }
            // Only the first byte is used, taken as a char code, so byte 53 gives '5'; a null or
            // empty message reports nothing.
            CallEvent.DTMF_RECEIVED -> message?.firstOrNull()?.let { listener?.onDtmfReceived(callId, it.toInt().toChar()) }
        }
    }

    /**
     * 退出：关闭推送长连接，注销并释放原生通话层，清除会话
     */
    fun logout() {
        // The socket is closed and the flags are reset here directly, without waiting for onClose.
        WebSocketHandler.close(AppSocketManager.APPSOCKETKEY)
        SocketConnectionState.IS_SOCKET_CONNECTED = false
        AppSocketManager.getInstance().setLogin(false)
        // Unregisters only if registration had succeeded.
        stopNative()
        currentCallId = null
        loginInfo = null
        // Wipes every stored value, including the host, token and SIP info that the next init
        // reads; config stays set.
        SPUtils.clear()
    }

    fun getAgentConfig(listener: AgentConfigListener) {
        // With no agent id, the failure is posted and no request is made; the callback still
        // arrives after this method returns.
        val agentId = agentId() ?: return main { listener.onFailed("未登录") }
        HttpManager.getInstance().getFullAgent(agentId, agentConfigResponse(listener))
    }

    fun updateAgentSelectNumber(selectNumber: String, listener: AgentConfigListener) {
        val agentId = agentId() ?: return main { listener.onFailed("未登录") }
        HttpManager.getInstance().updateAgentSelectNumber(agentId, selectNumber, agentConfigResponse(listener))
    }

    fun updateAgentNumberGroupById(numberGroupId: String, listener: AgentConfigListener) {
        val agentId = agentId() ?: return main { listener.onFailed("未登录") }
        HttpManager.getInstance().updateAgentNumberGroupById(agentId, numberGroupId, agentConfigResponse(listener))
    }

    fun updateAgentNumberGroupByName(numberGroupName: String?, listener: AgentConfigListener) {
        val agentId = agentId() ?: return main { listener.onFailed("未登录") }
        // A null or empty group name is refused locally, after the login check.
        if (numberGroupName.isNullOrEmpty()) {
            return main { listener.onFailed("号码组名称为空") }
        }
        HttpManager.getInstance().updateAgentNumberGroupByName(agentId, numberGroupName, agentConfigResponse(listener))
    }

    fun queryDisplayNumberList(listener: DisplayNumberListListener) {
        HttpManager.getInstance().queryDisplayNumberList(response({ body ->
            val type = object : TypeToken<List<DisplayNumber>>() {}.type
            // An empty data field makes Gson return null, which is passed on as a null list.
            val numbers: List<DisplayNumber>? = gson.fromJson(HttpParser.getData(body), type)
            main { listener.onSuccess(numbers) }
        }) { main { listener.onFailed(it) } })
    }

    fun queryNumberGroupList(page: Int, pageSize: Int, listener: NumberGroupListListener) {
        HttpManager.getInstance().queryNumberGroupList(page, pageSize, response({ body ->
            val groups = gson.fromJson(HttpParser.getData(body), NumberGroupListResponse::class.java)
            main { listener.onSuccess(groups) }
        }) { main { listener.onFailed(it) } })
    }

    /**
     * 外呼：先查黑名单，再做风险查询，都通过后由原生层呼出
     */
    fun makeCall(phoneNumber: String, userData: JSONObject?, listener: CallStateListener) {
        // The listener is stored before the checks so that native events for this call reach it;
        // it also stays the listener for all later events.
        callStateListener = listener
        val http = HttpManager.getInstance()
        // Every refusal or error in this method arrives as onCallFailed with an empty call id and
        // ErrorCode.UNKNOWN, carrying the server or parse message.
        val fail = { msg: String -> main { listener.onCallFailed("", ErrorCode.UNKNOWN, msg) } }
        // Each step starts only from the previous request's success: first the blacklist check,
        // then the risk query, then the native dial.
        http.checkBlackNumList(phoneNumber, response({
            http.riskQuery(phoneNumber, response({
                // userData is sent as its JSON text, or as null when absent; an exception here is
                // caught by response and reported through fail.
                val callId = nativeCall.makeCall(phoneNumber, userData?.toString())
                if (callId.isNullOrEmpty()) {
                    fail("呼叫失败")
                } else {
                    currentCallId = callId
                }
            }, fail))
        }, fail))
    }

    fun hangupCall() {
        // Prefers the id from makeCall, then the native layer's current call; when neither exists
        // it does nothing.
        val callId = currentCallId ?: nativeCall.getCurrentCall() ?: return
        nativeCall.releaseCall(callId, 0)
    }

    fun getMuteStatus(): Boolean = nativeCall.getMuteStatus()

    fun openMute(mute: Boolean) {
        nativeCall.setMute(mute)
    }

    fun isLoudSpeakerOn(): Boolean = nativeCall.getLoudsSpeakerStatus()

    fun openLoudSpeaker(open: Boolean) {
        nativeCall.enableLoudsSpeaker(open)
    }

    fun sendDTMF(dtmf: String) {
        // Only the first character is sent, so "12" sends '1', and an empty string sends nothing;
        // the call id may be null if no call from makeCall is active.
        val code = dtmf.firstOrNull() ?: return
        nativeCall.sendDTMF(currentCallId, code)
    }

    /**
     * Returns null when not logged in, when the agent or its id is missing, or when the id is
     * empty.
     */
    private fun agentId(): String? = loginInfo?.agent?._id?.takeIf { it.isNotEmpty() }

    /**
     * Shared by the three agent methods; it parses the data field into AgentConfig and posts the
     * result or the failure text.
     */
    private fun agentConfigResponse(listener: AgentConfigListener) = response({ body ->
        val agentConfig = gson.fromJson(HttpParser.getData(body), AgentConfig::class.java)
        main { listener.onSuccess(agentConfig) }
    }) { main { listener.onFailed(it) } }

    /**
     * Adapts an HTTP listener to two lambdas. A null body becomes an empty string and a null
     * failure text becomes a default message. Any exception thrown by the success lambda, such as
     * a JSON or Gson error, is logged and sent down the failure path.
     */
    private fun response(onSuccess: (String) -> Unit, onFailed: (String) -> Unit) = object : OnResponseListener {
        override fun onSuccess(responseStr: String?) {
            try {
                onSuccess(responseStr ?: "")
            } catch (e: Exception) {
                Loger.eTag(TAG, "解析响应失败: ${e.message}")
                onFailed("解析响应失败: ${e.message}")
            }
        }

        override fun onFailed(failStr: String?) {
            onFailed(failStr ?: "请求失败")
        }
    }

    /**
     * Always posts, even when already on the main thread, so every callback runs after the calling
     * method has returned.
     */
    private fun main(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
