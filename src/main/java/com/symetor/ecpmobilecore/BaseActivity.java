/*
 * Ties the annotation injector to the activity lifecycle. The field list found in onCreate is kept
 * so that onSaveInstanceState writes back the same fields, and the HandlerHelper registration
 * lasts from onCreate to onDestroy.
 */
package com.symetor.ecpmobilecore;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The app's screen: in onCreate it shows the {@code @HALayout}, binds the {@code @HAFindView} and
 * {@code @HASetListener} fields (the screen listens to the clicks of the latter), fills the
 * {@code @HABundle} fields from the extras and the {@code @HAInstanceState} fields from the saved
 * state, registers with HandlerHelper (until onDestroy) and calls {@link #init()}.
 */
public class BaseActivity extends Activity implements HandlerHelper.HandlerListener {

    private List<Field> annotatedFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before init(), so init can use bound views and filled fields. Saved state is
        // restored after extras, so it wins on a field that carries both annotations.
        annotatedFields = Injector.setUpScreen(this, savedInstanceState);
        HandlerHelper.getInstance().addHandleListener(this);
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Injector.saveState(this, annotatedFields, outState);
    }

    @Override
    protected void onDestroy() {
        // Removing the listener before super.onDestroy means no later bus message reaches the
        // finished screen.
        HandlerHelper.getInstance().removeHandleListener(this);
        super.onDestroy();
    }

    protected void init() {
    }

    @Override
    public void handleMessage(Message msg, boolean mainThread) {
    }
}
