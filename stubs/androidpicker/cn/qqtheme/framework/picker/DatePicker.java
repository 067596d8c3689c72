// Stand-in for AndroidPicker (cn.qqtheme.framework.picker.DatePicker): picks a year-month-day within a
// range; month and day come as two digits ("05").
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.widget.NumberPicker;

import java.util.List;

public class DatePicker extends DateWheelPicker {
    private OnYearMonthDayPickListener onDatePickListener;
    private OnWheelListener onWheelListener;

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    public interface OnWheelListener {
        void onYearWheeled(int index, String year);

        void onMonthWheeled(int index, String month);

        void onDayWheeled(int index, String day);
    }

    public DatePicker(Activity activity) {
        super(activity);
    }

    public void setRangeStart(int startYear, int startMonth, int startDay) {
        this.startYear = startYear;
        this.startMonth = startMonth;
        this.startDay = startDay;
    }

    public void setRangeEnd(int endYear, int endMonth, int endDay) {
        this.endYear = endYear;
        this.endMonth = endMonth;
        this.endDay = endDay;
    }

    public void setSelectedItem(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        onDatePickListener = listener;
    }

    public void setOnWheelListener(OnWheelListener listener) {
        onWheelListener = listener;
    }

    public String getSelectedYear() {
        return String.valueOf(year != 0 ? year : startYear);
    }

    public String getSelectedMonth() {
        return twoDigits(year != 0 ? month : startMonth);
    }

    public String getSelectedDay() {
        return twoDigits(year != 0 ? day : startDay);
    }

    @Override
    protected List<NumberPicker> makeWheels() {
        return makeDateWheels();
    }

    @Override
    void onWheeled(int which, int index, int value) {
        if (onWheelListener == null) return;
        if (which == 0) onWheelListener.onYearWheeled(index, String.valueOf(value));
        if (which == 1) onWheelListener.onMonthWheeled(index, twoDigits(value));
        if (which == 2) onWheelListener.onDayWheeled(index, twoDigits(value));
    }

    @Override
    protected void onSubmit() {
        if (onDatePickListener != null) {
            onDatePickListener.onDatePicked(getSelectedYear(), getSelectedMonth(), getSelectedDay());
        }
    }
}
