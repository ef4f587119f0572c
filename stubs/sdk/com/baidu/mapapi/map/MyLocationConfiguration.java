// Stand-in for Baidu's map SDK com.baidu.mapapi.map.MyLocationConfiguration: how the my-location
// layer shows the device (not drawn by the stand-in map).
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
    public enum LocationMode { NORMAL }

    /**
     * The arguments are dropped in this stub; the real class keeps them.
     */
    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
    }
}
