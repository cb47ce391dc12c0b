/*
 * Holds a check-in and check-out date pair for a booking and writes them into four text views. The
 * constructor normalizes today as check-in and derives check-out from the shared static interval.
 * setCheckOutDatePlusInterval re-derives check-out only when it is missing or not after check-in,
 * so callers that move check-in must call it afterwards. Timestamps are exposed in whole seconds.
 */
package com.zalreza.gogodroid.exploresearch;

import android.widget.TextView;

import com.zalreza.utilities.GogoDateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BookNowCalendar {

    /**
     * Static, so a change affects every instance the next time it re-derives its check-out,
     * including instances already constructed.
     */
    protected static int checkoutInterval = 1;
    private GregorianCalendar checkinDate = new GregorianCalendar();
    private GregorianCalendar checkoutDate;

    public BookNowCalendar() {

        GogoDateUtils.normalizeDate(checkinDate);
        setCheckOutDatePlusInterval();
    }

    public static int getCheckoutInterval() {
        return checkoutInterval;
    }

    public static void setCheckoutInterval(int checkoutInterval) {
        BookNowCalendar.checkoutInterval = checkoutInterval;
    }

    /**
     * Returns the stored object itself, so changes made by the caller alter this calendar's
     * check-in.
     */
    public GregorianCalendar getCheckinDate() {
        return checkinDate;
    }

    /**
     * Keeps the caller's object rather than a copy, and leaves check-out untouched even if it now
     * falls on or before this date.
     */
    public void setCheckinDate(GregorianCalendar date) {

        GogoDateUtils.normalizeDate(date);
        this.checkinDate = date;
    }

    public void setCheckoutDate(GregorianCalendar date) {

        GogoDateUtils.normalizeDate(date);
        this.checkoutDate = date;
    }

    public GregorianCalendar getCheckoutDate() {
        return checkoutDate;
    }

    public void setCheckOutDatePlusInterval() {
        // Example: with check-in on the 10th and interval 1, a check-out on the 10th or earlier
        // becomes the 11th, while a check-out already on the 12th is kept.
        if (checkoutDate == null || checkinDate.compareTo(checkoutDate) >= 0) {
            // Clones so that adding days does not also move the check-in object.
            checkoutDate = (GregorianCalendar) checkinDate.clone();
            GogoDateUtils.normalizeDate(checkoutDate);
            checkoutDate.add(Calendar.DATE, checkoutInterval);
        }
    }

    public void setCalendarText(TextView checkInDay, TextView checkInMonth, TextView checkOutDay, TextView checkOutMonth) {

        // The day of month is a plain number; the month and weekday names follow the device's
        // default locale, one per line.
        checkInDay.setText(String.format("%d", checkinDate.get(Calendar.DAY_OF_MONTH)));
        checkInMonth
                .setText(String.format(
                        "%s\n%s",
                        checkinDate.getDisplayName(Calendar.MONTH,
                                Calendar.LONG,
                                Locale.getDefault()),
                        checkinDate.getDisplayName(Calendar.DAY_OF_WEEK,
                                Calendar.LONG, Locale.getDefault())));
        checkOutDay.setText(String.format("%d", checkoutDate.get(Calendar.DAY_OF_MONTH)));
        checkOutMonth
                .setText(String.format(
                        "%s\n%s",
                        checkoutDate.getDisplayName(Calendar.MONTH,
                                Calendar.LONG,
                                Locale.getDefault()),
                        checkoutDate.getDisplayName(Calendar.DAY_OF_WEEK,
                                Calendar.LONG, Locale.getDefault())));
    }

    public long getCheckinTimestamp() {
        // Integer division truncates the milliseconds, e.g. 1500 ms becomes 1 second.
        return (checkinDate.getTimeInMillis() / 1000);
    }

    public long getCheckoutTimestamp() {
        return (checkoutDate.getTimeInMillis() / 1000);
    }

    public GregorianCalendar selectedDate(Boolean isCheckin) {
        GregorianCalendar date = null;
        if (!isCheckin) {
            GregorianCalendar checkinPlusOne = (GregorianCalendar) checkinDate
                    .clone();
            checkinPlusOne.add(Calendar.DAY_OF_MONTH, 1);
            date = checkoutDate;

        } else
            date = checkinDate;
        return date;
    }

    /**
     * Check-out is stored as given, without being re-derived from the interval.
     */
    public void updateUI(TextView checkInDay, TextView checkInMonth, TextView checkOutDay, TextView checkOutMonth, GregorianCalendar checkin, GregorianCalendar checkout) {
        setCheckinDate(checkin);
        setCheckoutDate(checkout);

        setCalendarText(checkInDay, checkInMonth, checkOutDay, checkOutMonth);
    }
}
