/*
 * Extends the Java-WebSocket factory for server use: it creates WebSocketImpl instances for one
 * draft or a list of drafts, wraps each SocketChannel with its selection key into a ByteChannel,
 * and can be closed.
 */
package com.welberen.callsdk.socket.java_websocket;

import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketFactory;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

public interface WebSocketServerFactory extends WebSocketFactory {
	@Override
	public WebSocketImpl createWebSocket( WebSocketAdapter a, Draft d );
	@Override
    public WebSocketImpl createWebSocket(WebSocketAdapter a, List<Draft> drafts);
	public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException;
	public void close();
}
