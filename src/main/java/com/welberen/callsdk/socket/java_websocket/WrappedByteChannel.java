/*
 * ByteChannel with flags telling callers when extra writeMore or readMore calls are needed, and
 * whether it blocks.
 */
package com.welberen.callsdk.socket.java_websocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

public interface WrappedByteChannel extends ByteChannel {
	boolean isBlocking();

	boolean isNeedWrite();

	void writeMore() throws IOException;

	boolean isNeedRead();

	int readMore(ByteBuffer dst) throws IOException;
}
