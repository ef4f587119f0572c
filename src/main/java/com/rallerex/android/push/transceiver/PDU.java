/*
 * A mutable frame: the codec fills it on decode and reads it on encode.
 */
package com.rallerex.android.push.transceiver;

/**
 * One frame of the push protocol: command, status (0x14 OK, 0x29 error), magic, sequence and
 * payload.
 */
public class PDU {

	private static final byte[] EMPTY = new byte[0];

	/**
	 * These are shared instances, so a setter called on one changes every later use of it.
	 */
	public static final PDU HEARTBEAT = new PDU(Command.HEARTBEAT);
	public static final PDU HEARTBEAT_ACK = new PDU(Command.HEARTBEAT_ACK);

	private final Command command;
	/**
	 * The default is 0x14, the OK status.
	 */
	private byte status = 0x14;
	private short magic;
	private int sequence;
	/**
	 * Never null, because setPayload replaces null with the shared empty array.
	 */
	private byte[] payload = EMPTY;

	public PDU(Command command) {
		this.command = command;
	}

	public Command getCommand() {
		return command;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public short getMagic() {
		return magic;
	}

	public void setMagic(short magic) {
		this.magic = magic;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		// The array is kept as given; it is not copied.
		this.payload = payload == null ? EMPTY : payload;
	}

	@Override
	public String toString() {
		// Prints only the payload length, never its bytes.
		return "PDU{" + command + ", status=0x" + Integer.toHexString(status & 0xff) + ", magic=" + magic
				+ ", seq=" + sequence + ", payload=" + payload.length + "B}";
	}
}
