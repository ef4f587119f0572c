/*
 * Fragment counterpart of the screen base. Only view fields are injected, with no extras, saved
 * state or message-bus registration, and views are looked up in the inflated root rather than in
 * the activity.
 */
package com.symetor.ecpmobilecore;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symetor.ecpmobilecore.annotation.HFLayout;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The app's fragment: onCreateView inflates the {@code @HFLayout}, binds the {@code @HFFindView}
 * and {@code @HFSetListener} fields (the fragment listens to the clicks of the latter) and calls
 * {@link #init()}. {@link #mActivity} is the hosting screen.
 */
public class BaseFragment extends Fragment {

    protected Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity; any other context throws
        // ClassCastException.
        mActivity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A subclass without @HFLayout makes getAnnotation return null, and this line then throws.
        // attachToRoot is false because the framework adds the returned view itself.
        final View root = inflater.inflate(getClass().getAnnotation(HFLayout.class).layout(), container, false);
        List<Field> fields = Injector.fields(getClass());
        Injector.injectViews(this, fields, new Injector.ViewFinder() {
            @Override
            public View find(int id) {
                return root.findViewById(id);
            }
        }, true);
        init();
        return root;
    }

    public void init() {
    }
}
