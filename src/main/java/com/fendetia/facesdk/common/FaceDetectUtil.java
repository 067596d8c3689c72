/*
 * Wraps one 640x480 Multitrack tracker behind a lazily built singleton. checkFace feeds NV21
 * frames with an orientation code and wraps each FaceRect as a SuperIdFace. drawFace rotates the
 * face into display coordinates, flipping it for camera id 1, and draws corner brackets scaled to
 * the canvas. savePosition and saveGroupPosition map a rectangle by camera angle and store it in
 * Cache or a JSONArray. The tracker is static and shared; onDestory drops it and the executor so
 * the next getInstance builds new ones.
 */
package com.fendetia.facesdk.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.selvito.androidapi.face.FaceRect;
import com.selvito.androidapi.face.FaceTrackerBase;
import com.selvito.androidapi.face.Multitrack;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetectUtil {

    private static FaceDetectUtil instance;
    private static FaceTrackerBase tracker = null;
    private static final Object lock = new Object();
    private ExecutorService executor;

    private FaceDetectUtil() {
        tracker = new Multitrack(640, 480);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 根据摄像头放置位置旋转原始的位置
     */
    private Rect rotateRect(Rect face, int cameraId, int camDir) {
        // Any camDir other than 0, 90, 180 or 270 leaves all four zero and returns an empty rect
        // at the origin.
        int left = 0, top = 0, right = 0, bottom = 0;
        switch (camDir) {
            case 0:
                top = face.top;
                bottom = face.bottom;
                left = face.left;
                right = face.right;
                break;
            case 90:
                // For 90 with camera 1, axes swap into a 640-high space: face (100, 50, 300, 250)
                // becomes left 50, top 340, right 250, bottom 540.
                if (cameraId == 1) {
                    left = face.top;
                    bottom = 640 - face.left;
                    right = face.bottom;
                    top = 640 - face.right;
                } else {
                    left = 480 - face.bottom;
                    bottom = face.right;
                    right = 480 - face.top;
                    top = face.left;
                }
                break;
            case 180:
                // 180 mirrors both axes within 640x480: left 100, right 200 becomes left 440,
                // right 540.
                top = 480 - face.bottom;
                bottom = 480 - face.top;
                left = 640 - face.right;
                right = 640 - face.left;
                break;
            case 270:
                if (cameraId == 1) {
                    left = face.top;
                    bottom = face.right;
                    right = face.bottom;
                    top = face.left;
                } else {
                    left = face.top;
                    bottom = 640 - face.left;
                    right = face.bottom;
                    top = 640 - face.right;
                }
                break;
            default:
                break;
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * 画人脸框
     *
     * @param canvas       画板
     * @param drawedWidth  原始图像的宽度
     * @param drawedHeight 原始图像的高度
     */
    private void drawFaceBrackets(Canvas canvas, SuperIdFace superIdFace, int drawedWidth, int drawedHeight) {
        if (canvas != null) {

            // Face coordinates are in the drawedWidth by drawedHeight frame and are scaled
            // independently on each axis to the canvas.
            float widthRatio = (float) canvas.getWidth() / drawedWidth; // 宽的缩放比例
            float heightRatio = (float) canvas.getHeight() / drawedHeight; // 高的缩放比例
            Paint paint = new Paint();
            paint.setTextSize(35);// 设置字体大小
            paint.setColor(Color.rgb(255, 203, 15));// 前景色
            // Corner length is an eighth of the face height in frame units, before scaling.
            int faceRectWidth = (superIdFace.face.bottom - superIdFace.face.top) / 8;
            // Stroke width is an eighth of that corner length with a minimum of 2. A face height
            // of 320 gives corners of 40 and a stroke of 5; a height of 100 gives corners of 12
            // and a stroke of 2.
            if (faceRectWidth / 8 >= 2) {
                paint.setStrokeWidth(faceRectWidth / 8);
            } else {
                paint.setStrokeWidth(2);
            }
            // 左右顶点
            float left = superIdFace.face.left * widthRatio - faceRectWidth;
            float right = superIdFace.face.right * widthRatio + faceRectWidth;
            // 上下顶点
            float top = superIdFace.face.top * heightRatio - faceRectWidth;
            float bottom = superIdFace.face.bottom * heightRatio + faceRectWidth;
            // 画四个边角
            canvas.drawLine(left, bottom, left, bottom - faceRectWidth, paint); // 01
            canvas.drawLine(left, bottom, left + faceRectWidth, bottom, paint); // 02
            canvas.drawLine(right, bottom, right, bottom - faceRectWidth, paint); // 03
            canvas.drawLine(right, bottom, right - faceRectWidth, bottom, paint); // 04
            canvas.drawLine(left, top, left, top + faceRectWidth, paint); // 05
            canvas.drawLine(left, top, left + faceRectWidth, top, paint); // 06
            canvas.drawLine(right, top, right, top + faceRectWidth, paint); // 07
            canvas.drawLine(right, top, right - faceRectWidth, top, paint); // 08
        }
    }

    /**
     * 上下对称人脸图
     */
    private void flipFaceVertically(SuperIdFace superIdFace, int camDir) {
        // 以中心水平轴对称
        // 保存top
        int tmp = superIdFace.face.top;
        // 保存原始高度
        int height = (camDir == 0 || camDir == 180) ? 480 : 640;
        // 翻转top坐标顺序
        superIdFace.face.top = height - superIdFace.face.bottom;
        // top was overwritten above, so the saved value is used here: top 100 and bottom 300 at
        // height 480 become top 180 and bottom 380.
        superIdFace.face.bottom = height - tmp;
        for (int i = 0; i < superIdFace.facePoints.length; ++i) {
            // 翻转Y轴坐标
            superIdFace.facePoints[i].y = height - superIdFace.facePoints[i].y;
        }
    }

    /**
     * 旋转人脸
     */
    private void rotateFace(SuperIdFace superIdFace, int camDir, int cameraId) {
        if (camDir == 270) {
            // Unqualified Utils resolves to the class in this package, so the tracker library's
            // Utils is named in full here.
            superIdFace.face = com.selvito.androidapi.face.Utils.RotateDeg270(superIdFace.face, 640, 480);
            for (int i = 0; i < superIdFace.facePoints.length; i++) {
                superIdFace.facePoints[i] = com.selvito.androidapi.face.Utils.RotateDeg270(superIdFace.facePoints[i], 640, 480);
            }
        } else if (camDir == 180) {
            // At 180, camera 1 rotates only the face rect and leaves the points as they were.
            if (cameraId == 1) {
                superIdFace.face = Utils.roateDeg180(superIdFace.face, 640, 480);
            } else {
                superIdFace.face = Utils.roteAfterDeg180(superIdFace.face, 640, 480);
                for (int i = 0; i < superIdFace.facePoints.length; i++) {
                    superIdFace.facePoints[i] = Utils.RoteDeg180(superIdFace.facePoints[i], 640, 480);
                }
            }
        } else if (camDir == 0) {
            // At 0, only camera 1 is remapped; other cameras keep tracker coordinates. Unlisted
            // angles change nothing before the flip.
            if (cameraId == 1) {
                superIdFace.face = Utils.roateDeg0(superIdFace.face, 640, 480);
                for (int i = 0; i < superIdFace.facePoints.length; i++) {
                    superIdFace.facePoints[i] = Utils.RotateDeg0(superIdFace.facePoints[i], 640, 480);
                }
            }
        } else if (camDir == 90) {
            superIdFace.face = Utils.RotateDeg90(superIdFace.face, 640, 480);
            for (int i = 0; i < superIdFace.facePoints.length; i++) {
                superIdFace.facePoints[i] = Utils.RotateDeg90(superIdFace.facePoints[i], 640, 480);
            }
        }

        // The flip comes after the rotation, so it mirrors the already rotated coordinates.
        if (cameraId == 1) {
            flipFaceVertically(superIdFace, camDir);
        }
    }

    /*
     * 提供实例
     */
    public static FaceDetectUtil getInstance() {

        // Rebuilds when either field is null, which onDestory causes; each rebuild also creates a
        // new tracker and a new executor.
        synchronized (lock) {
            if (instance == null || tracker == null) {
                instance = new FaceDetectUtil();
            }
        }
        return instance;

    }

    /**
     * 对人脸进行检测
     *
     * @param imgData  帧图片数据
     * @param cameraId 前后摄像头
     * @param camDir   摄像头角度
     * @param dir      方向
     */
    public ArrayList<SuperIdFace> checkFace(byte[] imgData, int cameraId, int camDir, int dir) {
        // A new list on every call; it stays empty when the tracker is gone or no face is found.
        ArrayList<SuperIdFace> superIdFaces = new ArrayList<SuperIdFace>();
        superIdFaces.clear();
        if (tracker != null) {
            FaceRect[] faceRecs;
            int timestamp = dir;
            // For camera 1 with odd dir, bit 1 is toggled: dir 3 becomes 1. This value only
            // survives when camDir is none of the four angles below.
            if (cameraId == 1 && (dir & 0x01) == 1) {
                timestamp = timestamp ^ 0x02;
            }

            // The four standard angles override dir: 0 maps to 0, 270 to 1, 180 to 2 and 90 to 3.
            if (camDir == 90) {
                timestamp = 3;
            } else if (camDir == 0) {
                timestamp = 0;
            } else if (camDir == 270) {
                timestamp = 1;
            } else if (camDir == 180) {
                timestamp = 2;
            }

            faceRecs = tracker.trackNV21(imgData, timestamp);

            if (faceRecs != null) {
                for (FaceRect faceRect : faceRecs) {
                    // 将 faceRect 对象添加到 superIdFaces 中
                    superIdFaces.add(new SuperIdFace(faceRect));
                }
            }
        }
        return superIdFaces;
    }

    /**
     * 绘制人脸
     */
    public void drawFace(Canvas canvas, SuperIdFace superIdFace, int cameraId, int camDir, boolean isLandscape) {
        //根据相机角度对人脸进行旋转
        rotateFace(superIdFace, camDir, cameraId);

        // Landscape scales from a 640x480 frame and portrait from 480x640, matching the rotated
        // coordinates.
        if (isLandscape) {
            //画脸框
            drawFaceBrackets(canvas, superIdFace, 640, 480);
        } else {
            drawFaceBrackets(canvas, superIdFace, 480, 640);
        }
    }

    public int getAngle(int cameraDisplayOrientation, boolean isFrontCamera) {
        int camDir = 0;
        DebugMode.debug(">>>>cameraDisplayOrientation>>>>" + cameraDisplayOrientation);
        // 0 and 180 pass through; 90 and 270 become +90 or -90 depending on the camera; any other
        // value gives 0.
        switch (cameraDisplayOrientation) {
            case 0:
                camDir = 0;
                break;
            case 90:
                if (isFrontCamera) {
                    camDir = 90;
                } else {
                    camDir = -90;
                }
                break;
            case 180:
                camDir = 180;
                break;
            case 270:
                if (isFrontCamera) {
                    camDir = -90;
                } else {
                    camDir = 90;
                }
                break;

            default:
                camDir = 0;
                break;
        }
        return camDir;
    }

    public ExecutorService getSingleService() {
        // Tasks run one at a time in submission order; this returns null after onDestory.
        return executor;
    }

    public void onDestory() {
        tracker = null;
        // shutdown lets queued tasks finish but refuses new ones. Clearing the static tracker and
        // the instance makes the next getInstance start again.
        executor.shutdown();
        executor = null;
        instance = null;
    }

    //提供将位置保存json数组中
    public void saveGroupPosition(Rect faceRect, JSONArray group, int camDir, boolean isFrontCamera) {
        int top = 0, left = 0, bottom = 0, right = 0;
        switch (camDir) {
            case 0:
                top = faceRect.top;
                bottom = faceRect.bottom;
                left = faceRect.left;
                right = faceRect.right;
                break;
            case 90:
                // Front and back cameras use opposite mappings at 90 and 270, with front at 90
                // matching camera 1 at 90 in rotateRect.
                if (isFrontCamera) {
                    left = faceRect.top;
                    bottom = 640 - faceRect.left;
                    right = faceRect.bottom;
                    top = 640 - faceRect.right;
                } else {
                    left = faceRect.top;
                    bottom = faceRect.right;
                    right = faceRect.bottom;
                    top = faceRect.left;
                }
                break;
            case 180:
                top = 480 - faceRect.bottom;
                bottom = 480 - faceRect.top;
                left = 640 - faceRect.right;
                right = 640 - faceRect.left;
                break;
            case 270:
                if (isFrontCamera) {
                    left = faceRect.top;
                    bottom = faceRect.right;
                    right = faceRect.bottom;
                    top = faceRect.left;
                } else {
                    left = faceRect.top;
                    bottom = 640 - faceRect.left;
                    right = faceRect.bottom;
                    top = 640 - faceRect.right;
                }
                break;

            default:
                break;
        }
        // Appends one object with four int keys; unknown angles store all zeros.
        JSONObject position = new JSONObject();
        try {
            position.put("top", top);
            position.put("bottom", bottom);
            position.put("left", left);
            position.put("right", right);
            group.put(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 提供将位置保存到cache
    public void savePosition(Context context, SuperIdFace superIdFace, int cameraId, int camDir, boolean saveFaceRect) {
        // A copy, so superIdFace.face itself is not changed by the mapping.
        Rect face = new Rect(superIdFace.face.left, superIdFace.face.top, superIdFace.face.right, superIdFace.face.bottom);
        Rect faceRect = rotateRect(face, cameraId, camDir);

        int left = faceRect.left;
        int top = faceRect.top;
        int bottom = faceRect.bottom;
        int right = faceRect.right;
        // Clamps into a 480-wide by 640-high portrait frame: only top and left are raised to 0,
        // and bottom and right are capped, so a right of 520 becomes 479.
        if (top < 0) {
            top = 0;
        }
        if (bottom >= 640) {
            bottom = 639;
        }
        if (left < 0) {
            left = 0;
        }
        if (right >= 480) {
            right = 479;
        }
        DebugMode.debug(">>>>top>>>>>>" + top + ">>left>>>" + left + ">>>right>>>" + right + ">>bottom>>>>>" + bottom);
        // 保存位置
        Cache.saveCached(context, "position", "{\"top\":" + String.valueOf(top) + ", \"left\":" + String.valueOf(left)
                + ", \"right\":" + String.valueOf(right) + ", \"bottom\":" + String.valueOf(bottom) + "}");
        if (saveFaceRect) {
            // 相机预览图顶点
            Cache.saveIntCached(context, "facerect_top", top);
            Cache.saveIntCached(context, "facerect_bottom", bottom);
            Cache.saveIntCached(context, "facerect_left", left);
            Cache.saveIntCached(context, "facerect_right", right);
        }
    }

}
