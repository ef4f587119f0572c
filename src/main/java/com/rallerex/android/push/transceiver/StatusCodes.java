/*
 * For these four constants ordinal() equals code(), but code() is the value meant for the frame.
 */
package com.rallerex.android.push.transceiver;

/**
 * Result codes carried in the magic field of an ack whose status is 0x29.
 */
public enum StatusCodes {
	NoErrorsEncountered((short) 0),
	HandshakeError((short) 1),
	ProcessingError((short) 2),
	InvalidMessage((short) 3);

	private final short code;

	StatusCodes(short code) {
		this.code = code;
	}

	public short code() {
		return code;
	}
}
