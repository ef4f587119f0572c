/*
 * FragmentActivity variant of the screen base, with the same injection, state saving and
 * message-bus lifecycle. It calls no init hook, so subclasses do their setup in onCreate after
 * super returns.
 */
package com.symetor.ecpmobilecore;

import android.support.v4.app.FragmentActivity;
import android.os.Bundle;
import android.os.Message;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The app's screen hosting support fragments: in onCreate it shows the {@code @HALayout}, binds the {@code @HAFindView} and
 * {@code @HASetListener} fields (the screen listens to the clicks of the latter), fills the
 * {@code @HABundle} fields from the extras and the {@code @HAInstanceState} fields from the saved
 * state and registers with HandlerHelper (until onDestroy).
 */
public class BaseFragmentActivity extends FragmentActivity implements HandlerHelper.HandlerListener {

    private List<Field> annotatedFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field list from setup is kept so that onSaveInstanceState writes back exactly the
        // fields that were read in.
        annotatedFields = Injector.setUpScreen(this, savedInstanceState);
        HandlerHelper.getInstance().addHandleListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Injector.saveState(this, annotatedFields, outState);
    }

    @Override
    protected void onDestroy() {
        // Removal must come before super.onDestroy so that no bus message reaches the screen while
        // it is being torn down.
        HandlerHelper.getInstance().removeHandleListener(this);
        super.onDestroy();
    }

    @Override
    public void handleMessage(Message msg, boolean mainThread) {
    }
}
