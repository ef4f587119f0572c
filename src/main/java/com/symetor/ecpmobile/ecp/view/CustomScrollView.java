/*
 * Adds nothing to ScrollView; it only provides the two-argument constructor that layout inflation
 * calls.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view holding the health data list.
 */
public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
