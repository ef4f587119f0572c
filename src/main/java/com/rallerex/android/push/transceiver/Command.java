/*
 * Each request command has an odd code and its ack the next even one. ack() maps a request to its
 * reply, and valueOf(byte) maps a wire byte back to its command.
 */
package com.rallerex.android.push.transceiver;

/**
 * Commands of the push socket protocol with their wire codes.
 */
public enum Command {
	HANDSHAKE((byte) 0x01),
	HANDSHAKE_ACK((byte) 0x02),
	HEARTBEAT((byte) 0x03),
	HEARTBEAT_ACK((byte) 0x04),
	WAKE_UP((byte) 0x05),
	WAKE_UP_ACK((byte) 0x06);

	private final byte code;

	Command(byte code) {
		this.code = code;
	}

	public byte code() {
		return code;
	}

	/**
	 * @throws IllegalArgumentException for a code no command has
	 */
	public static Command valueOf(byte code) {
		for (Command command : values()) {
			if (command.code == code) {
				return command;
			}
		}
		// The & 0xff prints the byte as unsigned, so (byte) 0x9a appears as "0x9a" and not as a
		// negative number.
		throw new IllegalArgumentException("unknown command 0x" + Integer.toHexString(code & 0xff));
	}

	/**
	 * The command that answers the given one; an ack answers itself.
	 */
	public static Command ack(Command command) {
		switch (command) {
			case HANDSHAKE:
				return HANDSHAKE_ACK;
			case HEARTBEAT:
				return HEARTBEAT_ACK;
			case WAKE_UP:
				return WAKE_UP_ACK;
			default:
				return command;
		}
	}
}
