/*
 * Adds no behaviour of its own: the single-argument constructor gives the LinearLayoutManager
 * defaults, vertical and not reversed, and all measuring is inherited.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical LinearLayoutManager that measures all its rows, so a RecyclerView inside a scroll
 * view or a wrap-content dialog takes the full height of its content (the support library's
 * auto-measure lays out every row when the height is unbounded or wrap-content).
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }
}
