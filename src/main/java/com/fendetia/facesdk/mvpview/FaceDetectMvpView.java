package com.fendetia.facesdk.mvpview;

import android.view.View;

import com.fendetia.facesdk.view.LoadingView;

import java.io.File;

/**
 * The face capture screen as the presenters drive it.
 */
public interface FaceDetectMvpView {
    void showFakeIdTimer(int second);

    /** Ends the screen with this result code. */
    void setResultCode(int code);

    boolean isPhoneNull();

    String getIsBusiness();

    /** @param delayed leave the current message up a moment before hiding */
    void hideLoading(boolean delayed);

    LoginView getLoginView();

    void showLoginView();

    String getUnfreezePhone();

    RegisterView getRegisterView();

    /** Asks the user for the SMS code that was sent. */
    void identifyCode();

    void showGuideLock(String phone);

    void showGuideFakeId();

    /** (Re)starts face capture. */
    void viewFaceDetection();

    void showGuideStart();

    /**
     * Takes a string resource id, such as one from MResource.getStringId.
     */
    void setTitleText(int resId);

    void finish();

    /**
     * Takes the text itself, unlike setTitleText.
     */
    void showLoading(String text);

    /** The captured face. */
    File getFile();

    void showLoadingNext(String text, int imgRes);

    LoadingView getLoadingView();

    /** Failed verifications allowed before the screen gives up with 124. */
    int getmVerifyCount();

    View getViewContain();

    /** Phone entry of the face login. */
    interface LoginView {
        void edphoneSetText(String phone);

        void wigetEnable();
    }

    /** SMS code request of the sign-up. */
    interface RegisterView {
        void requestCode();

        void setSMSBtnStarTime();

        void setSMSNetStarTime();
    }
}
