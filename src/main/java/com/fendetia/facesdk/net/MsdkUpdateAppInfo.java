/*
 * Replaces the user's info text on the server. After a local expiry check it posts app_token,
 * access_token and the new info to user_info. Success refreshes the stored expiry and calls back
 * with 200. Failures are integer codes: 116 after clearing the token when the access_token is
 * rejected, 115 for a bad app_token, 1007 after clearing on expiry, 1006 unchanged, 117 for server
 * code 1016, and 1000 otherwise.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.net.framework.base.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新用户info
 */


public class MsdkUpdateAppInfo {

    public MsdkUpdateAppInfo(final Context context, String app_token, String access_token, String new_info, final SuccessCallback successCallback, final FailCallback failCallback) {
        // With no stored expiry the value is 0, which is always below the current seconds, so the
        // call fails with 1007 and sends no request.
        int expire = Cache.getIntCached(context, "access_token_expired", 0);
        // Example: a stored 1500000000 against a clock of 1500000100000 ms, which is 1500000100 s,
        // means the token expired 100 seconds ago, and 1007 is returned.
        if (expire < System.currentTimeMillis() / 1000) {
            if (failCallback != null) failCallback.onFail(1007);
            return;
        }
        new HttpRequest(context, Request.HttpMethod.POST, "/v1/app/user_info", null, null, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject body = new JSONObject(res);
                    int status = body.optInt("status");

                    if (status == 200) {
                        // Saving the returned expiry extends the local session, so later checks
                        // here and in logout pass. optInt stores 0 if the field is absent.
                        Cache.saveIntCached(context, "access_token_expired", body.optInt("access_token_expired"));
                        if (successCallback != null) successCallback.onSuccess(200);
                    } else {
                        int error_code = body.optInt("error_code");
                        switch (error_code) {
                            case 1002:
                                if (failCallback != null) {
                                    if (body.optString("message").equals("invalid \"access_token\"")) {
                                        // Both entries are removed, so the next call fails the
                                        // local check instead of reusing a rejected token.
                                        Cache.deleCached(context, "access_token", "access_token_expired");
                                        failCallback.onFail(116);
                                    } else if (body.optString("message").equals("invalid \"app_token\"")) {
                                        failCallback.onFail(115);
                                    }
                                }
                                break;
                            case 1007:
                                if (failCallback != null) {
                                    // The cache is cleared only inside the null check, so with no
                                    // fail callback the expired token stays stored.
                                    Cache.deleCached(context, "access_token", "access_token_expired");
                                    failCallback.onFail(1007);
                                }
                                break;
                            case 1006:
                                if (failCallback != null) failCallback.onFail(1006);
                                break;
                            case 1016:
                                if (failCallback != null) failCallback.onFail(117);
                                break;
                            default:
                                // Unknown codes, including 0 from a missing "error_code", are
                                // reported as 1000.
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
        }, "app_token", app_token, "access_token", access_token, "info", new_info);
    }

    public interface SuccessCallback {
        /**
         * Called with 200 once the new expiry has been stored.
         */
        void onSuccess(int status);
    }

    public interface FailCallback {
        /**
         * Receives 115, 116, 1006, 1007, 117 or 1000.
         */
        void onFail(int err_code);
    }

}
