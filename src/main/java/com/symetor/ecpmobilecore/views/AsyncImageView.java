/*
 * Shows the default resource at once and hands any non-empty URL to AsyncImageLoader, which
 * replaces the picture once the download arrives.
 */
package com.symetor.ecpmobilecore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView showing a picture by URL: the default picture at once, the loaded one once it
 * arrives.
 */
public class AsyncImageView extends ImageView {

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url, int defaultResId) {
        setImageResource(defaultResId);
        if (url == null || url.length() == 0) {
            // Clearing the tag makes any load still pending for this view fail its URL match, so
            // an earlier picture cannot land over the default.
            setTag(null);
            return;
        }
        AsyncImageLoader.getInstance().loadWithView(url, this);
    }
}
