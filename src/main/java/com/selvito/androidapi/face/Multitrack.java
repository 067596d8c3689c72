/*
 * Tracks faces in NV21 camera frames through native code. The libraries load as in Liveness. The
 * constructor stores the frame size, creates native resources and sets initialized, so finalize
 * destroys them only once. trackNV21 sends each frame with the stored size and its rotation, then
 * decodes the flat int array it gets back into FaceRect objects.
 */
package com.selvito.androidapi.face;

import android.graphics.Point;
import android.util.Log;

import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.soloader.SoDownloadManager;

public class Multitrack implements FaceTrackerBase {

    static {
        try {
            System.loadLibrary("facesdk");
            System.loadLibrary("face-jni");
        } catch (UnsatisfiedLinkError e) {
            System.load((SoDownloadManager.mFilePath + "/libfacesdk.so"));
            System.load((SoDownloadManager.mFilePath + "/libface-jni.so"));
        }

    }

    private long nativeHandle;//定义一个属性
    private int width;
    private int height;
    private boolean initialized = false;

    /**
     * w and h are sent with every frame, so they must match the size of the NV21 buffers later
     * passed to trackNV21.
     */
    public Multitrack(int w, int h) {
        this.width = w;
        this.height = h;
        doInitResource();//初始化
        initialized = true;
    }

    private native boolean doInitResource();

    //终止
    private native void doDestroy();

    //追踪
    private native int[] doTrackNV21Frame(byte[] data, int width, int height, int angle);


    /**
     * 终止
     */
    @Override
    protected void finalize() {
        Log.d("Multitrack", "destory");
        // The flag makes doDestroy run at most once and never before the constructor has
        // initialized native resources.
        if (this.initialized) {
            doDestroy();
            this.initialized = false;
        }
    }

    /**
     * 获取预处理后的Buffer
     *
     * @return 返回预处理后的Buffer
     */
    @Override
    public native NativeImageBuffer getPreprocessesBuffer();

    /**
     * 传入 NV21 数据，旋转角度。返回处理得到的人脸实例，
     *
     * @param data   NV21数据
     * @param orient 旋转角度
     * @return 跟踪到的人脸. if null no face is tracked
     */
    @Override
    public FaceRect[] trackNV21(byte[] data, int orient) {
        int[] ret = doTrackNV21Frame(data, width, height, orient);
        FaceRect[] pFaces;
        if (ret == null) {
            // When native code returns null, the caller gets null rather than an empty array.
            return null;
        } else {
            int fr_num = ret[0];    // [0]存储的是 人脸个数  （第一个存储的是 人脸的个数）
            int key_num = ret[1];   // [1]存储的是 关键点的个数 （第二个存储的是关键点个数）
            // Each face takes id, four raw box sides, raw points, then the same span again for
            // processed data. With 21 key points, one_face_len = (42 + 5) * 2 = 94 and scores =
            // 47. Face 0 then reads id from ret[2], raw_bound from ret[3..6] and raw_point from
            // ret[7..48]. It reads bound from ret[50..53] and point from ret[54..95], leaving
            // ret[49] unread. Face 1 starts at ret[96].
            int one_face_len = (2 * key_num + 5) * 2;
            // 每张人脸数据的后半部分是预处理后的边框与关键点
            int scores = one_face_len / 2;
            pFaces = new FaceRect[fr_num];
            for (int i = 0; i < fr_num; i++) {
                pFaces[i] = new FaceRect();
                pFaces[i].id = ret[i * one_face_len + 2 + 0];
                pFaces[i].raw_bound.left = ret[i * one_face_len + 2 + 1];
                pFaces[i].raw_bound.top = ret[i * one_face_len + 2 + 2];
                pFaces[i].raw_bound.right = ret[i * one_face_len + 2 + 3];
                pFaces[i].raw_bound.bottom = ret[i * one_face_len + 2 + 4];
                pFaces[i].raw_point = new Point[key_num];
                for (int j = 0; j < key_num; ++j) {
                    // Offset 7 is the two header ints plus the five ints for id and raw box.
                    pFaces[i].raw_point[j] = new Point(ret[i * one_face_len + 7 + j * 2 + 0], ret[i * one_face_len + 7 + j * 2 + 1]);
                }
                pFaces[i].bound.left = ret[i * one_face_len + 2 + 1 + scores];
                pFaces[i].bound.top = ret[i * one_face_len + 2 + 2 + scores];
                pFaces[i].bound.right = ret[i * one_face_len + 2 + 3 + scores];
                pFaces[i].bound.bottom = ret[i * one_face_len + 2 + 4 + scores];
                pFaces[i].point = new Point[key_num];
                DebugMode.debug(String.valueOf(key_num));
                for (int j = 0; j < key_num; ++j) {
                    pFaces[i].point[j] = new Point(ret[i * one_face_len + 7 + scores + j * 2 + 0], ret[i * one_face_len + 7 + scores + j * 2 + 1]);
                }
                // values()[1] is Frontal, so every tracked face is given that pose instead of one
                // read from the native array.
                pFaces[i].facePos = FaceRect.FacePose.values()[1];
            }
            return pFaces;
        }
    }
}
