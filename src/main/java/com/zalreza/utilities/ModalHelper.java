/*
 * Tracks whether one-time modals and onboarding education screens have been dismissed, keyed by
 * the string constants below. hasModalHappened reads a local boolean preference and, for a
 * logged-in user, also the "dismisses" array in the cached user JSON. setModalShown writes that
 * preference and, when logged in, reports the dismiss to the API. markEducationShown combines the
 * two, sends an education analytics event, and registers analytics super properties once all three
 * education keys are marked.
 */
package com.zalreza.utilities;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModalHelper {

    private ModalHelper() {}

    /**
     * Each key serves both as the preference name and as the event name matched against the user
     * JSON's dismiss entries and sent to setDismiss, so changing a value makes earlier dismissals
     * stop counting.
     */
    public static final String LEADERBOARD_UPSELL_MODAL = "leaderboards_upsell_modal";
    public static final String WHATS_NEW_MODAL = "zalreza_changed_to_trip_modal";
    public static final String HOMETOWN_UPSELL = "hometown_upsell";
    public static final String POSTCARD_UPSELL_MODAL = "create_postcard_upsell_modal";
    public static final String METASEARCH_UPSELL_MODAL = "metasearch_upsell_modal";
    public static final String SMS_UPSELL_MODAL = "sms_upsell_modal";

    public static final String FORYOU_FTUE_EDUCATION = "foryou_ftue_education";

    public static final String FEED_EDUCATION = "feed_education";
    public static final String ACTIVITY_TAB_EDUCATION = "activity_education";
    public static final String CONTENT_CREATION_EDUCATION = "content_creation_education";
    public static final String SEARCH_TAB_EDUCATION = "search tab_education";

    /**
     * Labels sent as the education type in the analytics event; markEducationShown maps the three
     * education keys to these.
     */
    public static final class EducationType {
        public static final String ACTIVITY = "activity tab";
        public static final String CONTENT = "content creation";
        public static final String SEARCH = "search tab";
    }

    /**
     * Labels sent as the dismiss type; markEducationShown picks exactly one per call.
     */
    public static final class DismissTypes {
        public static final String PREEMPTIVE = "preemptive";
        public static final String ACTION = "action";
        public static final String GOT_IT = "got it";
    }

    /**
     * Read user data to see if they have already dismissed a modal
     * For logged out user, read from SharedPreferences
     */
    public static boolean hasModalHappened(String strModal) {
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        boolean bModalDismissed = false;
        // A true preference ends the check without reading the user JSON; otherwise a logged-in
        // user counts as dismissed when any entry's "event" equals strModal, e.g. an entry
        // {"event":"sms_upsell_modal"} matches SMS_UPSELL_MODAL.
        if (ProfileManager.isLoggedIn()) {
            bModalDismissed = app.getBooleanPreference(strModal, false); // logged in users also check SharedPreferences first
            if (!bModalDismissed) {
                JSONObject jsonUser = app.userInfo;

                if (jsonUser != null) {
                    JSONArray jsonDismisses = JsonUtils.getJSONArray(jsonUser, "dismisses");
                    if (jsonDismisses != null) {
                        int iNumDismisses = jsonDismisses.length();

                        for (int i = 0; i < iNumDismisses; i++) {
                            // An entry that cannot be read as a JSON object is skipped and the
                            // scan goes on with the next one.
                            try {
                                JSONObject jsonDismiss = jsonDismisses.getJSONObject(i);
                                if (jsonDismiss != null) {
                                    String dismissName = JsonUtils.getJSONString(jsonDismiss, "event");
                                    if (dismissName != null && dismissName.equals(strModal)) {
                                        bModalDismissed = true;
                                        break;
                                    }
                                }

                            } catch (JSONException exc) {
                            }
                        }
                    }
                }
            }
        } else {
            // Logged-out users have no user JSON to consult, so only the local preference counts.
            bModalDismissed = app.getBooleanPreference(strModal, false);
        }

        return bModalDismissed;
    }

    /**
     * Tracks a modal as dismissed on server
     */
    public static void setModalShown(String strModal) {
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        if (ProfileManager.isLoggedIn()) {
            ZalrezaAPI.getInstance().setDismiss(app, strModal); // send dismiss to API
        }

        // Written for every user, so a following hasModalHappened call returns true at once,
        // before the user JSON holds the new dismiss.
        app.setBooleanPreference(strModal, true); // set SharedPreference
    }


    public static String getNextOnboardingEducationItem() {
        return null;

    }

    /**
     * True only when content, search and activity education are all marked; FEED_EDUCATION and
     * FORYOU_FTUE_EDUCATION play no part.
     */
    public static boolean isEducationCompleted() {
        return hasModalHappened(CONTENT_CREATION_EDUCATION) && hasModalHappened(SEARCH_TAB_EDUCATION) && hasModalHappened(ACTIVITY_TAB_EDUCATION);
    }


    public static void markEducationShown(final String modal, final boolean modalClicked) {
        // A modal already marked is ignored, so repeated calls send no second analytics event.
        if (!hasModalHappened(modal)) {
            String educationShowing = getNextOnboardingEducationItem();

            String dismissType = DismissTypes.PREEMPTIVE;

            // A click wins and gives GOT_IT; ACTION applies when the modal equals the item from
            // getNextOnboardingEducationItem; otherwise PREEMPTIVE stays.
            if (modalClicked) {
                dismissType = DismissTypes.GOT_IT;
            } else if (educationShowing != null && educationShowing.equals(modal)) {
                dismissType = DismissTypes.ACTION;
            }

            // Keys other than the three education keys leave the type as an empty string, which is
            // still sent.
            String educationType = "";

            switch (modal) {
                case CONTENT_CREATION_EDUCATION:
                    educationType = EducationType.CONTENT;
                    break;
                case SEARCH_TAB_EDUCATION:
                    educationType = EducationType.SEARCH;
                    break;
                case ACTIVITY_TAB_EDUCATION:
                    educationType = EducationType.ACTIVITY;
                    break;
            }

            // Must come before isEducationCompleted so the modal being marked counts toward
            // completion.
            ModalHelper.setModalShown(modal);


            MixPanelHelper.sendEducationAction(dismissType, educationType);

            // Runs on any call that marks a modal while all three keys are done, e.g. the call
            // that marks the third education screen.
            if (isEducationCompleted()) {
                GogoDroidApplication.getApp().registerMixpanelSuperProperties();
            }
        }
    }

}
