// Stand-in for Baidu's map SDK com.baidu.mapapi.map.BitmapDescriptor: the image of a marker or of
// the my-location icon.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
