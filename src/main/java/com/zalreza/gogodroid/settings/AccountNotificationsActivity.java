/*
 * Edits which push notifications the user receives, using ten switches. On a fresh start, a
 * logged-in user's switches come from their mobile prefs list. When logged out, eight account-only
 * rows are hidden, and only the announcement and location switches are set, from app-wide flags.
 * On Done, those two flags are always written back to the app; a logged-in user also has all ten
 * values posted to the server before the screen closes. Across recreation, the indices of checked
 * switches are saved in the fixed order of buildSwitchesArray and restored after onCreate.
 */
package com.zalreza.gogodroid.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.ui.GogoUIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class AccountNotificationsActivity extends GogoActivity {
    public static final String MOBILE_PREFS = "mobile_prefs";
    /**
     * PUSH_MARKETING and PUSH_LOCATION are matched against names in the prefs list and also placed
     * inside the request keys built on Done.
     */
    public static final String PUSH_MARKETING = "push_marketing";
    static final String PUSH_LOCATION = "push_location";
    ProgressDialog dialog;
    Switch createSwitch;
    Switch featureSwitch;
    Switch commentSwitch;
    Switch followSwitch;
    Switch likeSwitch;
    Switch tripCollSwitch;
    Switch tripChangeSwitch;
    Switch locationChangeSwitch;
    Switch zalrezaAnnounceSwitch;
    Switch pokeSwitch;
    AQuery aq;
    /**
     * True when the activity is recreated from saved state; it stops onCreate from loading switch
     * values from the profile, since onRestoreInstanceState will replace them.
     */
    private boolean instanceCreated;
    private static final String TURNED_ON_SWITCHES = "turned_on_switches";

    /**
     * With no user object loaded, answers from the app-wide flag; otherwise true only when the
     * loaded user's mobile prefs list contains push_location.
     */
    public static boolean isPushLocationEnabled() {

        if(ProfileManager.isUserLoaded() == false) {
            return GogoDroidApplication.getApp().isLoggedOutLocationPushEnabled();
        } else {
            return ProfileManager.getUserItem().getMobilePrefs().contains(PUSH_LOCATION);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_notifications);

        aq = new AQuery(this);
        if (savedInstanceState != null) {
            instanceCreated = true;
        }

        createSwitch = (Switch) findViewById(R.id.account_notifications_creates_postcard);
        featureSwitch = (Switch) findViewById(R.id.account_notifications_gets_featured);
        commentSwitch = (Switch) findViewById(R.id.account_notifications_comments_postcard);
        followSwitch = (Switch) findViewById(R.id.account_notifications_follows_me);
        likeSwitch = (Switch) findViewById(R.id.account_notifications_likes_postcard);
        tripCollSwitch = (Switch) findViewById(R.id.account_notifications_collaborator);
        tripChangeSwitch = (Switch) findViewById(R.id.account_notifications_trip_changed);
        pokeSwitch = (Switch) findViewById(R.id.account_notifications_poke);
        locationChangeSwitch = (Switch) findViewById(R.id.account_notifications_location_changed);
        zalrezaAnnounceSwitch = (Switch) findViewById(R.id.account_notifications_zalreza_announce);

        //in case user is not logged, hide settings
        if (!ProfileManager.isLoggedIn()) {
            findViewById(R.id.account_notifications_creates_postcard_layout).setVisibility(View.GONE);
            findViewById(R.id.account_notifications_gets_featured_layout).setVisibility(View.GONE);
            findViewById(R.id.account_notifications_comments_postcard_layout).setVisibility(View.GONE);
            findViewById(R.id.account_notifications_follows_me_layout).setVisibility(View.GONE);
            findViewById(R.id.account_notifications_likes_postcard_layout).setVisibility(View.GONE);
            findViewById(R.id.account_notifications_collaborator_layout).setVisibility(View.GONE);
            findViewById(R.id.account_notifications_trip_changed_layout).setVisibility(View.GONE);
            findViewById(R.id.account_notifications_poke_layout).setVisibility(View.GONE);
        }

        // The prefs list holds the names of enabled notifications: each known name turns its
        // switch on, unknown names match no case, and a null list leaves every switch at its
        // layout default.
        if (ProfileManager.isLoggedIn() && !instanceCreated) {
            List<String> mobilePrefs = ProfileManager.getUserItem().getMobilePrefs();
            if (mobilePrefs != null) {
                for (String pref : mobilePrefs) {
                    switch (pref) {
                        case "push_starts_following":
                            followSwitch.setChecked(true);
                            break;
                        case "push_my_postcard_featured":
                            featureSwitch.setChecked(true);
                            break;
                        case "push_new_likes":
                            likeSwitch.setChecked(true);
                            break;
                        case "push_new_comments":
                            commentSwitch.setChecked(true);
                            break;
                        case "push_friend_posted_a_postcard":
                            createSwitch.setChecked(true);
                            break;
                        case "push_trip_collaborator":
                            tripCollSwitch.setChecked(true);
                            break;
                        case "push_trip_change":
                            tripChangeSwitch.setChecked(true);
                            break;
                        case PUSH_LOCATION:
                            locationChangeSwitch.setChecked(true);
                            break;
                        case PUSH_MARKETING:
                            zalrezaAnnounceSwitch.setChecked(true);
                            break;
                        case "push_poke":
                            pokeSwitch.setChecked(true);
                            break;
                    }
                }
            }
        } else {
                // Reached when logged out, and also when logged in but recreated; in the second
                // case these two values are then overwritten by onRestoreInstanceState.
                GogoDroidApplication app = GogoDroidApplication.getApp();
                boolean bZalrezaAnnounce = app.getZalrezaAnnounceFlag();

                zalrezaAnnounceSwitch.setChecked(bZalrezaAnnounce);
                boolean bLocationPush = app.isLoggedOutLocationPushEnabled();

                locationChangeSwitch.setChecked(bLocationPush);
        }

        GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {

            @Override
            public void onDone(View v) {
                GogoDroidApplication app = GogoDroidApplication.getApp();

                // Saved before the login check, so a logged-out user's choices are kept locally,
                // the only place they are stored.
                app.setZalrezaAnnounceFlag(zalrezaAnnounceSwitch.isChecked());
                app.setLoggedOutLocationPushEnabled(locationChangeSwitch.isChecked());

                if(ProfileManager.isLoggedIn()) {
                    dialog = ProgressDialog.show(AccountNotificationsActivity.this, getString(R.string
                                    .please_wait), getString(R.string.processing)
                    );
                    // Clearing FLAG_DIM_BEHIND keeps the screen behind the progress dialog
                    // undimmed.
                    dialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    // Each key wraps a pref name as mobile_prefs[name], with the value as a "true"
                    // or "false" string; an enabled likes switch, for example, adds
                    // mobile_prefs[push_new_likes] = "true". All ten switches are sent, not only
                    // the changed ones.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("mobile_prefs[push_friend_posted_a_postcard]", Boolean.toString
                            (createSwitch.isChecked()));
                    map.put("mobile_prefs[push_my_postcard_featured]", Boolean.toString(featureSwitch
                            .isChecked()));
                    map.put("mobile_prefs[push_starts_following]", Boolean.toString(followSwitch
                            .isChecked()));
                    map.put("mobile_prefs[push_new_likes]", Boolean.toString(likeSwitch
                            .isChecked()));
                    map.put("mobile_prefs[push_new_comments]", Boolean.toString(commentSwitch
                            .isChecked()));
                    map.put("mobile_prefs[push_trip_collaborator]", Boolean.toString
                            (tripCollSwitch.isChecked()));
                    map.put("mobile_prefs[push_trip_change]", Boolean.toString(tripChangeSwitch
                            .isChecked()));
                    map.put("mobile_prefs[" + PUSH_LOCATION + "]", Boolean.toString
                            (locationChangeSwitch.isChecked()));
                    map.put("mobile_prefs[" + PUSH_MARKETING + "]", Boolean.toString
                            (zalrezaAnnounceSwitch.isChecked()));
                    map.put("mobile_prefs[push_poke]", Boolean.toString
                            (pokeSwitch.isChecked()));

                    ZalrezaAPI.getInstance().updatePushNotificationPrefs(aq, map, new AjaxCallback<JSONObject>
                            () {

                        // Runs whatever the status: the dialog is dismissed and cleared, the app
                        // is asked to download user info again, and the screen finishes.
                        @Override
                        public void callback(String url, JSONObject resultJson, AjaxStatus status) {
                            dialog.dismiss();
                            dialog = null;
                            GogoDroidApplication app = GogoDroidApplication.getApp();
                            app.downloadUserInfo(null);
                            finish();
                        }
                    });
                }
                else
                {
                    finish();
                }
            }

            @Override
            public void onDiscard(View v) {
                // Discard closes without touching the app flags or the server.
                finish();
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the saved values replace whatever onCreate set.
        restoreSwitchesState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveSwitchesState(outState);
    }

    /**
     * Stores only the indices of checked switches; with just likes and poke on, for example, the
     * list is [3, 9].
     */
    private void saveSwitchesState(final Bundle outState) {

        Switch[] switches = buildSwitchesArray();
        ArrayList<Integer> turnedOnSwitches = new ArrayList<>();
        for (int i = 0; i < switches.length; i++) {
            if (switches[i].isChecked()) {
                turnedOnSwitches.add(i);
            }
        }

        outState.putIntegerArrayList(TURNED_ON_SWITCHES, turnedOnSwitches);
    }



    /**
     * Every switch is set explicitly, so any index missing from the list turns its switch off; [3,
     * 9], for example, leaves only likeSwitch and pokeSwitch checked.
     */
    private void restoreSwitchesState(final Bundle savedInstanceState) {
        Switch[] switches = buildSwitchesArray();
        ArrayList<Integer> integerArrayList = savedInstanceState.getIntegerArrayList(TURNED_ON_SWITCHES);
        HashSet<Integer> turnedOnSwitchesSet = buildSwitchedHashSet(integerArrayList);
        for (int i = 0; i < switches.length; i++) {
            switches[i].setChecked(turnedOnSwitchesSet.contains(i));
        }
    }

    /**
     * Builds the set through an anonymous HashSet subclass whose initializer adds every saved
     * index, giving quick membership checks in the restore loop.
     */
    private HashSet<Integer> buildSwitchedHashSet(final ArrayList<Integer> turnedOnSwitches) {

        return new HashSet<Integer>() {
            {
                addAll(turnedOnSwitches);
            }

        };
    }

    /**
     * A switch's position in this array is the index stored in the bundle, so saving and restoring
     * both depend on this order staying fixed.
     */
    private Switch[] buildSwitchesArray() {
        Switch[] switches = {createSwitch, followSwitch, commentSwitch, likeSwitch, featureSwitch, tripCollSwitch,
                tripChangeSwitch, locationChangeSwitch, zalrezaAnnounceSwitch, pokeSwitch};
        return switches;
    }
}
