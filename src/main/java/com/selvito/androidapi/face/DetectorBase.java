/*
 * Contract for face detectors that take a Bitmap, ARGB or grayscale, and return an array of face
 * rectangles.
 */
package com.selvito.androidapi.face;

import android.graphics.Bitmap;

public interface DetectorBase {
    FaceRect[] detectARGB(Bitmap bitmap);

    FaceRect[] detectGray(Bitmap bitmap);
}
