/*
 * Decides when the rate-it upsell appears, records its dismissal and logs that an upsell was seen.
 * It also acts as a singleton loader whose load completes when outside code reports data, or fails
 * after ten seconds. The static methods share one stored preference: setUpsellDismissed writes a
 * normalized timestamp, shouldShowUpsell reads it, and resetDismiss removes it. On the instance
 * side, loadData arms a timeout on mHandler; gotRateItData cancels it and marks data loaded,
 * otherwise the runnable calls errorLoading.
 */
package com.zalreza.gogodroid.managers;

import android.os.Handler;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.settings.AccountPrivacyFragment;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class ForYouRateItManager extends GogoManager {
    private static final String PREF_LAST_RATE_IT_UPSELL = "LastRateItUpsell";
    private static final int DISMISS_INTERVAL = 7; // dismiss for 7 days

    private static final int LOAD_TIMEOUT = 10 * 1000; // 10 seconds
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * first calls getInstance, and that thread must have one.
     */
    Handler mHandler = new Handler();

    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            errorLoading();
        }
    };

    ForYouRateItManager() {
    }

    /**
     * The upsell is shown when location suggestions are enabled and it has either never been
     * dismissed or was last dismissed more than 7 days ago.
     */
    public static boolean shouldShowUpsell() {
        boolean upsell = false;
        if (AccountPrivacyFragment.areLocationSuggestionsEnabled()) {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            long lastDismissed = app.getLongPreference(PREF_LAST_RATE_IT_UPSELL);
            if (lastDismissed == 0L) {
                // hasn't been dismissed yet, show it
                upsell = true;
            } else {
                // Both sides use GogoDateUtils.normalizeDate and after() is strict, so when
                // today's normalized value equals the stored value plus seven days the upsell
                // stays hidden; it shows only once today is later than that.
                GregorianCalendar lastDismissedGC = new GregorianCalendar();
                lastDismissedGC.setTimeInMillis(lastDismissed);
                lastDismissedGC.add(Calendar.DATE, DISMISS_INTERVAL);
                GregorianCalendar todayGC = new GregorianCalendar();
                GogoDateUtils.normalizeDate(todayGC);
                upsell = todayGC.after(lastDismissedGC);
            }
        }
        return upsell;
    }

    public static void setUpsellDismissed() {
        GregorianCalendar todayGC = new GregorianCalendar();
        GogoDateUtils.normalizeDate(todayGC);
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setLongPreference(PREF_LAST_RATE_IT_UPSELL, todayGC.getTimeInMillis());
    }

    public static void resetDismiss() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.removeSharedPreference(PREF_LAST_RATE_IT_UPSELL);
    }

    public static void sendMobileUpsellSeen(String upsellName) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.putJSONString(jsonObject, "Upsell name", upsellName);
        MixPanelHelper.sendMixpanelEvent("Mobile upsell seen", jsonObject);
    }

    public static ForYouRateItManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        static final ForYouRateItManager INSTANCE = new ForYouRateItManager();
    }

    @Override
    protected void loadData() {
        // Only the timeout is armed here; success depends on gotRateItData being called before it
        // fires.
        mHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT);
    }

    public void gotRateItData() {
        mHandler.removeCallbacks(timeoutRunnable);
        dataLoaded();
    }

    public void resetRateItData() {
        // Clears the inherited flags and any pending timeout so a later load starts fresh.
        dataLoaded = false;
        hadError = false;
        mHandler.removeCallbacks(timeoutRunnable);
    }

    public static final String RATEIT_RATE = "rate";
    public static final String RATEIT_DIDNT_GO = "didn't go here";
    public static final String RATEIT_DISMISS = "dismiss";
}
