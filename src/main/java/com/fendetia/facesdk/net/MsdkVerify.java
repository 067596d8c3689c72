/*
 * Uploads the captured face with the app token and the user's access token to check that the face
 * is that user's, and hands the callbacks JSON objects rather than bare codes. Success gets the
 * "data" object; a failure gets either the server's whole body or an object holding error_code
 * 1000, so a caller reads error_code the same way whatever went wrong.
 */
package com.fendetia.facesdk.net;

import android.app.Activity;

import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实人验证: is the captured face the face of the signed-in user (access_token)?
 */
public class MsdkVerify {

    /**
     * Uploads the face as file part "face". Status 200 passes "data" (boolean "verify") on; any
     * other status passes the whole body; a transport failure passes {error_code: 1000}.
     */
    public MsdkVerify(Activity activity, File img_face, String app_token, String access_token, final SuccessCallback successCallback, final FailCallback failCallback) {
        new HttpRequest(activity, Request.HttpMethod.POST, "/v1/user/verify", "face", img_face, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject body = new JSONObject(res);
                    if (body.optInt("status") == 200) {
                        // An absent "data" is replaced by an empty object, so the success callback
                        // never receives null.
                        if (successCallback != null) successCallback.onSuccess(body.optJSONObject("data") == null ? new JSONObject() : body.optJSONObject("data"));
                    } else {
                        if (failCallback != null) failCallback.onFail(body);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        // The fallback object is built from JSON text with an unquoted key, which
                        // the org.json parser accepts; an unparsable reply is thus reported like a
                        // transport failure, as error_code 1000.
                        if (failCallback != null) failCallback.onFail(new JSONObject("{error_code: 1000}"));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }, new HttpRequest.FailCallback() {
            @Override
            public void onFail() {
                try {
                    if (failCallback != null) failCallback.onFail(new JSONObject("{error_code: 1000}"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, "app_token", app_token, "access_token", access_token);
    }

    public interface SuccessCallback {
        void onSuccess(JSONObject data);
    }

    public interface FailCallback {
        void onFail(JSONObject err_data);
    }
}
