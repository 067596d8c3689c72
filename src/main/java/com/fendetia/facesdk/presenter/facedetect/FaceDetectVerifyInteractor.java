/*
 * Sends the captured face image file to the server for verification, with the app token from
 * UserInfo and the access token from Cache, and maps the outcome onto the view, result codes and
 * analytics events. A positive verdict shows success and sets result 125 after 800 ms. A negative
 * verdict counts a failure and either restarts face detection or, once failures exceed the view's
 * allowed count, sets result 124. Request errors are switched on "error_code": one refetches the
 * app token and retries, others restart detection, set a result code, show a lock guide, or offer
 * the retry/back dialog from the base class.
 */
package com.fendetia.facesdk.presenter.facedetect;

import android.app.Activity;
import android.view.View;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.UserInfo;
import com.fendetia.facesdk.mvpview.FaceDetectMvpView;
import com.fendetia.facesdk.net.MsdkVerify;

import org.json.JSONObject;

/**
 * <pre>
 *     desc : 实人验证Interactor实现类
 * </pre>
 */
public class FaceDetectVerifyInteractor extends BaseFaceDetectInteractor {

    //失败次数
    int failCount;

    public FaceDetectVerifyInteractor(FaceDetectMvpView view, Activity activity,ExperientialAnalytics mEAnalytics) {
        super(view,activity,mEAnalytics);
    }


    /**
     * Loading is shown before each request, and every retry path calls verify again, so each
     * attempt starts from the loading state.
     */
    public void verify() {
        view.showLoading("");
        new MsdkVerify(activity, view.getFile(), UserInfo.getInstance().mAppToken, Cache.getCached(activity, "access_token"), new MsdkVerify.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject jsonResult) {
                // A verdict arriving after the activity started finishing is ignored.
                if (!activity.isFinishing()) {
                    // 验证OK
                    if (jsonResult.optBoolean("verify")) {
                        mEAnalytics.addEvent("190");
                        view.showLoadingNext(
                                activity.getString(MResource.getStringId(activity, "superid_tips_verifysuccess")),
                                view.getLoadingView().mResAlertSuccessImg);
                        // The 800 ms delay lets the success message stay visible before the result
                        // code is set.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setResultCode(125);
                            }
                        }, 800);

                    } else {// 验证失败

                        // failCount is shared with errors 1012 and 1020 below, and this class only
                        // increments it.
                        failCount++;
                        view.showLoadingNext(
                                activity.getString(MResource.getStringId(activity, "superid_tips_verifyfail")),
                                view.getLoadingView().mResAlertFailImg);
                        view.hideLoading(true);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The comparison is strictly greater. With an allowed count of 3,
                                // failures one to three hide the container and restart detection,
                                // and the fourth sets result 124.
                                if (failCount > view.getmVerifyCount()) {
                                    view.setResultCode(124);
                                } else {
                                    view.getViewContain().setVisibility(View.GONE);
                                    view.viewFaceDetection();
                                }
                            }
                        }, 800);

                    }
                }
            }
        }, new MsdkVerify.FailCallback() {
            @Override
            public void onFail(JSONObject jsonObject) {
                // optInt returns 0 when "error_code" is missing, which falls to the default
                // branch.
                switch (jsonObject.optInt("error_code")) {
                    case 1006:
                        mEAnalytics.addEvent("406");
                        view.hideLoading(false);
                        if (!activity.isFinishing()) {
                            // onCancel is empty because the base dialog has already set result 106
                            // on Back.
                            showMessageDialog(new CallBack() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onOK() {
                                    view.showLoading("");
                                    // The app token is fetched again, copied from the cache into
                                    // UserInfo, and only then is verification retried; a failed
                                    // fetch hides loading and offers the dialog again.
                                    SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
                                        @Override
                                        public void onSuccess(String s) {
                                            UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
                                            verify();
                                        }
                                    }, new SuperID.FailCallback() {
                                        @Override
                                        public void onFail() {
                                            view.hideLoading(false);
                                            if (!activity.isFinishing()) {
                                                showMessageDialog(new CallBack() {
                                                    @Override
                                                    public void onCancel() {
                                                    }

                                                    @Override
                                                    public void onOK() {
                                                        view.showLoading("");
                                                        verify();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        break;
                    case 1012:
                    case 1020:
                        // These codes add to the same failure count that the negative-verdict path
                        // compares against the allowed count.
                        failCount++;
                        view.hideLoading(false);
                        // The single-button dialog re-enables the login view's widgets and
                        // restarts detection once the user confirms.
                        AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_missingface"), MResource.getStringId(activity, "superid_tips_bundlemissingfaceoperate"), new AlertDialogUtil.OnClickOKListener() {
                            @Override
                            public void onClickOK() {
                                mEAnalytics.addEvent("306");
                                view.getViewContain().setVisibility(View.GONE);// 隐藏弹出页面
                                view.getLoginView().wigetEnable();// 设置页面按钮可用
                                view.viewFaceDetection();
                            }
                        });
                        break;
                    case 1016:

                        mEAnalytics.addEvent("409");
                        // Result 117 is set immediately, with no dialog and no hiding of the
                        // loading state.
                        view.setResultCode(117);
                        break;
                    case 1018:
                        mEAnalytics.addEvent("403");
                        // Result 121 is only set after the user confirms the dialog, with event
                        // 305 recorded first.
                        AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_auditing"), MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                            @Override
                            public void onClickOK() {
                                mEAnalytics.addEvent("305");
                                view.setResultCode(121);
                            }
                        });
                        break;
                    case 1017:
                        mEAnalytics.addEvent("402");
                        view.hideLoading(false);
                        // The lock guide receives the phone number cached under "phone".
                        view.showGuideLock(Cache.getCached(activity, "phone"));
                        break;
                    // 其他情况 显示网络异常状态
                    default:
                        mEAnalytics.addEvent("410");
                        // Event 410 is recorded even when the activity is finishing, but hiding
                        // the loading state and the dialog are skipped in that case.
                        if (!activity.isFinishing()) {
                            view.hideLoading(false);
                            showMessageDialog(new CallBack() {
                                @Override
                                public void onCancel() {
                                    mEAnalytics.addEvent("304");
                                }

                                @Override
                                public void onOK() {
                                    // Event 303 marks a retry, and event 304 in onCancel marks
                                    // choosing back.
                                    mEAnalytics.addEvent("303");
                                    view.showLoading("");// 显示加载页面
                                    verify();
                                }
                            });
                        }
                        break;
                }
            }
        });
    }
}
