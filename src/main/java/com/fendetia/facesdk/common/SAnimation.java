/*
 * Builds view animations for the SDK screens: short fades in and out, and a pulsing scan effect
 * that hides its views when it finishes. Each method returns an unstarted animation for the caller
 * to start.
 */
package com.fendetia.facesdk.common;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendetia.facesdk.view.FaceDetectView;

/**
 * The SDK's view animations.
 */
public class SAnimation {

    public static Animation alphaShow() {
        Animation animation = new AlphaAnimation(0f, 1f);
        // Fades over 300 ms; alphaHide below is the same fade reversed.
        animation.setDuration(300);
        return animation;
    }

    public static Animation alphaHide() {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(300);
        return animation;
    }

    /**
     * The "no face" scan: the scan picture over the camera view pulses three times, then it and the
     * hint hide until the next round.
     */
    public static Animation animAlpha(final ImageView scanView, final FaceDetectView faceView, final TextView tipsView) {
        Animation animation = new AlphaAnimation(0.2f, 1f);
        animation.setDuration(1000);
        animation.setRepeatMode(Animation.REVERSE);
        // Five reverse repeats give six one-second passes, 0.2 to 1 and back three times, about
        // six seconds in all.
        animation.setRepeatCount(5);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // Both views end GONE, so the caller must make them visible again before the next
                // round.
                scanView.setVisibility(View.GONE);
                tipsView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        return animation;
    }
}
