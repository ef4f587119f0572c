/*
 * encode and decode are inverses over the same layout. The XOR step is its own inverse, so one
 * helper serves both directions.
 */
package com.rallerex.android.push.transceiver;

import java.nio.ByteBuffer;

/**
 * Frame layout (big-endian): int length of the whole frame, byte command, byte status, short
 * magic, int sequence, payload. Payloads are XORed with the 16-byte session key, except the
 * HANDSHAKE payload, which carries the key itself and stays in clear.
 */
public class PDUCodec {

	/**
	 * 4 bytes of length, 1 of command, 1 of status, 2 of magic and 4 of sequence make 12.
	 */
	public static final int HEADER_LENGTH = 12;
	public static final int MAX_FRAME_LENGTH = 64 * 1024;

	public static ByteBuffer encode(PDU pdu, byte[] key) {
		byte[] payload = pdu.getPayload();
		// The length field counts the header as well, so a 5-byte payload gives a length of 17.
		int length = HEADER_LENGTH + payload.length;
		if (length > MAX_FRAME_LENGTH) {
			throw new IllegalArgumentException("frame too long: " + length);
		}
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.putInt(length);
		buffer.put(pdu.getCommand().code());
		buffer.put(pdu.getStatus());
		buffer.putShort(pdu.getMagic());
		buffer.putInt(pdu.getSequence());
		buffer.put(pdu.getCommand() == Command.HANDSHAKE ? payload : xor(payload, key));
		// Flipped so the caller can write the frame from position 0 to its end.
		buffer.flip();
		return buffer;
	}

	/**
	 * Decodes the frame at the buffer's position. Returns null and leaves the position unchanged
	 * when the frame is not complete yet.
	 *
	 * @throws IllegalArgumentException for a frame length out of range or an unknown command
	 */
	public static PDU decode(ByteBuffer buffer, byte[] key) {
		int start = buffer.position();
		if (buffer.remaining() < 4) {
			return null;
		}
		// An absolute get, so the position stays at the frame start while the frame is still
		// incomplete.
		int length = buffer.getInt(start);
		if (length < HEADER_LENGTH || length > MAX_FRAME_LENGTH) {
			throw new IllegalArgumentException("bad frame length: " + length);
		}
		if (buffer.remaining() < length) {
			return null;
		}
		// Skips the length field already read. After the payload is read, the position is at the
		// start of the next frame.
		buffer.position(start + 4);
		PDU pdu = new PDU(Command.valueOf(buffer.get()));
		pdu.setStatus(buffer.get());
		pdu.setMagic(buffer.getShort());
		pdu.setSequence(buffer.getInt());
		byte[] payload = new byte[length - HEADER_LENGTH];
		buffer.get(payload);
		pdu.setPayload(pdu.getCommand() == Command.HANDSHAKE ? payload : xor(payload, key));
		return pdu;
	}

	private static byte[] xor(byte[] data, byte[] key) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The key repeats: with a 16-byte key, payload index 16 uses key byte 0 again.
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return out;
	}
}
