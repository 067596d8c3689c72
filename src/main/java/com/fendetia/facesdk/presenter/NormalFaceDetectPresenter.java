/*
 * Sends a captured face to the server for its attributes and ends the activity with the outcome.
 * getCommonEmotion loads the saved capture, crops it with the portrait or landscape routine
 * selected by setIsLand, and saves the crop. If an access token is cached it calls the logged-in
 * request, otherwise the app-token request. Success returns the JSON response as the "facedata"
 * extra with result 112. Failures map to result codes and finish the activity, except 1006, which
 * opens the retry dialog.
 */
package com.fendetia.facesdk.presenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.mvpview.NormalFaceDetectView;
import com.fendetia.facesdk.net.MsdkAppGetAttributes;
import com.fendetia.facesdk.net.MsdkGetAttributes;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalFaceDetectPresenter {

	private Activity activity;
	/**
	 * Must be set before getCommonEmotion; the default false selects the portrait crop.
	 */
	boolean isLand;
	Handler mHandler = new Handler();
	private NormalFaceDetectView view;

	public NormalFaceDetectPresenter(Activity activity, NormalFaceDetectView view) {
		this.activity = activity;
		this.view = view;
	}

	/**
	 * 获取人脸属性
	 */
	private void getAppFaceAttributes() {
		// The path without an access token sends the cached app token, device id and position
		// instead of the view's token.
		new MsdkAppGetAttributes(activity, Cache.getCached(activity, "app_token"),
				Cache.getCached(activity, "device_id"), view.getFile(), "none",
				Cache.getCached(activity, "position"), new MsdkAppGetAttributes.SuccessCallback() {
					@Override
					public void onSuccess(JSONObject response) throws JSONException {
						view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_getsuccess")),
								view.getLoadingView().mResAlertSuccessImg);
						Intent intent = new Intent();
						intent.putExtra("facedata", String.valueOf(response));
						// Result 112 carries the attributes; the caller reads them as a string
						// from the "facedata" extra.
						activity.setResult(112, intent);
						activity.finish();
					}
				}, new MsdkAppGetAttributes.FailCallback() {
					@Override
					public void onFail(int errorCode) {
						switch (errorCode) {
						case 1006:
							showNetErrorRetry();
							break;
						case 1016:
							activity.setResult(117);
							activity.finish();
							break;
						default:
							// Codes without their own case are passed back to the caller unchanged
							// as the result code.
							activity.setResult(errorCode);
							activity.finish();
							break;
						}
					}
				});
	}

	/**
	 * 请求失败～网络异常～提示用户重试
	 */
	private void showNetErrorRetry() {
		// Retry fetches a new app token and reruns getCommonEmotion, which re-crops the image and
		// resends. A failed token fetch offers the dialog again. Back returns 106.
		if (!activity.isFinishing()) {
			// 显示网络异常窗口，询问用户
			AlertDialogUtil.showMessageDialog(activity, MResource.getStringId(activity, "superid_tips_neterror"),
					MResource.getStringId(activity, "superid_action_retry"),
					MResource.getStringId(activity, "superid_action_back"), new AlertDialogUtil.OnClickOKListener() {
						@Override
						public void onClickOK() {
							SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
								@Override
								public void onSuccess(String mResult) {
									view.setAppToken(Cache.getCached(activity, "app_token"));
									getCommonEmotion();
								}
							},
									// 获取apptoken失败
									new SuperID.FailCallback() {

										@Override
										public void onFail() {
											showNetErrorRetry();
										}
									});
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

	private void getFaceAttributes() {
		// 获取人脸属性
		new MsdkGetAttributes(activity, view.getAppToken(), Cache.getCached(activity, "access_token"), view.getFile(), "none",
				null, new MsdkGetAttributes.SuccessCallback() {
					@Override
					public void onSuccess(JSONObject response) throws JSONException {
						view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_getsuccess")),
								view.getLoadingView().mResAlertSuccessImg);
						Intent intent = new Intent();
						intent.putExtra("facedata", String.valueOf(response));
						activity.setResult(112, intent);
						activity.finish();
					}
				}, new MsdkGetAttributes.FailCallback() {
					@Override
					public void onFail(int errorCode) {
						switch (errorCode) {
						case 1006:
							showNetErrorRetry();
							break;
						case 1016:
							activity.setResult(117);
							activity.finish();
							break;
						case 1017: // 当前帐户已被冻结
							view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_accounthasbeenfrozen")),
									view.getLoadingView().mResAlertFailImg);
							// The 500 ms delay keeps the frozen-account message on screen before
							// the activity closes with 120.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									activity.setResult(120);
									activity.finish();
								}
							}, 500);
							break;
						case 1018: // 人脸审核中
							// The dialog is skipped on a finishing activity, and result 121 is set
							// only when the user presses OK.
							if (!activity.isFinishing()) {
								AlertDialogUtil.showSigleButtonDialog(activity,
										MResource.getStringId(activity, "superid_tips_auditing"),
										MResource.getStringId(activity, "superid_action_sure"),
										new AlertDialogUtil.OnClickOKListener() {
											@Override
											public void onClickOK() {
												activity.setResult(121);
												activity.finish();
											}
										});
							}
							break;
						default:
							activity.setResult(errorCode);
							activity.finish();
							break;
						}
					}
				});

	}

	/**
	 * Reads the capture from face.bin under TEMP_PATH and saves the crop as "faceavatar". The
	 * source bitmap is recycled once the crop is saved, so only the saved file is used afterwards.
	 */
	public void getCommonEmotion(){
		Bitmap bitmapS = SuperIDUtils.getBitmapByPath(activity, SDKConfig.TEMP_PATH + "/face.bin");
		if (isLand) {
			Bitmap faceAvatar = SuperIDUtils.clipLandFaceAvatar(activity, bitmapS);
			SuperIDUtils.saveBitmap(faceAvatar, "faceavatar", 80);
		} else {
			Bitmap faceAvatar = SuperIDUtils.clipFaceAvatar(activity, bitmapS);
			SuperIDUtils.saveBitmap(faceAvatar, "faceavatar", 80);
		}
		bitmapS.recycle();
		// The request is chosen when this method runs, so a retry made after the user logs in
		// takes the logged-in path.
		if (!Cache.getCached(activity, "access_token").equals("")) {
			// 用户已登录
			getFaceAttributes();
		} else {
			// 用户未登录
			getAppFaceAttributes();
		}
	}


	public void setIsLand(boolean isLand) {
		this.isLand = isLand;
	}
}
