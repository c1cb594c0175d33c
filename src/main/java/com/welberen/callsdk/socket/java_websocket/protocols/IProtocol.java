package com.welberen.callsdk.socket.java_websocket.protocols;

/**
 * One subprotocol, matched against the value of a protocol header.
 */
public interface IProtocol {


	// returns true if that protocol is used for the connection
	boolean acceptProvidedProtocol(String inputProtocolHeader);

	String getProvidedProtocol();

	IProtocol copyInstance();

	@Override
	public String toString();
}
