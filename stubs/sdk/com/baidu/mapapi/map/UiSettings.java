// Stand-in for Baidu's map SDK com.baidu.mapapi.map.UiSettings: the gesture switches of the map
// (the stand-in map has no gestures to switch).
package com.baidu.mapapi.map;

public class UiSettings {
    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
