/*
 * Ends the cached session. The constructor first checks the stored token expiry and, only if it
 * has not passed, posts app_token and access_token to sdk_logout. Replies are reduced to integer
 * codes: 200 on success, 115 for a bad app_token, 116 for a bad access_token, some server codes
 * unchanged, and 1000 for anything unparsed, unknown or failed in transport. Token entries in
 * Cache are removed on success and when the server reports the token as invalid or expired.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.net.framework.base.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求登出
 */


public class MsdkLogout {

    public MsdkLogout(final Context context, final String app_token, final String access_token, final SuccessCallback successCallback, final FailCallback failCallback) {
        // A missing entry yields 0. Since 0 is below any current epoch-seconds value, a device
        // with no stored expiry fails at once with 1007 and sends no request.
        int expire = Cache.getIntCached(context, "access_token_expired", 0);
        // Dividing by 1000 turns milliseconds into seconds to match the stored value. For example,
        // a stored 1500000000 against a clock of 1500000001 seconds counts as expired.
        if (expire < System.currentTimeMillis() / 1000) {
            if (failCallback != null) failCallback.onFail(1007);
            return;
        }
        new HttpRequest(context, Request.HttpMethod.POST, "/v1/user/sdk_logout", null, null, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject body = new JSONObject(res);
                    int status = body.optInt("status");

                    if (status == 200) {
                        if (successCallback != null) {
                            // Only the token entry is removed here; the expiry entry stays in
                            // Cache.
                            Cache.deleCached(context, "access_token");
                            successCallback.onSuccess(200);
                        }
                    } else {
                        int error_code = body.optInt("error_code");
                        switch (error_code) {
                            case 1002:
                                if (failCallback != null) {
                                    // The exact server message decides between 116 and 115. A 1002
                                    // reply with any other message reaches neither callback.
                                    if (body.optString("message").equals("invalid \"access_token\"")) {
                                        Cache.deleCached(context, "access_token", "access_token_expired");
                                        failCallback.onFail(116);
                                    } else if (body.optString("message").equals("invalid \"app_token\"")) {
                                        failCallback.onFail(115);
                                    }
                                }
                                break;
                            case 1007:
                                // The cache is cleared before the callback check, so an expired
                                // token is dropped even when there is no fail callback.
                                Cache.deleCached(context, "access_token", "access_token_expired");
                                if (failCallback != null) failCallback.onFail(1007);
                                break;
                            case 1006:
                                if (failCallback != null) failCallback.onFail(1006);
                                break;
                            case 1016:
                                if (failCallback != null) failCallback.onFail(1016);
                                break;
                            default:
                                if (failCallback != null) failCallback.onFail(1000);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable replies are reported with the generic code 1000.
                    if (failCallback != null) failCallback.onFail(1000);
                }
            }
        }, new HttpRequest.FailCallback() {
            @Override
            public void onFail() {
                if (failCallback != null) failCallback.onFail(1000);
            }
        }, "app_token", app_token, "access_token", access_token);
    }

    /**
     * Called with 200 after the cached token has been removed.
     */
    public interface SuccessCallback {
        void onSuccess(int status);
    }

    /**
     * Receives 115, 116, 1006, 1007, 1016 or 1000.
     */
    public interface FailCallback {
        void onFail(int err_code);
    }

}
