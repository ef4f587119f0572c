// Stand-in for Baidu's map SDK com.baidu.mapapi.map.Marker: a point marker with its icon and the
// extra Bundle given in its MarkerOptions.
package com.baidu.mapapi.map;

public final class Marker extends Overlay {
    BitmapDescriptor icon;
}
