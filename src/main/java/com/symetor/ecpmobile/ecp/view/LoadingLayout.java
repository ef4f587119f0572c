/*
 * Stores a plain int counter with no bounds or thread checks; callers keep it in step through
 * getCount and setCount.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 页面容器中的加载层，记录正在进行的加载次数。
 */
public class LoadingLayout extends FrameLayout {

    private int count = 0;

    public LoadingLayout(Context context) {
        super(context);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
