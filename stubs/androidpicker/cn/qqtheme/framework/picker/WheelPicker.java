// Stand-in for AndroidPicker (cn.qqtheme.framework.picker.WheelPicker): base of the pickers, a dialog of
// android NumberPicker wheels with 确定 / 取消 buttons; 确定 hands the choice to the listener.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.List;
import java.util.Locale;

public abstract class WheelPicker {
    protected final Activity activity;
    private boolean canceledOnTouchOutside = true;
    private boolean useWeight;
    private int topPadding;
    private boolean cycleDisable;
    protected boolean resetWhileWheel = true;
    private CharSequence titleText;
    private AlertDialog dialog;

    protected WheelPicker(Activity activity) {
        this.activity = activity;
    }

    /** The wheels, left to right, with their ranges and values set. */
    protected abstract List<NumberPicker> makeWheels();

    /** 确定 was pressed. */
    protected abstract void onSubmit();

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    /** Whether the wheels share the width evenly. */
    public void setUseWeight(boolean useWeight) {
        this.useWeight = useWeight;
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    /** true: a wheel stops at its first and last item instead of going round. */
    public void setCycleDisable(boolean cycleDisable) {
        this.cycleDisable = cycleDisable;
    }

    /** true: turning a wheel puts the wheels right of it back to their first item. */
    public void setResetWhileWheel(boolean resetWhileWheel) {
        this.resetWhileWheel = resetWhileWheel;
    }

    public void setTitleText(CharSequence titleText) {
        this.titleText = titleText;
        if (dialog != null) dialog.setTitle(titleText);
    }

    public void show() {
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(0, topPadding, 0, 0);
        for (NumberPicker wheel : makeWheels()) {
            wheel.setWrapSelectorWheel(!cycleDisable);
            row.addView(wheel, useWeight
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(titleText)
                .setView(row)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onSubmit();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
    }

    static NumberPicker wheel(Activity activity, int min, int max, int value, boolean twoDigits) {
        NumberPicker wheel = new NumberPicker(activity);
        setRange(wheel, min, max);
        wheel.setValue(Math.max(wheel.getMinValue(), Math.min(wheel.getMaxValue(), value)));
        if (twoDigits) wheel.setFormatter(WheelPicker::twoDigits);
        return wheel;
    }

    /** New range; the value is kept if it still fits, else moved to the nearest end. */
    static void setRange(NumberPicker wheel, int min, int max) {
        wheel.setMinValue(0);
        wheel.setMaxValue(Math.max(min, max));
        wheel.setMinValue(min);
    }

    static String twoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }
}
