package com.fendetia.facesdk;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.Toast;

import com.fendetia.facesdk.aty.Aty_FaceDetect;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.UserInfo;
import com.fendetia.facesdk.net.HttpRequest;
import com.fendetia.facesdk.net.MsdkUidAuthorized;
import com.fendetia.facesdk.net.framework.base.Request;
import com.fendetia.facesdk.soloader.SoDownloadManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The face SDK's entry: its capture settings, the app token, and the face flows an app starts.
 * A face screen ends with a result code; verify gives 125 (it is the user) or 124 (failed).
 */
public class SuperID {
    /** Action code of "verify the signed-in user by face" (see FaceDetectPresenter.initTitle). */
    public static final int ACTION_VERIFY = 3;
    private static SuperID instance;

    public static synchronized SuperID getInstance() {
        // The lazy instance is created once; the synchronized getter keeps threads from making
        // two.
        if (instance == null) {
            instance = new SuperID();
        }
        return instance;
    }

    /** Live frames in a row the engine wants (plus 5) before it captures. */
    public int getFrame() {
        return 5;
    }

    public int getCameraType() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** Narrowest face, in preview pixels, that counts: a face further away is not captured. */
    public int getFaceLimit() {
        return 100;
    }

    /** "true" for a business (shared) device, where no phone from an earlier login is reused. */
    public String getIsbusiness() {
        return "false";
    }

    /**
     * Gets an app token from the face cloud for this app; on success it is cached as "app_token"
     * (with the app's rights as "app_rights") and the answer body is passed on.
     */
    public static void requestApptoken(final Activity activity, final SuccessCallback successCallback, final FailCallback failCallback) {
        new HttpRequest(activity, Request.HttpMethod.POST, "/v1/app/app_token", null, null, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                JSONObject data = null;
                try {
                    JSONObject body = new JSONObject(res);
                    // Only status 200 with a data object counts. Any other status, or a body that
                    // is not JSON, goes to failCallback.
                    data = body.optInt("status") == 200 ? body.optJSONObject("data") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (data == null) {
                    if (failCallback != null) failCallback.onFail();
                    return;
                }
                // The token and rights are cached before the callback runs, so the callback can
                // read them back from Cache.
                Cache.saveCached(activity, "app_token", data.optString("app_token"), "app_rights", data.optString("rights"));
                // The success callback gets the whole response text, not just data.
                if (successCallback != null) successCallback.onSuccess(res);
            }
        }, new HttpRequest.FailCallback() {
            @Override
            public void onFail() {
                if (failCallback != null) failCallback.onFail();
            }
        }, "app_id", activity.getPackageName());
    }

    /**
     * Verifies by face that the person at the phone is the app's user appUid. The user's face
     * cloud token is fetched first; a user with no face there is told so and nothing starts.
     * Otherwise the face screen starts for a result (requestCode): 125 verified, 124 failed.
     */
    public static void faceVerify(final Activity activity, final String appUid, final int requestCode) {
        // The path is under the app's private files directory. It is set before the token request
        // starts.
        SoDownloadManager.mFilePath = activity.getFilesDir().getPath() + "/superid_so";
        requestApptoken(activity, new SuccessCallback() {
            @Override
            public void onSuccess(String result) {
                // This reads back the token that requestApptoken has just cached.
                UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
                new MsdkUidAuthorized(activity, UserInfo.getInstance().mAppToken, appUid, new MsdkUidAuthorized.SuccessCallback() {
                    @Override
                    public void onSuccess(int type) {
                        // Only type 1 starts the face screen. Any other type clears the cached
                        // access token and its expiry, and shows the missing-face tip.
                        if (type == 1) {
                            activity.startActivityForResult(new Intent(activity, Aty_FaceDetect.class)
                                    .putExtra(Aty_FaceDetect.EXTRA_ACTION, ACTION_VERIFY), requestCode);
                        } else {
                            Cache.deleCached(activity, "access_token", "access_token_expired");
                            toast(activity, "superid_tips_missingface");
                        }
                    }
                }, new MsdkUidAuthorized.FailCallback() {
                    @Override
                    public void onFail(int err_code) {
                        toast(activity, "superid_tips_neterror");
                    }
                });
            }
        }, new FailCallback() {
            @Override
            public void onFail() {
                toast(activity, "superid_tips_neterror");
            }
        });
    }

    private static void toast(Activity activity, String name) {
        // A finishing activity gets no toast.
        if (!activity.isFinishing()) {
            // name is a string resource name that MResource resolves at run time.
            Toast.makeText(activity, MResource.getStringId(activity, name), Toast.LENGTH_SHORT).show();
        }
    }

    public interface SuccessCallback {
        void onSuccess(String result);
    }

    public interface FailCallback {
        void onFail();
    }
}
