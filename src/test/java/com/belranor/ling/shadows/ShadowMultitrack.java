package com.belranor.ling.shadows;

import com.selvito.androidapi.face.Multitrack;
import com.selvito.androidapi.face.NativeImageBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The face engine's tracker without its native library: every frame shows one face (id 1), a
 * 240-pixel box in the middle of the frame with 21 key points in it.
 */
@Implements(Multitrack.class)
public class ShadowMultitrack {
    private static final int KEY_POINTS = 21;

    /** Replaces the static block that loads libfacesdk / libface-jni. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean doInitResource() {
        return true;
    }

    @Implementation
    protected void doDestroy() {
    }

    /**
     * [0] faces, [1] key points K, then per face a raw and a preprocessed half, each: id, left,
     * top, right, bottom, K x (x, y).
     */
    @Implementation
    protected int[] doTrackNV21Frame(byte[] data, int width, int height, int angle) {
        // 2 x 21 + 5 = 47 ints per half, so the array holds 2 + 94 = 96.
        int half = 2 * KEY_POINTS + 5;
        int[] ret = new int[2 + 2 * half];
        ret[0] = 1;
        ret[1] = KEY_POINTS;
        // For a 640x480 frame the box is left 200, top 120, right 440, bottom 360. Frames under
        // 240 pixels give a negative left or top.
        int left = width / 2 - 120, top = height / 2 - 120;
        for (int h = 0; h < 2; h++) {
            int o = 2 + h * half;
            ret[o] = 1;
            ret[o + 1] = left;
            ret[o + 2] = top;
            ret[o + 3] = left + 240;
            ret[o + 4] = top + 240;
            for (int k = 0; k < KEY_POINTS; k++) {
                // 7 columns by 3 rows, at x offsets 40 to 196 and y offsets 60 to 160, all inside
                // the 240 box.
                ret[o + 5 + 2 * k] = left + 40 + (k % 7) * 26;
                ret[o + 6 + 2 * k] = top + 60 + (k / 7) * 50;
            }
        }
        return ret;
    }

    @Implementation
    protected NativeImageBuffer getPreprocessesBuffer() {
        return new NativeImageBuffer();
    }
}
