// Stand-in for the in-house keep-alive library com.symetor.screen.tool (not served by any registry).
package com.symetor.screen.tool;

import android.content.Context;
import android.util.Log;

/**
 * The real library schedules a periodic job that keeps the push process alive. Here processes
 * are not killed, so nothing is scheduled; the request is only recorded.
 */
public class KeepLiveManager {

    private static KeepLiveManager instance;
    private final Context context;
    private boolean started;

    private KeepLiveManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized KeepLiveManager getInstance(Context context) {
        if (instance == null) {
            instance = new KeepLiveManager(context);
        }
        return instance;
    }

    public void startJobScheduler() {
        if (!started) {
            started = true;
            Log.i("KeepLiveManager", "keep-alive requested for " + context.getPackageName());
        }
    }
}
