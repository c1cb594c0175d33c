/*
 * Implemented inside CallSDK to receive native events, where it always returns null.
 */
package com.welberen.callsdk.listener

/**
 * 原生层事件回调，event 取值见 CallEvent
 */
interface CallEventCallback {
    fun onCallEvent(event: Int, id: String?, message: ByteArray?, state: Int): Any?
}
