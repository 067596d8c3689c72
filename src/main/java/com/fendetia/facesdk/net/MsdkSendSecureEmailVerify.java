/*
 * Asks the server to send a verification message to an email address for a secure email check. It
 * posts app_token, request_token and the address to secure_email/send_verify, with no file. A 200
 * reply passes the "data" object to the success callback. Other replies become integer codes: 115
 * for a bad app_token, 1006 and 1011 unchanged, 117 for server code 1016, and 1000 for any other
 * code, bad JSON or a transport failure.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.net.framework.base.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱安全验证
 */


public class MsdkSendSecureEmailVerify {

    public MsdkSendSecureEmailVerify(Context context, String app_token, String request_token, String email, final SuccessCallback successCallback, final FailCallback failCallback) {
        new HttpRequest(context, Request.HttpMethod.POST, "/v1/user/secure_email/send_verify", null, null, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject body = new JSONObject(res);
                    int status = body.optInt("status");
                    if (status == 200) {
                        // optJSONObject yields null when "data" is absent or not an object, and
                        // that null is passed on.
                        JSONObject data = body.optJSONObject("data");
                        if (successCallback != null) successCallback.onSuccess(data);
                    } else {
                        // optInt gives 0 when "error_code" is missing, which falls to the default
                        // case and is reported as 1000.
                        int error_code = body.optInt("error_code");
                        switch (error_code) {
                            case 1002:
                                if (failCallback != null) {
                                    // Only this exact message gives 115; a 1002 reply with any
                                    // other message reaches no callback.
                                    if (body.optString("message").equals("invalid \"app_token\"")) {
                                        failCallback.onFail(115);
                                    }
                                }
                                break;
                            case 1006:
                                if (failCallback != null) failCallback.onFail(1006);
                                break;
                            case 1016:
                                // Server code 1016 is reported as 117, the same mapping the
                                // authorization requests use.
                                if (failCallback != null) failCallback.onFail(117);
                                break;
                            case 1011:
                                if (failCallback != null) failCallback.onFail(1011);
                                break;
                            default:
                                if (failCallback != null) failCallback.onFail(1000);
                                break;
                        }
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
        }, "app_token", app_token, "request_token", request_token, "email", email);
    }

    public interface SuccessCallback {
        /**
         * data may be null when the reply had no "data" object.
         */
        void onSuccess(JSONObject data);
    }

    public interface FailCallback {
        /**
         * Receives 115, 1006, 1011, 117 or 1000.
         */
        void onFail(int err_code);
    }
}
