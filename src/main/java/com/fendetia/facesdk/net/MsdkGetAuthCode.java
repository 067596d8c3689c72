/*
 * Asks the face cloud to text a verification code to a phone, posting the app token and phone with
 * no file part, and turns the JSON reply into one of two callbacks carrying an integer. Server,
 * parse and transport failures all end in the fail callback, so a caller only branches on that
 * integer.
 */
package com.fendetia.facesdk.net;

import android.app.Activity;

import com.fendetia.facesdk.net.framework.base.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取短信验证码: the face cloud sends an SMS code to the phone.
 */
public class MsdkGetAuthCode {

    /**
     * Status 200 reports 200; any other status reports the server's error_code as is (the caller
     * maps 1006, 1010, 1016, 1017, 1018); a transport failure reports 1000.
     */
    public MsdkGetAuthCode(Activity activity, String app_token, String phone, final SuccessCallback successCallback, final FailCallback failCallback) {
        new HttpRequest(activity, Request.HttpMethod.POST, "/v1/user/get_auth_code", null, null, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject body = new JSONObject(res);
                    // A missing or non-numeric "status" reads as 0, so such a reply takes the fail
                    // branch; a missing error_code falls back to 1000, the same code as a
                    // transport failure.
                    if (body.optInt("status") == 200) {
                        if (successCallback != null) successCallback.onSuccess(200);
                    } else {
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
        }, "app_token", app_token, "phone", phone);
    }

    public interface SuccessCallback {
        void onSuccess(int status);
    }

    public interface FailCallback {
        void onFail(int err_code);
    }
}
