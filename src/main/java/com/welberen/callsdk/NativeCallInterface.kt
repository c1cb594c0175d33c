/*
 * Declares the operations a native call engine exposes to the SDK: context setup, engine
 * initialize and unInitialize, SIP server connect and disconnect, making, accepting and releasing
 * calls, DTMF, mute and loudspeaker control, logging and AMR-NB encoder setup. Most actions return
 * an Int status, while makeCall and getCurrentCall return nullable strings, matching the nullable
 * call_id taken by sendDTMF, acceptCall and releaseCall.
 */
package com.welberen.callsdk

import android.content.Context
import com.welberen.callsdk.bean.SipParams
import com.welberen.callsdk.listener.CallEventCallback

/**
 * 本地接口调用原生接口
 */
interface NativeCallInterface {
    /**
     * sdk初始化上下文对象
     */
    fun init(context: Context)

    /**
     * 设置音频上下文
     */
    fun setAudioContext(context: Context)

    /**
     * 初始化SDK
     */
    fun initialize(): Int

    /**
     * 销毁
     */
    fun unInitialize()

    /**
     * 登录sip服务器
     */
    fun connectToCCP(params: SipParams): Int

    /**
     * 退出sip服务器
     */
    fun disConnectToCCP(): Int

    /**
     * 发送DTMF
     */
    fun sendDTMF(call_id: String?, code: Char): Int

    /**
     * 释放电话
     */
    fun releaseCall(call_id: String?, sip_reason: Int): Int

    /**
     * 接听电话
     */
    fun acceptCall(call_id: String?): Int

    /**
     * 呼叫
     */
    fun makeCall(dialTo: String, nonce: String?): String?

    /**
     * 设置回调参数
     */
    fun setCallBackParams(params: CallEventCallback)

    /**
     * 设置SDK日志打印级别
     */
    fun setLogLevel(logFlag: Int)

    /**
     * SDK 是否打印时间及线程信息
     */
    fun setTraceFlag(flag: Boolean)

    /**
     * 获取当前通话
     */
    fun getCurrentCall(): String?

    /**
     * 静音，True开启静音，False取消静音
     */
    fun setMute(muted: Boolean): Int

    /**
     * 是否开启静音
     */
    fun getMuteStatus(): Boolean
    
    /**
     * 初始化AMR-NB编码器
     */
    fun amrNBEncoderInit(mode: Int)

    fun amrNBCreateEnc()
    fun setDtxEnabled(enabled: Boolean)
    fun setStunServer(server: String)
    /**
     * Returns an Int status like the other call-control actions; getLoudsSpeakerStatus below reads
     * the state back as a Boolean.
     */
    fun enableLoudsSpeaker(enable: Boolean):Int
    fun getLoudsSpeakerStatus():Boolean
}
