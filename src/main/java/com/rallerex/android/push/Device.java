/*
 * An immutable pair of device token and type byte. PushService builds one for each binding it
 * stores in Bundler.
 */
package com.rallerex.android.push;

/**
 * The device as the push server knows it: its token (the DeviceUUID) and a 1-byte device type
 * (1 = Android, as "deviceType":"1" in the registration API).
 */
public class Device {

	public static final byte TYPE_ANDROID = 1;

	private final String token;
	private final byte type;

	public Device(String token, byte type) {
		this.token = token;
		this.type = type;
	}

	public String getToken() {
		return token;
	}

	public byte getType() {
		return type;
	}
}
