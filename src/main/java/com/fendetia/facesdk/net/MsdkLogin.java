/*
 * Logs a user in by face. The constructor reads three per-app feature flags and uploads the face
 * image to sdk_login, together with the phone, photo details, business flag and those flags. It
 * then sends the reply to one of the two callbacks. On a 200 reply the session values from "data"
 * are written to Cache before the success callback sees the whole body, so code that reads Cache
 * from that callback finds the new token. Every other outcome reaches the fail callback as a
 * JSONObject: either the server body or an object holding error_code 1000.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求验证sdk_login
 */


public class MsdkLogin {

    public MsdkLogin(final Context context, File img_face, final String app_token, final String phone, String photo_format, String photo_position, final SuccessCallback successCallback, final FailCallback failCallback) {

        // Each flag is read before the request is built so it can be sent as a form field; "" +
        // flag turns it into the text "true" or "false".
        final boolean needHackDetect = SuperIDUtils.appActionRight(context, "needHackDetect");//"needHackDetect"为是否需要活体检测
        final boolean needDetails = SuperIDUtils.appActionRight(context, "needDetails");//"needDetails"是否需要细节分析
        final boolean needTemp = SuperIDUtils.appActionRight(context, "needTemp");//"needTemp"是否需要模板临时缓存

        // The image is sent under the field name "face". The arguments after the two callbacks are
        // alternating field names and values.
        new HttpRequest(context, Request.HttpMethod.POST, "/v1/user/sdk_login", "face", img_face, new HttpRequest.SuccessCallback() {

            @Override
            public void onSuccess(String res) {
                try {
                    // A body that is not valid JSON is logged and reported as error_code 1000.
                    JSONObject body = new JSONObject(res);
                    // optInt gives 0 when "status" is absent or not numeric, so such a body goes
                    // to the fail branch unchanged.
                    int status = body.optInt("status");

                    if (status == 200) {
                        // If "data" is missing the login is reported as error_code 1000.
                        JSONObject data = body.optJSONObject("data");
                        if (data == null) {
                            if (failCallback != null) failCallback.onFail(new JSONObject("{error_code: 1000}"));
                            return;
                        }
                        //将服务器返回的相关信息保存到本地，uid:app_uid, open_id:open_id, phone:phone, server_request_token:登录凭证
                        Cache.saveCached(context, "access_token", data.optString("access_token"), "uid", data.optString("app_uid"), "open_id", data.optString("open_id"), "phone", phone, "server_request_token", data.optString("server_request_token"), "resource_id", data.optString("resource_id"), "info", data.optString("info"), "face", data.optString("face"));
                        // The expiry is stored as a separate int entry. MsdkLogout and
                        // MsdkUpdateAppInfo compare it with the current time in seconds before
                        // they send anything.
                        Cache.saveIntCached(context, "access_token_expired", data.optInt("expired"));

                        if (successCallback != null) successCallback.onSuccess(body);
                    } else {
                        // Non-200 bodies are passed through untouched so the caller can read the
                        // server's own error fields.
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
                    // A transport failure has no server body, so the caller receives a fixed
                    // object whose error_code is 1000.
                    JSONObject body = new JSONObject("{error_code: 1000}");
                    if (failCallback != null) failCallback.onFail(body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, "app_token", app_token, "phone", phone, "format", photo_format, "position", photo_position, "is_business", SuperID.getInstance().getIsbusiness(), "need_hack_detect", "" + needHackDetect, "need_details", "" + needDetails, "need_temp", "" + needTemp);
    }

    /**
     * Receives the full response body, including status, not only its "data" part.
     */
    public interface SuccessCallback {
        void onSuccess(JSONObject data);
    }

    /**
     * Receives either the server's error body or an object with error_code 1000.
     */
    public interface FailCallback {
        void onFail(JSONObject err_data);
    }

}
