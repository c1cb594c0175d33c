/*
 * Wraps one shared OkHttpClient to call the platform's REST endpoints without blocking and reports
 * each outcome to an OnResponseListener or LoginListener. Every request passes through logRequest
 * before it is enqueued. Each callback reads the body once, logs it with logResponse, and then
 * decides success from the HTTP status together with a JSON success flag. The methods share two
 * pieces of state: the volatile baseUrl, which getCloudConfig may replace, and SPUtils, where
 * performLogin stores the session values that getAuthHeaders later reads. Login runs as a chain:
 * getCloudConfig, then loginInner, then performLogin, then getLoginInfo, with each step started
 * from the previous step's callback.
 */
package com.welberen.callsdk.http

import com.welberen.callsdk.CallSDK
import com.welberen.callsdk.constant.ErrorCode
import com.welberen.callsdk.listener.LoginListener
import com.welberen.callsdk.listener.OnResponseListener
import com.welberen.callsdk.utils.DeviceUtils
import com.welberen.callsdk.utils.HttpParser
import com.welberen.callsdk.utils.Loger
import com.welberen.callsdk.utils.LoginHelper
import com.welberen.callsdk.utils.SPUtils

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer

import org.json.JSONException
import org.json.JSONObject

/**
 * HTTP 请求管理类
 * 负责所有 HTTP 网络请求的管理
 */
internal class HttpManager private constructor() {
    
    /**
     * Holds the lazily created singleton, so every caller shares one client, one baseUrl and one
     * connection pool.
     */
    companion object {
        /**
         * 单例实例
         */
        @Volatile
        private var instance: HttpManager? = null
        
        /**
         * 获取单例实例
         * @return HttpManager 实例
         */
        internal fun getInstance(): HttpManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists.
            // The second null check inside synchronized stops two threads that both saw null from
            // building two managers.
            return instance ?: synchronized(this) {
                // The instance is assigned inside the lock before it is returned, so a later
                // caller's fast path sees the same object.
                instance ?: HttpManager().also { instance = it }
            }
        }
    }
    
    /**
     * JSON 格式媒体类型
     */
    private val jsonMediaType by lazy {
        // A parse failure here throws on first use of jsonMediaType, which happens in
        // createJsonBody or as logRequest's fallback content type, rather than letting a null
        // media type reach RequestBody.create.
        MediaType.parse("application/json; charset=utf-8") 
            ?: throw IllegalStateException("Failed to parse MediaType")
    }
    
    /**
     * 响应体中会话字段的值，记录日志时不输出明文
     */
    private val sessionValueInBody = Regex("(\"(?:sessionId|loginToken)\"\\s*:\\s*\")[^\"]*")
    
    /**
     * 请求基础地址
     */
    @Volatile
    internal var baseUrl = CallSDK.getConfig().baseUrl
        /**
         * The setter is private, so outside code can change the address only through
         * updateBaseUrl. getCloudConfig assigns the field directly. Every endpoint method reads
         * baseUrl when it builds its URL, so a change affects only requests built afterwards.
         */
        private set
    
    /**
     * 更新 baseUrl
     * @param newBaseUrl 新的 baseUrl
     */
    internal fun updateBaseUrl(newBaseUrl: String) {
        // Requests that were already built keep the old address. Only calls made after this
        // assignment use the new one.
        baseUrl = newBaseUrl
        Loger.iTag("HttpManager", "BaseUrl updated to: $baseUrl")
    }
    
    /**
     * OkHttpClient 实例
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    
    /**
     * 获取通用请求头
     * @return Headers 对象
     */
    private fun getAuthHeaders(): Headers {
        // The values are read from SPUtils on every call rather than cached. Tokens saved by
        // performLogin therefore reach the very next authorized request. Before any login the
        // defaults apply: empty logintoken and sessionid values, and a clienttype of 2.
        val loginToken = SPUtils.getString("loginToken", "")
        val sessionId = SPUtils.getString("sessionId", "")
        val clientType = SPUtils.getInt("clientType", 2)
        
        // Request.Builder.headers replaces the whole header set, so these five headers are the
        // only ones an authorized request starts with. OkHttp adds transport headers such as
        // Content-Type for the body when the request is sent.
        val headers = Headers.Builder()
            .add("Connection", "keep-alive")
            .add("logintoken", loginToken)
            .add("sessionid", sessionId)
            .add("clienttype", clientType.toString())
            .add("Accept-Language", "zh-CN")
            .build()
        
        return headers
    }
    
    /**
     * 构建 GET 请求
     * @param url 请求 URL
     * @return Request 对象
     */
    private fun buildGetRequest(url: String): Request {
        // Used for authorized GET endpoints such as getWebRtcInfo, getLoginInfo, getWsToken,
        // queryDisplayNumberList and getFullAgent.
        val request = Request.Builder()
            .url(url)
            .headers(getAuthHeaders())
            .get()
            .build()
        return request
    }
    
    /**
     * 构建 POST 请求
     * @param url 请求 URL
     * @param body 请求体
     * @return Request 对象
     */
    private fun buildPostRequest(url: String, body: RequestBody): Request {
        // Used for authorized POST endpoints. The body always comes from createJsonBody in this
        // class, so it is sent as JSON.
        val request = Request.Builder()
            .url(url)
            .headers(getAuthHeaders())
            .post(body)
            .build()
        return request
    }
    
    /**
     * 构建不带授权的 GET 请求
     * @param url 请求 URL
     * @return Request 对象
     */
    private fun buildGetRequestWithoutAuth(url: String): Request {
        // Used before a session exists, by getCloudConfig and by loginInner's public-key request,
        // so no session headers are attached.
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        return request
    }
    
    /**
     * 构建不带授权的 POST 请求
     * @param url 请求 URL
     * @param body 请求体
     * @return Request 对象
     */
    private fun buildPostRequestWithoutAuth(url: String, body: RequestBody): Request {
        // Only performLogin uses this, because the login call itself is what produces the session
        // values.
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()
        return request
    }

    /**
     * 记录接口请求信息
     * @param request OkHttp 请求对象
     * @param tag 接口标识，用于日志区分
     * @return 可能重新构建的新请求对象（如果从 Buffer 恢复了请求体）
     */
    private fun logRequest(request: Request, tag: String = ""): Request {
        // Each endpoint's tag is appended to a fixed prefix, so logs from one endpoint can be
        // filtered. With the default empty tag the prefix stands alone.
        val finalTag = "CallSDK-HttpManager-$tag"
        val url = request.url().toString()
        val method = request.method()
        
        // 记录请求头（授权信息不输出明文）
        val headersBuilder = StringBuilder()
        val headers = request.headers()
        // Headers are flattened into one string as name-value pairs separated by commas. A header
        // with several values produces one pair per value.
        for (name in headers.names()) {
            val values = headers.values(name)
            for (value in values) {
                if (headersBuilder.isNotEmpty()) {
                    headersBuilder.append(", ")
                }
                // The comparison ignores case, so both session headers are always shown as ***
                // whatever case they were added in. Every other header value is logged as-is.
                val shownValue = if (name.equals("logintoken", true) || name.equals("sessionid", true)) "***" else value
                headersBuilder.append("$name: $shownValue")
            }
        }
        
        // 记录请求体
        var bodyString = "null"
        // If there is no body, or reading it fails, the original request is returned unchanged.
        var newRequest = request
        val requestBody = request.body()
        if (requestBody != null) {
            try {
                val buffer = Buffer()
                // The body is written into an in-memory buffer and then decoded as UTF-8 for the
                // log. For the JSON bodies built by createJsonBody this gives back the exact text
                // that was sent.
                requestBody.writeTo(buffer)
                bodyString = buffer.readUtf8()
                // 如果请求体可以读取，重新构建请求对象（因为 RequestBody 只能读取一次）
                // 保持原始的 Content-Type，如果没有则使用默认的 JSON 类型
                val mediaType = requestBody.contentType() ?: jsonMediaType
                // The body is rebuilt from the text just read, so the returned request carries the
                // same content. Callers must enqueue the returned request rather than the one they
                // passed in.
                val newRequestBody = RequestBody.create(mediaType, bodyString)
                // newBuilder keeps the URL and headers. Only the method and body are replaced.
                newRequest = request.newBuilder()
                    .method(method, newRequestBody)
                    .build()
            } catch (e: Exception) {
                Loger.eTag(finalTag, "读取请求体失败: ${e.message}")
                // When reading fails, the error is logged separately and only a placeholder
                // appears in the request log line. The original request is still returned and
                // sent.
                bodyString = "读取失败"
            }
        }
        
        // The Headers part is left out entirely for requests with no headers, such as those from
        // the WithoutAuth builders.
        val headersInfo = if (headersBuilder.isNotEmpty()) ", Headers: {$headersBuilder}" else ""
        Loger.iTag(finalTag, "Request: URL: $url, Method: $method$headersInfo, Request Body: $bodyString")
        
        // Every endpoint method sends this returned request.
        return newRequest
    }

    /**
     * 记录接口返回信息
     * 注意：由于 ResponseBody 的 string() 方法只能调用一次，如果需要使用响应体，
     * 建议先读取响应体字符串，然后再调用此方法传递预读取的字符串。
     * 本方法主要用于记录响应基本信息（URL、状态码、状态信息等）
     * @param response OkHttp 响应对象
     * @param responseBody 预读取的响应体字符串（如果为 null，则不会读取响应体以避免重复读取错误）
     * @param tag 接口标识，用于日志区分
     */
    private fun logResponse(response: Response, responseBody: String?, tag: String = "") {
        val finalTag = "CallSDK-HttpManager-$tag"
        // Session values inside the body are masked before logging. For example,
        // {"sessionId":"abc","loginToken":"x"} is logged as
        // {"sessionId":"***","loginToken":"***"}. The regex keeps the key, colon and opening quote
        // through $1 and replaces only the characters up to the next quote. A null body is logged
        // as the word null.
        val responseBodyStr = responseBody?.replace(sessionValueInBody, "$1***") ?: "null"
        val statusCode = response.code()
        val statusMessage = response.message()
        // The URL comes from response.request(), so it reflects the request OkHttp actually sent.
        Loger.iTag(finalTag, "Response: URL: ${response.request().url()}, Status Code: $statusCode, Status Message: $statusMessage, Response Body: $responseBodyStr")
    }
    
    /**
     * 执行请求并处理结果
     * @param request Request 对象
     * @param listener 响应监听器
     * @param tag 接口标识，用于日志区分
     */
    private fun executeRequest(request: Request, listener: OnResponseListener, tag: String = "") {
        // 记录请求信息，并获取可能重新构建的请求对象
        val loggedRequest = logRequest(request, tag)
        
        // The call is asynchronous. Both callbacks run on an OkHttp dispatcher thread, not the
        // caller's thread, so listeners must switch threads themselves when they touch UI.
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "请求失败: ${e.message}")
                // On a network failure, listener.onFailed receives only the exception message,
                // which may be null.
                listener.onFailed(e.message)
            }
            
            // logResponse is called here without a tag, so these responses are logged under the
            // bare prefix, not under the tag given to executeRequest.
            override fun onResponse(call: Call, response: Response) {
                // 先读取响应体（只能读取一次）
                val responseBody = response.body()?.string()
                
                // 记录响应信息
                logResponse(response, responseBody)
                
                // Success needs three things: a 2xx status, a non-null body, and
                // HttpParser.getSuccess reporting success on that body. The listener then receives
                // the full raw body, not an extracted data field.
                if (response.isSuccessful && responseBody != null) {
                    // 检查响应是否成功
                    if (HttpParser.getSuccess(responseBody)) {
                        listener.onSuccess(responseBody)
                    } else {
                        // An application-level failure passes on the server's message as extracted
                        // by HttpParser.getMessage.
                        val errorMsg = HttpParser.getMessage(responseBody)
                        listener.onFailed(errorMsg)
                    }
                } else {
                    // For non-2xx statuses or a missing body, only the status code is reported.
                    listener.onFailed("请求失败: ${response.code()}")
                }
            }
        })
    }
    
    /**
     * 创建 JSON 请求体
     * @param json JSONObject
     * @return RequestBody
     */
    private fun createJsonBody(json: JSONObject): RequestBody {
        // Every JSON body built by the endpoint methods goes through here. The text is the
        // JSONObject's compact serialization.
        return RequestBody.create(jsonMediaType, json.toString())
    }
    
    /**
     * 登录流程：先获取云端配置，再执行登录
     * @param username 用户名
     * @param password 密码
     * @param passwordPk 公钥（可选，如果提供则跳过获取公钥步骤）
     * @param listener 登录监听器
     */
    internal fun login(username: String, password: String?, passwordPk: String?, listener: LoginListener) {
        // 第一步：调用 getCloudConfig 获取云端配置并更新 baseUrl
        getCloudConfig(username, object : OnResponseListener {
            // loginInner is started only after getCloudConfig succeeds, so the loginPre and login
            // URLs use the baseUrl that getCloudConfig may just have replaced.
            override fun onSuccess(responseStr: String?) {
                // getCloudConfig 成功后，继续执行原有的登录逻辑
                loginInner(username, password, passwordPk, listener)
            }

            // Failures of the cloud config step are always reported as ErrorCode.UNKNOWN, with a
            // default message when the failure text is null.
            override fun onFailed(failStr: String?) {
                listener.onFailed(ErrorCode.UNKNOWN, failStr ?: "获取云配置失败")
            }
        })
    }
    
    /**
     * 获取云端配置信息
     * GET /api/platform/public/cloudConfig?accountName={accountName}
     * 如果用户名包含 "@"，则取 @ 后面的字符串作为 accountName，否则使用用户名本身
     * @param username 用户名
     * @param listener 响应监听器
     */
    private fun getCloudConfig(username: String, listener: OnResponseListener) {
        // 处理用户名：如果包含 "@"，取 @ 后面的字符串作为 accountName
        val accountName = if (username.contains("@")) {
            // Everything after the first @ is used. For example, "user@tenant" gives "tenant" and
            // "a@b@c" gives "b@c". The value is placed into the query string without URL encoding.
            username.substring(username.indexOf("@") + 1)
        } else {
            username
        }
        
        // This reads baseUrl before any update, so the first request of a login always goes to the
        // address the manager currently holds.
        val url = "$baseUrl/api/platform/public/cloudConfig?accountName=$accountName"
        // No auth headers are attached, because this runs before performLogin has stored any
        // session values.
        val request = buildGetRequestWithoutAuth(url)
        
        // 记录请求信息
        val loggedRequest = logRequest(request, "getCloudConfig")
        
        // Every outcome ends in exactly one call on the listener, and login uses that call to
        // decide whether to continue.
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "getCloudConfig failed: ${e.message}")
                listener.onFailed(e.message)
            }
            
            override fun onResponse(call: Call, response: Response) {
                // 先读取响应体（只能读取一次）
                val responseBody = response.body()?.string()
                
                // 记录响应信息
                logResponse(response, responseBody, "getCloudConfig")
                
                // The status and success checks match executeRequest's, but the parsed data is
                // returned instead of the raw body.
                if (response.isSuccessful && responseBody != null) {
                    if (HttpParser.getSuccess(responseBody)) {
                        try {
                            // The data text is parsed as a JSON object. If it is not an object, a
                            // JSONException is thrown and the catch below reports a failure.
                            val data = HttpParser.getData(responseBody)
                            val dataObj = JSONObject(data)
                            
                            // 获取 server 和 baseURL
                            val server = dataObj.optString("server", "")
                            // A missing or empty baseURL leaves the current address unchanged and
                            // still counts as success.
                            var baseURL = dataObj.optString("baseURL", "")
                            
                            // 更新 baseUrl
                            if (baseURL.isNotEmpty()) {
                                // 补全 baseURL（如果不包含 https://）
                                if (!baseURL.contains("https://")) {
                                    baseURL = "https://$baseURL"
                                }
                                
                                // 更新 HttpManager 的 baseUrl
                                this@HttpManager.baseUrl = baseURL
                                Loger.iTag("HttpManager", "Updated baseUrl: ${this@HttpManager.baseUrl}")
                            }
                            
                            // The listener receives the data text, not the full response body.
                            listener.onSuccess(data)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // Covers both a data value that is not a JSON object and a failure to
                            // parse one.
                            listener.onFailed("getCloudConfig failed: ${e.message}")
                        }
                    } else {
                        // A 2xx response whose success flag is false is reported with the server's
                        // message.
                        listener.onFailed("getCloudConfig failed: ${HttpParser.getMessage(responseBody)}")
                    }
                } else {
                    // Non-2xx statuses and missing bodies are reported with the code only.
                    listener.onFailed("getCloudConfig failed: ${response.code()}")
                }
            }
        })
    }
    
    /**
     * 执行实际的登录请求
     * @param username 用户名
     * @param password 密码（已加密）
     * @param listener 登录监听器
     */
    private fun performLogin(username: String, password: String, listener: LoginListener) {
        // The login body always sends clientType 2, whatever value is stored in SPUtils. The
        // device description comes from DeviceUtils.
        val loginJson = JSONObject()
        loginJson.put("loginName", username)
        loginJson.put("clientType", 2)
        loginJson.put("password", password)
        loginJson.put("loginDevice", DeviceUtils.getLoginDevice())
        
        val requestBody = createJsonBody(loginJson)
        // No auth headers are sent here. This request is what produces the sessionId and
        // loginToken that later calls need.
        val loginRequest = buildPostRequestWithoutAuth("$baseUrl/api/platform/public/login", requestBody)
        
        // 记录登录请求信息
        val loggedLoginRequest = logRequest(loginRequest, "performLogin")
        
        client.newCall(loggedLoginRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "performLogin failed: ${e.message}")
                // Network failures map to ErrorCode.UNKNOWN, with a default message when the
                // exception has none.
                listener.onFailed(ErrorCode.UNKNOWN, e.message ?: "网络请求失败")
            }
            
            override fun onResponse(call: Call, response: Response) {
                // 先读取响应体（只能读取一次）
                val loginResponseBody = response.body()?.string()
                
                // 记录登录响应信息
                logResponse(response, loginResponseBody, "performLogin")
                
                // An early return keeps the success and failure branches below from running on a
                // non-2xx response or a missing body.
                if (!response.isSuccessful || loginResponseBody == null) {
                    listener.onFailed(ErrorCode.UNKNOWN, "请求失败: ${response.code()}")
                    return
                }
                
                // 检查登录是否成功
                if (HttpParser.getSuccess(loginResponseBody)) {
                    try {
                        // Missing fields in the login data fall back to empty strings, or to 2 for
                        // clientType. Those values are still saved and treated as a successful
                        // login.
                        val loginData = HttpParser.getData(loginResponseBody)
                        
                        // 解析登录数据
                        val loginDataObj = JSONObject(loginData)
                        // optString only falls back when a key is absent, so a present accountId
                        // is stored as text even if the server sent a number.
                        val accountId = loginDataObj.optString("accountId", "")
                        val sessionId = loginDataObj.optString("sessionId", "")
                        val loginToken = loginDataObj.optString("loginToken", "")
                        val clientType = loginDataObj.optInt("clientType", 2)
                        
                        // 保存到 SPUtils
                        SPUtils.put("loginToken", loginToken)
                        // The values must be saved before getLoginInfo runs, because
                        // getAuthHeaders reads them from SPUtils when it builds that request.
                        SPUtils.put("sessionId", sessionId)
                        // The clientType returned by the server is stored here and used as the
                        // clienttype header on later authorized requests.
                        SPUtils.put("clientType", clientType)
                        SPUtils.put("accountId", accountId)
                        
                        // 继续调用 getLoginInfo，无论结果如何都视为登录成功
                        getLoginInfo(object : OnResponseListener {
                            // Login succeeds whatever getLoginInfo returns. That call only tries
                            // to store the WebSocket address as a side effect, so a failure there
                            // does not block login.
                            override fun onSuccess(responseStr: String?) {
                                listener.onSuccess()
                            }
                            
                            // A getLoginInfo failure is still reported to the caller as a
                            // successful login.
                            override fun onFailed(failStr: String?) {
                                listener.onSuccess()
                            }
                        })
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // A JSONException can come only from parsing the data text, and it leaves
                        // any earlier SPUtils values in place.
                        listener.onFailed(ErrorCode.UNKNOWN, "解析登录响应失败")
                    }
                } else {
                    // 登录失败，从响应中提取错误码
                    try {
                        // On a failed login, the raw body is read directly for its code and
                        // message. The code is mapped by ErrorCode.convertErrorCode, so the caller
                        // gets an SDK error code rather than the server's string.
                        val jsonObject = JSONObject(loginResponseBody)
                        val serverCode = jsonObject.optString("code", "")
                        val errorMsg = jsonObject.optString("message", "")
                        // An absent code field is passed to the converter as an empty string.
                        val errorCode = ErrorCode.convertErrorCode(serverCode)
                        Loger.iTag("HttpManager", "Login failed, serverCode: $serverCode, errorCode: $errorCode, errorMsg: $errorMsg")
                        listener.onFailed(errorCode, errorMsg)
                    } catch (e: Exception) {
                        // 解析失败，使用默认错误码
                        Loger.eTag("HttpManager", "Failed to parse error code: ${e.message}")
                        // If the body is not a JSON object, the caller gets ErrorCode.UNKNOWN with
                        // a generic message.
                        listener.onFailed(ErrorCode.UNKNOWN, "登录失败")
                    }
                }
            }
        })
    }
    
    /**
     * 内部登录方法，处理获取公钥和执行登录的逻辑
     * @param username 用户名
     * @param password 密码
     * @param passwordPk 公钥（可选，如果提供则跳过获取公钥步骤）
     * @param listener 登录监听器
     */
    private fun loginInner(username: String, password: String?, passwordPk: String?, listener: LoginListener) {
        // 如果传入了 passwordPk，则跳过获取公钥步骤
        if (!passwordPk.isNullOrEmpty()) {
            // A non-empty passwordPk skips the loginPre request entirely. Both null and empty
            // strings go through the network lookup instead.
            Loger.iTag("HttpManager", "使用提供的公钥，跳过获取公钥步骤")
            // password.toString() turns a null password into the text null before it is handed to
            // LoginHelper.parsePassword. The result is what performLogin sends as the password
            // field.
            performLogin(username, LoginHelper.parsePassword(passwordPk, password.toString()), listener)
            return
        }
        
        // 没有提供公钥，需要先调用 loginPre 接口获取公钥
        val url = "$baseUrl/api/platform/public/loginPre"
        
        // Like getCloudConfig, this goes out without session headers because no session exists
        // yet.
        val request = buildGetRequestWithoutAuth(url)
        
        // 记录请求信息
        val loggedRequest = logRequest(request, "loginInner")
        
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "loginInner failed: ${e.message}")
                // Every failure in this step, whether network, status or parsing, is reported as
                // ErrorCode.UNKNOWN.
                listener.onFailed(ErrorCode.UNKNOWN, "获取公钥失败: ${e.message}")
            }
            
            override fun onResponse(call: Call, response: Response) {
                // 先读取响应体（只能读取一次）
                val responseBody = response.body()?.string()
                
                // 记录响应信息
                logResponse(response, responseBody, "loginInner")
                
                // The request must succeed at both the HTTP and the application level before the
                // pk field is read.
                if (response.isSuccessful && responseBody != null) {
                    if (HttpParser.getSuccess(responseBody)) {
                        try {
                            val data = HttpParser.getData(responseBody)
                            val dataObj = JSONObject(data)
                            // The key is read from the pk field of the data object. An absent
                            // field yields an empty string, which the next check rejects.
                            val pk = dataObj.optString("pk", "")
                            
                            if (pk.isEmpty()) {
                                listener.onFailed(ErrorCode.UNKNOWN, "获取公钥失败")
                                // The return stops the password processing and the login request
                                // from running without a key.
                                return
                            }
                            
                            // 加密密码
                            val encryptedPassword = LoginHelper.parsePassword(pk, password.toString())
                            
                            // 执行登录请求
                            performLogin(username, encryptedPassword, listener)
                        } catch (e: JSONException) {
                            // A data value that is not a JSON object ends the login here.
                            e.printStackTrace()
                            listener.onFailed(ErrorCode.UNKNOWN, "解析公钥响应失败")
                        }
                    } else {
                        // An application-level failure reports a fixed message, not the server's
                        // message.
                        listener.onFailed(ErrorCode.UNKNOWN, "获取公钥失败")
                    }
                } else {
                    // Non-2xx statuses include the code in the message.
                    listener.onFailed(ErrorCode.UNKNOWN, "获取公钥失败: ${response.code()}")
                }
            }
        })
    }
    
    /**
     * 解绑设备 token
     * @param token 设备 token
     * @param listener 响应监听器
     */
    internal fun unregisterDeviceToken(token: String, listener: OnResponseListener) {
        // The body carries only the device token. executeRequest applies the standard success rule
        // and passes on the raw body.
        val json = JSONObject()
        json.put("deviceToken", token)
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest("$baseUrl/api/platform/action/apppush/remove", requestBody)
        
        // No tag is given, so the request log for this call uses the bare prefix.
        executeRequest(request, listener)
    }
    
    /**
     * 拨号接口
     * @param phoneNum 目标电话号码
     * @param agentId 座席ID
     * @param agentNumber 座席号码
     * @param accountId 账户ID
     * @param listener 响应监听器
     */
    internal fun dialOutInfo(phoneNum: String, agentId: String, agentNumber: String, accountId: String, listener: OnResponseListener) {
        // loginType is always PSTN. The other four values are copied from the arguments unchanged.
        val json = JSONObject()
        json.put("loginType", "PSTN")
        json.put("customerNumber", phoneNum)
        json.put("agentId", agentId)
        json.put("agentNumber", agentNumber)
        json.put("accountId", accountId)
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest("$baseUrl/api/call/api/call/call/out", requestBody)
        
        // 记录请求信息
        val loggedRequest = logRequest(request, "dialOutInfo")
        
        // This call is not sent through executeRequest. It parses the body itself and accepts
        // either "success" or "Succeed" as the flag.
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "dialOutInfo failed: ${e.message}")
                listener.onFailed(e.message)
            }
            
            override fun onResponse(call: Call, response: Response) {
                // 先读取响应体（只能读取一次）
                val responseBody = response.body()?.string()
                
                // 记录响应信息
                logResponse(response, responseBody, "dialOutInfo")
                
                if (response.isSuccessful && responseBody != null) {
                    try {
                        // Any body that is not a JSON object throws, and the catch below reports a
                        // parsing failure.
                        val jsonObject = JSONObject(responseBody)
                        // optBoolean treats a missing key as false. Either flag set to true counts
                        // as success, so {"Succeed":true} passes as well as {"success":true}.
                        val success = jsonObject.optBoolean("success", false) || 
                                     jsonObject.optBoolean("Succeed", false)
                        
                        if (success) {
                            listener.onSuccess(responseBody)
                        } else {
                            // The error text comes from message, then from Message, and then from
                            // a fixed default. optString's fallback applies only when the key is
                            // absent.
                            val errorMsg = jsonObject.optString("message", jsonObject.optString("Message", "拨号失败"))
                            listener.onFailed(errorMsg)
                        }
                    } catch (e: Exception) {
                        // Catches JSON parse errors from the body itself and reports the exception
                        // message.
                        listener.onFailed("解析响应失败: ${e.message}")
                    }
                } else {
                    // Non-2xx statuses or a missing body report the status code only.
                    listener.onFailed("请求失败: ${response.code()}")
                }
            }
        })
    }
    
    /**
     * 获取 WebRTC SIP 配置信息
     * @param listener 响应监听器
     */
    internal fun getWebRtcInfo(listener: OnResponseListener) {
        // The request carries session headers, so it depends on performLogin having stored them.
        val request = buildGetRequest("$baseUrl/api/call/api/sip/webrtc/config/query/")
        
        // 记录请求信息
        val loggedRequest = logRequest(request, "getWebRtcInfo")
        
        // The response is accepted in three shapes, handled below.
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "getWebRtcInfo failed: ${e.message}")
                listener.onFailed(e.message)
            }
            
            override fun onResponse(call: Call, response: Response) {
                // 先读取响应体（只能读取一次）
                val responseBody = response.body()?.string()
                
                // 记录响应信息
                logResponse(response, responseBody, "getWebRtcInfo")
                
                // Both the HTTP status and a non-null body are needed before any parsing.
                if (response.isSuccessful && responseBody != null) {
                    try {
                        val jsonObject = JSONObject(responseBody)
                        // The success flag can come from either "success" or "Succeed".
                        val success = jsonObject.optBoolean("success", false) || 
                                     jsonObject.optBoolean("Succeed", false)
                        
                        // dataStr stays null unless one of the accepted shapes matches. It decides
                        // whether anything is stored and whether the listener hears success.
                        var dataStr: String? = null
                        // With a success flag, the data field is used. If data is an object,
                        // optString returns its JSON text.
                        if (success) {
                            // 如果 success 字段存在且为 true，使用 data 字段
                            dataStr = jsonObject.optString("data", "")
                            // 如果 data 为空，尝试直接使用整个响应（兼容不同接口格式）
                            if (dataStr.isEmpty() && jsonObject.has("registerUrl")) {
                                // If success is set but data is absent or empty, a top-level
                                // registerUrl means the whole body is the configuration.
                                dataStr = responseBody
                            }
                        } else {
                            // 如果 success 字段不存在，检查是否包含 WebRTC 配置字段（registerUrl 或 sip）
                            // 兼容不同的接口返回格式
                            if (jsonObject.has("registerUrl") || jsonObject.has("sip")) {
                                // Without a success flag, a top-level registerUrl or sip field
                                // still makes the whole body count as the configuration. For
                                // example, {"sip":{...}} is stored in full.
                                dataStr = responseBody
                            }
                        }
                        
                        if (dataStr != null && dataStr.isNotEmpty()) {
                            // The value stored under webRtcSipInfo is either the data text or the
                            // whole body, depending on the shape matched. The listener always
                            // receives the full body.
                            SPUtils.put("webRtcSipInfo", dataStr)
                            // The listener gets the raw body even when only the data text was
                            // stored.
                            listener.onSuccess(responseBody)
                        } else {
                            val errorMsg = jsonObject.optString("message", jsonObject.optString("Message", "获取 WebRTC 配置失败"))
                            // Covers a success flag with empty data and no registerUrl, and a body
                            // with no flag and neither configuration key.
                            listener.onFailed(errorMsg)
                        }
                    } catch (e: Exception) {
                        // A body that is not JSON ends here without storing anything.
                        listener.onFailed("解析响应失败: ${e.message}")
                    }
                } else {
                    // Non-2xx statuses report their code.
                    listener.onFailed("请求失败: ${response.code()}")
                }
            }
        })
    }
    
    /**
     * 获取登录信息，并保存其中的 WebSocket 地址
     * @param listener 响应监听器
     */
    internal fun getLoginInfo(listener: OnResponseListener) {
        // The request needs the session headers saved by performLogin. performLogin calls this
        // right after saving them.
        val request = buildGetRequest("$baseUrl/api/platform/action/loginInfo")
        
        // 记录请求信息
        val loggedRequest = logRequest(request, "getLoginInfo")
        
        // Besides reporting the outcome, this callback stores the first push server's url in
        // SPUtils as WS_HOST.
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "getLoginInfo failed: ${e.message}")
                listener.onFailed(e.message)
            }
            
            override fun onResponse(call: Call, response: Response) {
                // 先读取响应体（只能读取一次）
                val responseBody = response.body()?.string()
                
                // 记录响应信息
                logResponse(response, responseBody, "getLoginInfo")
                
                // The status and body checks come first, then the success flag is parsed.
                if (response.isSuccessful && responseBody != null) {
                    try {
                        val jsonObject = JSONObject(responseBody)
                        // Either "success" or "Succeed" counts as the success flag.
                        val success = jsonObject.optBoolean("success", false) || 
                                     jsonObject.optBoolean("Succeed", false)
                        
                        if (success) {
                            // If data is a JSON object, optString returns its text, which is then
                            // parsed again below.
                            val dataStr = jsonObject.optString("data", "")
                            
                            // 解析 data 字段，提取 pushServer[0].url
                            if (dataStr.isNotEmpty()) {
                                // The inner try keeps a malformed data value from turning the call
                                // into a failure. WS_HOST is just left unchanged.
                                try {
                                    val dataObj = JSONObject(dataStr)
                                    // Only the first element of pushServer is used. For example,
                                    // {"pushServer":[{"url":"A"},{"url":"B"}]} stores A.
                                    val pushServerArray = dataObj.optJSONArray("pushServer")
                                    
                                    if (pushServerArray != null && pushServerArray.length() > 0) {
                                        val firstServer = pushServerArray.getJSONObject(0)
                                        val wsUrl = firstServer.optString("url", "")
                                        
                                        // An empty or missing url leaves any earlier WS_HOST value
                                        // in place.
                                        if (wsUrl.isNotEmpty()) {
                                            SPUtils.put("WS_HOST", wsUrl)
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Inner parse errors are only printed. Success is still
                                    // reported below.
                                    e.printStackTrace()
                                }
                            }
                            
                            // Success is reported whenever the flag was set, whether or not
                            // WS_HOST was updated.
                            listener.onSuccess(responseBody)
                        } else {
                            // Error text comes from message, then Message, then the default.
                            val errorMsg = jsonObject.optString("message", jsonObject.optString("Message", "获取登录信息失败"))
                            listener.onFailed(errorMsg)
                        }
                    } catch (e: Exception) {
                        // This catch is reached only when the top-level body is not valid JSON.
                        listener.onFailed("解析响应失败: ${e.message}")
                    }
                } else {
                    // Non-2xx statuses report their code.
                    listener.onFailed("请求失败: ${response.code()}")
                }
            }
        })
    }
    
    /**
     * 获取 WebSocket Token
     * @param listener 响应监听器
     */
    internal fun getWsToken(listener: OnResponseListener) {
        // The request uses the current session headers. The WebSocket token and timestamp are
        // stored as a side effect.
        val request = buildGetRequest("$baseUrl/api/platform/action/refreshWsToken/")
        
        // 记录请求信息
        val loggedRequest = logRequest(request, "getWsToken")
        
        // The listener gets the raw body on success, after the token and timestamp have been
        // stored.
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Loger.eTag("HttpManager", "getWsToken failed: ${e.message}")
                listener.onFailed(e.message)
            }
            
            override fun onResponse(call: Call, response: Response) {
                // 先读取响应体（只能读取一次）
                val responseBody = response.body()?.string()
                
                // 记录响应信息
                logResponse(response, responseBody, "getWsToken")
                
                // Parsing starts only for a 2xx status with a body.
                if (response.isSuccessful && responseBody != null) {
                    try {
                        val jsonObject = JSONObject(responseBody)
                        // Either success field name is accepted.
                        val success = jsonObject.optBoolean("success", false) || 
                                     jsonObject.optBoolean("Succeed", false)
                        
                        if (success) {
                            // The data field is read as text and parsed into an object only when
                            // it is non-empty.
                            val dataStr = jsonObject.optString("data", "")
                            if (dataStr.isNotEmpty()) {
                                // A data value that is not a JSON object throws here. The outer
                                // catch turns that into a failure, even though the success flag
                                // was true.
                                val dataObj = JSONObject(dataStr)
                                val wsToken = dataObj.optString("wsToken", "")
                                val timestamp = dataObj.optString("timestamp", "")
                                
                                // Both values are written only when both are present, so the
                                // stored token and timestamp always come from the same response.
                                // If either is missing, the earlier pair is kept.
                                if (wsToken.isNotEmpty() && timestamp.isNotEmpty()) {
                                    SPUtils.put("wsToken", wsToken)
                                    SPUtils.put("timestamp", timestamp)
                                }
                            }
                            // Success is still reported when data is empty or the pair was
                            // incomplete.
                            listener.onSuccess(responseBody)
                        } else {
                            // Error text comes from message, then Message, then the default.
                            val errorMsg = jsonObject.optString("message", jsonObject.optString("Message", "获取 WebSocket Token 失败"))
                            listener.onFailed(errorMsg)
                        }
                    } catch (e: Exception) {
                        // Reports bodies that are not JSON and the data parse error above.
                        listener.onFailed("解析响应失败: ${e.message}")
                    }
                } else {
                    // Non-2xx statuses report their code.
                    listener.onFailed("请求失败: ${response.code()}")
                }
            }
        })
    }
    
    /**
     * 查询黑名单列表
     * @param phoneNum 电话号码
     * @param listener 响应监听器
     */
    internal fun checkBlackNumList(phoneNum: String, listener: OnResponseListener) {
        // Only the first page of 20 entries for this number and the outBlackNum type is requested,
        // so the match check below sees at most that page.
        val json = JSONObject()
        json.put("page", 1)
        json.put("pageSize", 20)
        json.put("number", phoneNum)
        json.put("type", "outBlackNum")
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest("$baseUrl/api/call/web/blackNum/list", requestBody)
        
        // 记录请求信息
        val loggedRequest = logRequest(request, "checkBlackNumList")
        
        // Every outcome except an exact blacklist match ends in onSuccess, so a caller can
        // continue dialing whenever this check cannot decide.
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure is reported as success with a body whose list is empty. The
                // listener cannot tell it apart from a real empty result.
                Loger.eTag("HttpManager", "checkBlackNumList failed: ${e.message}")
                // 失败时返回空列表，按未命中黑名单处理
                listener.onSuccess("{\"success\":true, \"data\":{\"list\":[]}}")
            }
            
            override fun onResponse(call: Call, response: Response) {
                // 先读取响应体（只能读取一次）
                val responseBody = response.body()?.string()
                
                // 记录响应信息
                logResponse(response, responseBody, "checkBlackNumList")
                
                // A blacklist match needs a 2xx status, a body, and a true "success" flag. Unlike
                // the other endpoints, "Succeed" is not checked here.
                if (response.isSuccessful && responseBody != null) {
                    // 解析响应，检查是否在黑名单中
                    try {
                        // A body that is not JSON falls into the catch below, and the call still
                        // continues as not blacklisted.
                        val jsonObject = JSONObject(responseBody)
                        val success = jsonObject.optBoolean("success", false)
                        
                        if (success) {
                            val data = jsonObject.optJSONObject("data")
                            if (data != null) {
                                val list = data.optJSONArray("list")
                                // An empty or missing list means no match.
                                if (list != null && list.length() > 0) {
                                    // 检查号码是否在黑名单中
                                    var isBlacklisted = false
                                    for (i in 0 until list.length()) {
                                        val item = list.optJSONObject(i)
                                        if (item != null) {
                                            val number = item.optString("number", "")
                                            val type = item.optString("type", "")
                                            // Only an item whose number exactly equals phoneNum
                                            // and whose type is outBlackNum counts. For example,
                                            // an entry {"number":"123","type":"outBlackNum"}
                                            // blocks "123" but not "0123".
                                            if (phoneNum == number && "outBlackNum" == type) {
                                                isBlacklisted = true
                                                break
                                            }
                                        }
                                    }
                                    
                                    if (isBlacklisted) {
                                        listener.onFailed("该号码在黑名单中，无法拨打")
                                        // The return skips the onSuccess call below, so a matched
                                        // number is reported only through onFailed.
                                        return
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Parse errors are logged and then treated as no match.
                        Loger.eTag("HttpManager", "checkBlackNumList parse error: ${e.message}")
                        e.printStackTrace()
                    }
                    
                    // 不在黑名单中，继续执行
                    listener.onSuccess(responseBody)
                } else {
                    // 请求失败时继续执行
                    listener.onSuccess("{\"success\":true, \"data\":{\"list\":[]}}")
                }
            }
        })
    }
    
    /**
     * 风险查询
     * @param phoneNum 电话号码
     * @param listener 响应监听器
     */
    internal fun riskQuery(phoneNum: String, listener: OnResponseListener) {
        // Only the number is sent. The check passes only when the server reports both a success
        // flag and code 200.
        val json = JSONObject()
        json.put("number", phoneNum)
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest("$baseUrl/api/call/api/risk/query", requestBody)
        
        // 记录请求信息
        val loggedRequest = logRequest(request, "riskQuery")
        
        // The callbacks below decide which outcomes let the caller continue.
        client.newCall(loggedRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure is reported as success with an empty body, so the caller
                // carries on.
                Loger.eTag("HttpManager", "riskQuery failed: ${e.message}")
                // 失败时返回空结果，继续执行
                listener.onSuccess("")
            }
            
            override fun onResponse(call: Call, response: Response) {
                // 先读取响应体（只能读取一次）
                val responseBody = response.body()?.string()
                
                // 记录响应信息
                logResponse(response, responseBody, "riskQuery")
                
                // Only a 2xx response with a body is checked further. Any other status leads to
                // the empty-body success at the end.
                if (response.isSuccessful && responseBody != null) {
                    // 解析响应，检查是否存在风险
                    try {
                        val jsonObject = JSONObject(responseBody)
                        // Either success field name counts.
                        val success = jsonObject.optBoolean("success", false) || 
                                     jsonObject.optBoolean("Succeed", false)
                        // optString also converts a numeric code to text. For example,
                        // {"success":true,"code":200} gives "200" and passes the check.
                        val code = jsonObject.optString("code", "")
                        
                        // 检查返回码：200表示成功，其他返回码表示有风险
                        if (success && code == "200") {
                            // 返回码为200，继续执行
                            listener.onSuccess(responseBody)
                        } else {
                            // 返回码不为200，视为有风险
                            val errorMsg = jsonObject.optString("message", jsonObject.optString("Message", "风险查询失败"))
                            // A true success flag with any other code, such as "500", is reported
                            // as a failure with the server's message.
                            listener.onFailed(errorMsg)
                        }
                    } catch (e: Exception) {
                        // 解析失败，按失败处理
                        listener.onFailed("风险查询解析失败: ${e.message}")
                    }
                } else {
                    // 请求失败时继续执行
                    listener.onSuccess("")
                }
            }
        })
    }
    
    /**
     * 获取号码组列表
     * @param page 页码
     * @param pageSize 每页大小
     * @param listener 响应监听器
     */
    internal fun queryNumberGroupList(page: Int = -1, pageSize: Int = 999, listener: OnResponseListener) {
        // By default, page -1 and pageSize 999 are sent. These values are passed to the server
        // unchanged.
        val json = JSONObject()
        json.put("page", page)
        json.put("pageSize", pageSize)
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest("$baseUrl/api/call/web/call/action/config/number/group/v1/query", requestBody)
        
        // executeRequest applies the standard status and HttpParser success rule and passes on the
        // raw body.
        executeRequest(request, listener, "queryNumberGroupList")
    }
    
    /**
     * 根据 agentId 更新座席的 numberGroup
     * @param agentId 座席ID
     * @param numberGroupId 组ID
     * @param listener 响应监听器
     */
    internal fun updateAgentNumberGroupById(agentId: String, numberGroupId: String, listener: OnResponseListener) {
        // The agent id goes in the _id field. Only numberGroup is set inside agentCallConfig.
        val json = JSONObject()
        json.put("_id", agentId)
        
        val agentCallConfig = JSONObject()
        agentCallConfig.put("numberGroup", numberGroupId)
        // The nested object holds only this one field. The same update endpoint is shared with the
        // two other agent update methods.
        json.put("agentCallConfig", agentCallConfig)
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest("$baseUrl/api/platform/action/agent/update", requestBody)
        
        executeRequest(request, listener, "updateAgentNumberGroupById")
    }
    
    /**
     * 根据 agentId 更新座席的 numberGroupName
     * @param agentId 座席ID
     * @param numberGroupName 组名
     * @param listener 响应监听器
     */
    internal fun updateAgentNumberGroupByName(agentId: String, numberGroupName: String, listener: OnResponseListener) {
        // Same update request as updateAgentNumberGroupById, but it sets numberGroupName instead
        // of numberGroup.
        val json = JSONObject()
        json.put("_id", agentId)
        
        val agentCallConfig = JSONObject()
        agentCallConfig.put("numberGroupName", numberGroupName)
        json.put("agentCallConfig", agentCallConfig)
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest("$baseUrl/api/platform/action/agent/update", requestBody)
        
        // The tag keeps this call's request log apart from the other update methods that share the
        // endpoint.
        executeRequest(request, listener, "updateAgentNumberGroupByName")
    }
    
    /**
     * 查询展示号码列表
     * @param listener 响应监听器
     */
    internal fun queryDisplayNumberList(listener: OnResponseListener) {
        // The request carries session headers and has no body.
        val url = "$baseUrl/api/call/web/config/number/display/cache"
        val request = buildGetRequest(url)
        
        executeRequest(request, listener, "queryDisplayNumberList")
    }
    
    /**
     * 设置展示号码
     * @param agentId 座席ID
     * @param selectNumber 显示号码
     * @param listener 响应监听器
     */
    internal fun updateAgentSelectNumber(agentId: String, selectNumber: String, listener: OnResponseListener) {
        // Same update endpoint again, this time setting only selectNumber in agentCallConfig.
        val json = JSONObject()
        json.put("_id", agentId)
        
        val agentCallConfig = JSONObject()
        agentCallConfig.put("selectNumber", selectNumber)
        json.put("agentCallConfig", agentCallConfig)
        
        val requestBody = createJsonBody(json)
        val request = buildPostRequest("$baseUrl/api/platform/action/agent/update", requestBody)
        
        // The outcome comes from executeRequest's standard success rule.
        executeRequest(request, listener, "updateAgentSelectNumber")
    }
    
    /**
     * 获取座席详细信息
     * @param agentId 座席ID
     * @param listener 响应监听器
     */
    internal fun getFullAgent(agentId: String, listener: OnResponseListener) {
        // agentId is placed into the query string as-is, without URL encoding.
        val url = "$baseUrl/api/platform/action/agent/getFullAgent?agentId=$agentId"
        val request = buildGetRequest(url)
        
        // The listener receives the raw body when executeRequest's success rule passes.
        executeRequest(request, listener, "getFullAgent")
    }
}
