/*
 * Supplies a ScrollView as the refreshable view and allows a pull only while that ScrollView sits
 * at its top.
 */
package com.symetor.ecpmobile.ecp.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Pull-to-refresh around a ScrollView; the XML content becomes the ScrollView's child.
 */
public class RefreshScrollView extends PullToRefreshBase<ScrollView> {

    public RefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        ScrollView scrollView = new ScrollView(context);
        // Stretches content shorter than the viewport to the viewport's full height.
        scrollView.setFillViewport(true);
        return scrollView;
    }

    @Override
    protected boolean isReadyForPull() {
        // A scrollY of 0 means the content top is showing; any scroll offset leaves the gesture to
        // normal scrolling.
        return getRefreshableView().getScrollY() == 0;
    }
}
