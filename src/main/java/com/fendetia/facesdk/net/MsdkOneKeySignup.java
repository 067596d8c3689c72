/*
 * Registers a user in one step. The constructor reads the three per-app feature flags and posts
 * the map of files to sdk_onekey_signup. The request also carries the profile fields name, email,
 * phone, photo position, app_uid and info, plus the business flag and the feature flags. A 200
 * reply hands the whole body to the success callback; any other status hands the body to the fail
 * callback. Parse errors and transport failures produce an object with error_code 1000. Nothing is
 * written to Cache here.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一键注册
 */


public class MsdkOneKeySignup {

    public MsdkOneKeySignup(final Context context, Map<String, File> map, final String app_token, String name, String email, String phone, String photo_position, String app_uid, String info, final SuccessCallback successCallback, final FailCallback failCallback) {

        final boolean needHackDetect = SuperIDUtils.appActionRight(context, "needHackDetect");//"needHackDetect"为是否需要活体检测
        final boolean needDetails = SuperIDUtils.appActionRight(context, "needDetails");//"needDetails"是否需要细节分析
        final boolean needTemp = SuperIDUtils.appActionRight(context, "needTemp");//"needTemp"是否需要模板临时缓存
        // Each uploaded file travels under its own field name taken from the map, instead of the
        // single "face" field the other face requests use.
        new HttpRequest(context, Request.HttpMethod.POST, "/v1/user/sdk_onekey_signup", map, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    // Unparseable JSON is logged and reported as error_code 1000.
                    JSONObject body = new JSONObject(res);
                    int status = body.optInt("status");

                    if (status == 200) {
                        // A JSONException thrown by the callback is caught below and reported as a failure.
                        if (successCallback != null) successCallback.onSuccess(body);
                    } else {
                        // Non-200 bodies are passed through unchanged, so the server's error
                        // fields reach the caller.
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
                    // org.json accepts the unquoted key, giving an object whose error_code is
                    // 1000.
                    JSONObject body = new JSONObject("{error_code: 1000}");
                    if (failCallback != null) failCallback.onFail(body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, "app_token", app_token, "name", name, "email", email, "phone", phone, "position", photo_position, "app_uid", app_uid, "info", info, "is_business", SuperID.getInstance().getIsbusiness(), "need_hack_detect", "" + needHackDetect, "need_details", "" + needDetails, "need_temp", "" + needTemp);
    }

    /**
     * Receives the full body, including status, not just its "data" part.
     */
    public interface SuccessCallback {
        void onSuccess(JSONObject data) throws JSONException;
    }

    /**
     * Receives either the server's error body or an object with error_code 1000.
     */
    public interface FailCallback {
        void onFail(JSONObject err_data);
    }

}
