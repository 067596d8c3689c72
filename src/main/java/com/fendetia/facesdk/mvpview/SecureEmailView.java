/*
 * Callbacks through which the secure email screen shows loading, whether an email is set, and a
 * sent email.
 */
package com.fendetia.facesdk.mvpview;

/**
 * The secure email screen.
 */
public interface SecureEmailView {
    void hideLoading(boolean delayed);

    void setLlSercureVisibility(int visibility);

    void showHasSetView(String email);

    void setSecureEMailText(String email);

    void showNotSetView();

    void sendSecureEmailSuccess(String email);

    void showLoading(String text);
}
