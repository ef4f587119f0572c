/*
 * Decodes with the platform decoder after trimming surrounding whitespace, then reads the bytes as
 * UTF-8.
 */
package com.rallerex.android.common.util;

import java.nio.charset.Charset;

/**
 * Base64 text to a UTF-8 string; null for null or invalid input.
 */
public class Base64 {

	public static String decodeToString(String value) {
		if (value == null) {
			return null;
		}
		try {
			byte[] bytes = android.util.Base64.decode(value.trim(), android.util.Base64.DEFAULT);
			return new String(bytes, Charset.forName("UTF-8"));
		} catch (IllegalArgumentException e) {
			// The platform decoder rejects bad characters or padding with this exception.
			return null;
		}
	}
}
