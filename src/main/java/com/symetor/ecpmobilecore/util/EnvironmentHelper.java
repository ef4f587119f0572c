/*
 * Keeps one process-wide Context set by init and derives the app's tmp and pic folders from it,
 * preferring app-specific external storage. init must run before any folder method, or getAppRoot
 * fails with a NullPointerException.
 */
package com.symetor.ecpmobilecore.util;

import android.content.Context;

import java.io.File;

/**
 * The app's context and its folders on storage.
 */
public class EnvironmentHelper {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    private static File getAppRoot() {
        Context ctx = getContext();
        File root = ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead.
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
