/*
 * Uploads a face image with an auth_code, so that a third party holding that code can later fetch
 * the user's details. The constructor reads the three per-app feature flags and posts the image
 * under "face" to request_token, with app_token, auth_code, phone, photo format, position and the
 * flags. On status 200 the success callback gets the whole body; other statuses send the body to
 * the fail callback. Bad JSON or a transport failure sends an object with error_code 1000. No
 * is_business field is sent and nothing is cached.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代填信息 ==： SDK 通过人脸信息保存，第三方拿auth_code 去找此接口取信息
 */


public class MsdkRequestToken {

    public MsdkRequestToken(Context context, File img_face, String app_token, String auth_code, String phone, String photo_format, String photo_position, final SuccessCallback successCallback, final FailCallback failCallback) {

        // Read before the request so each flag can be sent as the text "true" or "false".
        final boolean needHackDetect = SuperIDUtils.appActionRight(context, "needHackDetect");//"needHackDetect"为是否需要活体检测
        final boolean needDetails = SuperIDUtils.appActionRight(context, "needDetails");//"needDetails"是否需要细节分析
        final boolean needTemp = SuperIDUtils.appActionRight(context, "needTemp");//"needTemp"是否需要模板临时缓存

        new HttpRequest(context, Request.HttpMethod.POST, "/v1/app/request_token", "face", img_face, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject body = new JSONObject(res);
                    int status = body.optInt("status");

                    if (status == 200) {
                        // A JSONException from the callback lands in the catch below and is
                        // reported as a failure.
                        if (successCallback != null) successCallback.onSuccess(body);
                    } else {
                        // Non-200 bodies reach the caller unchanged.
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
                    // A transport failure has no body, so the caller receives a fixed object with
                    // error_code 1000.
                    JSONObject body = new JSONObject("{error_code: 1000}");
                    if (failCallback != null) failCallback.onFail(body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, "app_token", app_token, "auth_code", auth_code, "phone", phone, "format", photo_format, "position", photo_position, "need_hack_detect", "" + needHackDetect, "need_details", "" + needDetails, "need_temp", "" + needTemp);
    }

    /**
     * Receives the full body, including status, not only its "data" part.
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
