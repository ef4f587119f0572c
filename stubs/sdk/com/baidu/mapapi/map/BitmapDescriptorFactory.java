// Stand-in for Baidu's map SDK com.baidu.mapapi.map.BitmapDescriptorFactory: makes marker images
// by drawing a laid-out view into a bitmap.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Unlike Baidu's factory, which loads the resource image, this gives a descriptor with no
     * bitmap.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        // only the my-location layer, which is not drawn, uses a resource icon
        return new BitmapDescriptor(null);
    }

    public static BitmapDescriptor fromView(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int w = Math.max(1, view.getMeasuredWidth());
        int h = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }
}
