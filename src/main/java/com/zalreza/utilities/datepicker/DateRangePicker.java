package com.zalreza.utilities.datepicker;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A scrolling list of months in which the user taps the first and the last day of a range of
 * days (hotel check-in and check-out). A controller hears of each tap and of each range chosen.
 */
public class DateRangePicker extends RecyclerView {
    /**
     * Hears of the picker's taps; override the methods needed.
     */
    public static class DatePickerControllerAdapter {
        /**
         * A day was tapped; month counts from 0 (January), as in Calendar.
         */
        public void onDayOfMonthSelected(int year, int month, int day) {
        }

        /**
         * A range was chosen: its last day was tapped.
         */
        public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays selectedDays) {
        }
    }

    private final SimpleMonthAdapter mAdapter;

    public DateRangePicker(Context context) {
        this(context, null);
    }

    public DateRangePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateRangePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new SimpleMonthAdapter(context);
        setAdapter(mAdapter);
    }

    public void setController(DatePickerControllerAdapter controller) {
        mAdapter.setController(controller);
    }

    public SimpleMonthAdapter.SelectedDays getSelectedDays() {
        return mAdapter.getSelectedDays();
    }

    /**
     * Shows start to end (end may be null) as chosen, and scrolls to the month of start.
     */
    public void setSelectedRange(SimpleMonthAdapter.CalendarDay start, SimpleMonthAdapter.CalendarDay end) {
        mAdapter.setSelectedRange(start, end);
        int position = start != null ? mAdapter.getPosition(start) : -1;
        if (position >= 0) {
            scrollToPosition(position);
        }
    }
}
