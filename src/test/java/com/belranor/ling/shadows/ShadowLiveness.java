package com.belranor.ling.shadows;

import android.graphics.Bitmap;

import com.selvito.androidapi.face.Liveness;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The face engine's liveness check without its native library: every face is live.
 */
@Implements(Liveness.class)
public class ShadowLiveness {

    /** Replaces the static block that loads libfacesdk / libface-jni. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean doInitResource() {
        // Always reports success, so callers go on as if the engine had loaded.
        return true;
    }

    @Implementation
    protected void doDestroy() {
    }

    @Implementation
    protected void doReset() {
    }

    /** [0] score, [1] judgment: 1 = live (0 and 2 mean not live). */
    @Implementation
    protected float[] doDetect(Bitmap data, int[] keyPoints) {
        // Score 0.98 with judgment 1, whatever bitmap and key points are passed.
        return new float[]{0.98f, 1f};
    }
}
