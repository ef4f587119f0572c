/*
 * Asks the package manager for this package's own info with GET_META_DATA and returns the string
 * stored under the key.
 */
package com.rallerex.push.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads a string value of the application's meta-data; null when the context, the meta-data or
 * the key is missing.
 */
public class StringUtils {

    public static String readAppMetaData(Context context, String key) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                return info.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A name the package manager cannot find is only printed, and null is returned.
            e.printStackTrace();
        }
        return null;
    }
}
