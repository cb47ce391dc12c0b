/*
 * Date helpers for display and calendar math. They format the local current time and turn server
 * UTC timestamps of the form yyyy-MM-dd'T'HH:mm:ss'Z' into "today at", "yesterday at" or relative
 * strings. Other helpers truncate calendars to midnight, give month lengths and compare or count
 * days.
 */
package com.zalreza.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import com.zalreza.gogodroid.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class GogoDateUtils {
    private GogoDateUtils() {
    }
    
    /**
     * Returns the current timestamp (this person's date time)
     * */
    public static String getCurrentTimestamp() {
    	String strReturn = null;
    	
    	GregorianCalendar calNow = new GregorianCalendar();
		java.util.Date dateNow = calNow.getTime();
	    // Uses the device's default time zone and the US locale, so the digits stay ASCII whatever
	    // the device language is.
	    SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	    strReturn = sdfNow.format(dateNow);
	    
		return strReturn;
    }
    
	public static String returnFuzzyTimeStamp(Context context, String strDate) {
		SimpleDateFormat dateFormat;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// The trailing Z is matched only as a literal, so GMT must be set explicitly for the parse
		// to read UTC. A string that fails to parse leaves date null, and the method returns an
		// empty string.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = null;

		try {
			date = dateFormat.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String strReturn = "";

		if (date != null) {
			// isToday checks the device's local day, not the UTC day of the timestamp.
			if (DateUtils.isToday(date.getTime())) {
				// If date is this day, return Today at 12:23pm
				strReturn = context.getString(
						R.string.today_at,
						DateUtils.formatDateTime(context, date.getTime(),
								DateUtils.FORMAT_SHOW_TIME));
			} else if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) {
				// Reached when the time plus one day falls today, meaning the timestamp is
				// yesterday in local time.
				strReturn = context.getString(
						R.string.yesterday_at,
						DateUtils.formatDateTime(context, date.getTime(),
								DateUtils.FORMAT_SHOW_TIME));
			} else {
				// Else return an abbreviated date
				strReturn = DateUtils.formatDateTime(context, date.getTime(),
						DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_TIME);
			}
		}

		return strReturn;
	}

	public static String returnRelativeTimeStamp(String strDate) {
		SimpleDateFormat dateFormat;
		// Same literal-Z UTC parsing as returnFuzzyTimeStamp; an unparseable string gives an empty
		// string.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		Date date = null;

		try {
			date = dateFormat.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		String strReturn = "";
		if (date != null) {
			// Measured against the current time with minute resolution, using abbreviated relative
			// units and months.
			strReturn = (String) DateUtils.getRelativeTimeSpanString(
					date.getTime(), System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
		}
		return strReturn;
	}

	/**
	 * Truncates in place to midnight in the calendar's own time zone; the day, month and year
	 * fields are left alone.
	 */
	public static void normalizeDate(GregorianCalendar date) {
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * Same truncation as the GregorianCalendar overload; the compiler picks that overload for
	 * GregorianCalendar arguments.
	 */
	public static void normalizeDate(Calendar date) {
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}

	public static int getDaysInMonth(int iMonthZeroIndexed, int iYear) {

		// The month is zero-based as in Calendar: month 1 gives 29 in a leap year and 28
		// otherwise.
		GregorianCalendar cal = new GregorianCalendar(iYear, iMonthZeroIndexed,
				1);

		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
	    // Compares year and day of year, each read in its own calendar's time zone.
	    return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
	            cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}
	
	public static long daysBetween(Calendar startDate, Calendar endDate) {
		// Works on a clone so startDate is not changed. Steps one day at a time while before
		// endDate, so partial days round up: 23:00 to 01:00 the next day gives 1, equal instants
		// give 0, and an end before the start gives 0.
		Calendar date = (Calendar) startDate.clone();
		long daysBetween = 0;
		while (date.before(endDate)) {
			date.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}
}
