/*
 * Records, per region, the year and month in which the celebration was seen or the upsell
 * dismissed, and reports whether that month has passed. Both features share the same logic and
 * differ only in the preference-name prefix. Each set call stores the current year-month under
 * prefix plus regionId. The matching should call returns false only while that stored value equals
 * the current one, so it turns true again once per calendar month.
 */
package com.zalreza.gogodroid.leaderboard;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.utilities.GogoDateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class LeaderboardHelper {
    private static final String LEADERBOARD_CELEBRATION_PREF_PREFIX = "LeaderboardRegion:";

    private static final String LEADERBOARD_UPSELL_PREF_PREFIX = "LeaderboardUpsellRegion:";

    private LeaderboardHelper() {
    }

    public static boolean shouldCheckCelebration(String regionId) {
        return checkLeaderboardForMonth(LEADERBOARD_CELEBRATION_PREF_PREFIX, regionId);
    }

    public static void setCelebrationChecked(String regionId) {
        setLeaderboardChecked(LEADERBOARD_CELEBRATION_PREF_PREFIX, regionId);
    }

    public static boolean shouldShowUpsell(String regionId) {
        return checkLeaderboardForMonth(LEADERBOARD_UPSELL_PREF_PREFIX, regionId);
    }

    public static void setUpsellDismissed(String regionId) {
        setLeaderboardChecked(LEADERBOARD_UPSELL_PREF_PREFIX, regionId);
    }

    private static boolean checkLeaderboardForMonth(String prefix, String regionId) {
        String yearMonth = getCurrentYearMonth();

        String prefName = prefix + regionId;
        GogoDroidApplication app = GogoDroidApplication.getApp();
        String lastYearMonth = app.getStringPreference(prefName);

        // A region never marked has no stored value, so the result is true.
        return lastYearMonth == null || !lastYearMonth.equals(yearMonth);
    }

    private static void setLeaderboardChecked(String prefix, String regionId) {
        String yearMonth = getCurrentYearMonth();

        String prefName = prefix + regionId;
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setStringPreference(prefName, yearMonth);
    }

    /**
     * Calendar.MONTH is zero-based, so March gives a value ending in ":2". Only equality is
     * checked, so writer and reader just need the same format.
     */
    private static String getCurrentYearMonth() {
        GregorianCalendar now = new GregorianCalendar();
        GogoDateUtils.normalizeDate(now);
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        return year + ":" + month;
    }
}
