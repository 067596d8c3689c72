/*
 * Asks the server for SDK update files by sending app_token and a fixed sdk_version with a GET to
 * update_files. A 200 reply passes the whole body to the success callback. Any other status, bad
 * JSON or a transport failure calls the fail callback, which takes no arguments, so the caller
 * cannot tell these cases apart.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.net.framework.base.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测sdk so更新
 */


public class MsdkSoUpdate {

    public MsdkSoUpdate(Context context, String app_token, final SuccessCallback successCallback, final FailCallback failCallback) {
        // The version is a fixed string in the code, so the server only sees a different SDK
        // version if this value is changed here.
        String current_version = "20170706";
        new HttpRequest(context, Request.HttpMethod.GET, "/v1/sdk/update_files", null, null, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject body = new JSONObject(res);
                    int status = body.optInt("status");
                    if (status == 200) {
                        if (successCallback != null) successCallback.onSuccess(body);
                    } else {
                        // The server's error body is not passed on; only the fact of failure is
                        // reported.
                        if (failCallback != null) failCallback.onFail();
                    }
                } catch (JSONException e) {
                    // Invalid JSON is logged and reported as a failure.
                    e.printStackTrace();
                    if (failCallback != null) failCallback.onFail();
                }
            }
        }, new HttpRequest.FailCallback() {
            @Override
            public void onFail() {
                if (failCallback != null) failCallback.onFail();
            }
        }, "app_token", app_token, "sdk_version", current_version);
    }

    public interface SuccessCallback {
        /**
         * Receives the full body; reading the file list from it is left to the caller.
         */
        void onSuccess(JSONObject data);
    }

    public interface FailCallback {
        void onFail();
    }

}
