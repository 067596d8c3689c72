package com.fendetia.facesdk.mvpview;

import com.fendetia.facesdk.view.LoadingView;

import java.io.File;

/**
 * A face capture screen that reads face attributes.
 */
public interface NormalFaceDetectView {
    File getFile();

    void showLoadingNext(String text, int imgRes);

    LoadingView getLoadingView();

    /**
     * Kept by the view so presenters can read it back through getAppToken.
     */
    void setAppToken(String appToken);

    String getAppToken();
}
