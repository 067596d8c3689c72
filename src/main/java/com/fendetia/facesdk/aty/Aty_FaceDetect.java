/*
 * Runs the face screen on BaseFaceDetectActivity and hands every decision to a
 * FaceDetectPresenter, which calls back through the view interfaces this class implements. The
 * presenter is made in initData, face detection is set up in initView, and the action is read in
 * initActions, so the presenter exists before the later steps use it. The phone and the SMS code
 * are typed in dialogs. The phone is kept in loginPhone so that sign-up can reuse it. Every way
 * out goes through setResultCode, which sets the code and finishes.
 */
package com.fendetia.facesdk.aty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.UserInfo;
import com.fendetia.facesdk.mvpview.FaceDetectMvpView;
import com.fendetia.facesdk.presenter.FaceDetectPresenter;
import com.fendetia.facesdk.view.LoadingView;

import java.io.File;

/**
 * The face screen SuperID starts: captures a face and runs the flow of the action code in extra
 * "action" (FaceDetectPresenter: 1 login, 2 bind, 3 verify, ...), then ends with the flow's result
 * code (verify: 125 passed, 124 failed; back: 106).
 */
public class Aty_FaceDetect extends BaseFaceDetectActivity implements FaceDetectMvpView,
        FaceDetectMvpView.LoginView, FaceDetectMvpView.RegisterView {
    public static final String EXTRA_ACTION = "action";
    private FaceDetectPresenter presenter;
    private String loginPhone = "";

    @Override
    protected int getContentLayoutId() {
        return MResource.getLayoutId(this, "superid_activity_facedetect");
    }

    @Override
    protected void initData() {
        presenter = new FaceDetectPresenter(this, this);
    }

    @Override
    protected void initView() {
        initFaceDetect();
    }

    @Override
    protected void initActions() {
        // An intent without the extra runs verify (ACTION_VERIFY, 3).
        presenter.initTitle(getIntent().getIntExtra(EXTRA_ACTION, SuperID.ACTION_VERIFY));
    }

    @Override
    protected boolean isDeleteFile() {
        return true;
    }

    /** A face was captured: the presenter runs the action on it. */
    @Override
    protected void mFaceCallback() {
        presenter.faceCallBack();
    }

    public void btnBack(View view) {
        // 106 is the code for leaving by back; the phone dialog's back button ends with the same
        // code.
        setResultCode(106);
    }

    @Override
    protected void onDestroy() {
        presenter.removeMessage();
        super.onDestroy();
    }

    @Override
    public void showFakeIdTimer(int second) {
        // The fake-ID countdown shows its remaining seconds as the loading text.
        showLoading(String.valueOf(second));
    }

    @Override
    public void setResultCode(int code) {
        // Sets no data intent; finish hands the code to the activity that started this one for a
        // result, such as SuperID.faceVerify with its requestCode.
        setResult(code);
        finish();
    }

    @Override
    public boolean isPhoneNull() {
        // The phone counts as missing when it is null or empty.
        return TextUtils.isEmpty(UserInfo.getInstance().mAppPhone);
    }

    @Override
    public String getIsBusiness() {
        return SuperID.getInstance().getIsbusiness();
    }

    @Override
    public void hideLoading(boolean delayed) {
        mLoadingView.hide(delayed ? 800 : 0);
        // Re-enables back, which showLoading disables while work runs.
        findViewById("btn_back").setEnabled(true);
    }

    @Override
    public LoginView getLoginView() {
        return this;
    }

    /** Asks for the phone of the face login; the login runs on the face already captured. */
    @Override
    public void showLoginView() {
        final EditText edPhone = new EditText(this);
        edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        edPhone.setHint(MResource.getStringId(this, "superid_tips_inputphone"));
        edPhone.setText(loginPhone);
        new AlertDialog.Builder(this).setView(edPhone).setCancelable(false)
                .setPositiveButton(MResource.getStringId(this, "superid_action_sure"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The phone is trimmed before it is checked, and null is passed as the
                        // second argument.
                        presenter.isUserAuth(edPhone.getText().toString().trim(), null);
                    }
                })
                .setNegativeButton(MResource.getStringId(this, "superid_action_back"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResultCode(106);
                    }
                }).show();
    }

    @Override
    public void edphoneSetText(String phone) {
        // The phone is only stored here; it prefills the next phone dialog and is the phone that
        // signUp uses.
        loginPhone = phone;
    }

    @Override
    public void wigetEnable() {
        findViewById("btn_back").setEnabled(true);
    }

    @Override
    public String getUnfreezePhone() {
        // The phone to unfreeze is the one cached under "phone".
        return Cache.getCached(this, "phone");
    }

    @Override
    public RegisterView getRegisterView() {
        return this;
    }

    @Override
    public void requestCode() {
        // Asking for an SMS code shows loading with no text; identifyCode hides it again.
        showLoading("");
    }

    // The code is typed in a dialog (identifyCode); this screen has no resend button to time.
    @Override
    public void setSMSBtnStarTime() {
    }

    @Override
    public void setSMSNetStarTime() {
    }

    /** Asks for the SMS code just sent; it signs the phone up with the captured face. */
    @Override
    public void identifyCode() {
        // Hides the loading that requestCode showed, before the code dialog opens.
        hideLoading(false);
        final EditText edCode = new EditText(this);
        edCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        edCode.setHint(MResource.getStringId(this, "superid_tips_inputcode"));
        new AlertDialog.Builder(this).setView(edCode).setCancelable(false)
                .setPositiveButton(MResource.getStringId(this, "superid_action_sure"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Signs up with loginPhone, the last phone set by edphoneSetText, and the
                        // trimmed code. The dialog has no back button and cannot be cancelled, so
                        // it stays open until the user confirms.
                        presenter.signUp(loginPhone, edCode.getText().toString().trim());
                    }
                }).show();
    }

    /** The account is frozen: says so and ends with 120. */
    @Override
    public void showGuideLock(String phone) {
        new AlertDialog.Builder(this).setMessage(MResource.getStringId(this, "superid_tips_accounthasbeenfrozen")).setCancelable(false)
                .setPositiveButton(MResource.getStringId(this, "superid_action_sure"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 120 is the result code for a frozen account.
                        setResultCode(120);
                    }
                }).show();
    }

    @Override
    public void showGuideFakeId() {
        // There is no separate fake-ID guide; detection restarts directly.
        viewFaceDetection();
    }

    @Override
    public void viewFaceDetection() {
        hideLoading(false);
        // Hides the container that holds the loading view, then restarts detection.
        mViewContain.setVisibility(View.GONE);
        faceDetection();
    }

    /** The screen itself guides: its title and the hint under the camera say what to do. */
    @Override
    public void showGuideStart() {
        viewFaceDetection();
    }

    @Override
    public void setTitleText(int resId) {
        mTvBarTitle.setText(resId);
    }

    @Override
    public void showLoading(String text) {
        mViewContain.setVisibility(View.VISIBLE);
        mLoadingView.show(text);
        findViewById("btn_back").setEnabled(false);
    }

    @Override
    public File getFile() {
        return mFile;
    }

    @Override
    public void showLoadingNext(String text, int imgRes) {
        mLoadingView.showNext(text, imgRes);
    }

    @Override
    public LoadingView getLoadingView() {
        return mLoadingView;
    }

    @Override
    public int getmVerifyCount() {
        // A fixed count of 2, read by the presenter.
        return 2;
    }

    @Override
    public View getViewContain() {
        return mViewContain;
    }
}
