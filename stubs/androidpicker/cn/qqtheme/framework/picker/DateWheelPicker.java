// Part of the stand-in for AndroidPicker (cn.qqtheme.framework.picker): year / month / day wheels kept
// within a date range, shared by DatePicker and DateTimePicker.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class DateWheelPicker extends WheelPicker {
    int startYear, startMonth = 1, startDay = 1;
    int endYear, endMonth = 12, endDay = 31;
    /** The chosen date; 0 = not chosen yet (the range start is shown). */
    int year, month, day;
    private NumberPicker yearWheel, monthWheel, dayWheel;

    DateWheelPicker(Activity activity) {
        super(activity);
        startYear = Calendar.getInstance().get(Calendar.YEAR);
        endYear = startYear + 10;
    }

    /** A wheel turned: 0 year, 1 month, 2 day. */
    void onWheeled(int which, int index, int value) {
    }

    List<NumberPicker> makeDateWheels() {
        if (endYear * 10000 + endMonth * 100 + endDay < startYear * 10000 + startMonth * 100 + startDay) {
            // a range that ends before it starts holds only its start
            endYear = startYear;
            endMonth = startMonth;
            endDay = startDay;
        }
        if (year == 0) {
            year = startYear;
            month = startMonth;
            day = startDay;
        }
        yearWheel = wheel(activity, startYear, endYear, year, false);
        monthWheel = wheel(activity, 1, 12, month, true);
        dayWheel = wheel(activity, 1, 31, day, true);
        fit();
        yearWheel.setOnValueChangedListener((w, old, value) -> {
            if (resetWhileWheel) {
                monthWheel.setValue(monthWheel.getMinValue());
                dayWheel.setValue(dayWheel.getMinValue());
            }
            fit();
            onWheeled(0, value - w.getMinValue(), value);
        });
        monthWheel.setOnValueChangedListener((w, old, value) -> {
            if (resetWhileWheel) dayWheel.setValue(dayWheel.getMinValue());
            fit();
            onWheeled(1, value - w.getMinValue(), value);
        });
        dayWheel.setOnValueChangedListener((w, old, value) -> {
            fit();
            onWheeled(2, value - w.getMinValue(), value);
        });
        List<NumberPicker> wheels = new ArrayList<>();
        wheels.add(yearWheel);
        wheels.add(monthWheel);
        wheels.add(dayWheel);
        return wheels;
    }

    /** Narrows month and day to what the range allows in the chosen year and month. */
    private void fit() {
        year = yearWheel.getValue();
        setRange(monthWheel, year == startYear ? startMonth : 1, year == endYear ? endMonth : 12);
        month = monthWheel.getValue();
        int days = new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        setRange(dayWheel, year == startYear && month == startMonth ? startDay : 1,
                Math.min(days, year == endYear && month == endMonth ? endDay : 31));
        day = dayWheel.getValue();
    }
}
