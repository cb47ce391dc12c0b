/*
 * Decides whether to show the rating nudge dialog, using boolean and integer preferences on the
 * application object. updateNudgeOpens counts app opens and clears the rated and dismissed flags
 * whenever the stored app version differs from the current one, so a new version can ask again.
 * nudgeRatingAfterEvent shows the dialog unless the user has rated, dismissed or already seen it
 * this session; the after-event entry points either go through it or only finish the activity.
 */
package com.zalreza.utilities;

import android.support.v4.app.FragmentActivity;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.dialogs.NudgeDialogFragment;

public final class NudgeHelper {

    private NudgeHelper() {}

    private static final String NUDGE_RATED = "nudge_rated";
    private static final String NUDGE_DISMISSED = "nudge_dismissed";
    private static final String NUDGE_OPENS = "nudge_opens";
    private static final String NUDGE_APP_VERSION = "nudge_app_version";

    private static final String NUDGE_SEEN_SESSION = "nudge_seen_session"; // whether someone has seen nudge yet this session


    public static void setNudgeRated() {
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setBooleanPreference(NUDGE_RATED, true);
    }

    public static void setNudgeDismissed() {
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setBooleanPreference(NUDGE_DISMISSED, true);
    }

    /**
     * The seen flag is stored as a preference, so it stays set until a caller passes false here.
     */
    public static void setNudgeSeenThisSession(boolean bSeen) {
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setBooleanPreference(NUDGE_SEEN_SESSION, bSeen);
    }

    public static int getNudgeOpens() {
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        return app.getIntPreference(NUDGE_OPENS);
    }

    public static void resetNudgeOpens() {
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setIntPreference(NUDGE_OPENS, 0);
    }

    public static void updateNudgeOpens() {
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        String strNudgeAppVersion = app.getStringPreference(NUDGE_APP_VERSION);
        // First run with no stored version: clears both flags and starts the open count at zero.
        if (strNudgeAppVersion == null) {
            app.setBooleanPreference(NUDGE_RATED, false);
            app.setBooleanPreference(NUDGE_DISMISSED, false);
            app.setIntPreference(NUDGE_OPENS, 0);
        }

        String strCurrentAppVersion = "5.2.2";
        // A version change clears only the flags; the open count keeps growing across versions,
        // and only the first-run branch above zeroes it.
        if (strNudgeAppVersion == null || !strCurrentAppVersion.equals(strNudgeAppVersion)) {
            app.setBooleanPreference(NUDGE_RATED, false); // renew every update; if they previously dismissed it and have an app update, then show them
            app.setBooleanPreference(NUDGE_DISMISSED, false); // renew every update; if they previously dismissed it and have an app update, then show them
            app.setStringPreference(NUDGE_APP_VERSION, strCurrentAppVersion);
        }

        // Counts this open after any reset, so the first call after a fresh install leaves the
        // count at 1.
        int iOpens = getNudgeOpens();
        iOpens++;
        app.setIntPreference(NUDGE_OPENS, iOpens);

    }

    public static void nudgeRatingAfterEvent(FragmentActivity activity, boolean bFinishActivity) {
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        boolean bRated = app.getBooleanPreference(NUDGE_RATED);
        boolean bDismissed = app.getBooleanPreference(NUDGE_DISMISSED);
        boolean bSeen = app.getBooleanPreference(NUDGE_SEEN_SESSION);

        // Any one of the three flags suppresses the dialog; the activity is then finished directly
        // here if asked.
        if (bRated || bDismissed || bSeen) {

            if (bFinishActivity) {
                activity.finish();
            }

        } else {
            // The finish flag is handed to the dialog instead of being acted on here.
            NudgeDialogFragment ndf = NudgeDialogFragment.newInstance(bFinishActivity);
            ndf.show(activity.getSupportFragmentManager(), NudgeDialogFragment.class.getSimpleName());
        }
    }

    public static void nudgeRatingAfterBookmark(FragmentActivity activity) {
    }

    /**
     * Shows no nudge; only finishes the activity when asked.
     */
    public static void nudgeRatingAfterBookmark(FragmentActivity activity, boolean bFinishActivity) {
        if (bFinishActivity) {
            activity.finish();
        }
    }

    public static void nudgeRatingAfterShare(FragmentActivity activity) {
    }

    /**
     * Reviews go through the full check and always request that the activity be finished.
     */
    public static void nudgeRatingAfterReview(FragmentActivity activity) {
        nudgeRatingAfterEvent(activity, true);
    }


}
