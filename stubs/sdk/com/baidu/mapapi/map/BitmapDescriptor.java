// Stand-in for Baidu's map SDK com.baidu.mapapi.map.BitmapDescriptor: the image of a marker or of
// the my-location icon (a drawn bitmap, or a resource id).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
