/*
 * Each connection gets its own socket and reader thread. The volatile channel field names the
 * current connection, and a reader stops once its socket is no longer current. The reader only
 * calls messageReceived, so subclasses must fill the buffer themselves through read() and send
 * through write().
 */
package com.rallerex.android.push.transceiver;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Blocking TCP channel to the push server. connectToServer starts a reader thread that hands the
 * receive buffer to messageReceived after each read; a result of -1 (end of stream, a rejected
 * handshake, an unknown command) or an exception closes the channel through close().
 */
public abstract class PushSocketChannel implements Transceiver {

	private static final String TAG = "PushSocketChannel";
	private static final int CONNECT_TIMEOUT = 10000;

	private final Object writeLock = new Object();
	private volatile SocketChannel channel;

	/**
	 * The context is not kept.
	 */
	public PushSocketChannel(Context ctx) {
	}

	public boolean isConnected() {
		// Read once into a local, so a concurrent close() cannot clear the field between the null
		// check and the call.
		SocketChannel ch = channel;
		return ch != null && ch.isConnected();
	}

	public long getConnectTimeout() {
		return CONNECT_TIMEOUT;
	}

	public void connectToServer(InetSocketAddress address) throws IOException {
		SocketChannel ch = SocketChannel.open();
		try {
			ch.configureBlocking(true);
			ch.socket().setTcpNoDelay(true);
			// A blocking connect that gives up after CONNECT_TIMEOUT milliseconds.
			ch.socket().connect(address, CONNECT_TIMEOUT);
		} catch (IOException e) {
			// The unconnected socket is closed before the exception is rethrown, and channel keeps
			// its old value.
			ch.close();
			throw e;
		}
		// Published only after the connect succeeds, so readers of channel never see a socket that
		// is still connecting.
		channel = ch;
		Thread reader = new Thread(new Reader(ch), "push-reader");
		reader.setDaemon(true);
		reader.start();
	}

	protected int read(ByteBuffer buf) throws IOException {
		SocketChannel ch = channel;
		if (ch == null) {
			// -1 matches end of stream, so callers treat a missing channel the same as a closed
			// link.
			return -1;
		}
		return ch.read(buf);
	}

	protected void write(ByteBuffer buf) throws IOException {
		SocketChannel ch = channel;
		if (ch == null) {
			throw new IOException("not connected");
		}
		// The lock stops frames from different threads from interleaving. The loop is needed
		// because one write call may send only part of the buffer.
		synchronized (writeLock) {
			while (buf.hasRemaining()) {
				ch.write(buf);
			}
		}
	}

	/**
	 * Marks activity on the link. There is no idle timeout (heartbeats come every 60 s), so
	 * nothing needs the time.
	 */
	public void active() {
	}

	@Override
	public void close() {
		SocketChannel ch = channel;
		// The field is cleared first, so the reader's ch == channel checks fail. Its loop then
		// ends, and it neither logs nor calls close again.
		channel = null;
		if (ch != null) {
			try {
				ch.close();
			} catch (IOException e) {
				Log.e(TAG, "close", e);
			}
		}
	}

	protected abstract int messageReceived(ByteBuffer buf) throws Exception;

	private class Reader implements Runnable {
		private final SocketChannel ch;
		// Receive buffer of this connection, in write mode between reads; partial frames stay
		// at its front.
		private final ByteBuffer buffer = ByteBuffer.allocate(PDUCodec.MAX_FRAME_LENGTH);

		Reader(SocketChannel ch) {
			this.ch = ch;
		}

		@Override
		public void run() {
			try {
				while (ch == channel) {
					// A -1 result empties the buffer and ends the loop. The close below then runs
					// if this socket is still current.
					if (messageReceived(buffer) == -1) {
						((Buffer) buffer).clear();
						break;
					}
				}
			} catch (Exception e) {
				// An exception after close() comes from closing the socket itself, so it is not
				// logged.
				if (ch == channel) {
					Log.e(TAG, "read failed", e);
				}
			}
			// A channel closed by close() is no longer the current one: nothing more to do.
			if (ch == channel) {
				close();
			}
		}
	}
}
