package com.selvito.androidapi.face;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Frame helpers of the face engine.
 */
public class Utils {

    /** 270 degrees clockwise in a w x h frame: (x, y) -> (y, w - x). */
    public static Rect RotateDeg270(Rect r, int w, int h) {
        // h is not used. For w 640, (10, 20, 110, 220) becomes (20, 530, 220, 630).
        return new Rect(r.top, w - r.right, r.bottom, w - r.left);
    }

    public static Point RotateDeg270(Point p, int w, int h) {
        // For w 640, the point (10, 20) becomes (20, 630).
        return new Point(p.y, w - p.x);
    }

    /**
     * Copies the Y plane of an NV21 frame into an ALPHA_8 bitmap of the frame's size (the gray
     * picture liveness works on).
     */
    public static void NV21ToGrayBitmap(byte[] nv21, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // Y goes into the alpha byte, which is the only channel ALPHA_8 keeps. & 0xff makes it
            // unsigned, so byte -1 becomes 255. nv21 needs at least w * h bytes.
            pixels[i] = (nv21[i] & 0xff) << 24;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
