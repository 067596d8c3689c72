/*
 * Drives the face-detection screen. initTitle records the requested action and sets the title,
 * then either fetches an app token or goes straight to initStart, which picks a guide page or the
 * detection view. After a face is captured, faceCallBack branches on the current actionType to
 * account checks, sign-up, re-binding, unfreezing or verification; verification goes to
 * FaceDetectVerifyInteractor and the rest to SuperIDAccountManager. actionType is shared state
 * that initTitle, update and the account manager's actionChange callback can all overwrite, so
 * faceCallBack acts on whatever value it holds when its delayed task runs.
 */
package com.fendetia.facesdk.presenter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.common.UserInfo;
import com.fendetia.facesdk.mvpview.FaceDetectMvpView;
import com.fendetia.facesdk.net.MsdkGetAuthCode;
import com.fendetia.facesdk.presenter.facedetect.FaceDetectVerifyInteractor;
import com.fendetia.facesdk.presenter.facedetect.SuperIDAccountManager;

/**
 * 业务逻辑
 * 
 */
public class FaceDetectPresenter implements SuperIDAccountManager.ActionChangeCallBack {

	private FaceDetectMvpView view;

	/**
	 * Shares this presenter's view, activity and analytics instance, and reports flow switches
	 * back through actionChange.
	 */
	SuperIDAccountManager accountManager;
	
	FaceDetectVerifyInteractor verifyInteractor;
	
	private Activity activity;

	/**
	 * Seconds shown on the fake-ID timer; only the handler lowers it, one step per tick, and the
	 * loop stops once it reaches 0.
	 */
	int fakeIdCountdown = 3;

	public ExperientialAnalytics mEAnalytics;

	/**
	 * Set by saveInfo and read only by the action-10 branch of faceCallBack, so saveInfo has to
	 * run before the face callback in that flow.
	 */
	private String savedPhone;

	private String savedToken;

	/**
	 * Flow code that faceCallBack and initStart branch on; initTitle may replace the requested
	 * value, e.g. 1 becomes 11.
	 */
	private int actionType;

	/**
	 * Message 0 drives the countdown: initTitle shows 3 and posts the first tick, then each tick
	 * shows 2, 1 and 0 one second apart and reposts itself; the tick after 0 finds the count at 0
	 * and ends the loop.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (fakeIdCountdown > 0) {
					fakeIdCountdown--;
					view.showFakeIdTimer(fakeIdCountdown);
					mHandler.sendEmptyMessageDelayed(0, 1000);
				}
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * The presenter registers itself so the account manager can change actionType in the middle of
	 * a flow.
	 */
	public FaceDetectPresenter(FaceDetectMvpView view, Activity activity) {
		this.view = view;
		this.activity = activity;

		mEAnalytics = ExperientialAnalytics.getAnalyticsInstance(activity.getApplicationContext());
		accountManager = new SuperIDAccountManager(view, activity ,mEAnalytics);
		accountManager.setActionChangeCallBack(this);
		verifyInteractor = new FaceDetectVerifyInteractor(view, activity, mEAnalytics);
	}

	/**
	 * If the activity is finishing, no dialog appears and neither callback ever runs. Back sets
	 * result code 106 before calling callBack.onCancel.
	 */
	private void showNetErrorDialog(final CallBack callBack) {
		if (!activity.isFinishing()) {
			AlertDialogUtil.showMessageDialog(activity, MResource.getStringId(activity, "superid_tips_neterror"),
					MResource.getStringId(activity, "superid_action_retry"),
					MResource.getStringId(activity, "superid_action_back"), new AlertDialogUtil.OnClickOKListener() {
						@Override
						public void onClickOK() {
							callBack.onOK();
						}
					}, new AlertDialogUtil.OnClickCancelListener() {
						@Override
						public void onClickCancel() {
							view.setResultCode(106);
							callBack.onCancel();
						}
					});
		}
	}

	@Override
	public void actionChange(int actionType) {
		this.actionType = actionType;
	}

	// 接口回调
	public void faceCallBack() {
		// Dispatch runs 500 ms later on the main thread and is skipped if the activity is
		// finishing by then.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing()) {
					switch (actionType) {
					case 1: // 登录
						// Phone sources are tried in a fixed order: the app-supplied phone, a
						// phone typed earlier into the account manager, the cached phone, then a
						// value read from a local file that is passed as a token instead of a
						// phone. The last two are skipped when getIsBusiness() returns "true".
						if (!view.isPhoneNull()) {
							// 本地有手机号，验证
							isUserAuth(UserInfo.getInstance().mAppPhone, null);
						} else if (!accountManager.getmSEdTempPhone().equals("")) {
							isUserAuth(accountManager.getmSEdTempPhone(), null);
							// Cleared after use so a later callback does not send the same typed
							// phone again.
							accountManager.setmSEdTempPhone("");
						} else if (!Cache.getCached(activity, "phone").equals("") && !view.getIsBusiness().equals("true")) {
							// 缓存中有手机号，验证
							isUserAuth(Cache.getCached(activity, "phone"), null);
						} else if (!SuperIDUtils.readSth("a089ddpew3fd0m8hgv1.bin").equals("")
								&& !view.getIsBusiness().equals("true")) {
							isUserAuth(null, SuperIDUtils.readSth("a089ddpew3fd0m8hgv1.bin"));
						} else {
							// 用户输入手机号验证
							view.hideLoading(false);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!activity.isFinishing()) {
										view.getLoginView().edphoneSetText(Cache.getCached(activity, "phone"));
										view.showLoginView();
									}
								}
							}, 800);
						}

						break;
					case 2: // 绑定
						// Binding tries only the app-supplied phone before falling back to the
						// login form.
						if (!view.isPhoneNull()) {
							// 本地有手机号，验证
							isUserAuth(UserInfo.getInstance().mAppPhone, null);
						} else {
							// 用户输入手机号验证
							view.hideLoading(false);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!activity.isFinishing()) {
										view.getLoginView().edphoneSetText(Cache.getCached(activity, "phone"));
										// Switching to 1 makes the next faceCallBack take the
										// login branch with its longer phone lookup.
										actionType = 1;
										view.showLoginView();
									}
								}
							}, 800);
						}

						break;
					case 3: // 验证用户
						// Verification needs a cached access token; without one, result code 130
						// is set and no request is made.
						if (!Cache.getCached(activity, "access_token").equals("")) {
							verify();
						} else {
							view.setResultCode(130);
						}
						break;
					case 7: // 标准注册（标注手机号）
						signUp(accountManager.getPhoneString(), UserInfo.getInstance().mAppToken);
						break;
					case 8: // 插脸
						requestRebundleAccount();
						break;
					case 9: // 防假Id
						fastSignUp(UserInfo.getInstance().mAppPhone);
						break;
					case 10: // inApp后台注册
						signUp(savedPhone, savedToken);
						break;
					case 11: // 自动注册
						oneKeySignup(UserInfo.getInstance().mAppPhone, UserInfo.getInstance().mName);
						break;
					case 12: // 登录转绑定
						// Uses the same phone lookup order and business check as action 1.
						if (!view.isPhoneNull()) {
							// 本地有手机号，验证
							isUserAuth(UserInfo.getInstance().mAppPhone, null);
						} else if (!accountManager.getmSEdTempPhone().equals("")) {
							isUserAuth(accountManager.getmSEdTempPhone(), null);
							accountManager.setmSEdTempPhone("");
						} else if (!Cache.getCached(activity, "phone").equals("") && !view.getIsBusiness().equals("true")) {
							// 缓存中有手机号，验证
							isUserAuth(Cache.getCached(activity, "phone"), null);
						} else if (!SuperIDUtils.readSth("a089ddpew3fd0m8hgv1.bin").equals("")
								&& !view.getIsBusiness().equals("true")) {
							isUserAuth(null, SuperIDUtils.readSth("a089ddpew3fd0m8hgv1.bin"));
						} else {
							// 用户输入手机号验证
							view.hideLoading(false);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!activity.isFinishing()) {
										view.getLoginView().edphoneSetText(Cache.getCached(activity, "phone"));
										view.showLoginView();
									}
								}
							}, 800);
						}
						break;
					case 4: // 解冻
						thawAccount(view.getUnfreezePhone());
						break;
					default:
						break;
					}
				}
			}
		}, 500);
	}

	/**
	 * 自动注册
	 * 
	 * @param userId
	 */
	public void fastSignUp(String userId) {
		accountManager.fastSignUp(userId);
	}

	/**
	 * Starts the view's SMS countdown before the request, then asks the server to send a code to
	 * phone using the current app token. On 1006 the token is refreshed and the whole method
	 * reruns, which restarts the countdown. Other failures record an analytics event and then show
	 * a dialog or set a result code.
	 */
	public void getAuthCode(final String phone) {
		view.getRegisterView().requestCode();
		view.getRegisterView().setSMSBtnStarTime();
		new MsdkGetAuthCode(activity, UserInfo.getInstance().mAppToken, phone, new MsdkGetAuthCode.SuccessCallback() {
			@Override
			public void onSuccess(int errorCode) {
				view.getRegisterView().setSMSNetStarTime();
				mEAnalytics.addEvent("106");
				view.identifyCode();
			}
		}, new MsdkGetAuthCode.FailCallback() {
			@Override
			public void onFail(int errorCode) {
				if (!activity.isFinishing()) {
					switch (errorCode) {
					case 1018: // 人脸审核中
						mEAnalytics.addEvent("403");
						AlertDialogUtil.showSigleButtonDialog(activity,
								MResource.getStringId(activity, "superid_tips_auditing"),
								MResource.getStringId(activity, "superid_action_sure"),
								new AlertDialogUtil.OnClickOKListener() {
									@Override
									public void onClickOK() {
										mEAnalytics.addEvent("305");
									}
								});
						break;
					case 1006:
						mEAnalytics.addEvent("406");
						// A failed token refresh offers retry or back, as a network error does.
						SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
							@Override
							public void onSuccess(String mResult) {
								// The refreshed token is read back from the cache, so the retried
								// request sends the new one.
								UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
								getAuthCode(phone);
							}
						}, new SuperID.FailCallback() {
							@Override
							public void onFail() {
								showNetErrorDialog(new CallBack() {
									@Override
									public void onCancel() {
									}

									@Override
									public void onOK() {
										getAuthCode(phone);
									}
								});
							}
						});
						break;
					case 1017: // 账户被冻结
						mEAnalytics.addEvent("402");
						view.hideLoading(false);
						view.showGuideLock(phone);
						break;
					case 1010: // 验证码获取超限
						AlertDialogUtil.showSigleButtonDialog(activity,
								MResource.getStringId(activity, "superid_tips_codeoverlimit"),
								MResource.getStringId(activity, "superid_action_sure"),
								new AlertDialogUtil.OnClickOKListener() {
									@Override
									public void onClickOK() {
										mEAnalytics.addEvent("311");
										view.setResultCode(108);
									}
								});
						break;
					case 1016:
						mEAnalytics.addEvent("409");
						view.setResultCode(117);
						break;
					// Any code without its own case lands here; Retry reruns getAuthCode with the
					// same phone.
					default: // 网络错误 or 断网
						mEAnalytics.addEvent("410");
						showNetErrorDialog(new CallBack() {
							@Override
							public void onCancel() {
								mEAnalytics.addEvent("304");
							}

							@Override
							public void onOK() {
								mEAnalytics.addEvent("303");
								getAuthCode(phone);
							}
						});
						break;
					}
				}
			}
		});
	}

	/**
	 * 初始化～人脸识别
	 */
	public void initStart() {
		// The fake-ID guide shows on every run. Other actions show the start guide only once,
		// because the cached "isfirststep" flag is set to "no" right after.
		if (actionType == 9) { // 引导流-防假账号
			view.showGuideFakeId();
		} else {
			if (Cache.getCached(activity, "isfirststep").equals("no")) {
				view.viewFaceDetection();
			} else {
				view.showGuideStart();
				Cache.saveCached(activity, "isfirststep", "no");
			}
		}
	}

	/**
	 * 初始化～标题
	 */
	public void initTitle(int action) {
		// Set before the switch so later code sees the requested action. Action 1 becomes 11 only
		// when the app has the "onekeySignup" right and both phone and name are non-empty.
		actionType = action;
		// 根据应用Action，设置不同的标题
		switch (action) {
		case 1: // 登录
			mEAnalytics.addEvent("193");
			view.setTitleText(MResource.getStringId(activity, "superid_title_login"));
			if (SuperIDUtils.appActionRight(activity, "onekeySignup")
					&& !TextUtils.isEmpty(UserInfo.getInstance().mAppPhone)
					&& !TextUtils.isEmpty(UserInfo.getInstance().mName)) {
				actionType = 11;
			}
			break;
		case 2: // 绑定
			mEAnalytics.addEvent("192");
			view.setTitleText(MResource.getStringId(activity, "superid_title_bundle"));
			break;
		case 3: // 验证
			mEAnalytics.addEvent("191");
			view.setTitleText(MResource.getStringId(activity, "superid_title_verify"));
			break;
		case 9: // 防假id
			view.setTitleText(MResource.getStringId(activity, "superid_title_fakeid"));
			view.showFakeIdTimer(3);
			// Starts the countdown loop in mHandler; removeMessage cancels the pending tick.
			mHandler.sendEmptyMessageDelayed(0, 1000);
			break;
		case 12: // 登录转绑定
			mEAnalytics.addEvent("193");
			view.setTitleText(MResource.getStringId(activity, "superid_title_login"));
			break;
		default:
			// An unknown action logs an error and closes the screen, and the token check below
			// still runs afterwards.
			DebugMode.error(activity.getResources().getString(MResource.getStringId(activity, "superid_tips_actionnull")));
			view.finish();
			break;
		}
		// 判断是否初始化
		if (UserInfo.getInstance().mAppToken.equals("")) {
			requestAppToken();
		} else {
			initStart();
		}
	}


	/**
	 * 请求账号是否插脸
	 */
	public void isUserAuth(String userId, String token) {
		accountManager.isUserAuth(userId, token);
	}

	public boolean ismIsJumpToAuth() {
		return accountManager.ismIsJumpToAuth();
	}

	/**
	 * 请求登录接口
	 */
	public void login(String loginToken) {
		accountManager.login(loginToken);
	}

	/**
	 * 自动注册
	 */
	public void oneKeySignup(String phone, String name) {
		accountManager.oneKeySignup(phone, name);
	}

	/**
	 * Cancels the pending countdown tick so the timer stops.
	 */
	public void removeMessage() {
		mHandler.removeMessages(0);
	}

	/**
	 * 获取appToken
	 */
	public void requestAppToken() {
		// On success, the token is copied from the cache into UserInfo and initStart runs 800 ms
		// later. On failure, Retry reruns this method, repeating until a token arrives or the user
		// goes back.
		view.showLoading(activity.getResources().getString(MResource.getStringId(activity, "superid_tips_init")));
		SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
			@Override
			public void onSuccess(String mResult) {
				view.hideLoading(false);
				UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						initStart();
					}
				}, 800);
			}
		}, new SuperID.FailCallback() {
			@Override
			public void onFail() {
				mEAnalytics.addEvent("410");
				view.hideLoading(false);
				showNetErrorDialog(new CallBack() {
					@Override
					public void onCancel() {
						mEAnalytics.addEvent("304");
					}

					@Override
					public void onOK() {
						requestAppToken();
					}
				});
			}
		});
	}

	/**
	 * 重新标记手机号
	 */
	public void requestRebundleAccount() {
		accountManager.reBindAccount();
	}

	/**
	 * 临时存储应用对应信息
	 */
	public void saveInfo(String phone, String token) {
		savedPhone = phone;
		savedToken = token;
	}

	public void setmFaceRebundleTime(int mFaceRebundleTime) {
		accountManager.setmFaceRebundleTime(mFaceRebundleTime);
	}

	/**
	 * 注册接口
	 */
	public void signUp(String phone, String token) {
		accountManager.signUp(phone, token);
	}

	/**
	 * 解冻接口
	 */
	public void thawAccount(String code) {
		accountManager.thawAccount(code);
	}

	/**
	 * Replaces the flow code without the title, analytics or token work that initTitle does.
	 */
	public void update(int action) {
		actionType = action;
	}



	/**
	 * 请求验证接口
	 */
	public void verify(){
		verifyInteractor.verify();
	}

	/**
	 * Reports the choice made in showNetErrorDialog: onOK for Retry, and onCancel for Back after
	 * result code 106 is set.
	 */
	public interface CallBack {
		void onOK();

		void onCancel();
	}
}
