// Stand-in for Baidu map SDK (com.baidu.mapapi.map.BaiduMap): the state of one map (status, markers,
// location dot). Status changes reach the listener on the main thread; markers are clicked by a tap
// on the MapView or by performMarkerClick.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private static final int REASON_GESTURE = 1;
    private static final int REASON_DEVELOPER_CHANGE = 3;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final MapView view;
    final List<Marker> markers = new ArrayList<>();
    MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
    boolean myLocationEnabled;
    MyLocationData myLocationData;
    private OnMarkerClickListener markerClickListener;
    private OnMapStatusChangeListener statusChangeListener;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    BaiduMap(MapView view) {
        this.view = view;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.applyTo(status);
        redraw();
        final MapStatus s = status;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (statusChangeListener == null) return;
                statusChangeListener.onMapStatusChangeStart(s, REASON_DEVELOPER_CHANGE);
                statusChangeListener.onMapStatusChange(s);
                statusChangeListener.onMapStatusChangeFinish(s);
            }
        });
    }

    /** A pan by the user's finger (MapView): step is 0 start, 1 moving, 2 finished. */
    void panTo(LatLng target, int step) {
        status = new MapStatus(target, status.zoom);
        redraw();
        if (statusChangeListener == null) return;
        if (step == 0) statusChangeListener.onMapStatusChangeStart(status, REASON_GESTURE);
        if (step == 1) statusChangeListener.onMapStatusChange(status);
        if (step == 2) statusChangeListener.onMapStatusChangeFinish(status);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        redraw();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.map = this;
        if (overlay instanceof Marker) markers.add((Marker) overlay);
        redraw();
        return overlay;
    }

    /** The markers now on the map (for tests and the view). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Clicks a marker as a tap on it would; answers what the listener answers. */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public void clear() {
        for (Marker m : markers) m.map = null;
        markers.clear();
        redraw();
    }

    void remove(Overlay overlay) {
        markers.remove(overlay);
        overlay.map = null;
        redraw();
    }

    void redraw() {
        view.invalidate();
    }
}
