// Stand-in for Baidu's map SDK com.baidu.mapapi.map.MarkerOptions: builder of a Marker. The map
// shows no tiles, so position and perspective place nothing.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
    private BitmapDescriptor icon;
    private Bundle extraInfo;

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions extraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    public MarkerOptions perspective(boolean perspective) {
        return this;
    }

    @Override
    Overlay getOverlay() {
        Marker marker = new Marker();
        marker.icon = icon;
        marker.extraInfo = extraInfo;
        return marker;
    }
}
