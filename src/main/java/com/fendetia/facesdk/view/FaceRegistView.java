/*
 * A SurfaceView that runs an Android camera preview and copies each preview frame into a shared
 * byte buffer. A background thread tracks faces in that buffer and draws boxes on a separate
 * overlay surface. In REGISTER mode the thread follows one face by id, runs liveness on a
 * grayscale copy of the frame, and after a run of qualifying frames saves the face position and
 * asks for a capture. In GROUP mode it saves the first face's box as JSON on a fixed frame of a
 * 16-frame cycle. Captures go to the Handler as message 1, which saves the current frame as an
 * image and calls the IFaceCallback. Callers set the overlay, model and listeners, open the
 * camera, call detection to start the thread, and call pause to stop it.
 */
package com.fendetia.facesdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.FacesFeatureUtils;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.selvito.androidapi.face.Accelerometer;
import com.selvito.androidapi.face.FaceRect;
import com.selvito.androidapi.face.FaceTrackerBase;
import com.selvito.androidapi.face.Liveness;
import com.selvito.androidapi.face.Multitrack;
import com.selvito.androidapi.face.Utils;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceRegistView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Preview and picture size requested from the camera and the frame size given to the tracker
     * and the rotate helpers. The rotation formulas in the threads use the literals 640 and 480,
     * which match these values.
     */
    private static int PIXEL_WIDTH = 640;
    private static int PIXEL_HEIGHT = 480;
    private Camera camera = null;
    public Thread sThread;
    private SurfaceHolder previewHolder;
    private SurfaceHolder drawHolder;
    private SurfaceView overlaySurfaceView;
    private boolean previewing = false;
    private IFaceCallback faceCallbackListener;
    private ICameraError cameraErrorListener;
    private Accelerometer accelerometer;
    // volatile: the detection thread waits for the first frame and for a stop in a bare loop
    private volatile byte[] frameBuffer;
    /**
     * The detection thread's own copy of the frame, 640*480*2 = 614400 bytes. A 640x480 NV21 frame
     * is 640*480*3/2 = 460800 bytes, so it fits. Tracking reads this copy while the camera
     * callback puts the next frame into frameBuffer.
     */
    private byte[] trackBuffer = new byte[PIXEL_WIDTH * PIXEL_HEIGHT * 2];
    /**
     * Created lazily when a detection thread is built and set to null by pause, so each start
     * after a pause gets a new Multitrack.
     */
    private FaceTrackerBase tracker = null;
    /**
     * Latest trackNV21 result. It is set to null after use so that a loop pass with no new
     * tracking result draws nothing.
     */
    private FaceRect[] faceRects = null;
    /**
     * Set by pause and read by the detection loop on every pass. The loop has no other exit.
     */
    private volatile boolean stopRequested = false;
    private Liveness liveness;
    /**
     * ALPHA_8 grayscale image of the tracked frame that liveness reads. A new bitmap is created on
     * every tracked frame.
     */
    private Bitmap grayBitmap;

    // 抓拍时是否需要动作
    public boolean sSavePic = true;
    // 读取图片间隔
    public int sCount = 0;
    // 是否快速识别
    public boolean sIsFastDetect = false;
    // 是否显示人脸框
    public boolean sShowBorder = true;
    public boolean sIsCommonFaceEmotion = false;
    // 图片压缩比例
    public int sRatio = 60;

    /**
     * Read once from SuperID at construction. In REGISTER mode boxes are drawn while sCount <
     * mFrame, and the capture check runs at sCount == mFrame + 5.
     */
    public int mFrame = SuperID.getInstance().getFrame();

    /**
     * Gates tracking in both threads. The Handler clears it after a capture, so no new faces are
     * tracked. pause and setsIsStart set it true again.
     */
    public boolean sIsStart = true;
    /**
     * Written by the GROUP thread just before it posts message 1, and read by faceCallback as the
     * rotation for the GROUP image save.
     */
    int angle;

    /**
     * Read once from SuperID. Throughout this class the value 1 means the front camera
     * (isFrontCamera is cameraId == 1).
     */
    private int cameraId = SuperID.getInstance().getCameraType();

    // 该group中是否存在可识别人脸
    public boolean mIsGetFaces = false;

    /**
     * Picks the width and height order passed to drawFaceRect: true keeps 640x480, false swaps it
     * to 480x640.
     */
    private boolean portrait = true;

    /**
     * Picks which detection thread detection() builds, whether openCamera releases an open camera
     * first, and how the Handler saves the captured frame.
     */
    public enum Model {
        REGISTER, GROUP
    }

    Model model = Model.REGISTER;
    /**
     * Set through setPortrait. It picks which table rotateFace uses.
     */
    boolean reverseFlag;
    /**
     * Display orientation in degrees (0, 90, 180 or 270) computed in setCameraDisplayOrientation.
     * It drives the tracker direction override and every coordinate transform in the threads.
     */
    int displayRotation;

    /**
     * Receives the night-mode changes decided in onPreviewFrame from frame brightness.
     */
    NightModeChangeListener nightModeListener;
    /**
     * Gets each raw preview frame before any brightness or buffer work.
     */
    PreviewCallBack previewCallBackListener;
    /**
     * Average-brightness threshold. It is 40 in normal mode and raised by 20 to 60 on entering
     * night mode, so leaving night mode needs brighter frames than entering it.
     */
    int brightnessThreshold = 40;
    /**
     * Dark frames counted outside night mode. It is cleared only when brightFrameCount advances.
     */
    int darkFrameCount;
    /**
     * Bright frames counted inside night mode. It is cleared only when darkFrameCount advances.
     */
    int brightFrameCount;
    /**
     * Also set to true at the start of each REGISTER thread run. The brightness logic then has to
     * see bright frames before it can report dark again.
     */
    boolean nightMode = false;
    /**
     * Frames seen while a night-mode listener is set. The first 5 are skipped by the brightness
     * logic.
     */
    int count = 0;

    /**
     * The context is later cast to Activity for the display rotation, so this view must be created
     * with an Activity context.
     */
    public FaceRegistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * These surface callbacks are registered only in getSurfaceHolder, which openCamera calls, and
     * resetCamera removes them again. A previewing camera is released here and reopened when
     * surfaceChanged follows.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        resetCamera();
    }

    /**
     * Runtime exceptions from the camera calls are logged so that they do not leave the surface
     * callback.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        try {
            RestartCamera();
        } catch (RuntimeException e) {
            DebugMode.error(">>>>1>>" + e.toString());
        }
    }

    /**
     * resetCamera only releases a previewing camera. The extra release covers a camera that was
     * opened but never started.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        resetCamera();
        if (null != camera) {
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    /**
     * 打开摄像头
     */
    private void openCamera() throws IOException {

        // Configures the camera without starting its preview; RestartCamera does that. In GROUP
        // mode any open camera is fully released before a new one is opened. In REGISTER mode an
        // open camera is kept and only the steps below run.
        if (model == Model.GROUP && null != camera) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        // Needs overlaySurfaceView from setSurfaceView, because getSurfaceHolder reads its holder.
        // It also registers this view for surface callbacks.
        getSurfaceHolder();
        drawHolder.setFormat(PixelFormat.TRANSLUCENT);

        // Camera.open throws RuntimeException when the camera cannot be opened. In that case
        // camera stays null, the error listener is told, and the configuration block below is
        // skipped.
        if (!previewing) {
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                if (null != camera) {
                    camera.release();
                    camera = null;
                }
                DebugMode.error(">>>2>>>" + e.toString());
                if (null != cameraErrorListener) {
                    cameraErrorListener.cameraError();
                }
            }
        }

        // Runs only for a camera that is open and not yet previewing, so parameters are not
        // changed under a running preview.
        if (null != camera && !previewing) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            // 设置预览大小
            if (PIXEL_WIDTH != 0 && PIXEL_HEIGHT != 0) {
                // Both sizes are 640x480, which keeps the frame size equal to the tracker and
                // buffer sizes.
                parameters.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                parameters.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
            }
            parameters.setPreviewFrameRate(15);
            parameters.setJpegQuality(95);

            // A value is set only when the device lists it, so setParameters never gets an
            // antibanding mode the device does not report. The loop keeps scanning after a match,
            // but setting the same value twice changes nothing.
            List<String> focusModes = parameters.getSupportedAntibanding();
            if (focusModes != null) {
                for (int i = 0; i < focusModes.size(); i++) {
                    if (focusModes.get(i).equals("50hz")) {
                        parameters.setAntibanding("50hz");
                    }
                }
            }

            // Same pattern for white balance: "auto" is applied only when it is in the supported
            // list.
            List<String> focusModes1 = parameters.getSupportedWhiteBalance();
            if (focusModes1 != null) {
                for (int i = 0; i < focusModes1.size(); i++) {
                    if (focusModes1.get(i).equals("auto")) {
                        parameters.setWhiteBalance("auto");
                    }
                }
            }
            // Parameters are applied before the orientation step, which also records
            // displayRotation for the detection thread.
            camera.setParameters(parameters);
            try {
                // The cast needs an Activity context. The rotation computed here is stored in
                // displayRotation as well as applied to the preview.
                setCameraDisplayOrientation((Activity) mContext, cameraId, camera);
                camera.setPreviewDisplay(previewHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    private Context mContext;

    /**
     * A Handler built with no Looper argument uses the Looper of the thread that constructs this
     * view. Message 1 from the detection thread therefore runs the save and the callback on that
     * thread.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

        // Maps displayRotation to the rotation given to the REGISTER save, mirroring the 90 and
        // 270 cases by camera. Example: 90 gives 90 for the front camera and -90 for the back
        // camera, and 270 gives -90 and 90. Any value other than 0, 90, 180 or 270 passes through
        // unchanged.
        private int computeRotation(boolean isFrontCamera) {
            int angle;
            switch (displayRotation) {
                case 0:
                    angle = 0;
                    break;
                case 90:
                    angle = isFrontCamera ? 90 : -90;
                    break;
                case 180:
                    angle = 180;
                    break;
                case 270:
                    angle = isFrontCamera ? -90 : 90;
                    break;
                default:
                    angle = displayRotation;
            }
            return angle;
        }

        // Saves the capture, then clears the flags so the threads stop tracking and capturing
        // until pause or setsIsStart re-arms them. faceCallbackListener must be set by
        // setFaceCallback before the first capture.
        private void faceCallback() {
            // 把图片保存本地
            if (model == Model.REGISTER) {
                // frameBuffer is read when the message is handled, so the saved image is the
                // newest preview frame at that moment. sRatio and the mirrored rotation are passed
                // along.
                SuperIDUtils.savenv21topic(mContext, frameBuffer, sRatio, computeRotation(cameraId == 1));
            } else {
                // The GROUP save uses value 100, the angle chosen by the GROUP thread for the
                // saved box, and the fixed name "face.jpg".
                FacesFeatureUtils.savenv21topic(frameBuffer, 100, angle, "face.jpg");
            }
            sIsStart = false;
            sSavePic = false;
            capturing = false;
            faceCallbackListener.faceCallback();
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only one handled, and both detection threads use it to ask for a
            // capture.
            switch (msg.what) {
                case 1:
                    faceCallback();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 创建多人脸检测线程
     */
    private void startGroupThread() {
        // Only builds the thread and clears stopRequested. detection() starts it.
        if (null == tracker) {
            tracker = new Multitrack(PIXEL_WIDTH, PIXEL_HEIGHT);
        }
        stopRequested = false;
        // 创建Tracker检测线程
        sThread = new Thread() {
            public void run() {
                // The loop does not sleep. It repeats until pause sets stopRequested, and it
                // tracks the latest frame again even when no new frame has arrived.
                while (!stopRequested) {
                    if (null != frameBuffer) {
                        // Tracking runs on trackBuffer rather than frameBuffer, because
                        // onPreviewFrame replaces frameBuffer on every frame.
                        synchronized (frameBuffer) {//会有两个线程要访问这个缓冲区，因此会有冲突问题，就需要进行加锁保护
                            System.arraycopy(frameBuffer, 0, trackBuffer, 0, frameBuffer.length);
                        }
                        // Worked in the same way in both threads. For the front camera an odd
                        // direction has bit 2 flipped (1 becomes 3 and 3 becomes 1), and even
                        // values stay the same. A display rotation of 270 or 180 then replaces the
                        // result with 1 or 2.
                        boolean isFrontCamera = (cameraId == 1) ? true : false;
                        int dir = Accelerometer.getDirection();
                        if (isFrontCamera) { // mirror the direction of phone
                            if ((dir & 1) == 1) {
                                dir ^= 2; // change portrait view
                            }
                        }
                        if (displayRotation == 270) { // fix direction of the
                            // camera sensor view.
                            dir = 1;
                        } else if (displayRotation == 180) {
                            dir = 2;
                        }

                        // While sIsStart is false faceRects stays null, so each pass takes the
                        // continue below and draws nothing.
                        if (sIsStart) {
                            faceRects = tracker.trackNV21(trackBuffer, dir);
                        }

                        // The second test is true when setmOpenedCamera changed the camera during
                        // this pass, and the result is then thrown away.
                        if (null == faceRects
                                || isFrontCamera != (cameraId == 1)) {
                            faceRects = null;
                            continue;
                        }

                        // lockCanvas returns null while the overlay surface is not ready. The pass
                        // is then skipped without counting a frame.
                        Canvas canvas = drawHolder.lockCanvas();
                        if (null == canvas) {
                            continue;
                        }

                        // sCount cycles over 16 drawn frames. It counts 1 to 16, and at 16 the
                        // check below resets it to 0. Boxes are drawn on frames 1 to 9, and frame
                        // 15 saves the box when mIsGetFaces is set.
                        sCount++;
                        // Clears the overlay to fully transparent, so only this frame's box is
                        // visible, and applies the view's transform matrix.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        canvas.setMatrix(getMatrix());

                        Rect aRect = new Rect();
                        // 装着脸部位置信息的集合
                        JSONArray array = new JSONArray();
                        // 只处理第一张人脸
                        if (faceRects.length > 0) {
                            // Only the first face in the result is used. drawFace rotates its
                            // bound and points in place.
                            FaceRect faceRect = faceRects[0];
                            if (sCount < 10) {
                                drawFace(canvas, faceRect, isFrontCamera);
                            }
                            // Converts the tracker box into display coordinates and sets angle for
                            // the Handler. Example: bound left 100, top 50, right 300, bottom 250
                            // at 90 with the back camera is transposed to left 50, top 100, right
                            // 250, bottom 300. With the front camera it gives top 640-300 = 340
                            // and bottom 640-100 = 540. At 180 it gives left 340, right 540, top
                            // 230, bottom 430.
                            if (sCount == 15 && mIsGetFaces) {
                                aRect.left = faceRect.bound.left;
                                aRect.top = faceRect.bound.top;
                                aRect.right = faceRect.bound.right;
                                aRect.bottom = faceRect.bound.bottom;

                                JSONObject obj = new JSONObject();
                                int top = 0, bottom = 0, left = 0, right = 0;
                                switch (displayRotation) {
                                    case 0:
                                        angle = 0;
                                        top = aRect.top;
                                        bottom = aRect.bottom;
                                        left = aRect.left;
                                        right = aRect.right;

                                        break;
                                    case 90:
                                        if (isFrontCamera) {
                                            angle = -90;
                                            left = aRect.top;
                                            bottom = 640 - aRect.left;
                                            right = aRect.bottom;
                                            top = 640 - aRect.right;
                                        } else {
                                            angle = 90;
                                            left = aRect.top;
                                            bottom = aRect.right;
                                            right = aRect.bottom;
                                            top = aRect.left;
                                        }

                                        break;
                                    case 180:
                                        angle = 180;
                                        top = 480 - aRect.bottom;
                                        bottom = 480 - aRect.top;
                                        left = 640 - aRect.right;
                                        right = 640 - aRect.left;

                                        break;
                                    case 270:
                                        if (isFrontCamera) {
                                            angle = 90;
                                            left = aRect.top;
                                            bottom = aRect.right;
                                            right = aRect.bottom;
                                            top = aRect.left;
                                        } else {
                                            angle = -90;
                                            left = aRect.top;
                                            bottom = 640 - aRect.left;
                                            right = aRect.bottom;
                                            top = 640 - aRect.right;
                                        }

                                        break;
                                    default:
                                        break;
                                }

                                // JSONObject.put declares JSONException. When it is caught, the
                                // box is left out and the array stays empty, so no save or capture
                                // follows.
                                try {
                                    obj.put("top", top);
                                    obj.put("bottom", bottom);
                                    obj.put("left", left);
                                    obj.put("right", right);
                                    array.put(obj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                drawFace(canvas, faceRect, isFrontCamera);
                            }
                        }

                        if (sCount == 15 && mIsGetFaces && array.length() > 0) {
                            // 保存脸部位置信息（top,left,bottom,right）
                            Cache.saveCached(mContext, "facesfeature",
                                    array.toString());
                            // The JSON array of boxes is saved under "facesfeature" before the
                            // capture message is sent. The Handler then clears sIsStart, which
                            // stops further tracking.
                            mHandler.sendEmptyMessage(1);

                        }
                        if (sCount > 15) {
                            sCount = 0;
                        }
                        // Every path after a successful lockCanvas reaches this call, so each
                        // locked canvas is posted.
                        drawHolder.unlockCanvasAndPost(canvas);
                        faceRects = null;
                    }
                }
            }
        };
    }

    /**
     * 创建注册（活体检测）线程
     */
    private void startRegisterThread() {
        // One Liveness instance is kept across starts and reset for each new thread. The tracker
        // is created only if pause set it to null.
        if (liveness == null) {
            liveness = new Liveness();
        }
        liveness.reset();
        if (null == tracker) {
            tracker = new Multitrack(PIXEL_WIDTH, PIXEL_HEIGHT);
        }
        stopRequested = false;
        // 创建Tracker检测线程
        sThread = new Thread() {

            // Maps the tracker box into display coordinates for the saved position. For 90 with
            // the back camera it differs from the GROUP table. Example: bound 100, 50, 300, 250
            // gives left 480-250 = 230, top 100, right 480-50 = 430, bottom 300. Any rotation
            // value not listed gives an all-zero rect.
            private Rect rotateRect(Rect aRect) {
                int left = 0, top = 0, right = 0, bottom = 0;
                Rect rect = null;

                switch (displayRotation) {
                    case 0:
                        top = aRect.top;
                        bottom = aRect.bottom;
                        left = aRect.left;
                        right = aRect.right;

                        break;
                    case 90:
                        if (cameraId == 1) {
                            left = aRect.top;
                            bottom = 640 - aRect.left;
                            right = aRect.bottom;
                            top = 640 - aRect.right;
                        } else {
                            left = 480 - aRect.bottom;
                            bottom = aRect.right;
                            right = 480 - aRect.top;
                            top = aRect.left;
                        }

                        break;
                    case 180:
                        top = 480 - aRect.bottom;
                        bottom = 480 - aRect.top;
                        left = 640 - aRect.right;
                        right = 640 - aRect.left;

                        break;
                    case 270:
                        if (cameraId == 1) {
                            left = aRect.top;
                            bottom = aRect.right;
                            right = aRect.bottom;
                            top = aRect.left;
                        } else {
                            left = aRect.top;
                            bottom = 640 - aRect.left;
                            right = aRect.bottom;
                            top = 640 - aRect.right;
                        }

                        break;
                    default:
                        break;
                }
                rect = new Rect(left, top, right, bottom);
                return rect;
            }

            // 根据屏幕转向角度旋转faceRect
            private void rotateFaceRect(FaceRect faceRect) {
                // Rotates the bound and the landmark points in place in the tracker's result,
                // ready for drawing. In the 180 case only the bound is rotated.
                if (displayRotation == 270) {
                    faceRect.bound = Utils.RotateDeg270(faceRect.bound,
                            PIXEL_WIDTH, PIXEL_HEIGHT);
                    for (int i = 0; i < faceRect.point.length; i++) {
                        faceRect.point[i] = Utils.RotateDeg270(
                                faceRect.point[i], PIXEL_WIDTH, PIXEL_HEIGHT);
                    }
                } else if (displayRotation == 180) {
                    faceRect.bound = com.fendetia.facesdk.common.Utils
                            .roateDeg180(faceRect.bound, PIXEL_WIDTH,
                                    PIXEL_HEIGHT);
                } else if (displayRotation == 0) {
                    if (cameraId == 1) {
                        faceRect.bound = com.fendetia.facesdk.common.Utils
                                .roateDeg0(faceRect.bound, PIXEL_WIDTH,
                                        PIXEL_HEIGHT);
                        for (int i = 0; i < faceRect.point.length; i++) {
                            faceRect.point[i] = com.fendetia.facesdk.common.Utils
                                    .RotateDeg0(faceRect.point[i],
                                            PIXEL_WIDTH, PIXEL_HEIGHT);
                        }
                    } else {
                        faceRect.bound = com.fendetia.facesdk.common.Utils
                                .roteAfterDeg0(faceRect.bound, PIXEL_WIDTH,
                                        PIXEL_HEIGHT);
                        for (int i = 0; i < faceRect.point.length; i++) {
                            faceRect.point[i] = com.fendetia.facesdk.common.Utils
                                    .roteAfterDeg0(faceRect.point[i],
                                            PIXEL_WIDTH, PIXEL_HEIGHT);
                        }
                    }
                } else {
                    faceRect.bound = com.fendetia.facesdk.common.Utils
                            .RotateDeg90(faceRect.bound, PIXEL_WIDTH,
                                    PIXEL_HEIGHT);
                    for (int i = 0; i < faceRect.point.length; i++) {
                        faceRect.point[i] = com.fendetia.facesdk.common.Utils
                                .RotateDeg90(faceRect.point[i], PIXEL_WIDTH,
                                        PIXEL_HEIGHT);
                    }
                }
            }

            // 保存人脸截图位置信息
            private void saveFaceRect(FaceRect faceRect, boolean isSaveFaceRect) {

                // Copies the bound so that the rotation does not change the face used for drawing.
                // The rotated box is then clamped to a 480-wide, 640-tall frame. Example: rotated
                // left -5, top 20, right 500, bottom 700 becomes left 0, top 20, right 479, bottom
                // 639.
                Rect aRect = new Rect();
                aRect.left = faceRect.bound.left;
                aRect.top = faceRect.bound.top;
                aRect.right = faceRect.bound.right;
                aRect.bottom = faceRect.bound.bottom;
                aRect = rotateRect(aRect);
                int top, bottom, left, right;

                top = aRect.top;
                bottom = aRect.bottom;
                left = aRect.left;
                right = aRect.right;
                if (top < 0) {
                    top = 0;
                }
                if (bottom >= 640) {
                    bottom = 640 - 1;
                }
                if (left < 0) {
                    left = 0;
                }
                if (right >= 480) {
                    right = 480 - 1;
                }
                String str = "{\"top\":" + String.valueOf(top) + ", \"left\":"
                        + String.valueOf(left) + ", \"right\":"
                        + String.valueOf(right) + ", \"bottom\":"
                        + String.valueOf(bottom) + "}";
                // The position JSON under "position" is written on every capture. The four
                // separate int entries are written only when isSaveFaceRect is true, which is the
                // liveness path and not the fast path.
                Cache.saveCached(mContext, "position", str);

                if (isSaveFaceRect) {
                    Cache.saveIntCached(mContext, "facerect_top", top);
                    Cache.saveIntCached(mContext, "facerect_bottom", bottom);
                    Cache.saveIntCached(mContext, "facerect_left", left);
                    Cache.saveIntCached(mContext, "facerect_right", right);
                }
            }

            @Override
            public void run() {
                // Night mode is switched on when detection starts. onPreviewFrame turns it off
                // only after more than 40 bright frames.
                nightMode = true;
                // Id of the face whose liveness is being tracked. -1 means none has been chosen
                // yet.
                int lastId = -1;
                while (!stopRequested) {
                    if (null != frameBuffer) {
                        synchronized (frameBuffer) {//会有两个线程要访问这个缓冲区，因此会有冲突问题，就需要进行加锁保护
                            System.arraycopy(frameBuffer, 0, trackBuffer, 0,
                                    frameBuffer.length);
                        }
                        boolean isFrontCamera = (cameraId == 1) ? true : false;
                        int dir = Accelerometer.getDirection();
                        if (isFrontCamera) { // mirror the direction of phone
                            if ((dir & 1) == 1) {
                                dir ^= 2; // change portrait view
                            }
                        }

                        if (displayRotation == 270) { // fix direction of the
                            // camera sensor view.
                            dir = 1;
                        } else if (displayRotation == 180) {
                            dir = 2;
                        }

                        // The tracked face list and its grayscale bitmap come from the same
                        // trackBuffer copy, so the landmark points match the image given to
                        // liveness.
                        if (sIsStart) {
                            faceRects = tracker.trackNV21(trackBuffer, dir);
                            grayBitmap = Bitmap.createBitmap(PIXEL_WIDTH,
                                    PIXEL_HEIGHT, Bitmap.Config.ALPHA_8);
                            Utils.NV21ToGrayBitmap(trackBuffer, grayBitmap);
                        }
                        if (null == faceRects
                                || isFrontCamera != (cameraId == 1)) {
                            continue;
                        }

                        // The face with the same id as before is kept, so that liveness builds up
                        // over frames of one person.
                        FaceRect faceRect = null;
                        for (FaceRect r : faceRects) {
                            if (lastId == r.id) {
                                faceRect = r;
                                break;
                            }
                        }

                        // 找不到上次的人脸时，对第一个识别出来的人脸做活体检测
                        if (null == faceRect && faceRects.length > 0) {
                            // When the tracked person is gone, the first detected face is chosen
                            // and liveness restarts for it.
                            faceRect = faceRects[0];
                            lastId = faceRect.id;
                            liveness.reset();
                        }

                        // If no canvas is available, faceRects is kept and the next pass handles
                        // it again.
                        Canvas canvas = drawHolder.lockCanvas();
                        if (null == canvas) {
                            continue;
                        }

                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        canvas.setMatrix(getMatrix());
                        if (null != faceRect) {
                            // Liveness runs on every frame that has a face, before the size test.
                            // Its state decides whether the frame counts.
                            Liveness.LiveResult result = liveness.livenessGray(grayBitmap, faceRect.point);
                            int state = result.getResult();
                            // Only faces wider than the SuperID face limit are counted, drawn or
                            // captured. A smaller face leaves sCount and faceRects unchanged.
                            if ((faceRect.bound.right - faceRect.bound.left) > SuperID
                                    .getInstance().getFaceLimit()) {
                                sCount++;
                                // Because states 0 and 2 reset the counter here, sCount only
                                // reaches the capture values after that many frames in a row
                                // without either state. Example: with mFrame 10, boxes show at
                                // counts 1 to 9, nothing shows at 10 to 14, and the capture fires
                                // at 15.
                                if (state == 0 || state == 2) {
                                    sCount = 0;
                                }

                                // Fast detection captures at the third counted frame, regardless
                                // of sSavePic and mFrame.
                                if (sIsFastDetect && sCount == 3) {// 快速检测
                                    mHandler.sendEmptyMessage(1);
                                    // 保存人脸位置信息
                                    saveFaceRect(faceRect, false);
                                } else if (sCount == (mFrame + 5)
                                        && sSavePic) {
                                    // 活体检测,如果不是活体不予拍照
                                    if (state == 0 || state == 2) {
                                        sCount = 0;
                                    } else {
                                        // Liveness is reset before the capture, so a new start
                                        // begins from a fresh state.
                                        liveness.reset();

                                        // Records the liveness score of the captured frame as a
                                        // string.
                                        ExperientialAnalytics
                                                .getAnalyticsInstance(
                                                        getContext()
                                                                .getApplicationContext())
                                                .addLivenessScore(
                                                        String.valueOf(result
                                                                .getScore()));

                                        mHandler.sendEmptyMessage(1);
                                        // 保存人脸位置信息
                                        saveFaceRect(faceRect, true);
                                    }
                                } else if (sCount < mFrame && sSavePic
                                        && sShowBorder) {
                                    // Boxes are drawn only during the first mFrame - 1 counted
                                    // frames, and only when sShowBorder is set.
                                    rotateFaceRect(faceRect);
                                    if (portrait) {
                                        FacesFeatureUtils.drawFaceRect(
                                                canvas, faceRect,
                                                PIXEL_WIDTH, PIXEL_HEIGHT,
                                                isFrontCamera, false);
                                    } else {
                                        FacesFeatureUtils.drawFaceRect(
                                                canvas, faceRect,
                                                PIXEL_HEIGHT, PIXEL_WIDTH,
                                                isFrontCamera, false);
                                    }
                                }

                                // Cleared only after a face passed the size test, so the next pass
                                // draws only a new tracking result.
                                faceRects = null;
                            }
                        }
                        drawHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        };
    }

    /**
     * Display rotation follows the usual Camera API formula and is stored for the detection
     * threads. Example: front camera with sensor 270 at display rotation 0 gives (270+0)%360 = 270
     * and then (360-270)%360 = 90. Back camera with sensor 90 at display rotation 0 gives
     * (90-0+360)%360 = 90. The camera passed in must not be null.
     */
    private void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int degrees = 0;

        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        displayRotation = result;
        camera.setDisplayOrientation(result);
    }


    /**
     * Rotates the face in place and draws it on the overlay. In landscape it uses rotateFace and
     * swapped dimensions. In portrait a rotation of 270 uses the library's RotateDeg270, and every
     * other value uses RotateDeg90.
     */
    private void drawFace(Canvas canvas, FaceRect faceRect, boolean front) {
        if (!portrait) {
            rotateFace(faceRect, front);
            FacesFeatureUtils.drawFaceRect(canvas,
                    faceRect, PIXEL_HEIGHT, PIXEL_WIDTH, front, false);
        } else {
            // 竖屏时旋转脸框
            if (displayRotation == 270) {
                faceRect.bound = Utils.RotateDeg270(faceRect.bound, PIXEL_WIDTH,
                        PIXEL_HEIGHT);
                for (int i = 0; i < faceRect.point.length; i++) {
                    faceRect.point[i] = Utils.RotateDeg270(faceRect.point[i],
                            PIXEL_WIDTH, PIXEL_HEIGHT);
                }
            } else {
                faceRect.bound = com.fendetia.facesdk.common.Utils.RotateDeg90(
                        faceRect.bound, PIXEL_WIDTH, PIXEL_HEIGHT);
                for (int i = 0; i < faceRect.point.length; i++) {
                    faceRect.point[i] = com.fendetia.facesdk.common.Utils.RotateDeg90(
                            faceRect.point[i], PIXEL_WIDTH, PIXEL_HEIGHT);
                }
            }
            FacesFeatureUtils.drawFaceRect(canvas,
                    faceRect, PIXEL_WIDTH, PIXEL_HEIGHT, front, false);
        }
    }

    /**
     * Changes the face only for display rotation 180 (either camera) and for the front camera at
     * 0. Every other case draws the box as tracked. The 180 front-camera case rotates the bound
     * but not the points.
     */
    private void rotateFace(FaceRect faceRect, boolean isFrontCamera) {
        if (!reverseFlag) {
            if (displayRotation == 180) {
                if (isFrontCamera) {
                    faceRect.bound = com.fendetia.facesdk.common.Utils.roateDeg180(
                            faceRect.bound, PIXEL_WIDTH, PIXEL_HEIGHT);
                } else {
                    faceRect.bound = com.fendetia.facesdk.common.Utils
                            .roteAfterDeg180(faceRect.bound, PIXEL_WIDTH,
                                    PIXEL_HEIGHT);
                    for (int i = 0; i < faceRect.point.length; i++) {
                        faceRect.point[i] = com.fendetia.facesdk.common.Utils
                                .RoteDeg180(faceRect.point[i], PIXEL_WIDTH,
                                        PIXEL_HEIGHT);
                    }
                }
            } else if (isFrontCamera && displayRotation == 0) {
                faceRect.bound = com.fendetia.facesdk.common.Utils.roateDeg0(
                        faceRect.bound, PIXEL_WIDTH, PIXEL_HEIGHT);
                for (int i = 0; i < faceRect.point.length; i++) {
                    faceRect.point[i] = com.fendetia.facesdk.common.Utils.RotateDeg0(
                            faceRect.point[i], PIXEL_WIDTH, PIXEL_HEIGHT);
                }
            }
        } else {
            switch (displayRotation) {
                case 0:
                    if (isFrontCamera) {
                        faceRect.bound = com.fendetia.facesdk.common.Utils.roateDeg0(
                                faceRect.bound, PIXEL_WIDTH, PIXEL_HEIGHT);
                        for (int i = 0; i < faceRect.point.length; i++) {
                            faceRect.point[i] = com.fendetia.facesdk.common.Utils
                                    .RotateDeg0(faceRect.point[i], PIXEL_WIDTH,
                                            PIXEL_HEIGHT);
                        }
                    }
                    break;
                case 180:
                    if (isFrontCamera) {
                        faceRect.bound = com.fendetia.facesdk.common.Utils
                                .roateDeg180(faceRect.bound, PIXEL_WIDTH,
                                        PIXEL_HEIGHT);
                    } else {
                        faceRect.bound = com.fendetia.facesdk.common.Utils
                                .roteAfterDeg180(faceRect.bound, PIXEL_WIDTH,
                                        PIXEL_HEIGHT);
                        for (int i = 0; i < faceRect.point.length; i++) {
                            faceRect.point[i] = com.fendetia.facesdk.common.Utils
                                    .RoteDeg180(faceRect.point[i], PIXEL_WIDTH,
                                            PIXEL_HEIGHT);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取SurfaceHolder
     */
    private void getSurfaceHolder() {
        // Registers this view for surface callbacks and sets push buffers for the camera preview.
        previewHolder = getHolder();
        previewHolder.addCallback(this); // 增加surfaceHolder的回调
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The overlay is fixed to the screen size, with array index 1 used as the width and index
        // 0 as the height.
        drawHolder = overlaySurfaceView.getHolder();
        drawHolder.setFixedSize(SuperIDUtils.getScreenSizeArray(mContext)[1],
                SuperIDUtils.getScreenSizeArray(mContext)[0]);
        drawHolder.setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * 重新打开摄像头
     */
    public void RestartCamera() {
        // A camera that is already previewing is stopped and started again here.
        if (previewing && null != camera) {
            camera.stopPreview();
            startPreview();
        } else if (null == camera) {
            // No camera yet: it is opened and configured, the preview is started, and this view is
            // registered for frames. previewing is set only when the open succeeded.
            try {
                openCamera();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (null != camera) {
                camera.startPreview();
                camera.setPreviewCallback(this);
                previewing = true;
            }
        } else {

            // Camera open but not previewing, for example after onStartPreview or
            // setmPreviewing(false). Sizes and orientation are applied again before the preview
            // starts.
            Camera.Parameters parameters = camera.getParameters();
            if (PIXEL_WIDTH != 0 && PIXEL_HEIGHT != 0) {
                parameters.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                parameters.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
            }

            camera.setParameters(parameters);
            try {
                setCameraDisplayOrientation((Activity) mContext, cameraId, camera);
                camera.setPreviewDisplay(previewHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * 关闭摄像头
     */
    public void resetCamera() {
        // Releases the camera only while previewing. A camera that was opened but never started
        // stays open. Clearing previewing lets RestartCamera open the camera again.
        if (null != camera && previewing) {
            // After the callback is removed, no surface callbacks arrive until openCamera runs
            // getSurfaceHolder again. Clearing the preview callback before stopping means no frame
            // is delivered to a released camera.
            previewHolder.removeCallback(this);
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /**
     * Returns the id used for the next open. The value 1 is treated as the front camera.
     */
    public int getmOpenedCamera() {
        return cameraId;
    }

    /**
     * Used by openCamera, the orientation step and the threads' front-camera test. A running
     * thread drops a result whose camera changed in the middle of a pass.
     */
    public void setmOpenedCamera(int mOpenedCamera) {
        this.cameraId = mOpenedCamera;
    }

    /**
     * Must be called before openCamera. Placing the overlay on top keeps the drawn boxes above the
     * camera preview.
     */
    public void setSurfaceView(SurfaceView overlaySurfaceView) {
        this.overlaySurfaceView = overlaySurfaceView;
        this.overlaySurfaceView.setZOrderOnTop(true);
    }

    /**
     * The accelerometer is started by detection and stopped by pause. The threads read the
     * direction through Accelerometer.getDirection.
     */
    public void setAccelerometer(Accelerometer accelerometer) {
        this.accelerometer = accelerometer;
    }

    /**
     * Called from the Handler after each capture, so it must be set before detection can capture.
     */
    public void setFaceCallback(IFaceCallback faceCallbackListener) {
        this.faceCallbackListener = faceCallbackListener;
    }

    public void pause() {
        if (null != accelerometer) {
            accelerometer.stop();
        }

        // Re-arms the flag that the finished mode's capture cleared, so the next detection run can
        // capture again.
        if (model == Model.REGISTER) {
            sSavePic = true;
        } else {
            mIsGetFaces = true;
        }

        // stopRequested is set before the join so the loop can exit. sIsStart and sCount are reset
        // so the next thread starts counting from zero.
        stopRequested = true;

        sIsStart = true;
        sCount = 0;
        if (null != sThread) {
            try {
                // Waits at most 1000 ms. If the thread has not finished by then, pause returns
                // while it is still running.
                sThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The tracker is dropped so the next start creates a new one. The camera and its preview
        // are left running.
        if (null != tracker) {
            tracker = null;
        }

    }

    /**
     * setSurfaceView must be called and frames must be arriving for the thread started here to do
     * any work.
     */
    public void detection() {

        if (null != accelerometer) {
            accelerometer.start();
        }

        // The model is read at this point, so setModel must come before detection.
        switch (model) {
            case REGISTER:
                startRegisterThread();
                break;
            case GROUP:
                startGroupThread();
                break;
        }
        // Each call builds and starts a new thread and replaces sThread. pause stops threads only
        // through the shared stopRequested flag.
        sThread.start();
    }

    /**
     * 停止预览
     */
    public void stopPreview() {
        try {
            if (null != camera) {
                // Frames stop, but previewing is left true, so RestartCamera later takes its
                // stop-and-restart branch. Any exception is ignored.
                camera.stopPreview();
                camera.setPreviewCallback(this);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Starts frames again without changing previewing.
     */
    public void startPreview() {
        if (null != camera) {
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    /**
     * 设置摄像头预览异常处理
     */
    public void cameraError(ICameraError listener) {
        // The listener is called only when Camera.open fails in openCamera.
        this.cameraErrorListener = listener;
    }

    /**
     * Opens and configures the camera without starting the preview. A later RestartCamera or
     * surfaceChanged then takes the branch for an open camera that is not previewing.
     */
    public void onStartPreview(Context context) {
        try {
            openCamera();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 人脸抓拍完成回调
     */
    public interface IFaceCallback {
        /**
         * Called on the Handler's thread after the captured frame has been saved.
         */
        void faceCallback();
    }

    /**
     * 摄像头预览异常
     */
    public interface ICameraError {
        /**
         * Called when Camera.open throws.
         */
        void cameraError();
    }

    /**
     * Delivers each frame in three steps: to the optional listener, to the night-mode check, and
     * then into a new frameBuffer for the detection thread.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (previewCallBackListener != null) {
            previewCallBackListener.callBackFrame(data);
        }
        // Brightness is measured only while a listener is set, and the first 5 frames are ignored.
        if (nightModeListener != null) {
            count++;
            double result = com.fendetia.facesdk.common.Utils.getBright(data, PIXEL_WIDTH, PIXEL_HEIGHT);
            if (count > 5) {
                // Night mode starts when darkFrameCount goes above 3, and the threshold is raised
                // from 40 to 60. Example in normal mode with brightness 30, 50, 30, 30, 30: the 50
                // changes nothing, so the count goes 1, 1, 2, 3, 4 and night mode begins on the
                // fifth frame.
                if (result < brightnessThreshold && !nightMode) {
                    darkFrameCount++;
                    brightFrameCount = 0;
                    if (darkFrameCount > 3) {
                        if (nightModeListener != null) {
                            nightModeListener.onChange(true);
                        }
                        brightnessThreshold += 20;
                        nightMode = true;
                    }
                } else if (result >= brightnessThreshold && nightMode) {
                    // Night mode ends once more than 40 frames at or above the raised threshold
                    // have been counted, and the threshold returns to 40. Dim frames in night mode
                    // do not clear this count.
                    brightFrameCount++;
                    darkFrameCount = 0;
                    if (brightFrameCount > 40) {
                        nightMode = false;
                        brightnessThreshold = 40;
                        if (null != nightModeListener)
                            nightModeListener.onChange(false);
                    }
                }
            }
        }
        // A new array is made for every frame, so the detection thread's copy never reads an array
        // that a later frame is refilling. The copy needs data no longer than 614400 bytes,
        // otherwise arraycopy throws.
        frameBuffer = new byte[PIXEL_WIDTH * PIXEL_HEIGHT * 2];
        synchronized (frameBuffer) {//会有两个线程要访问这个缓冲区，因此会有冲突问题，就需要进行加锁保护
            System.arraycopy(data, 0, frameBuffer, 0, data.length);
        }
    }


    /**
     * onChange(true) is sent on entering night mode and onChange(false) on leaving it, both on the
     * frame callback.
     */
    public interface NightModeChangeListener {

        public void onChange(boolean isNight);
    }

    /**
     * The listener gets the raw frame array before this view copies it.
     */
    public void setPreviewCallBack(PreviewCallBack listener) {
        previewCallBackListener = listener;
    }

    /**
     * Setting a listener turns on the brightness check in onPreviewFrame.
     */
    public void setNightModeChangeListener(NightModeChangeListener listener) {
        nightModeListener = listener;
    }

    /**
     * Returns the negation of the camera's smooth-zoom flag. It needs an open camera, because
     * camera is used without a null check.
     */
    public boolean isSupportZoom() {
        Camera.Parameters parameters = camera.getParameters();
        return !parameters.isSmoothZoomSupported();
    }

    /**
     * Sets the flag only. The brightness threshold keeps its current value.
     */
    public void setNightMode(boolean isNightMode) {
        nightMode = isNightMode;
    }

    boolean capturing;

    /**
     * Reads the sensor mounting angle in degrees from CameraInfo for the current cameraId.
     */
    public int getCameraDirection() {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }

    /**
     * Must be set before detection, and before openCamera if the GROUP release-and-reopen
     * behaviour is wanted.
     */
    public void setModel(Model model) {
        this.model = model;
    }

    public void setPortrait(boolean enable, boolean reverse) {
        portrait = enable;
        reverseFlag = reverse;
        // With reverse set, the orientation is computed again at once, which needs an open camera
        // and an Activity context.
        if (reverseFlag) {
            setCameraDisplayOrientation((Activity) mContext, cameraId, camera);
        }
    }

    /**
     * Setting true resumes tracking after a capture without a full pause.
     */
    public void setsIsStart(boolean sIsStart) {
        this.sIsStart = sIsStart;
    }

    /**
     * True when no camera is open, which is the case before openCamera, after a failed open, and
     * after a release.
     */
    @SuppressWarnings("deprecation")
    public boolean isCameraNull() {
        if (camera == null) {
            return true;
        }
        return false;
    }

    /**
     * Overrides the flag that openCamera, RestartCamera and resetCamera use. Example: false with
     * an open camera makes RestartCamera reconfigure it and start it again.
     */
    public void setmPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    /**
     * Receives each raw frame on the camera callback, before the night-mode check and the buffer
     * copy.
     */
    public interface PreviewCallBack {
        public void callBackFrame(byte[] data);

    }
}
