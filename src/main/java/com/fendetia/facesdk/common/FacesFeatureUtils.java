/*
 * Converts a fixed-size NV21 camera frame to RGB, rotates it upright by quarter turns and saves it
 * as a JPEG in the SDK temp folder. Separately, it scales the face tracker's box and key points to
 * a preview canvas, mirrors them for the front camera, and draws them.
 */
package com.fendetia.facesdk.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.selvito.androidapi.face.FaceRect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves camera frames as pictures and draws the face box over the preview.
 */
public class FacesFeatureUtils {
    /**
     * nv21 must hold at least WIDTH*HEIGHT*3/2 bytes: the Y plane plus the interleaved chroma
     * plane.
     */
    private static final int WIDTH = 640, HEIGHT = 480;

    /**
     * Writes a 640x480 NV21 frame as a JPEG of the given quality, turned by angle (0, 90, 180,
     * -90/270 degrees clockwise), to SDKConfig.TEMP_PATH/fileName.
     */
    public static void savenv21topic(byte[] nv21, int quality, int angle, String fileName) {
        int[] argb = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int lum = nv21[y * WIDTH + x] & 0xff;
                // Chroma follows the Y plane, and each 2x2 block shares one V,U pair, so the row
                // is halved and x made even: pixel (5, 3) reads V at 307844 and U at 307845.
                int uv = WIDTH * HEIGHT + (y >> 1) * WIDTH + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                argb[y * WIDTH + x] = Color.rgb(clamp(lum + 1.402f * v),
                        clamp(lum - 0.344f * u - 0.714f * v), clamp(lum + 1.772f * u));
            }
        }
        // Angle is brought into 0-359 first: -90 gives 270, so three turns, and angles that are
        // not multiples of 90 round down.
        int turns = ((angle % 360) + 360) % 360 / 90;
        int w = WIDTH, h = HEIGHT;
        for (int t = 0; t < turns; t++) { // a quarter turn clockwise each time
            int[] turned = new int[argb.length];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Pixel (x, y) moves to row x, column h-1-y; width and height then swap, so
                    // 640x480 becomes 480x640.
                    turned[x * h + (h - 1 - y)] = argb[y * w + x];
                }
            }
            argb = turned;
            int s = w;
            w = h;
            h = s;
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        File dir = new File(SDKConfig.TEMP_PATH);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            DebugMode.error("savenv21topic: " + e);
        }
        // Frees the pixel memory once the file is written.
        bitmap.recycle();
    }

    private static int clamp(float c) {
        // Limits to 0-255, then truncates: 200 + 1.402*100 = 340.2 gives 255.
        return c < 0 ? 0 : c > 255 ? 255 : (int) c;
    }

    /**
     * Draws the four corners of the face box, scaled from a w x h frame to the canvas; the front
     * camera's picture is mirrored. drawPoints also marks the key points.
     */
    public static void drawFaceRect(Canvas canvas, FaceRect faceRect, int w, int h, boolean front, boolean drawPoints) {
        float sx = (float) canvas.getWidth() / w, sy = (float) canvas.getHeight() / h;
        Rect b = faceRect.bound;
        float left = b.left * sx, right = b.right * sx, top = b.top * sy, bottom = b.bottom * sy;
        if (front) {
            // Mirroring swaps the edges: on a 1080-wide canvas, a box from 100 to 300 becomes 780
            // to 980.
            float l = canvas.getWidth() - right;
            right = canvas.getWidth() - left;
            left = l;
        }
        // Arms are an eighth of the box height and the stroke an eighth of that, at least 2: a box
        // 320 tall gives arms of 40 and a stroke of 5.
        float corner = (bottom - top) / 8;
        Paint paint = new Paint();
        paint.setColor(Color.rgb(255, 203, 15));
        paint.setStrokeWidth(Math.max(2, corner / 8));
        canvas.drawLine(left, top, left + corner, top, paint);
        canvas.drawLine(left, top, left, top + corner, paint);
        canvas.drawLine(right, top, right - corner, top, paint);
        canvas.drawLine(right, top, right, top + corner, paint);
        canvas.drawLine(left, bottom, left + corner, bottom, paint);
        canvas.drawLine(left, bottom, left, bottom - corner, paint);
        canvas.drawLine(right, bottom, right - corner, bottom, paint);
        canvas.drawLine(right, bottom, right, bottom - corner, paint);
        if (drawPoints && faceRect.point != null) {
            for (Point p : faceRect.point) {
                float x = front ? canvas.getWidth() - p.x * sx : p.x * sx;
                canvas.drawCircle(x, p.y * sy, 3, paint);
            }
        }
    }
}
