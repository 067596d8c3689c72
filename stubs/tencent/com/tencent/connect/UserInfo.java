// Stand-in for the QQ SDK (com.tencent.connect.UserInfo): reads the signed-in QQ user's profile. With no
// QQ service reachable, getUserInfo answers onError (on the main thread).
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always errors; the real SDK fetches the profile.
                listener.onError(new UiError(-1, "QQ service not available",
                        "no QQ profile for openid " + token.getOpenId()));
            }
        });
    }
}
