/*
 * Shared base for face detection interactors. It holds the view, activity and analytics recorder
 * passed in, a Handler for delayed work, and the orientation at construction time. Subclasses use
 * showMessageDialog for network errors.
 */
package com.fendetia.facesdk.presenter.facedetect;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;

import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.mvpview.FaceDetectMvpView;

public abstract class BaseFaceDetectInteractor {
    /**
     * A no-argument Handler binds to the looper of the thread constructing the interactor, so
     * posted runnables run there.
     */
    protected Handler mHandler = new Handler();
    FaceDetectMvpView view;
    Activity activity;
    boolean isLandscape;
    public ExperientialAnalytics mEAnalytics;

    public BaseFaceDetectInteractor(FaceDetectMvpView view, Activity activity,ExperientialAnalytics eAnalytics) {
        this.view = view;
        this.activity = activity;
        this.mEAnalytics = eAnalytics;
        // Orientation is read once here; a later rotation does not update the flag for this
        // instance.
        isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    /**
     * Retry only forwards to callBack.onOK. Back sets result 106 on the view before calling
     * callBack.onCancel, so callers' onCancel runs with that code already set. Callers check
     * isFinishing before calling this.
     */
    protected void showMessageDialog(final CallBack callBack) {
        AlertDialogUtil.showMessageDialog(activity,
                MResource.getStringId(activity, "superid_tips_neterror"),
                MResource.getStringId(activity, "superid_action_retry"),
                MResource.getStringId(activity, "superid_action_back"),
                new AlertDialogUtil.OnClickOKListener() {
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


    public interface CallBack {
        void onCancel();
        void onOK();
    }
}
