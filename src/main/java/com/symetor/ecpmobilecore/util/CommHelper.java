/*
 * Unrelated Activity and Context helpers: a blank-text check, finding and requesting missing
 * runtime permissions, colouring the status bar and hiding the soft keyboard. checkPermissions and
 * requestPermissions work as a pair, with the first one's non-null list feeding the second.
 */
package com.symetor.ecpmobilecore.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Small shared helpers: empty-text check, permissions, status bar colour, soft keyboard.
 */
public class CommHelper {

    /** True for null, blank text or the text "null". */
    public static boolean checkNull(String s) {
        // Trims first, so " null " also counts as empty. The comparison is case-sensitive, so
        // "NULL" does not count.
        return s == null || s.trim().length() == 0 || "null".equals(s.trim());
    }

    /** The permissions not granted yet, or null when all are granted. */
    public static List<String> checkPermissions(Activity aty, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(aty, p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        }
        // Returns null rather than an empty list, so callers must test for null before passing the
        // result to requestPermissions.
        return missing.isEmpty() ? null : missing;
    }

    /** Asks for the permissions with request code 1. */
    public static void requestPermissions(Activity aty, List<String> permissions) {
        // The answer arrives in the activity's onRequestPermissionsResult with requestCode 1.
        ActivityCompat.requestPermissions(aty, permissions.toArray(new String[0]), 1);
    }

    public static void setWindowStatusBarColor(Activity aty, int color) {
        // Does nothing below API 21. The translucent flag must be cleared and system-bar
        // backgrounds enabled for setStatusBarColor to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = aty.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public static void hideKeyBord(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
