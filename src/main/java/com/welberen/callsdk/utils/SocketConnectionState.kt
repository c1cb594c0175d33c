/*
 * Volatile connection flag set by the push socket callbacks and by logout.
 */
package com.welberen.callsdk.utils

/**
 * 推送长连接的全局连接状态
 */
object SocketConnectionState {
    @JvmField
    @Volatile
    var IS_SOCKET_CONNECTED = false
}
