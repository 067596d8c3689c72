package com.fendetia.facesdk.common;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Maps face boxes and points from the w x h camera frame to the screen for a given display
 * rotation and camera (the front camera is mirrored), and measures frame brightness.
 */
public class Utils {

    /** 90 degrees clockwise: (x, y) -> (h - y, x). */
    public static Rect RotateDeg90(Rect r, int w, int h) {
        // The result lies in an h-wide, w-tall frame. E.g. w 640, h 480, rect (0, 0, 100, 50)
        // becomes (430, 0, 480, 100).
        return new Rect(h - r.bottom, r.left, h - r.top, r.right);
    }

    public static Point RotateDeg90(Point p, int w, int h) {
        return new Point(h - p.y, p.x);
    }

    /** Front camera at 180: turned and mirrored, i.e. flipped upside down: (x, y) -> (x, h - y). */
    public static Rect roateDeg180(Rect r, int w, int h) {
        // Flipping y swaps the edges: the new top is h - bottom, so the rect keeps a positive
        // height.
        return new Rect(r.left, h - r.bottom, r.right, h - r.top);
    }

    /** Back camera at 180: (x, y) -> (w - x, h - y). */
    public static Rect roteAfterDeg180(Rect r, int w, int h) {
        return new Rect(w - r.right, h - r.bottom, w - r.left, h - r.top);
    }

    public static Point RoteDeg180(Point p, int w, int h) {
        return new Point(w - p.x, h - p.y);
    }

    /** Front camera at 0: mirrored, (x, y) -> (w - x, y). */
    public static Rect roateDeg0(Rect r, int w, int h) {
        return new Rect(w - r.right, r.top, w - r.left, r.bottom);
    }

    public static Point RotateDeg0(Point p, int w, int h) {
        return new Point(w - p.x, p.y);
    }

    /** Back camera at 0: the frame is the screen. */
    public static Rect roteAfterDeg0(Rect r, int w, int h) {
        return new Rect(r);
    }

    public static Point roteAfterDeg0(Point p, int w, int h) {
        return new Point(p);
    }

    /**
     * Mean luminance (0-255) of an NV21 frame: the mean of its Y plane, every 4th pixel.
     */
    public static double getBright(byte[] nv21, int w, int h) {
        long sum = 0;
        int n = 0;
        // In NV21 the first w*h bytes are the Y plane; the length check keeps a short buffer from
        // throwing.
        for (int i = 0; i < w * h && i < nv21.length; i += 4) {
            // & 0xff reads the signed byte as 0-255.
            sum += nv21[i] & 0xff;
            n++;
        }
        return n == 0 ? 0 : (double) sum / n;
    }
}
