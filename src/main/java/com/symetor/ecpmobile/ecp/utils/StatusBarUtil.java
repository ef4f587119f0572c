/*
 * Finds out how a device can darken its status bar icons and applies that. getSystemMode probes in
 * a fixed order (MIUI class, then Flyme field, then API level) and returns the mode
 * StatusBarLightMode expects. StatusBarLightMode sets the matching vendor flag or the Android
 * light-status-bar flag, and does nothing for mode 0. getStatusBarHeight reads the system
 * dimension for layouts drawn under the bar.
 */
package com.symetor.ecpmobile.ecp.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Status bar helpers. A system mode tells how dark status bar icons can be had:
 * 0 none, 1 MIUI window flags, 2 Flyme window flags, 3 Android 6.0+ light status bar.
 */
public class StatusBarUtil {

    public static int getSystemMode(Activity activity) {
        try {
            // Order matters: a device that has the vendor class or field is reported as that
            // vendor even on Android 6.0+, so the vendor path is used there.
            Class.forName("android.view.MiuiWindowManager$LayoutParams");
            return 1;
        } catch (ClassNotFoundException e) {
            // not MIUI
        }
        try {
            WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            return 2;
        } catch (NoSuchFieldException e) {
            // not Flyme
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return 3;
        return 0;
    }

    /** Makes the status bar icons dark, the way the given system mode allows. */
    public static void StatusBarLightMode(Activity activity, int type) {
        Window window = activity.getWindow();
        if (type == 1) {
            try {
                Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                // The field is static, so the object passed to getInt is ignored.
                int darkFlag = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(params);
                Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
                setExtraFlags.invoke(window, darkFlag, darkFlag);
            } catch (Exception e) {
                // the window does not take MIUI flags
            }
        } else if (type == 2) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // ORing into the existing meizuFlags keeps other Flyme bits; setAttributes makes
                // the window apply the changed params.
                meizuFlags.setInt(lp, meizuFlags.getInt(lp) | darkFlag.getInt(null));
                window.setAttributes(lp);
            } catch (Exception e) {
                // the window does not take Flyme flags
            }
        } else if (type == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            // ORing keeps the other system UI flags already set on the decor view; the SDK check
            // repeats because a caller may pass 3 on an older device.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension is missing, and that case yields a height of
        // 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
