/*
 * md5String builds on md5, and md5 on toBytes. So every digest is taken over UTF-8 bytes, and null
 * hashes the same as "".
 */
package com.rallerex.android.push.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * MD5 digests (raw 16 bytes and 32-char lower-case hex), random ids and UTF-8 bytes.
 */
public class StringUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static byte[] md5(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return digest.digest(toBytes(value));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public static String md5String(String value) {
		byte[] bytes = md5(value);
		StringBuilder sb = new StringBuilder(32);
		for (byte b : bytes) {
			// The shift keeps the sign bits and the mask removes them, so byte 0xab (-85) gives
			// the digits a and b.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	public static byte[] toBytes(String value) {
		return value == null ? new byte[0] : value.getBytes(UTF8);
	}
}
