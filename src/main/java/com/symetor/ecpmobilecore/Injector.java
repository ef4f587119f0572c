/*
 * Reflection helper shared by the screen and fragment bases. setUpScreen runs the whole screen
 * sequence: set the layout, list the declared fields once, bind views, then copy in extras and
 * then saved state. Fragments call fields and injectViews directly. Incoming values pass through
 * assign, which converts them by BundleType, while saveState writes fields out as strings so they
 * can round-trip through restoreState. Failures are logged and skipped, so a bad id or value
 * leaves the field unchanged and the screen still opens.
 */
package com.symetor.ecpmobilecore;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.symetor.ecpmobilecore.annotation.BundleType;
import com.symetor.ecpmobilecore.annotation.HABundle;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HAInstanceState;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.annotation.HFFindView;
import com.symetor.ecpmobilecore.annotation.HFSetListener;
import com.symetor.ecpmobilecore.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills the annotated fields of screens and fragments: views, click listeners, extras and
 * saved state.
 */
final class Injector {

    private static final String TAG = "Injector";

    interface ViewFinder {
        View find(int id);
    }

    private Injector() {
    }

    /**
     * A screen's onCreate: shows its {@code @HALayout}, binds its views, fills its fields from the
     * extras and the saved state. Returns the annotated fields, for saving the state later.
     */
    static List<Field> setUpScreen(final Activity screen, Bundle savedInstanceState) {
        // A class without @HALayout throws NullPointerException here, before any field is touched.
        screen.setContentView(screen.getClass().getAnnotation(HALayout.class).layout());
        List<Field> fields = fields(screen.getClass());
        injectViews(screen, fields, new ViewFinder() {
            @Override
            public View find(int id) {
                return screen.findViewById(id);
            }
        }, false);
        injectBundle(screen, fields, screen.getIntent().getExtras());
        restoreState(screen, fields, savedInstanceState);
        return fields;
    }

    /** The declared fields of the screen's or fragment's class, made accessible. */
    static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<Field>();
        // Only fields declared by the class itself are seen; fields inherited from a superclass
        // get no injection.
        for (Field f : cls.getDeclaredFields()) {
            f.setAccessible(true);
            list.add(f);
        }
        return list;
    }

    /**
     * Any reflective failure, such as a field type that does not match the value, is logged, and
     * the field keeps its previous value.
     */
    private static void set(Field f, Object target, Object value) {
        try {
            f.set(target, value);
        } catch (Exception e) {
            Log.w(TAG, "cannot set " + f.getName() + ": " + e);
        }
    }

    private static Object get(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /** Binds the views of {@code @HAFindView}/{@code @HASetListener} (or the HF ones). */
    static void injectViews(Object target, List<Field> fields, ViewFinder finder, boolean fragment) {
        for (Field f : fields) {
            // A field may carry both a find annotation and a listener annotation; both branches
            // then assign it, with the listener view written last.
            int findId = 0, listenId = 0;
            boolean find = false, listen = false;
            if (fragment) {
                HFFindView fv = f.getAnnotation(HFFindView.class);
                HFSetListener sl = f.getAnnotation(HFSetListener.class);
                if (fv != null) { find = true; findId = fv.Id(); }
                if (sl != null) { listen = true; listenId = sl.Id(); }
            } else {
                HAFindView fv = f.getAnnotation(HAFindView.class);
                HASetListener sl = f.getAnnotation(HASetListener.class);
                if (fv != null) { find = true; findId = fv.Id(); }
                if (sl != null) { listen = true; listenId = sl.Id(); }
            }
            if (find) {
                View v = finder.find(findId);
                if (v == null)
                    Log.w(TAG, "view not found for " + f.getName());
                else
                    set(f, target, v);
            }
            if (listen) {
                View v = finder.find(listenId);
                if (v == null) {
                    Log.w(TAG, "view not found for " + f.getName());
                    // continue skips only the listener step, because the find step for this field
                    // has already run.
                    continue;
                }
                set(f, target, v);
                // The click listener is the target itself, so a target that is not a
                // View.OnClickListener gets the view bound but receives no clicks.
                if (target instanceof View.OnClickListener)
                    v.setOnClickListener((View.OnClickListener) target);
            }
        }
    }

    /** Fills the {@code @HABundle} fields from the extras; absent keys keep the field's value. */
    static void injectBundle(Object target, List<Field> fields, Bundle extras) {
        if (extras == null)
            return;
        for (Field f : fields) {
            HABundle b = f.getAnnotation(HABundle.class);
            // A key that is present with a null value is dropped in assign, so it also leaves the
            // field alone.
            if (b != null && extras.containsKey(b.name()))
                assign(target, f, b.type(), extras.get(b.name()));
        }
    }

    /** Restores the {@code @HAInstanceState} fields from the saved state. */
    static void restoreState(Object target, List<Field> fields, Bundle saved) {
        if (saved == null)
            return;
        for (Field f : fields) {
            HAInstanceState s = f.getAnnotation(HAInstanceState.class);
            if (s != null && saved.containsKey(s.name()))
                assign(target, f, s.type(), saved.get(s.name()));
        }
    }

    /** Writes the {@code @HAInstanceState} fields into the state being saved. */
    static void saveState(Object target, List<Field> fields, Bundle out) {
        for (Field f : fields) {
            HAInstanceState s = f.getAnnotation(HAInstanceState.class);
            if (s == null)
                continue;
            Object v = get(f, target);
            // Null fields are not written, so after a restore such a field keeps whatever the
            // extras or its initializer gave it. Every value is stored through toString; for
            // example, an int 5 is saved as "5", which assign parses back.
            if (v != null)
                out.putString(s.name(), v.toString());
        }
    }

    private static void assign(Object target, Field f, BundleType type, Object value) {
        // A null value is ignored, leaving the field as it was.
        if (value == null)
            return;
        try {
            // INT takes a Number directly or parses its text; for example, " 42 " trims to 42.
            // Unparsable text throws NumberFormatException, which is caught below. STRING and any
            // other type fall through to toString.
            switch (type) {
                case INT:
                    set(f, target, value instanceof Number ? ((Number) value).intValue()
                            : Integer.parseInt(value.toString().trim()));
                    break;
                case JSONOBJECT:
                    set(f, target, new JSONObject(value.toString()));
                    break;
                default:
                    set(f, target, value.toString());
                    break;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "bad value for " + f.getName() + ": " + e);
        }
    }
}
