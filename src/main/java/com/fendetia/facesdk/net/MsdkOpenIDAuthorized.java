/*
 * Asks the server whether the app is authorized for a given open_id and reports the answer as an
 * integer type. Type 1 means authorized, and the returned access token and expiry are stored in
 * Cache first. Type 2 means not authorized, or that the server replied with error 1003. Failures
 * come back as integer codes: 115 for a bad app_token, 1006 unchanged, 117 for server code 1016,
 * and 1000 for missing data, unknown codes, bad JSON or a transport failure.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.net.framework.base.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权登录第三方系统
 */


public class MsdkOpenIDAuthorized {

    public MsdkOpenIDAuthorized(final Context context, String app_token, String open_id, final SuccessCallback successCallback, final FailCallback failCallback) {
        // A GET with no attachment, so the file field name and file are both null.
        new HttpRequest(context, Request.HttpMethod.GET, "/v1/app/openid_authorized", null, null, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject body = new JSONObject(res);
                    int status = body.optInt("status");
                    if (status == 200) {
                        JSONObject data = body.optJSONObject("data");
                        // If "data" is absent the request is reported as a general failure.
                        if (data == null) {
                            if (failCallback != null) failCallback.onFail(1000);
                            return;
                        }
                        // optBoolean gives false when "authorized" is absent, so such a reply
                        // counts as not authorized (type 2).
                        boolean authorized = data.optBoolean("authorized");
                        if (authorized) {
                            Cache.saveCached(context, "access_token", data.optString("access_token"));
                            // The expiry is read from the top-level body, while the token comes
                            // from "data". optInt stores 0 when the field is absent.
                            Cache.saveIntCached(context, "access_token_expired", body.optInt("access_token_expired"));
                            if (successCallback != null) successCallback.onSuccess(1);
                        } else {
                            if (successCallback != null) successCallback.onSuccess(2);
                        }
                    } else {
                        int error_code = body.optInt("error_code");
                        switch (error_code) {
                            case 1002:
                                if (failCallback != null) {
                                    // A 1002 reply with any other message reaches neither
                                    // callback.
                                    if (body.optString("message").equals("invalid \"app_token\""))
                                        failCallback.onFail(115);
                                }
                                break;
                            case 1003:
                                // 1003 is treated as a normal "not authorized" answer rather than
                                // an error, so the caller sees the same type 2 as an explicit
                                // false.
                                if (successCallback != null) successCallback.onSuccess(2);
                                break;
                            case 1006:
                                if (failCallback != null) failCallback.onFail(1006);
                                break;
                            case 1016:
                                // Server code 1016 is reported to the caller as 117.
                                if (failCallback != null) failCallback.onFail(117);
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
        }, "app_token", app_token, "open_id", open_id);

    }

    /**
     * type is 1 for authorized and 2 for not authorized.
     */
    public interface SuccessCallback {
        void onSuccess(int type);
    }

    /**
     * Receives 115, 1006, 117 or 1000.
     */
    public interface FailCallback {
        void onFail(int err_code);
    }

}
