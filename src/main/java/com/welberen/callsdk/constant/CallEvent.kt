/*
 * Event numbers that CallSDK compares against the native callback's event argument, plus
 * REGISTER_OK, which is a state value compared only for REGISTER events.
 */
package com.welberen.callsdk.constant

/**
 * 原生层通过 eventCallBack(event, id, message, state) 上报的事件编号
 */
object CallEvent {
    /** state 为 REGISTER_OK 时注册成功，其余为失败原因码 */
    const val REGISTER = 1
    const val UNREGISTER = 2
    const val CALL_PROCEEDING = 3
    const val CALL_ALERTING = 4
    const val CALL_ANSWERED = 5
    /** state 为挂断方：0 主叫，1 被叫 */
    const val CALL_RELEASED = 6
    /** state 为错误码，message 为原因 */
    const val CALL_FAILED = 7
    const val CALL_INCOMING = 8
    /** message 为收到的按键 */
    const val DTMF_RECEIVED = 9

    const val REGISTER_OK = 200
}
