/*
 * A panel that is either busy, with a spinner and text, or showing a result, with an icon and
 * text, and hidden until shown. show, showNext and hide each first cancel a pending delayed hide,
 * so an earlier hide with a delay cannot remove content shown after it.
 */
package com.fendetia.facesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Busy panel over the face screen: a spinner with a message, or a result icon with a message.
 */
public class LoadingView extends LinearLayout {
    /**
     * Public icon ids the caller passes back into showNext; they default to platform drawables and
     * can be replaced.
     */
    public int mResAlertSuccessImg = android.R.drawable.checkbox_on_background;
    public int mResAlertFailImg = android.R.drawable.ic_delete;
    private final ProgressBar progressBar;
    private final ImageView imageView;
    private final TextView textView;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Black at alpha 160 of 255, so the screen underneath stays faintly visible.
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        progressBar = new ProgressBar(context);
        imageView = new ImageView(context);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(0, 20, 0, 0);
        addView(progressBar);
        addView(imageView);
        addView(textView);
        setVisibility(GONE);
    }

    public void show(String text) {
        removeCallbacks(hideRunnable);
        progressBar.setVisibility(VISIBLE);
        imageView.setVisibility(GONE);
        textView.setText(text);
        setVisibility(VISIBLE);
    }

    /** The result of the work: an icon (mResAlertSuccessImg / mResAlertFailImg) and a message. */
    public void showNext(String text, int imgRes) {
        removeCallbacks(hideRunnable);
        progressBar.setVisibility(GONE);
        imageView.setImageResource(imgRes);
        imageView.setVisibility(VISIBLE);
        textView.setText(text);
        setVisibility(VISIBLE);
    }

    public void hide(long delayMillis) {
        removeCallbacks(hideRunnable);
        // hide(800) keeps the panel for 800 ms unless it is shown again meanwhile; hide(0) or a
        // negative delay hides it at once.
        if (delayMillis > 0) {
            postDelayed(hideRunnable, delayMillis);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Declared after the constructor but, being a field initializer, assigned before any
     * constructor body runs, so it is never null when removeCallbacks uses it.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };
}
