// Stand-in for Baidu's map SDK view com.baidu.mapapi.map.MapView: a plain view (no tiles are
// drawn) that owns one BaiduMap keeping the map state, overlays and markers, and drops them
// when the host is destroyed.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        // nothing is drawn, so there is nothing to restart
    }

    public void onPause() {
        // nothing is drawn, so there is nothing to stop
    }

    public void onDestroy() {
        map.clear();
    }
}
