/*
 * Gets init's outcome on the main thread, plus later kick notices.
 */
package com.welberen.callsdk.listener

interface InitListener {
    fun onInitSuccess()
    fun onInitFailed(errorCode: Int, errorMsg: String)
    /** 同一账号在别处登录，本会话被踢下线 */
    fun onKicked()
}
