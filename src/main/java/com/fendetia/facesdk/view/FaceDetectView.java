package com.fendetia.facesdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * The face capture view of the SDK screens: the engine view FaceRegistView (camera preview and
 * detection) with the see-through surface it draws the face box on, driven through the screen's
 * life cycle.
 */
public class FaceDetectView extends FrameLayout {
    private final FaceRegistView registView;
    private final SurfaceView overlayView;

    public FaceDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created in code with null attributes, so no XML attributes reach the engine view.
        registView = new FaceRegistView(context, null);
        overlayView = new SurfaceView(context);
        addView(registView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Both children fill the frame, so the face box drawn on the overlay lines up with the
        // preview.
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The engine view needs the overlay before any detection starts.
        registView.setSurfaceView(overlayView);
    }

    /** Opens the camera and starts the preview. */
    public void onResume() {
        registView.RestartCamera();
    }

    /** Releases the camera. */
    public void onStop() {
        registView.resetCamera();
    }

    /** Starts a fresh capture: any running detection is stopped and its state reset first. */
    public void startFaceDetect() {
        registView.pause();
        registView.detection();
    }

    public void stopFaceDetect() {
        // Only pauses detection. The camera stays open until onStop.
        registView.pause();
    }

    public void setLand(boolean land) {
        // Portrait is the inverse of land. The second argument is always false from here.
        registView.setPortrait(!land, false);
    }

    public void setNightMode(boolean nightMode) {
        registView.setNightMode(nightMode);
    }

    public void setFaceCallback(IFaceCallback callback) {
        registView.setFaceCallback(callback);
    }

    /** Hides the preview after a capture; showing it again reopens a camera released meanwhile. */
    public void setSurfaceViewVisibility(int visibility) {
        registView.setVisibility(visibility);
        overlayView.setVisibility(visibility);
        // The camera is reopened only when it is gone, so toggling visibility with a live camera
        // does not restart it.
        if (visibility == VISIBLE && registView.isCameraNull()) {
            registView.RestartCamera();
        }
    }

    public void cameraError(ICameraError listener) {
        registView.cameraError(listener);
    }

    public boolean isCameraNull() {
        return registView.isCameraNull();
    }

    /**
     * These alias the engine view's callback types so callers can refer to them through
     * FaceDetectView.
     */
    public interface IFaceCallback extends FaceRegistView.IFaceCallback {
    }

    public interface ICameraError extends FaceRegistView.ICameraError {
    }
}
