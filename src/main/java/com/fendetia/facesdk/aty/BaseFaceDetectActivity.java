/*
 * Drives a camera face-capture screen. initFaceDetect wires the views, sizes the preview to a 4:3
 * frame and registers the success and camera-error callbacks. faceDetection then shows the preview
 * and starts detection after a short delay, while a repeating no-face timer shows a hint. Night
 * mode is turned on by a double click on the root view and toggled by a double tap on the
 * activity, and it is switched off on pause and on success. onDestroy clears pending handler work,
 * the sensor, the timer and, when allowed, the captured file.
 */
package com.fendetia.facesdk.aty;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.PermissionChecker;
import com.fendetia.facesdk.common.SAnimation;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.ScreenModeUtils;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.view.FaceDetectView;
import com.fendetia.facesdk.view.LoadingView;
import com.selvito.androidapi.face.Accelerometer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseFaceDetectActivity extends BaseActivity {
    public Accelerometer acc;
    /**
     * True only while night mode is actually applied to the screen; offNightMode clears it on
     * pause without touching mIsOnNightMode.
     */
    private boolean isNightModeOn = false;
    private ScreenModeUtils screenModeUtils;
    private View nightModeView;
    protected RelativeLayout mRlroot;

    protected File mFile;
    protected FaceDetectView mFaceRegistView; //人脸采集视图
    private TextView noFaceTipsView; //未检测到人脸提示
    private ImageView scanBackgroundView; //扫描脸动画
    protected View mViewContain;
    protected TextView mTvBarTitle;
    Timer noFaceTimer;
    TimerTask noFaceTimerTask;

    private int count; //双击次数
    private long firstClickTime; //第一次点击事件
    private long secondClickTime; //第二次点击事件
    private long firstTouchTime; //第一次双击屏幕的时间
    private long secondTouchTime; //第二次双击屏幕的时间

    private int touchCount; //双击屏幕的次数

    /**
     * Gates the double-tap toggle in onTouchEvent; a detected face sets it false until
     * faceDetection runs again.
     */
    protected boolean mCanStartNightMode = true; //是否可以开启夜间模式
    /**
     * The requested night mode, which resumeFaceDetect and faceDetection re-apply, so a pause
     * followed by a resume restores it.
     */
    protected boolean mIsOnNightMode = false; //是否开启夜间模式
    boolean isLandscape;
    protected LoadingView mLoadingView;
    protected SafeHandler mHandler = new SafeHandler(this);
    /**
     * Set by the delayed start in faceDetection and cleared when a face is found, so
     * resumeFaceDetect restarts detection only when a capture is still pending.
     */
    private boolean mIsFaceDete = false; // 是否需要开始人脸检测
    protected boolean mAddData = false;



    /**
     * Holds the activity weakly so queued messages do not keep it alive.
     */
    static class SafeHandler extends Handler {
        private WeakReference<BaseFaceDetectActivity> weakActivity;


        public SafeHandler(BaseFaceDetectActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Posted Runnables are run by the Handler without reaching this method, so each
            // runnable below repeats the isFinishing check itself.
            if(weakActivity.get().isFinishing())
                return;
            super.handleMessage(msg);
        }
    }

    //检测权限工具
    PermissionChecker permissionChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        DebugMode.debug(">>>>>>>onPause>>>>>>>>>");
        // Needs initFaceDetect to have run, because mFaceRegistView is only assigned there.
        mFaceRegistView.onStop();
        mFaceRegistView.stopFaceDetect();
        // Restores the normal screen mode before leaving; mIsOnNightMode stays set, so onResume
        // turns night mode back on.
        if (isNightModeOn) {
            offNightMode(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // permissionChecker is created in initFaceDetect, which must run before the first resume.
        // Without camera permission, detection resumes only when onRequestPermissionsResult
        // reports a grant.
        if (permissionChecker.checkPermission(Manifest.permission.CAMERA)) {
            resumeFaceDetect();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (permissionChecker.onRequestPermissionsResult(requestCode, permissions,
                grantResults)) {
            resumeFaceDetect();
        }
    }

    /**
     * 是否可以删除file
     */
    protected abstract boolean isDeleteFile();

    @Override
    protected void onDestroy() {
        // The file deleted here is the one whose path the face callback records; the subclass
        // decides through isDeleteFile.
        if (mFile != null) {
            if (mFile.exists() && isDeleteFile()) {
                mFile.delete();
            }
        }
        // Drops the delayed starts and retries before the view reference is cleared below; the 100
        // ms start also null-checks mFaceRegistView.
        mHandler.removeCallbacksAndMessages(null);
        acc.stop();
        mFaceRegistView = null;
        stopNoFaceTimer();
        super.onDestroy();
    }

    /**
     * 初始化相机
     */
    protected void initFaceDetect() {
        // Must be called after the layout is set, since every view is looked up here and later
        // methods use the fields without checks.
        acc = new Accelerometer(mContext);
        acc.start();
        permissionChecker = new PermissionChecker(this);
        screenModeUtils = new ScreenModeUtils(mContext);
        mRlroot = (RelativeLayout) this.findViewById("rlroot");
        nightModeView = this.findViewById("nightmodeview");
        mFaceRegistView = (FaceDetectView) findViewById("mFaceRegistView");
        noFaceTipsView = (TextView) findViewById("t_nofacetips");
        scanBackgroundView = (ImageView) findViewById("scanfacebg");
        mViewContain = findViewById("camerashade");
        mTvBarTitle = (TextView) findViewById("bar_title");
        mLoadingView = (LoadingView) findViewById("wiget_loading");
        //设置sufaceview的长和宽
        ViewGroup.LayoutParams params = mFaceRegistView.getLayoutParams();
        //判断果是否是竖屏
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait keeps the 640x480 camera ratio: a screen value of 1280 gives height 1280
            // and width 480*1280/640 = 960.
            params.height = SuperIDUtils.getScreenSizeArray(mContext)[0];
            params.width = 480 * params.height / 640;
            isLandscape = false;
            mFaceRegistView.setLand(false);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            params.width = SuperIDUtils.getScreenSizeArray(this)[1];
            // Landscape: a width of 1920 gives height 480*1920/640 = 1440. With any other
            // orientation, the params are unchanged and isLandscape stays false.
            params.height = 480 * params.width / 640;
            isLandscape = true;
            mFaceRegistView.setLand(true);
        }
        //人脸检测成功的回调
        faceCallback();
        //相机错误的回调
        cameraError();
        setRootClickListener();
        // setOnClickListener makes a view clickable, so clickability is turned off again here.
        mRlroot.setClickable(false);
    }

    /**
     * 设置rootview的点击事件
     */
    private void setRootClickListener() {
        mRlroot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Double-click detection: a gap over 300 ms since the first click resets the
                // count. Clicks at 1000 and 1200 ms trigger; at 1000 and 1400, the second click
                // becomes a new first click.
                if (firstClickTime != 0 && System.currentTimeMillis() - firstClickTime > 300) {
                    count = 0;
                }
                count++;
                if (count == 1) {
                    firstClickTime = System.currentTimeMillis();
                } else if (count == 2) {
                    secondClickTime = System.currentTimeMillis();
                    // After a successful double click, the count stays at 2 until the next reset,
                    // so a third quick click does nothing.
                    if (secondClickTime - firstClickTime < 300) {
                        mRlroot.setClickable(false);
                        hidePopView();
                        // After 800 ms, detection starts in night mode with the shade hidden; the
                        // root stays unclickable so this cannot repeat.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mIsOnNightMode = true;
                                mFaceRegistView.setNightMode(true);
                                mViewContain.setVisibility(View.GONE);
                                faceDetection();
                            }
                        }, 800);
                    }
                }
            }
        });
    }

    /**
     * 隐藏弹出界面
     */
    protected void hidePopView() {

    }

    /**
     * 恢复人脸检测
     */
    private void resumeFaceDetect() {
        try {
            mFaceRegistView.onResume();
            if (mIsFaceDete) {
                mFaceRegistView.startFaceDetect();
            }
            if (mIsOnNightMode) {
                onNightMode();
            }
        } catch (Exception e) {
            // Any failure while resuming the view is printed and swallowed, leaving detection
            // stopped.
            e.printStackTrace();
        }
    }

    /**
     * 检测人脸的回调
     */
    protected void mFaceCallback() {
    }

    /**
     * 人脸检测成功的回调
     */
    private void faceCallback() {
        mFaceRegistView.setFaceCallback(new FaceDetectView.IFaceCallback() {
            @Override
            public void faceCallback() {
                if (mAddData) {
                    mEAnalytics.addEvent("102");
                }
                // After a success, double taps no longer toggle night mode, and night mode is
                // turned off without restarting the no-face timer.
                mCanStartNightMode = false;
                if (isNightModeOn) {
                    offNightMode(false);
                }

                stopNoFaceTimer();
                mFaceRegistView.setSurfaceViewVisibility(View.INVISIBLE);
                // Cleared so that a later resume does not restart detection after the capture.
                mIsFaceDete = false;
                // The hook runs before mFile is reassigned, so inside it mFile still holds its
                // previous value.
                mFaceCallback();
                mFile = new File(SDKConfig.TEMP_PATH + "/face.bin");
            }
        });
    }

    /**
     * 相机错误的回调
     */
    private void cameraError() {
        mFaceRegistView.cameraError(new FaceDetectView.ICameraError() {
            @Override
            public void cameraError() {
                if (!isFinishing()) {
                    // After 500 ms: if the camera is still missing, the permission dialog is
                    // shown; otherwise detection is retried.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mFaceRegistView.isCameraNull()) {
                                if (!isFinishing()) {
                                    permissionChecker.showDialog();
                                }
                            } else {
                                faceDetection();
                            }
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * 开始人脸检测
     */
    protected void faceDetection() {
        if (mAddData) {
            mEAnalytics.addEvent("101");
        }
        // In night mode, onNightMode also stops the no-face timer; otherwise the timer is started
        // so the hint can appear.
        if (mIsOnNightMode) {
            onNightMode();
            mIsOnNightMode = true;
        } else {
            startNoFaceTimer();
        }
        mCanStartNightMode = true;
        mFaceRegistView.setSurfaceViewVisibility(View.VISIBLE);
        //延迟开启
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mIsFaceDete = true;
                    if (null != mFaceRegistView) {
                        mFaceRegistView.startFaceDetect();
                    }
                }
            }
        }, 100);

    }

    /**
     * 启动未检测到人脸提示的计时器
     */
    private void startNoFaceTimer() {
        // Cancelling any earlier timer and task first keeps at most one hint schedule running.
        if (noFaceTimer != null) {
            noFaceTimer.cancel();
            noFaceTimer = null;
        }

        if (noFaceTimerTask != null) {
            noFaceTimerTask.cancel();
            noFaceTimerTask = null;
        }

        noFaceTimer = new Timer();
        noFaceTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so view changes are posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @SuppressLint("ShowToast")
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            if (mAddData) {
                                mEAnalytics.addEvent("103");
                            }
                            noFaceTipsView.setVisibility(View.VISIBLE);
                            noFaceTipsView.setAnimation(SAnimation.alphaShow());
                            scanBackgroundView.setVisibility(View.VISIBLE);
                            scanBackgroundView.setAnimation(SAnimation.animAlpha(scanBackgroundView, mFaceRegistView, noFaceTipsView));
                        }
                    }
                });
            }
        };
        // The first hint appears 12000 ms after start and then repeats every 13200 ms until it is
        // stopped.
        noFaceTimer.schedule(noFaceTimerTask, 12000, 13200);
    }

    /**
     * 停止无人提示
     */
    private void stopNoFaceTimer() {
        if (noFaceTimer != null) {
            noFaceTimer.cancel();
            noFaceTimer = null;
        }

        if (noFaceTimerTask != null) {
            noFaceTimerTask.cancel();
            noFaceTimerTask = null;
        }

        // Only the animations are cleared; the hint views keep whatever visibility they had.
        noFaceTipsView.clearAnimation();
        scanBackgroundView.clearAnimation();
    }

    /**
     * 黑夜模式关闭
     */
    protected void offNightMode(boolean isStartTimer) {
        if (mAddData) {
            mEAnalytics.addEvent("105");
        }
        isNightModeOn = false;
        nightModeView.setAnimation(SAnimation.alphaHide());
        nightModeView.setVisibility(View.GONE);
        screenModeUtils.setOffNightMode();
        // Pass false when the hint timer must stay off, as after a detected face.
        if (isStartTimer) {
            startNoFaceTimer();
        }
    }

    /**
     * 黑夜模式开启
     */
    protected void onNightMode() {
        if (mAddData) {
            mEAnalytics.addEvent("104");
        }
        screenModeUtils.setOnNightMode();
        isNightModeOn = true;
        nightModeView.setVisibility(View.VISIBLE);
        nightModeView.setAnimation(SAnimation.alphaShow());
        // The no-face hint is not shown while night mode is on.
        stopNoFaceTimer();
    }

    /**
     * 设置黑夜模式
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Uses the same 300 ms double-tap rule as the root click, counted on ACTION_DOWN
                // only, and toggles between on and off.
                if (mCanStartNightMode) {
                    if (firstTouchTime != 0 && System.currentTimeMillis() - firstTouchTime > 300) {
                        touchCount = 0;
                    }
                    touchCount++;
                    if (touchCount == 1) {
                        firstTouchTime = System.currentTimeMillis();
                    } else if (touchCount == 2) {
                        secondTouchTime = System.currentTimeMillis();
                        if (secondTouchTime - firstTouchTime < 300) {
                            if (!isNightModeOn) {
                                onNightMode();
                                mIsOnNightMode = true;
                            } else {
                                offNightMode(true);
                                mIsOnNightMode = false;
                            }
                            mFaceRegistView.setNightMode(isNightModeOn);
                        }
                    }
                }
                break;
        }
        // Every touch event is reported as consumed, including ones the switch ignores.
        return true;
    }

}
