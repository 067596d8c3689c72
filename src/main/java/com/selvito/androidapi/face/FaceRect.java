/*
 * Mutable holder for one face: its box and key points both before and after preprocessing, plus an
 * id, a confidence score and a pose. toString prints only the processed box.
 */
package com.selvito.androidapi.face;

import android.graphics.Point;
import android.graphics.Rect;

public class FaceRect {

    /**
     * 人脸边框
     */
    public Rect bound = new Rect();
    /**
     * 人脸姿态
     */
    public FacePose facePos;
    /**
     * 关键点坐标
     */
    public Point[] point;
    /**
     * 未经预处理的人脸矩形框
     */
    public Rect raw_bound = new Rect();
    /**
     * 未经预处理的人脸关键点坐标
     */
    public Point[] raw_point;
    /**
     * 人脸ID
     */
    public int id;
    /**
     * 人脸置信度
     */
    public float score;

    @Override
    public String toString() {
        return this.bound.toString();
    }

    public enum FacePose {
        StrictFrontal,   /*人脸正脸*/
        Frontal,
        HalfLeft,
        HalfRight,
        FullLeft,
        FullRight,
        FrontalCW30,
        LeftHalfProfileCW30,
        RightHalfProfileCW30,
        LeftProfileCW30,
        RightProfileCW30,
        FrontalCCW30,
        LeftHalfProfileCCW30,
        RightHalfProfileCCW30,
        LeftProfileCCW30,
        RightProfileCCW30
    }
}
