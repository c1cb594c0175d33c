/*
 * Wraps one java-websocket client, built from the URL at construction, and forwards its open, text
 * message and close events to the Listener, logging each of them. Errors are only logged. connect
 * starts the handshake without waiting for it, so all results arrive later on the client's own
 * thread.
 */
package com.welberen.callsdk.socket.websocket

import com.welberen.callsdk.utils.Loger

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

import java.net.URI

/**
 * 一条 WebSocket 长连接
 */
class WebSocketManager(url: String, private val listener: Listener) {

    interface Listener {
        fun onOpen()
        fun onMessage(message: String)
        /** remote 为 true 时由服务端关闭 */
        fun onClose(code: Int, reason: String?, remote: Boolean)
    }

    /**
     * URI(url) throws for a malformed URL, so constructing this class fails before any connect is
     * tried.
     */
    private val client = object : WebSocketClient(URI(url)) {
        override fun onOpen(handshakedata: ServerHandshake?) {
            Loger.iTag(TAG, "connected")
            listener.onOpen()
        }

        override fun onMessage(message: String) {
            Loger.iTag(TAG, "message: $message")
            listener.onMessage(message)
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            Loger.iTag(TAG, "closed: $code $reason")
            listener.onClose(code, reason, remote)
        }

        override fun onError(ex: Exception) {
            Loger.eTag(TAG, "error: ${ex.message}")
        }
    }

    fun connect() {
        client.connect()
    }

    fun isConnect(): Boolean = client.isOpen

    fun close() {
        client.close()
    }

    companion object {
        private const val TAG = "WebSocketManager"
    }
}
