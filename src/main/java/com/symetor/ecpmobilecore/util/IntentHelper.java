/*
 * Starts this app's own screens either by class or by action; both paths meet in start, which adds
 * the extras and, when needed, the new-task flag. ShutDownAPP finishes every activity listed by
 * GlobalDataHelper on the main thread and then kills the process.
 */
package com.symetor.ecpmobilecore.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.symetor.ecpmobilecore.cache.GlobalDataHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Starting screens (by class or by action) and shutting the app down.
 */
public class IntentHelper {

    public static void startIntent2Activity(Context ctx, Class<?> cls) {
        startIntent2Activity(ctx, cls, null);
    }

    public static void startIntent2Activity(Context ctx, Class<?> cls, Bundle bundle) {
        start(ctx, new Intent(ctx, cls), bundle);
    }

    public static void startIntent2Activity(Context ctx, String action) {
        startIntent2Activity(ctx, action, null);
    }

    public static void startIntent2Activity(Context ctx, String action, Bundle bundle) {
        Intent intent = new Intent(action);
        // Limits the implicit intent to this app's package, so only its own activities can match
        // the action.
        intent.setPackage(ctx.getPackageName());
        start(ctx, intent, bundle);
    }

    private static void start(Context ctx, Intent intent, Bundle bundle) {
        if (bundle != null)
            intent.putExtras(bundle);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // startActivity throws.
        if (!(ctx instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** Finishes every listed screen and ends the process. */
    public static void ShutDownAPP() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                List<Activity> list = GlobalDataHelper.getInstance().getAtyList();
                List<Activity> copy;
                // The list is copied and cleared under its own lock. finish then runs over the
                // copy, so the shared list is not held while activities close.
                synchronized (list) {
                    copy = new ArrayList<Activity>(list);
                    list.clear();
                }
                for (Activity aty : copy) {
                    if (!aty.isFinishing())
                        aty.finish();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        // Activities are finished on the main thread: directly when already there, otherwise by
        // posting to it.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }
}
