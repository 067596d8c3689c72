/*
 * Wraps a native liveness check. The native libraries load once per class, the constructor creates
 * native resources, and finalize releases them. livenessGray flattens the key points into an int
 * array, passes it to native code with the bitmap, and wraps the two-float result in a LiveResult.
 * reset forwards to the native reset.
 */
package com.selvito.androidapi.face;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.fendetia.facesdk.soloader.SoDownloadManager;

public class Liveness {
    static {
        // The system library path is tried first. If either library fails to link, both are loaded
        // by absolute path from the SoDownloadManager directory.
        try {
            System.loadLibrary("facesdk");
            System.loadLibrary("face-jni");
        } catch (UnsatisfiedLinkError e) {
            System.load((SoDownloadManager.mFilePath + "/libfacesdk.so"));
            System.load((SoDownloadManager.mFilePath + "/libface-jni.so"));
        }
    }

    private long nativeHandle;

    /**
     * 构造函数 生命构造函数  初始化对象
     */
    public Liveness() {
        doInitResource();
    }

    /**
     * 初始化模型的参数
     *
     * @return
     */
    private native boolean doInitResource();

    /**
     * 销毁的方法
     */
    private native void doDestroy();

    /**
     * 复位的方法
     */
    private native void doReset();

    /**
     * 活体检测的方法
     *
     * @param data
     * @param keyPoints
     * @return
     */
    private native float[] doDetect(Bitmap data, int[] keyPoints);

    /**
     * finalize
     */
    @Override
    protected void finalize() {
        Log.d("Liveness", "destory");
        doDestroy();
    }

    /**
     * 传入灰度图像数据 data  与  传入检测到的关键点
     *
     * @param data：ALPHA_8 格式的 Bitmap;
     * @param keyPoints
     * @return null：如果不能进行活体检测；非null：包含活体判定结果的实例。
     */
    public LiveResult livenessGray(Bitmap data, Point[] keyPoints) {
        // Only ALPHA_8 bitmaps with exactly 21 key points go to native code; anything else returns
        // null.
        if (data.getConfig().equals(Bitmap.Config.ALPHA_8) && keyPoints.length == 21) {

            // Point i is stored at indexes 2i and 2i+1, so 21 points become 42 ints laid out x0,
            // y0, x1, y1 and so on.
            int xy_point[] = new int[keyPoints.length * 2];

            for (int i = 0; i < keyPoints.length; i++) {
                xy_point[i * 2] = keyPoints[i].x;
                xy_point[i * 2 + 1] = keyPoints[i].y;
            }
            // 执行活体检测
            float[] result = doDetect(data, xy_point);
            LiveResult live = new LiveResult();
            // The native array is read as [score, judgment]; the cast truncates the judgment, so
            // 1.0f becomes 1.
            live.score = result[0]; // 活体检测分数
            live.judgment = (int) result[1]; // 活体检测判决结果
            return live;

        }
        return null;
    }

    /**
     * 复位
     */
    public void reset() {
        Log.d("Liveness", "reset");
        doReset();
    }

    //返回检测结果  内部类
    public class LiveResult {

        /**
         * LiveResult is a non-static inner class, so each result keeps a reference to its
         * Liveness. Its package-private fields are set only by livenessGray.
         */
        float score;
        int judgment;

        /**
         * 返回检测 分数
         * @return
         */
        public float getScore() {
            return score;
        }

        /**
         * 返回检测结果
         * @return
         */
        public int getResult() {
            return judgment;
        }

    }

}
