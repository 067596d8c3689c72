/*
 * Shows a prompt box laid over the activity, either a turning loading mark until dismiss() or a
 * success or error text that goes away by itself. One overlay view is added to the activity's
 * content view on the first show and reused until dismiss removes it. Every change runs on the UI
 * thread through runOnUiThread, so the methods may be called from any thread. Each show and each
 * dismiss first cancels the pending auto-dismiss, so an older timer can't remove a newer prompt.
 * The Builder's settings are read at every show.
 */
package com.belranor.ling.dialogloading;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.belranor.ling.R;

/**
 * A prompt laid over the activity's screen: a turning loading mark with a text until dismiss(), or
 * a success / error text that goes away by itself after a moment.
 */
public class PromptDialog {

    /** How long a success or error text stays, in ms. */
    private static final long RESULT_SHOW_TIME = 1500;

    private final Activity activity;
    private final Builder builder = new Builder();
    /**
     * Main-looper handler that runs the timed dismiss of a success or error prompt.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when nothing is shown; set by the first show and cleared by dismiss.
     */
    private View overlay;

    /**
     * A single instance, so removeCallbacks can cancel the pending timer.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public PromptDialog(Activity activity) {
        this.activity = activity;
    }

    /** The look of this prompt; its setters chain. */
    public Builder getDefaultBuilder() {
        return builder;
    }

    public void showLoading(String text) {
        // A null icon selects the loading mark, and no timer is set, so the caller must call
        // dismiss.
        show(text, null, false, false);
    }

    public void showSuccess(String text) {
        showSuccess(text, false);
    }

    /** withAnim: the text fades in. */
    public void showSuccess(String text, boolean withAnim) {
        // The icon text comes from a string resource.
        show(text, activity.getString(R.string.prompt_dialog_success), withAnim, true);
    }

    public void showError(String text) {
        show(text, activity.getString(R.string.prompt_dialog_error), false, true);
    }

    public void dismiss() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancels a pending timer so it can't act after the prompt is gone.
                handler.removeCallbacks(dismissRunnable);
                // Does nothing when no overlay is attached.
                if (overlay != null && overlay.getParent() != null) {
                    ((ViewGroup) overlay.getParent()).removeView(overlay);
                }
                overlay = null;
            }
        });
    }

    private void show(final String text, final String icon, final boolean fadeIn, final boolean autoDismiss) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, showLoading called within 1500 ms of showSuccess stays up, because
                // the success timer is cancelled here.
                handler.removeCallbacks(dismissRunnable);
                // If the overlay is already shown, only its contents change.
                if (overlay == null) {
                    ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                    // Inflating with content as the parent gives correct layout params, and false
                    // leaves the adding to the next lines.
                    overlay = LayoutInflater.from(activity).inflate(R.layout.prompt_dialog, content, false);
                    // Above the screen's raised views (buttons) too.
                    ViewCompat.setElevation(overlay, 100);
                    content.addView(overlay);
                }
                // Without touchAble the prompt takes the touches, so the screen below can't be used.
                overlay.setClickable(!builder.touchAble);
                GradientDrawable bg = new GradientDrawable();
                // Black at alpha 200 of 255.
                bg.setColor(Color.argb(200, 0, 0, 0));
                // round is in dp and is turned into px; for example, round 3 at density 2.0 gives
                // a 6 px radius.
                bg.setCornerRadius(builder.round * activity.getResources().getDisplayMetrics().density);
                View box = overlay.findViewById(R.id.prompt_dialog_box);
                box.setBackground(bg);
                View loading = overlay.findViewById(R.id.prompt_dialog_loading);
                TextView tvIcon = (TextView) overlay.findViewById(R.id.prompt_dialog_icon);
                // Stops the turn of an earlier loading prompt before the mark is shown again or
                // hidden.
                loading.clearAnimation();
                if (icon == null) {
                    loading.setVisibility(View.VISIBLE);
                    tvIcon.setVisibility(View.GONE);
                    // One full turn around the view's centre, since the pivot is 0.5 of its own
                    // width and height.
                    RotateAnimation turn = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    // For example, 3000 gives one turn every 3 s; the turn repeats with no end, at
                    // an even speed.
                    turn.setDuration(builder.loadingDuration);
                    turn.setRepeatCount(Animation.INFINITE);
                    turn.setInterpolator(new LinearInterpolator());
                    loading.startAnimation(turn);
                } else {
                    loading.setVisibility(View.GONE);
                    tvIcon.setVisibility(View.VISIBLE);
                    tvIcon.setText(icon);
                }
                ((TextView) overlay.findViewById(R.id.prompt_dialog_text)).setText(text);
                if (fadeIn) {
                    AlphaAnimation fade = new AlphaAnimation(0f, 1f);
                    fade.setDuration(300);
                    box.startAnimation(fade);
                }
                if (autoDismiss) {
                    // Removes the prompt after 1500 ms unless another show or a dismiss comes
                    // first.
                    handler.postDelayed(dismissRunnable, RESULT_SHOW_TIME);
                }
            }
        });
    }

    public static class Builder {
        private boolean touchAble;
        /**
         * Defaults: 8 dp corners, one turn per 1000 ms, and touches blocked.
         */
        private float round = 8;
        private long loadingDuration = 1000;

        /** true: the screen below can still be used while the prompt shows. */
        public Builder touchAble(boolean touchAble) {
            this.touchAble = touchAble;
            return this;
        }

        /** Corner radius of the prompt's box, in dp. */
        public Builder round(float round) {
            this.round = round;
            return this;
        }

        /** Time of one turn of the loading mark, in ms. */
        public Builder loadingDuration(long loadingDuration) {
            this.loadingDuration = loadingDuration;
            return this;
        }
    }
}
