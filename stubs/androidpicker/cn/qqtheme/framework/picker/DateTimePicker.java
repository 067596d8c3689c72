// Stand-in for AndroidPicker (cn.qqtheme.framework.picker.DateTimePicker): picks a date within a range and
// an hour:minute (24 h, from the range's start time); all parts but the year come as two digits.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.widget.NumberPicker;

import java.util.List;

public class DateTimePicker extends DateWheelPicker {
    private int startHour, startMinute;
    private NumberPicker hourWheel, minuteWheel;
    private OnYearMonthDayTimePickListener listener;

    public interface OnYearMonthDayTimePickListener {
        void onDateTimePicked(String year, String month, String day, String hour, String minute);
    }

    /** mode: the picker's layout mode; this stand-in always shows date and time wheels. */
    public DateTimePicker(Activity activity, int mode) {
        super(activity);
    }

    public void setDateRangeStart(int startYear, int startMonth, int startDay) {
        this.startYear = startYear;
        this.startMonth = startMonth;
        this.startDay = startDay;
    }

    public void setDateRangeEnd(int endYear, int endMonth, int endDay) {
        this.endYear = endYear;
        this.endMonth = endMonth;
        this.endDay = endDay;
    }

    public void setTimeRangeStart(int startHour, int startMinute) {
        this.startHour = startHour;
        this.startMinute = startMinute;
    }

    public void setOnDateTimePickListener(OnYearMonthDayTimePickListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<NumberPicker> makeWheels() {
        List<NumberPicker> wheels = makeDateWheels();
        hourWheel = wheel(activity, startHour, 23, startHour, true);
        minuteWheel = wheel(activity, startMinute, 59, startMinute, true);
        hourWheel.setOnValueChangedListener((w, old, value) ->
                setRange(minuteWheel, value == startHour ? startMinute : 0, 59));
        wheels.add(hourWheel);
        wheels.add(minuteWheel);
        return wheels;
    }

    @Override
    protected void onSubmit() {
        if (listener != null) {
            listener.onDateTimePicked(String.valueOf(year), twoDigits(month), twoDigits(day),
                    twoDigits(hourWheel.getValue()), twoDigits(minuteWheel.getValue()));
        }
    }
}
