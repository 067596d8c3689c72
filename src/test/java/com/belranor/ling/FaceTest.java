/*
 * Drives face verification from the settings screen end to end. A buyer logs in, optionally has a
 * face enrolled with FaceCloud, and taps the verify row. The test then feeds fixed NV21 frames
 * into the face screen's engine view until that screen finishes, and hands the screen's result
 * code back to settings, whose toast shows the outcome. A striped frame plays the enrolled face
 * and a checkerboard a different one.
 */
package com.belranor.ling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belranor.ling.activity.set.UserSetActivity;
import com.belranor.ling.activity.user.login.LoginActivity;
import com.belranor.ling.model.User;
import com.fendetia.facesdk.aty.Aty_FaceDetect;
import com.fendetia.facesdk.view.FaceRegistView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import facecloud.FaceCloud;

/** Verifying one's identity by face from settings (the face SDK on the face cloud stand-in). */
public class FaceTest extends AppTest {

    /**
     * Built once when the class loads and shared by every test.
     */
    private static final byte[] MINE = frame(false), OTHER = frame(true);

    @Test
    public void enrolledFacePassesAndAnotherFaceFailsAfterThreeTries() {
        UserSetActivity userSet = loggedInSettings();
        // Enrols the striped frame under the logged-in user's id; 640 and 480 match the frame's
        // size.
        FaceCloud.enrolFace(String.valueOf(User.getInstance().getId()), "13800000001", MINE, 640, 480);

        assertEquals(125, verify(userSet, MINE));
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast());

        // Each verify builds and destroys its own face screen, so this second attempt starts fresh
        // on the same settings screen.
        assertEquals(124, verify(userSet, OTHER));
        assertEquals("验证失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userWithNoEnrolledFaceIsToldSoAndNoCameraOpens() {
        UserSetActivity userSet = loggedInSettings();
        userSet.findViewById(R.id.rl_shuaface).performClick();
        assertTrue(waitUntil(() -> "您还没有录入人脸".equals(ShadowToast.getTextOfLatestToast())));
        // No face was enrolled here, so settings must refuse before starting any screen for a
        // result.
        assertNull(shadowOf(userSet).getNextStartedActivityForResult());
    }

    // ---- helpers ----

    /** Logs the buyer in through the login screen and opens the settings. */
    private static UserSetActivity loggedInSettings() {
        FaceCloud.ensureStarted();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // enrolFace needs the user id, so a finished login screen is not enough; the id must also
        // be non-zero.
        assertTrue(waitUntil(() -> login.isFinishing() && User.getInstance().getId() != 0));
        // The camera permission and a front camera with id 1 and orientation 270 are registered
        // before the settings screen is built.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(1, info);
        return Robolectric.buildActivity(UserSetActivity.class).setup().get();
    }

    /** Taps 刷脸验证, shows the face to the camera until the face screen ends; its result goes back to settings. */
    private static int verify(UserSetActivity userSet, byte[] picture) {
        userSet.findViewById(R.id.rl_shuaface).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda keep the intent it polled.
        assertTrue("the face screen did not start", waitUntil(() -> (started[0] = shadowOf(userSet).getNextStartedActivityForResult()) != null));
        assertEquals(Aty_FaceDetect.class.getName(), started[0].intent.getComponent().getClassName());
        // The face screen must be asked for action 3 with request code 1; receiveResult below
        // reuses this intent.
        assertEquals(3, started[0].intent.getIntExtra("action", 0));
        assertEquals(1, started[0].requestCode);
        ActivityController<Aty_FaceDetect> controller = Robolectric.buildActivity(Aty_FaceDetect.class, started[0].intent).setup();
        Aty_FaceDetect face = controller.get();
        // Advancing the clock 200 ms lets delayed setup run before the engine view is taken as the
        // container's first child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        FaceRegistView engine = (FaceRegistView) ((ViewGroup) face.findViewById(R.id.mFaceRegistView)).getChildAt(0);
        // the camera shows the face until the screen ends (another face: three tries)
        BooleanSupplier ended = () -> {
            // Each round feeds the same frame with no Camera object and moves the clock 300 ms.
            engine.onPreviewFrame(picture, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return face.isFinishing();
        };
        // A second 10-second window covers a non-matching face, which ends the screen only after
        // three tries.
        assertTrue("the face screen did not end", waitUntil(ended) || waitUntil(ended));
        int code = shadowOf(face).getResultCode();
        // Delivering the code to settings is what produces the toast the test checks.
        shadowOf(userSet).receiveResult(started[0].intent, code, null);
        controller.pause().stop().destroy();
        return code;
    }

    /** A 640x480 NV21 camera frame whose gray plane shows large shapes: stripes, or a checkerboard for another person. */
    private static byte[] frame(boolean checkerboard) {
        // 640×480×3/2 = 460800 bytes: a 307200-byte Y plane, then chroma, all first set to 128.
        byte[] f = new byte[640 * 480 * 3 / 2];
        Arrays.fill(f, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Stripes are 60-row bands; the checkerboard uses 160-pixel squares. At x=170,
                // y=10 the stripes give 0 (dark, 40) and the checkerboard 1+0=1 (light, 200).
                boolean dark = checkerboard ? (x / 160 + y / 160) % 2 == 0 : (y / 60) % 2 == 0;
                f[y * 640 + x] = (byte) (dark ? 40 : 200);
            }
        }
        return f;
    }
}
