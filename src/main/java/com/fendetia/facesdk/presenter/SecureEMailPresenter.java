/*
 * Asks the server for the account's secure email state and submits a verification code for an
 * address, turning each response into calls on SecureEmailView. Both requests read the app token
 * from Cache under "app_token" at the moment of the call and hand success and failure callbacks to
 * a network request object. A success updates the view. A failure either finishes the activity
 * with a result code or offers a retry/back dialog. Retry calls the same method again with the
 * same captured arguments, so repeated failures keep offering the dialog until the user chooses
 * back.
 */
package com.fendetia.facesdk.presenter;

import android.app.Activity;
import android.view.View;

import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.mvpview.SecureEmailView;
import com.fendetia.facesdk.net.MsdkCheckSecureEmail;
import com.fendetia.facesdk.net.MsdkSendSecureEmailVerify;

import org.json.JSONObject;

public class SecureEMailPresenter {
    Activity activity;
    SecureEmailView view;
    public SecureEMailPresenter(Activity activity,SecureEmailView view){
        this.activity=activity;
        this.view=view;
    }
    /**
     * On success the loading state is hidden and the secure layout is made visible before the
     * answer is examined. A verified address goes to the has-set view. Otherwise, if an address is
     * set but unverified, it is first written into the text field and then the not-set view is
     * shown.
     */
    public void checkSecureEmail(final String email){
        new MsdkCheckSecureEmail(activity, Cache.getCached(activity,"app_token"),email, new MsdkCheckSecureEmail.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                view.hideLoading(false);
                view.setLlSercureVisibility(View.VISIBLE);
                // optBoolean yields false when the key is absent, so a response without
                // "isVerified" or "isSet" falls through to the plain not-set view.
                if(jsonObject.optBoolean("isVerified")){
                    view.showHasSetView(jsonObject.optString("email"));
                } else{
                    if(jsonObject.optBoolean("isSet")){
                        view.setSecureEMailText(jsonObject.optString("email"));
                    }
                    view.showNotSetView();
                }
            }
        }, new MsdkCheckSecureEmail.FailCallback() {
            // On a check failure the loading state is hidden and the user may retry or go back;
            // nothing is known of the address, so neither view state is shown.
            @Override
            public void onFail(int errorCode) {
                view.hideLoading(false);
                // The dialog is only shown while the activity is not finishing, to avoid opening a
                // dialog on an activity that is closing.
                if (!activity.isFinishing()) {
                    AlertDialogUtil.showMessageDialog(activity,
                            MResource.getStringId(activity, "superid_tips_neterror"),
                            MResource.getStringId(activity, "superid_action_retry"),
                            MResource.getStringId(activity, "superid_action_back"),
                            new AlertDialogUtil.OnClickOKListener() {
                                @Override
                                public void onClickOK() {
                                    // onFail hid the loading state, so retry shows it again before
                                    // repeating the check with the same email.
                                    view.showLoading("");
                                    checkSecureEmail(email);
                                }
                            }, new AlertDialogUtil.OnClickCancelListener() {
                                @Override
                                public void onClickCancel() {
                                    activity.setResult(106);
                                    activity.finish();
                                }
                            });
                }
            }
        });
    }

    /**
     * The request constructor takes the code before the email. On success only
     * sendSecureEmailSuccess is called, and the loading state is left for the view to handle.
     */
    public void sendSecureEmail(final String email, final String code){
        new MsdkSendSecureEmailVerify(activity, Cache.getCached(activity,"app_token"),code,email,
                new MsdkSendSecureEmailVerify.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        view.sendSecureEmailSuccess(email);
                    }
                }, new MsdkSendSecureEmailVerify.FailCallback() {
            @Override
            public void onFail(int errorCode) {
                view.hideLoading(false);
                // Error codes 1016 and 1011 both end the activity with result 117 and no dialog.
                // Every other code, including unknown ones, gets the retry/back dialog.
                switch (errorCode) {
                    case 1016:
                        activity.setResult(117);
                        activity.finish();
                        break;
                    case 1011:
                        activity.setResult(117);
                        activity.finish();

                        break;
                    default:
                        // 回调 网络异常状态
                        if (!activity.isFinishing()) {
                            AlertDialogUtil.showMessageDialog(activity.getApplicationContext(),
                                    MResource.getStringId(activity, "superid_tips_neterror"),
                                    MResource.getStringId(activity, "superid_action_retry"),
                                    MResource.getStringId(activity, "superid_action_back"),
                                    new AlertDialogUtil.OnClickOKListener() {
                                        @Override
                                        public void onClickOK() {
                                            // Retry resends the same email and code captured by
                                            // this call.
                                            view.showLoading("");// 显示加载页面
                                            sendSecureEmail(email,code);
                                        }
                                    }, new AlertDialogUtil.OnClickCancelListener() {
                                        @Override
                                        public void onClickCancel() {
                                            activity.setResult(106);
                                            activity.finish();
                                        }
                                    });
                        }
                        break;
                }

            }
        });
    }
}
