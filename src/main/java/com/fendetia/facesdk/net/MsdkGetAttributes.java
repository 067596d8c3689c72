package com.fendetia.facesdk.net;

import android.app.Activity;

import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取人脸属性 (the signed-in user's call): what the face cloud reads from the captured face.
 */
public class MsdkGetAttributes {

    /**
     * Uploads the face as file part "face". Status 200 passes "data" on; other statuses report
     * error_code as is (the caller maps them), a transport failure 1000.
     */
    public MsdkGetAttributes(Activity activity, String app_token, String access_token, File img_face, String photo_format, String photo_position, final SuccessCallback successCallback, final FailCallback failCallback) {
        this(activity, "/v1/user/get_attributes", app_token, "access_token", access_token, img_face, photo_format, photo_position, successCallback, failCallback);
    }

    /** The call at path, the user named by idKey (MsdkAppGetAttributes asks by device_id). */
    MsdkGetAttributes(Activity activity, String path, String app_token, String idKey, String id, File img_face, String photo_format, String photo_position, final SuccessCallback successCallback, final FailCallback failCallback) {
        // A null img_face drops the file part, and the fields go as a plain form without the face.
        new HttpRequest(activity, Request.HttpMethod.POST, path, "face", img_face, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject body = new JSONObject(res);
                    if (body.optInt("status") == 200) {
                        // A missing data object becomes empty. A JSONException from onSuccess
                        // lands in the catch below, so a caller's parse error also reports 1000.
                        if (successCallback != null) successCallback.onSuccess(body.optJSONObject("data") == null ? new JSONObject() : body.optJSONObject("data"));
                    } else {
                        // Codes pass unmapped; a missing error_code gives 1000.
                        if (failCallback != null) failCallback.onFail(body.optInt("error_code", 1000));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (failCallback != null) failCallback.onFail(1000);
                }
            }
        }, new HttpRequest.FailCallback() {
            @Override
            public void onFail() {
                if (failCallback != null) failCallback.onFail(1000);
            }
        }, "app_token", app_token, idKey, id, "format", photo_format, "position", photo_position);
    }

    public interface SuccessCallback {
        void onSuccess(JSONObject data) throws JSONException;
    }

    public interface FailCallback {
        void onFail(int err_code);
    }
}
