/*
 * Enum singleton holding the app socket's session flags and deriving its connection status from
 * the WebSocketManager registered under APPSOCKETKEY in WebSocketHandler.
 */
package com.welberen.callsdk.socket;

import com.welberen.callsdk.socket.websocket.WebSocketHandler;
import com.welberen.callsdk.socket.websocket.WebSocketManager;
import com.welberen.callsdk.utils.SocketConnectionState;

public enum AppSocketManager {

    INSTANCE;

    public final static String APPSOCKETKEY = "AppSocketService";
    private boolean isLogin = false;
    private boolean isKicked = false;
    private boolean isWaitLogin = false;

    private AppSocketManager() {}

    public static AppSocketManager getInstance() {
        return INSTANCE;
    }

    public boolean isKicked() {
        return isKicked;
    }

    public void setKicked(boolean kicked) {
        isKicked = kicked;
    }

    public WebSocketManager getAppSocketClient() {
        return WebSocketHandler.getWebSocket(APPSOCKETKEY);
    }

    /**
     * True only when a socket is registered under the key, reports itself connected, and the
     * global connected flag is also set; no registration gives false.
     */
    public synchronized boolean getAppSocketIsConnect() {
        if (WebSocketHandler.getWebSocket(APPSOCKETKEY) != null && WebSocketHandler.getWebSocket(APPSOCKETKEY).isConnect()
                && SocketConnectionState.IS_SOCKET_CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * Returns the same result as getAppSocketIsConnect.
     */
    public boolean getAppSocketIsLogin() {
        if (getAppSocketIsConnect()) {
            return true;
        }
        return false;
    }

    /**
     * Recording a login outcome also ends any pending wait, so isWaitLogin reads false afterwards.
     */
    public void setLogin(boolean login) {
        this.isLogin = login;
        this.isWaitLogin = false;
    }
    
    public  boolean isWaitLogin() {
        return isWaitLogin;
    }

    public  void setWaitLogin(boolean waitLogin) {
        isWaitLogin = waitLogin;
    }
}
