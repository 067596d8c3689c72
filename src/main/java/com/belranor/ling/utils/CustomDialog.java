/*
 * Builds a confirm dialog from the custom_dialog layout. Builder collects a title, a message and
 * up to two buttons; create fills the layout, and bindButton wires each button or hides one given
 * no text. Button texts and listeners are package-visible, so CustomQiangDanDialog's Builder can
 * reuse them and bindButton with its own layout.
 */
package com.belranor.ling.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belranor.ling.R;

/** A plain confirm dialog: a title, a message and two buttons, made with its Builder. */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        final Context context;
        private String title;
        private String message;
        /**
         * Package-visible so builders of subclasses in this package can read them.
         */
        String positiveText;
        String negativeText;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /** The dialog; an empty message or a button without text is left out. */
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView, as Android refuses window features requested after
            // the content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);
            ((TextView) dialog.findViewById(R.id.custom_dialog_title)).setText(title);
            TextView tvMessage = (TextView) dialog.findViewById(R.id.custom_dialog_message);
            tvMessage.setText(message);
            // A null or "" message hides its view; the title is set even when null, which leaves
            // it empty.
            tvMessage.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
            bindButton(dialog, (Button) dialog.findViewById(R.id.custom_dialog_positive), positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, (Button) dialog.findViewById(R.id.custom_dialog_negative), negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        /** Shows the button with its text; a tap goes to its listener, or just closes the dialog. */
        static void bindButton(final Dialog dialog, Button button, String text,
                               final DialogInterface.OnClickListener listener, final int which) {
            // Only null hides the button; "" still shows an empty button.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A given listener gets the tap in place of the dismiss, so it must close the
                    // dialog itself when the dialog should close.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
