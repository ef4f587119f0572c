// Stand-in for Baidu's map SDK controller com.baidu.mapapi.map.BaiduMap: keeps the camera
// (MapStatus) and shows each marker added as a view on its MapView, whose tap goes to the marker
// click listeners. Map type, gestures and the my-location layer are not drawn here.
package com.baidu.mapapi.map;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private MapStatus mapStatus = new MapStatus(null, 12f);
    private final List<OnMarkerClickListener> markerClickListeners = new ArrayList<>();

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMapType(int mapType) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationData(MyLocationData data) {
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
    }

    /**
     * The update applies at once, while Baidu's map animates the camera over time.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = update.applyTo(mapStatus);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public Overlay addOverlay(OverlayOptions options) {
        // Every overlay is cast to Marker, so other overlay options fail here, while Baidu's map
        // also draws polylines, circles and other overlays.
        final Marker marker = (Marker) options.getOverlay();
        ImageView view = new ImageView(mapView.getContext());
        view.setImageBitmap(marker.icon.bitmap);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (OnMarkerClickListener l : new ArrayList<>(markerClickListeners)) {
                    if (l.onMarkerClick(marker)) return;
                }
            }
        });
        mapView.addView(view);
        return marker;
    }

    public void clear() {
        mapView.removeAllViews();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        if (!markerClickListeners.contains(listener)) markerClickListeners.add(listener);
    }

    public void removeMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListeners.remove(listener);
    }
}
