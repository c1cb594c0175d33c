/*
 * Read access to a handshake's HTTP fields, by name or iteration, and its body bytes.
 */
package com.welberen.callsdk.socket.java_websocket.handshake;

import java.util.Iterator;

public interface Handshakedata {

	String getFieldValue(String name);

	boolean hasFieldValue(String name);

	Iterator<String> iterateHttpFields();

	byte[] getContent();
}
