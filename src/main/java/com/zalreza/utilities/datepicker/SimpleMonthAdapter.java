package com.zalreza.utilities.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The months of a {@link DateRangePicker}, one row each, from the current month on, and the range
 * of days chosen in them: a first tap chooses the first day, a tap on a later day the last one,
 * and the next tap starts a new range. Days before today can't be chosen.
 */
public class SimpleMonthAdapter extends RecyclerView.Adapter<SimpleMonthAdapter.MonthHolder> {
    static final int MONTH_COUNT = 13;

    /**
     * A day of the calendar.
     */
    public static class CalendarDay implements Serializable {
        private static final long serialVersionUID = 1L;
        final int year;
        final int month;
        final int day;

        public CalendarDay(long timeInMillis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /**
         * The start of the day, in the device's time zone.
         */
        public Calendar getCalendar() {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month, day);
            return calendar;
        }

        public Date getDate() {
            return getCalendar().getTime();
        }

        int compareTo(CalendarDay other) {
            if (year != other.year) {
                return year < other.year ? -1 : 1;
            }
            if (month != other.month) {
                return month < other.month ? -1 : 1;
            }
            return day < other.day ? -1 : (day == other.day ? 0 : 1);
        }
    }

    /**
     * The first and last day of the range chosen; the last is null until it is chosen.
     */
    public static class SelectedDays<K extends CalendarDay> implements Serializable {
        private static final long serialVersionUID = 1L;
        private K mFirst;
        private K mLast;

        public K getFirst() {
            return mFirst;
        }

        public K getLast() {
            return mLast;
        }

        void setFirst(K first) {
            mFirst = first;
        }

        void setLast(K last) {
            mLast = last;
        }
    }

    private final Context mContext;
    private final CalendarDay mToday;
    private final int mFirstYear;
    private final int mFirstMonth;
    private SelectedDays<CalendarDay> mSelectedDays = new SelectedDays<CalendarDay>();
    private DateRangePicker.DatePickerControllerAdapter mController = null;

    SimpleMonthAdapter(Context context) {
        mContext = context;
        mToday = new CalendarDay(System.currentTimeMillis());
        mFirstYear = mToday.year;
        mFirstMonth = mToday.month;
    }

    void setController(DateRangePicker.DatePickerControllerAdapter controller) {
        mController = controller;
    }

    SelectedDays<CalendarDay> getSelectedDays() {
        return mSelectedDays;
    }

    void setSelectedRange(CalendarDay first, CalendarDay last) {
        mSelectedDays = new SelectedDays<CalendarDay>();
        mSelectedDays.setFirst(first);
        mSelectedDays.setLast(last);
        notifyDataSetChanged();
    }

    /**
     * A tap on day.
     */
    void onDayTapped(CalendarDay day) {
        if (day.compareTo(mToday) < 0) {
            return;
        }
        CalendarDay first = mSelectedDays.getFirst();
        boolean endsRange = first != null && mSelectedDays.getLast() == null && day.compareTo(first) > 0;
        if (endsRange) {
            mSelectedDays.setLast(day);
        } else {
            mSelectedDays.setFirst(day);
            mSelectedDays.setLast(null);
        }
        notifyDataSetChanged();
        if (mController != null) {
            mController.onDayOfMonthSelected(day.year, day.month, day.day);
            if (endsRange) {
                mController.onDateRangeSelected(mSelectedDays);
            }
        }
    }

    /**
     * The row of the month that holds day, or -1 when it isn't shown.
     */
    int getPosition(CalendarDay day) {
        int position = (day.year - mFirstYear) * 12 + day.month - mFirstMonth;
        return position >= 0 && position < MONTH_COUNT ? position : -1;
    }

    @Override
    public int getItemCount() {
        return MONTH_COUNT;
    }

    @Override
    public MonthHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MonthView view = new MonthView(mContext);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new MonthHolder(view);
    }

    @Override
    public void onBindViewHolder(MonthHolder holder, int position) {
        int months = mFirstMonth + position;
        ((MonthView) holder.itemView).setMonth(mFirstYear + months / 12, months % 12);
    }

    static class MonthHolder extends RecyclerView.ViewHolder {
        MonthHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One month: its name over a grid of its days, a week a row.
     */
    private class MonthView extends View {
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mRowHeight;
        private int mYear;
        private int mMonth;

        MonthView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            mRowHeight = 44 * density;
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(15 * density);
            int accent = 0xFF3F51B5;
            TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                accent = value.data;
            }
            mSelectedPaint.setColor(accent);
            mRangePaint.setColor(accent);
            mRangePaint.setAlpha(70);
        }

        void setMonth(int year, int month) {
            mYear = year;
            mMonth = month;
            requestLayout();
            invalidate();
        }

        private Calendar firstOfMonth() {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(mYear, mMonth, 1);
            return calendar;
        }

        /** Column of the 1st: 0 for the locale's first day of the week. */
        private int firstColumn(Calendar first) {
            return (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;
        }

        private int weeks() {
            Calendar first = firstOfMonth();
            int cells = firstColumn(first) + first.getActualMaximum(Calendar.DAY_OF_MONTH);
            return (cells + 6) / 7;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (mRowHeight * (weeks() + 1)));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Calendar first = firstOfMonth();
            float cellWidth = getWidth() / 7f;
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setFakeBoldText(true);
            String title = first.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + mYear;
            canvas.drawText(title, getWidth() / 2f, mRowHeight * 0.65f, mTextPaint);
            mTextPaint.setFakeBoldText(false);

            CalendarDay selFirst = mSelectedDays.getFirst();
            CalendarDay selLast = mSelectedDays.getLast();
            int column = firstColumn(first);
            int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int d = 1; d <= days; d++) {
                int cell = column + d - 1;
                float cx = cellWidth * (cell % 7) + cellWidth / 2;
                float top = mRowHeight * (1 + cell / 7);
                float cy = top + mRowHeight / 2;
                CalendarDay day = new CalendarDay(mYear, mMonth, d);
                boolean isEnd = (selFirst != null && day.compareTo(selFirst) == 0) || (selLast != null && day.compareTo(selLast) == 0);
                boolean inRange = selFirst != null && selLast != null && day.compareTo(selFirst) > 0 && day.compareTo(selLast) < 0;
                if (inRange) {
                    canvas.drawRect(cx - cellWidth / 2, top + mRowHeight * 0.1f, cx + cellWidth / 2, top + mRowHeight * 0.9f, mRangePaint);
                }
                if (isEnd) {
                    canvas.drawCircle(cx, cy, mRowHeight * 0.4f, mSelectedPaint);
                }
                mTextPaint.setColor(isEnd ? Color.WHITE : (day.compareTo(mToday) < 0 ? Color.LTGRAY : Color.DKGRAY));
                canvas.drawText(Integer.toString(d), cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int row = (int) (event.getY() / mRowHeight) - 1;
                int col = (int) (event.getX() / (getWidth() / 7f));
                Calendar first = firstOfMonth();
                int d = row * 7 + col - firstColumn(first) + 1;
                if (row >= 0 && col >= 0 && col < 7 && d >= 1 && d <= first.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    onDayTapped(new CalendarDay(mYear, mMonth, d));
                    performClick();
                }
                return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
