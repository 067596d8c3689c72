// Stand-in for Baidu map SDK (com.baidu.mapapi.map.BitmapDescriptor): a marker icon.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Lets go of the icon; markers already made from it keep theirs. */
    public void recycle() {
        bitmap = null;
    }
}
