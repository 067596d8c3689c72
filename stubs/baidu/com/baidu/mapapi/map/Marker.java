// Stand-in for Baidu map SDK (com.baidu.mapapi.map.Marker): an icon pinned at a point of the map.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private LatLng position;
    final Bitmap icon;
    final float anchorX, anchorY;
    final int zIndex;

    Marker(LatLng position, Bitmap icon, float anchorX, float anchorY, int zIndex) {
        this.position = position;
        this.icon = icon;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.zIndex = zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        if (map != null) map.redraw();
    }
}
