/*
 * Writable handshake that sets body content and adds named fields.
 */
package com.welberen.callsdk.socket.java_websocket.handshake;

public interface HandshakeBuilder extends Handshakedata {
	void setContent(byte[] content);

	void put(String name, String value);

}
