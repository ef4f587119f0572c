/*
 * Builds a device identifier by hashing a MAC address joined with the hardware serial, and returns
 * an empty string unless READ_PHONE_STATE is granted.
 */
package com.rallerex.push.tool;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.rallerex.android.common.net.ConnectManager;
import com.nevin.dmeo.jnimac.jni.MacAddr;

public class DeviceUUID {

    /**
     * This is the placeholder address that newer Android releases report instead of the real MAC,
     * and receiving it triggers the fallback lookup.
     */
    private static final String MARSHMALLOW_DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

    /**
     * 这里取Mac的地址+制造商序列号的MD5作为UUID
     * 需要判断是否有权限READ_PHONE_STATE，没有权限时返回空字符串
     *
     *     <uses-permission android:name="android.permission.READ_PHONE_STATE" />
     */
    public static String getMyUUID(Context context){
        String tempUUid="";
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED){
            String macAddress=MacAddr.getMacAddr(context);
            // When the first lookup yields the placeholder, ConnectManager is asked instead, and
            // its answer is used as is.
            if(MARSHMALLOW_DEFAULT_MAC_ADDRESS.equals(macAddress)){
                macAddress= ConnectManager.getMacAddress(context);
            }


         //获取制造商序列号
         String serial;
         // Above API 25 (N_MR1) the serial is read through Build.getSerial(), which relies on the
         // phone-state permission checked above; older releases use the static field.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
             serial=Build.getSerial();
         } else {
             serial=Build.SERIAL;
         }

            // The MAC comes first and the serial follows with no separator, so "aa:bb:cc:dd:ee:ff"
            // and "X1" are hashed as "aa:bb:cc:dd:ee:ffX1".
            tempUUid=Md5.md5(macAddress+serial);
        }
        return tempUUid;
    }

}
