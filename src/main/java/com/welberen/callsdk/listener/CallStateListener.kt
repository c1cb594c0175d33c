/*
 * Receives registration and call state from CallSDK's native event handling. Callers override only
 * what they need. makeCall also reports local refusals through onCallFailed with an empty call id.
 */
package com.welberen.callsdk.listener

/**
 * 通话状态回调，全部在主线程调用；不关心的事件可不覆写
 */
interface CallStateListener {
    fun onConnected() {}
    fun onDisconnected() {}
    fun onIncomingCall(callId: String) {}
    fun onCallProceeding(callId: String) {}
    fun onCallAlerting(callId: String) {}
    fun onCallAnswered(callId: String) {}
    /** @param hangupType 0 主叫挂断，1 被叫挂断 */
    fun onCallReleased(hangupType: Int, callId: String) {}
    fun onCallFailed(callId: String, errorCode: Int, errorMsg: String) {}
    fun onDtmfReceived(callId: String, dtmf: Char) {}
}
