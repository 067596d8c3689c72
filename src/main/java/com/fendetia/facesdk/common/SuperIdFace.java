package com.fendetia.facesdk.common;

import android.graphics.Point;
import android.graphics.Rect;

import com.selvito.androidapi.face.FaceRect;

/**
 * One tracked face as the SDK draws and saves it: a copy of the tracker's box and key points.
 */
public class SuperIdFace {
    public Rect face;
    public Point[] facePoints;

    public SuperIdFace(FaceRect faceRect) {
        // Copies, so later changes to faceRect do not move the saved face; a null point array
        // gives zero points.
        face = new Rect(faceRect.bound);
        facePoints = new Point[faceRect.point == null ? 0 : faceRect.point.length];
        for (int i = 0; i < facePoints.length; i++) {
            facePoints[i] = new Point(faceRect.point[i]);
        }
    }
}
