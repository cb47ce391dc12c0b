/*
 * Keeps check-in and check-out dates per location name as strings of epoch seconds, and formats
 * such strings for display. Values live in a static map and fall back to defaults from
 * buildDefaultHotelDatesPair. getDatesByLocation first calls checkTimestampAndResetIfNeeded, which
 * replaces every stored pair with the 21-day defaults once sTimestamp is more than three days old.
 * If initTimeStamp has never run, sTimestamp is 0, so the first lookup resets and starts the
 * clock. The formatting methods parse the strings with Long.parseLong and multiply by 1000, so
 * non-numeric input throws NumberFormatException.
 */
package com.zalreza.gogodroid.managers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HotelsDatesManager {
    private static Map<String, Pair<String, String>> sHotelDatesMap =
            new HashMap<String, Pair<String, String>>();

    private static long sTimestamp;

    public static void initTimeStamp() {
        sTimestamp = System.currentTimeMillis();
    }

    /**
     * Clears all saved dates.
     */
    public static void clearHotelDates() {
        sHotelDatesMap.clear();
    }

    /**
     * Defines the date for the given location.
     */
    public static void setHotelDates(String location, String strHotelCheckin, String strHotelCheckout) {
        sHotelDatesMap.put(location, new Pair<String, String>(strHotelCheckin, strHotelCheckout));
    }

    /**
     * Resets all hotels dates to the initial values: 21 days from today for checkin and
     * the day after that for checkout.
     */
    public static void resetHotelDates() {
        Pair<String, String> defaultHotelDatesPair = buildDefaultHotelDatesPair(false);
        // Only the values of existing keys are replaced, which does not structurally change the
        // map, so putting while iterating its key set is allowed. Every location gets the same
        // far-out defaults, whether or not it was a current location.
        for (String location : sHotelDatesMap.keySet()) {
            sHotelDatesMap.put(
                    location,
                    new Pair<String, String>(defaultHotelDatesPair.first, defaultHotelDatesPair.second));
        }
    }

    /**
     * Returns the dates for the given location, storing the default dates if none are saved yet.
     * All dates are reset first if more than 3 days have passed since the timestamp was set.
     */
    public static Pair<String, String> getDatesByLocation(String locationName, boolean isCurrentLocation) {
        Pair<String, String> dates;
        checkTimestampAndResetIfNeeded();
        // Blank names get defaults that are returned but never stored in the map.
        if (StringUtils.isNullOrBlank(locationName)) {
            // Use default dates
            dates = buildDefaultHotelDatesPair(isCurrentLocation);
        } else {
            if (!sHotelDatesMap.containsKey(locationName)) {
                Pair<String, String> defaultHotelDatesPair =
                        buildDefaultHotelDatesPair(isCurrentLocation);
                sHotelDatesMap.put(
                        locationName,
                        new Pair<String, String>(defaultHotelDatesPair.first, defaultHotelDatesPair.second));
            }
            dates = sHotelDatesMap.get(locationName);
        }
        return dates;
    }

    /**
     * If more than 3 days have passed since the timestamp was set,
     * all saved dates per city are reset to contain the default dates.
     */
    private static void checkTimestampAndResetIfNeeded() {
        long currentTime = System.currentTimeMillis();
        // Three days is 259,200,000 ms, which still fits in an int before it is compared with the
        // long difference.
        if (currentTime - sTimestamp > 3*24*60*60*1000) {
            resetHotelDates();
            initTimeStamp();
        }
    }

    public static Pair<String, String> buildDefaultHotelDatesPair(boolean isCurrentLocation) {
        GregorianCalendar checkinDate = new GregorianCalendar();
        GogoDateUtils.normalizeDate(checkinDate);
        // For the current location, check-in is today and check-out tomorrow; otherwise check-in
        // is 21 days ahead and check-out 22.
        if (!isCurrentLocation) {
            checkinDate.add(GregorianCalendar.DATE, 21);
        }
        GregorianCalendar checkoutDate = (GregorianCalendar) checkinDate.clone();
        checkoutDate.add(GregorianCalendar.DATE, 1);
        // Milliseconds are divided by 1000 so the strings hold epoch seconds, the unit the parsing
        // methods below multiply back.
        String hotelCheckin = String.valueOf(checkinDate.getTimeInMillis()/1000);
        String hotelCheckout = String.valueOf(checkoutDate.getTimeInMillis()/1000);
        return new Pair<String, String>(hotelCheckin, hotelCheckout);
    }

    public static boolean isStayTonight(String checkinDate, String checkoutDate) {
        GregorianCalendar today = new GregorianCalendar();
        GogoDateUtils.normalizeDate(today);
        GregorianCalendar tomorrow = (GregorianCalendar) today.clone();
        tomorrow.add(GregorianCalendar.DATE, 1);
        String todayString = String.valueOf(today.getTimeInMillis()/1000);
        String tomorrowString = String.valueOf(tomorrow.getTimeInMillis()/1000);
        // This is an exact string comparison, so only values built the same way (normalized and in
        // whole seconds) can match; the pair from buildDefaultHotelDatesPair(true) does.
        return todayString.equals(checkinDate) && tomorrowString.equals(checkoutDate);
    }

    public static String getDateRange(Context context, String checkinDate, String checkoutDate) {
        String strDates;
        if (HotelsDatesManager.isStayTonight(checkinDate, checkoutDate)) {
            strDates = context.getString(R.string.stay_tonight);
        } else {
            Calendar checkin = Calendar.getInstance();
            checkin.setTimeInMillis(Long.parseLong(checkinDate) * 1000);
            Calendar checkout = Calendar.getInstance();
            checkout.setTimeInMillis(Long.parseLong(checkoutDate) * 1000);
            Locale localeApp = LanguageManager.getSavedLocale();
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d", localeApp);
            // Simplified Chinese uses month and day characters instead of an abbreviated month
            // name.
            if (localeApp.equals(Locale.SIMPLIFIED_CHINESE)) {
                sdf = new SimpleDateFormat("M月d日", localeApp);
            }
            strDates = sdf.format(checkin.getTime()) +
                    " - " +
                    sdf.format(checkout.getTime());
        }
        return strDates;
    }

    public static String getMonth(@NonNull String date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(date) * 1000);
        Locale localeApp = LanguageManager.getSavedLocale();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", localeApp);
        return sdf.format(cal.getTime());
    }

    public static String getDay(@NonNull String date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(date)*1000);
        // Locale.US keeps the two-digit day in ASCII digits, e.g. the 5th gives "05".
        SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.US);
        return sdf.format(cal.getTime());
    }

    public static String formatHotelDateWithDashes(@NonNull String date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(date) * 1000);
        // Locale.US keeps the numeric yyyy-MM-dd output independent of the app language; the
        // default time zone from Calendar.getInstance decides which date a timestamp falls on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return sdf.format(calendar.getTime());
    }
}
