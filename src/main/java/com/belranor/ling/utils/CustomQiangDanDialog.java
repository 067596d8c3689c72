/*
 * Builds the grab-order confirmation from its own layout, reusing CustomDialog.Builder's button
 * texts, listeners and bindButton. create formats the two amounts with two decimals into string
 * resources, e.g. 3.5 shows as "3.50". A title or message set on this builder is never shown.
 */
package com.belranor.ling.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belranor.ling.R;

/**
 * The grab-order confirmation: shows what the grab will take from the ling balance and from the
 * wallet, with a grab and a cancel button.
 */
public class CustomQiangDanDialog extends CustomDialog {

    public CustomQiangDanDialog(Context context) {
        super(context);
    }

    public static class Builder extends CustomDialog.Builder {
        /**
         * Both stay 0 until setMoney is called, which shows as "0.00".
         */
        private double ling;
        private double wallet;

        public Builder(Context context) {
            super(context);
        }

        /** The amounts to be taken from the ling balance and from the wallet. */
        public Builder setMoney(double ling, double wallet) {
            this.ling = ling;
            this.wallet = wallet;
            return this;
        }

        @Override
        public CustomQiangDanDialog create() {
            // The window feature is requested before setContentView, as in the parent's create.
            CustomQiangDanDialog dialog = new CustomQiangDanDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_qiangdan_dialog);
            ((TextView) dialog.findViewById(R.id.custom_qiangdan_dialog_ling)).setText(
                    context.getString(R.string.custom_qiangdan_dialog_ling, common.formatPrice(ling)));
            ((TextView) dialog.findViewById(R.id.custom_qiangdan_dialog_wallet)).setText(
                    context.getString(R.string.custom_qiangdan_dialog_wallet, common.formatPrice(wallet)));
            // A button given no text is hidden; one without a listener just closes the dialog.
            CustomDialog.Builder.bindButton(dialog, (Button) dialog.findViewById(R.id.custom_qiangdan_dialog_positive),
                    positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            CustomDialog.Builder.bindButton(dialog, (Button) dialog.findViewById(R.id.custom_qiangdan_dialog_negative),
                    negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }
    }
}
