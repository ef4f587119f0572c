/*
 * Gives the same string as com.rallerex.android.push.util.StringUtils.md5String for any input,
 * including null.
 */
package com.rallerex.push.tool;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex MD5 of a UTF-8 string (a null string hashes as "").
 */
public class Md5 {

    public static String md5(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5")
                    .digest((value == null ? "" : value).getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : bytes) {
                // "%02x" pads each byte to two digits, so 0x05 prints "05", and & 0xff turns -1
                // into "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
