/*
 * Keeps at most one WebSocket per key in a concurrent map. connect replaces and closes any older
 * connection under the key, and close removes it. CallSDK uses a single app key for the push
 * connection.
 */
package com.welberen.callsdk.socket.websocket

/**
 * 按 key 登记的 WebSocket 连接
 */
object WebSocketHandler {

    private val sockets = java.util.concurrent.ConcurrentHashMap<String, WebSocketManager>()

    @JvmStatic
    fun getWebSocket(key: String): WebSocketManager? = sockets[key]

    /** 登记并连接；同一 key 下原有的连接先被关闭 */
    fun connect(key: String, url: String, listener: WebSocketManager.Listener): WebSocketManager {
        val manager = WebSocketManager(url, listener)
        sockets.put(key, manager)?.close()
        manager.connect()
        return manager
    }

    fun close(key: String) {
        sockets.remove(key)?.close()
    }
}
