/*
 * Requests that a frozen account be unfrozen. The face image goes to request_thaw_account under
 * "face", with app_token, phone, photo format and position. On status 200 only the "data" object
 * reaches the success callback, while other statuses pass the whole body to the fail callback. Bad
 * JSON and transport failures produce an object with error_code 1000. The flow mirrors the
 * rebinding request, with the same fields and no cache writes.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解冻账户
 */


public class MsdkThawAccount {

    public MsdkThawAccount(Context context, File img_face, String app_token, String phone, String photo_format, String position, final SuccessCallback successCallback, final FailCallback failCallback) {
        new HttpRequest(context, Request.HttpMethod.POST, "/v1/app/request_thaw_account", "face", img_face, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    // Unparseable responses are logged and reported as error_code 1000.
                    JSONObject body = new JSONObject(res);
                    int status = body.optInt("status");

                    if (status == 200) {
                        // Null when "data" is missing or not an object; it is passed on as is.
                        JSONObject data = body.optJSONObject("data");
                        if (successCallback != null) {
                            successCallback.onSuccess(data);
                        }
                    } else {
                        // The body keeps whatever error fields the server sent.
                        if (failCallback != null) failCallback.onFail(body);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        if (failCallback != null) failCallback.onFail(new JSONObject("{error_code: 1000}"));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }, new HttpRequest.FailCallback() {
            @Override
            public void onFail() {
                try {
                    JSONObject body = new JSONObject("{error_code: 1000}");
                    // The caller receives the fixed error_code 1000 object when no response
                    // arrived.
                    if (failCallback != null) failCallback.onFail(body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, "app_token", app_token, "phone", phone, "format", photo_format, "position", position);
    }

    public interface SuccessCallback {
        /**
         * data may be null when the reply had no "data" object.
         */
        void onSuccess(JSONObject data);
    }

    public interface FailCallback {
        /**
         * Receives either the server's error body or an object with error_code 1000.
         */
        void onFail(JSONObject err_data);
    }

}
