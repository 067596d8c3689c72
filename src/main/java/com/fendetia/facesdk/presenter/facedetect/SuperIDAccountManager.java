/*
 * Runs the account calls on the face the view just captured, all in one shape: show the loading
 * panel, send the face file with the app token and the cached "position", then either finish with
 * a result code or pass the server's error_code to fail. fail chooses per code between refreshing
 * the app token and retrying, showing a dialog, or ending the screen. Retries re-enter the same
 * public method, so they read the current face file and app token again. The typed phone, the
 * post-login flag and the re-bind counter are the state kept between calls.
 */
package com.fendetia.facesdk.presenter.facedetect;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.UserInfo;
import com.fendetia.facesdk.mvpview.FaceDetectMvpView;
import com.fendetia.facesdk.net.MsdkLogin;
import com.fendetia.facesdk.net.MsdkOneKeySignup;
import com.fendetia.facesdk.net.MsdkRebundleAccount;
import com.fendetia.facesdk.net.MsdkRequestToken;
import com.fendetia.facesdk.net.MsdkThawAccount;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Account flows on the captured face (login, sign-ups, re-binding the face to the phone, thawing a
 * frozen account). Each ends the screen with its result code: 101 logged in, 102 signed up,
 * 103 face re-bound, 104 thawed; the server errors end as in FaceDetectVerifyInteractor.
 */
public class SuperIDAccountManager extends BaseFaceDetectInteractor implements AccountHelper {
    /**
     * Told to switch to action 7 when a face login finds no face under the phone; when null that
     * switch is skipped, but fail still shows the missing-face dialog.
     */
    private ActionChangeCallBack actionChangeCallBack;
    /**
     * Starts as "" and the setter turns null into "", so getPhoneString's last fallback is never
     * null; login also stores its phone here on error 1020.
     */
    private String mSEdTempPhone = "";
    /**
     * Set to true only by a successful login and never cleared in this class, so once set it stays
     * true for the life of this object.
     */
    private boolean mIsJumpToAuth;
    /**
     * Incremented by each successful re-bind; the setter lets the caller seed or reset the count.
     */
    private int mFaceRebundleTime;

    public SuperIDAccountManager(FaceDetectMvpView view, Activity activity, ExperientialAnalytics eAnalytics) {
        super(view, activity, eAnalytics);
    }

    public void setActionChangeCallBack(ActionChangeCallBack actionChangeCallBack) {
        this.actionChangeCallBack = actionChangeCallBack;
    }

    /** Phone typed in the login view, used once by the next face login. */
    public String getmSEdTempPhone() {
        return mSEdTempPhone;
    }

    public void setmSEdTempPhone(String phone) {
        mSEdTempPhone = phone == null ? "" : phone;
    }

    /** The phone a standard sign-up marks the face with: the app's, else the last logged in, else the one typed for a face login. */
    public String getPhoneString() {
        // The cache key "phone" is written by signUp and oneKeySignup on success, so after a
        // sign-up a re-bind finds that phone even when the app supplies none.
        String phone = TextUtils.isEmpty(UserInfo.getInstance().mAppPhone) ? Cache.getCached(activity, "phone") : UserInfo.getInstance().mAppPhone;
        return TextUtils.isEmpty(phone) ? mSEdTempPhone : phone;
    }

    /** Whether the last login went through and the app's authorisation step follows. */
    public boolean ismIsJumpToAuth() {
        return mIsJumpToAuth;
    }

    /** How many times the face was re-bound in this session. */
    public void setmFaceRebundleTime(int time) {
        mFaceRebundleTime = time;
    }

    /**
     * 请求账号是否插脸: a known phone is logged in with the face at once; without one the user is
     * asked for the phone.
     */
    public void isUserAuth(String phone, String token) {
        if (TextUtils.isEmpty(phone)) {
            // No request is made without a phone, so the loading panel is dismissed before the
            // phone entry view is shown.
            view.hideLoading(false);
            view.showLoginView();
            return;
        }
        login(phone);
    }

    @Override
    public void login(final String phone) {
        // The face file, format "jpg" and cached "position" are read at call time, so each retry
        // reads view.getFile() and the cache again.
        view.showLoading("");
        new MsdkLogin(activity, view.getFile(), UserInfo.getInstance().mAppToken, phone, "jpg", Cache.getCached(activity, "position"),
                new MsdkLogin.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        mIsJumpToAuth = true;
                        finish(101);
                    }
                }, new MsdkLogin.FailCallback() {
                    @Override
                    public void onFail(JSONObject err) {
                        // On 1020 the phone is kept for the follow-up sign-up and the action
                        // switches to 7; fail still runs afterwards and shows its missing-face
                        // dialog.
                        if (err.optInt("error_code") == 1020 && actionChangeCallBack != null) {
                            // no face under this phone yet: the next capture signs it up
                            mSEdTempPhone = phone;
                            actionChangeCallBack.actionChange(7);
                        }
                        fail(err.optInt("error_code"), phone, new Runnable() {
                            @Override
                            public void run() {
                                // Retrying calls login again instead of resending a stored
                                // request, so a token refreshed under error 1006 is taken from
                                // UserInfo.
                                login(phone);
                            }
                        });
                    }
                });
    }

    /** Standard sign-up: marks the face with the phone under the app's token. */
    @Override
    public void signUp(final String phone, final String token) {
        view.showLoading("");
        new MsdkRequestToken(activity, view.getFile(), UserInfo.getInstance().mAppToken, token, phone, "jpg", Cache.getCached(activity, "position"),
                new MsdkRequestToken.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // Stored for getPhoneString's fallback.
                        Cache.saveCached(activity, "phone", phone);
                        finish(102);
                    }
                }, new MsdkRequestToken.FailCallback() {
                    @Override
                    public void onFail(JSONObject err) {
                        fail(err.optInt("error_code"), phone, new Runnable() {
                            @Override
                            public void run() {
                                signUp(phone, token);
                            }
                        });
                    }
                });
    }

    @Override
    public void oneKeySignup(final String phone, final String name) {
        view.showLoading("");
        // The face goes as a one-entry map under "face"; three further arguments are sent as empty
        // strings.
        new MsdkOneKeySignup(activity, Collections.singletonMap("face", view.getFile()), UserInfo.getInstance().mAppToken, name, "", phone,
                Cache.getCached(activity, "position"), "", "", new MsdkOneKeySignup.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        Cache.saveCached(activity, "phone", phone);
                        finish(102);
                    }
                }, new MsdkOneKeySignup.FailCallback() {
                    @Override
                    public void onFail(JSONObject err) {
                        fail(err.optInt("error_code"), phone, new Runnable() {
                            @Override
                            public void run() {
                                oneKeySignup(phone, name);
                            }
                        });
                    }
                });
    }

    /** Anti-fake-ID: signs the app's user up with the face just taken. */
    @Override
    public void fastSignUp(String phone) {
        // The app's user name from UserInfo stands in for a typed name; otherwise this is
        // oneKeySignup exactly, with its result code 102 and its retry.
        oneKeySignup(phone, UserInfo.getInstance().mName);
    }

    /** 插脸: the face just taken replaces the one marked with the phone. */
    @Override
    public void reBindAccount() {
        // The phone is fixed once per attempt; a retry calls reBindAccount again and so recomputes
        // it, picking up a phone cached meanwhile.
        final String phone = getPhoneString();
        view.showLoading("");
        new MsdkRebundleAccount(activity, view.getFile(), UserInfo.getInstance().mAppToken, phone, "jpg", Cache.getCached(activity, "position"),
                new MsdkRebundleAccount.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // Counted only on success, just before the screen is closed with 103.
                        mFaceRebundleTime++;
                        finish(103);
                    }
                }, new MsdkRebundleAccount.FailCallback() {
                    @Override
                    public void onFail(JSONObject err) {
                        fail(err.optInt("error_code"), phone, new Runnable() {
                            @Override
                            public void run() {
                                reBindAccount();
                            }
                        });
                    }
                });
    }

    @Override
    public void thawAccount(final String phone) {
        view.showLoading("");
        new MsdkThawAccount(activity, view.getFile(), UserInfo.getInstance().mAppToken, phone, "jpg", Cache.getCached(activity, "position"),
                new MsdkThawAccount.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        finish(104);
                    }
                }, new MsdkThawAccount.FailCallback() {
                    @Override
                    public void onFail(JSONObject err) {
                        fail(err.optInt("error_code"), phone, new Runnable() {
                            @Override
                            public void run() {
                                thawAccount(phone);
                            }
                        });
                    }
                });
    }

    private void finish(final int resultCode) {
        // Shows the success icon, then sets the result code 800 ms later on mHandler from
        // BaseFaceDetectInteractor, so the icon is on screen before the result is delivered.
        view.showLoadingNext("", view.getLoadingView().mResAlertSuccessImg);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setResultCode(resultCode);
            }
        }, 800);
    }

    /** The server errors of the account calls; retry runs the call again. */
    private void fail(int errorCode, String phone, final Runnable retry) {
        // A reply that arrives after the screen began closing is dropped, so no dialog or result
        // code is raised on a finishing activity.
        if (activity.isFinishing()) {
            return;
        }
        switch (errorCode) {
            case 1006: // app token expired
                // On success the new token is read back from the cache key "app_token" into
                // UserInfo before the retry, because the retried call takes its token from
                // UserInfo. If the request fails, fail recurses with 1000, which lands in the
                // default branch and offers the same retry in a dialog; phone is null there, and
                // that branch does not use it.
                SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
                    @Override
                    public void onSuccess(String s) {
                        UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
                        retry.run();
                    }
                }, new SuperID.FailCallback() {
                    @Override
                    public void onFail() {
                        fail(1000, null, retry);
                    }
                });
                break;
            case 1012:
            // 1012 is handled like 1020: after OK the result container is hidden and face
            // detection restarts, so the user captures a new face rather than resending the same
            // one.
            case 1020: // no face
                view.hideLoading(false);
                AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_missingface"),
                        MResource.getStringId(activity, "superid_tips_bundlemissingfaceoperate"), new AlertDialogUtil.OnClickOKListener() {
                            @Override
                            public void onClickOK() {
                                view.getViewContain().setVisibility(View.GONE);
                                view.viewFaceDetection();
                            }
                        });
                break;
            case 1016:
                // Ends the screen at once with 117; the loading panel is not hidden first.
                view.setResultCode(117);
                break;
            case 1017: // frozen
                view.hideLoading(false);
                // The lock guide is given the phone of the failed call.
                view.showGuideLock(phone);
                break;
            case 1018: // face under audit
                view.hideLoading(false);
                AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_auditing"),
                        MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                            @Override
                            public void onClickOK() {
                                // Result 121 is set only once the user confirms the audit notice.
                                view.setResultCode(121);
                            }
                        });
                break;
            default:
                view.hideLoading(false);
                // Any other code, including 1000 from transport or parse failures: OK shows
                // loading again and reruns the call, while cancel leaves the screen as it is with
                // loading hidden.
                showMessageDialog(new CallBack() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onOK() {
                        view.showLoading("");
                        retry.run();
                    }
                });
                break;
        }
    }

    /**
     * Receives the new action type; 7 is the only value this class sends.
     */
    public interface ActionChangeCallBack {
        void actionChange(int actionType);
    }
}
