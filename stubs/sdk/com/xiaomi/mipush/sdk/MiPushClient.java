// Stand-in for the Xiaomi MiPush client SDK (not served by any registry).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Registration with the Xiaomi push service. There is no such service here: the app id and key
 * are kept and the request is logged; no token is ever issued.
 */
public class MiPushClient {

    private static String appId;
    private static String appKey;

    public static void registerPush(Context context, String id, String key) {
        appId = id;
        appKey = key;
        Log.i("MiPushClient", "registerPush " + context.getPackageName() + " appId=" + appId
                + ": no Xiaomi push service on this device");
    }
}
