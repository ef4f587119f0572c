/*
 * Writes app messages to Android's log under one fixed tag, through a single eagerly created
 * instance. The three methods differ only in log level.
 */
package com.symetor.ecpmobilecore.log;

import android.util.Log;

/**
 * The app's logger, writing to android.util.Log under one tag.
 */
public class DefalutLogger {

    private static final String TAG = "ECPMobile";
    private static final DefalutLogger instance = new DefalutLogger();

    public static DefalutLogger getInstance() {
        return instance;
    }

    public void OnDebug(String msg) {
        // String.valueOf makes a null message log as the text null.
        Log.d(TAG, String.valueOf(msg));
    }

    public void OnInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public void OnError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
