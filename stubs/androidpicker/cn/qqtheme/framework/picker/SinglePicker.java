// Stand-in for AndroidPicker (cn.qqtheme.framework.picker.SinglePicker): picks one item of a list. An item
// is shown by its getName() if it has one, else by toString().
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class SinglePicker<T> extends WheelPicker {
    private final List<T> items;
    private int selectedIndex;
    private OnItemPickListener<T> listener;

    public interface OnItemPickListener<T> {
        void onItemPicked(int index, T item);
    }

    public SinglePicker(Activity activity, List<T> items) {
        super(activity);
        this.items = items;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setOnItemPickListener(OnItemPickListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected List<NumberPicker> makeWheels() {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = label(items.get(i));
        selectedIndex = Math.max(0, Math.min(selectedIndex, labels.length - 1));
        NumberPicker wheel = new NumberPicker(activity);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
        wheel.setValue(selectedIndex);
        wheel.setOnValueChangedListener((w, old, value) -> selectedIndex = value);
        List<NumberPicker> wheels = new ArrayList<>();
        wheels.add(wheel);
        return wheels;
    }

    /**
     * Any public getName() method gives the label here, whereas AndroidPicker uses getName() only
     * for items that implement its WheelItem interface and toString() for all others.
     */
    private static String label(Object item) {
        try {
            return String.valueOf(item.getClass().getMethod("getName").invoke(item));
        } catch (ReflectiveOperationException e) {
            return String.valueOf(item);
        }
    }

    @Override
    protected void onSubmit() {
        if (listener != null) listener.onItemPicked(selectedIndex, items.get(selectedIndex));
    }
}
