/*
 * Switches the current window's brightness between full and the user's own setting, to light the
 * face in night mode.
 */
package com.fendetia.facesdk.common;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * Night mode lights the face with the screen: full brightness while on, the user's setting after.
 */
public class ScreenModeUtils {
    private Context context;

    public ScreenModeUtils(Context context) {
        this.context = context;
    }

    public void setOnNightMode() {
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
    }

    public void setOffNightMode() {
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private void setBrightness(float brightness) {
        // Only an Activity context has a window; with any other context both modes do nothing.
        if (context instanceof Activity) {
            WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
            // The changed attributes take effect only once they are set back on the window below.
            lp.screenBrightness = brightness;
            ((Activity) context).getWindow().setAttributes(lp);
        }
    }
}
