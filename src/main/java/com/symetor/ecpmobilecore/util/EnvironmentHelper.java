package com.symetor.ecpmobilecore.util;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;

/**
 * The app's context and its folders on storage.
 */
public class EnvironmentHelper {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** The running application (the one the app started with, or the one set through init). */
    @SuppressLint("PrivateApi")
    public static Context getContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null)
                return (Context) app;
        } catch (Exception e) {
            // fall back to the context set through init
        }
        return context;
    }

    private static File getAppRoot() {
        Context ctx = getContext();
        File root = ctx.getExternalFilesDir(null);
        if (root == null)
            root = ctx.getFilesDir();
        return root;
    }

    public static File getAppTmpDir() {
        File dir = new File(getAppRoot(), "tmp");
        dir.mkdirs();
        return dir;
    }

    public static File getAppPicFile(String fileName) {
        File dir = new File(getAppRoot(), "pic");
        dir.mkdirs();
        return new File(dir, fileName);
    }
}
