/*
 * Queries the face cloud for the user's secure email status and reduces every outcome to one of
 * two callbacks: a data object on success, or an integer error code.
 */
package com.fendetia.facesdk.net;

import android.app.Activity;

import com.fendetia.facesdk.net.framework.base.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询安全邮箱: whether the user's secure email is set and verified.
 */
public class MsdkCheckSecureEmail {

    /**
     * Status 200 passes "data" (isVerified, isSet, email) on; other statuses report error_code
     * (1016 as 117), a transport failure 1000.
     */
    public MsdkCheckSecureEmail(Activity activity, String app_token, String email, final SuccessCallback successCallback, final FailCallback failCallback) {
        // This is a GET, so app_token and email travel in the query string and no file is sent.
        new HttpRequest(activity, Request.HttpMethod.GET, "/v1/user/secure_email/check", null, null, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject body = new JSONObject(res);
                    if (body.optInt("status") == 200) {
                        // A missing data object becomes an empty one, so the success callback
                        // never receives null.
                        if (successCallback != null) successCallback.onSuccess(body.optJSONObject("data") == null ? new JSONObject() : body.optJSONObject("data"));
                    } else {
                        // With no error_code field, the failure is reported as 1000:
                        // {"status":500} gives onFail(1000).
                        int error_code = body.optInt("error_code", 1000);
                        if (failCallback != null) failCallback.onFail(error_code == 1016 ? 117 : error_code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON also reports 1000.
                    if (failCallback != null) failCallback.onFail(1000);
                }
            }
        }, new HttpRequest.FailCallback() {
            @Override
            public void onFail() {
                // Covers non-2xx answers as well as transport errors.
                if (failCallback != null) failCallback.onFail(1000);
            }
        }, "app_token", app_token, "email", email);
    }

    public interface SuccessCallback {
        void onSuccess(JSONObject data);
    }

    public interface FailCallback {
        void onFail(int err_code);
    }
}
