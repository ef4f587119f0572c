// Stand-in for the JNI MAC-address library com.nevin.dmeo.jnimac (not served by any registry); pure Java, no native code.
package com.nevin.dmeo.jnimac.jni;

import android.content.Context;

import java.net.NetworkInterface;

/**
 * The hardware address of the Wi-Fi interface (wlan0) as "aa:bb:...", or the Android placeholder
 * 02:00:00:00:00:00 when it cannot be read.
 */
public class MacAddr {

    private static final String PLACEHOLDER = "02:00:00:00:00:00";

    public static String getMacAddr(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] hw = wlan != null ? wlan.getHardwareAddress() : null;
            if (hw == null || hw.length == 0) {
                return PLACEHOLDER;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : hw) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return PLACEHOLDER;
        }
    }
}
