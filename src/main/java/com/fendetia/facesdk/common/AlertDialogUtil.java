/*
 * Builds alert dialogs from string resource ids and shows them at once. Nothing is returned, so
 * the caller learns which button was pressed only through the listeners.
 */
package com.fendetia.facesdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The SDK's message dialogs; they cannot be cancelled by back or an outside tap.
 */
public class AlertDialogUtil {

    /**
     * The dialog has a positive OK button and a negative cancel button. Either listener may be
     * null, and then that button only closes the dialog.
     */
    public static void showMessageDialog(Context context, int msgRes, int okRes, int cancelRes,
                                         final OnClickOKListener okListener, final OnClickCancelListener cancelListener) {
        new AlertDialog.Builder(context)
                .setMessage(msgRes)
                .setCancelable(false)
                .setPositiveButton(okRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (okListener != null) okListener.onClickOK();
                    }
                })
                .setNegativeButton(cancelRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelListener != null) cancelListener.onClickCancel();
                    }
                })
                .show();
    }

    /**
     * Takes an Activity rather than any Context and shows one positive button. Because the dialog
     * is not cancellable, that button is the only way for the user to close it.
     */
    public static void showSigleButtonDialog(Activity activity, int msgRes, int btnRes, final OnClickOKListener okListener) {
        new AlertDialog.Builder(activity)
                .setMessage(msgRes)
                .setCancelable(false)
                .setPositiveButton(btnRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (okListener != null) okListener.onClickOK();
                    }
                })
                .show();
    }

    /**
     * Called after the positive button is pressed, as the dialog closes.
     */
    public interface OnClickOKListener {
        void onClickOK();
    }

    public interface OnClickCancelListener {
        void onClickCancel();
    }
}
