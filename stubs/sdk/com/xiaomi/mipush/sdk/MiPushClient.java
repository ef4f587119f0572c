// Stand-in for the Xiaomi MiPush client SDK (not served by any registry).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Registration with the Xiaomi push service. There is no such service here: the request is
 * logged; no token is ever issued.
 */
public class MiPushClient {

    public static void registerPush(Context context, String id, String key) {
        Log.i("MiPushClient", "registerPush " + context.getPackageName() + " appId=" + id
                + ": no Xiaomi push service on this device");
    }
}
