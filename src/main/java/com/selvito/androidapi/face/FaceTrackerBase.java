package com.selvito.androidapi.face;

/**
 * A face tracker over camera frames.
 */
public interface FaceTrackerBase {
    /**
     * @param data   NV21 frame
     * @param orient direction code 0-3 of the phone (see Accelerometer.getDirection)
     * @return the tracked faces, null if none
     */
    FaceRect[] trackNV21(byte[] data, int orient);

    /**
     * Returns the frame after the tracker's preprocessing, as a NativeImageBuffer.
     */
    NativeImageBuffer getPreprocessesBuffer();
}
