/*
 * Walks the network interfaces in enumeration order and formats the first non-loopback hardware
 * address as lower-case hex pairs joined by colons. The Context argument is never read.
 */
package com.rallerex.android.common.net;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * MAC address lookup used when the native lookup only gives the placeholder 02:00:00:00:00:00:
 * the first network interface with a hardware address. "" if none.
 */
public class ConnectManager {

	public static String getMacAddress(Context context) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] hw = ni.getHardwareAddress();
				// Interfaces with no address or an empty one are skipped, and so are loopback
				// interfaces.
				if (hw == null || hw.length == 0 || ni.isLoopback()) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : hw) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					// The & 0xff makes the byte unsigned before formatting, so byte -1 prints "ff"
					// and the bytes {0x0a, -1} give "0a:ff".
					sb.append(String.format("%02x", b & 0xff));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			// Any failure here ends in the "" below, including one while listing the interfaces.
			e.printStackTrace();
		}
		return "";
	}
}
