// Stand-in for Baidu's map SDK com.baidu.mapapi.map.OverlayOptions: the description BaiduMap
// turns into an overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay getOverlay();
}
