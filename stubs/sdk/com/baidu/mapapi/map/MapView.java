// Stand-in for Baidu's map SDK view com.baidu.mapapi.map.MapView: a plain view (no tiles are
// drawn) that owns one BaiduMap and holds its markers as child views, dropped when the host is
// destroyed.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
