/*
 * Shows one privacy switch for location suggestions and keeps its value in step between a local
 * preference and, for logged-in users, the server profile. A toggle first writes the local
 * preference and refreshes the placer status. When the user is logged in, it then sends the new
 * value to the server behind a progress dialog. If that request fails, the switch, the preference
 * and the placer status are all put back to their previous values. Success or failure, the
 * callback finishes by reloading the user info.
 */
package com.zalreza.gogodroid.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.PlacerHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class AccountPrivacyFragment extends GogoFragment {

    /**
     * This key names the local boolean preference and is also the name looked up in the user's
     * mobile prefs and sent in the request parameter.
     */
    public static final String LOCATION_SUGGESTIONS = "placer_timeline_data";
    Switch locationSuggestionsSwitch;

    public static Intent newIntent(Context context) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, AccountPrivacyFragment.class)
                .setTitle(R.string.privacy)
                .create();
        return intent;
    }

    /**
     * Without a loaded user, the result is the local preference, which defaults to true when it
     * has never been set. With a loaded user, the result is true only when the user's mobile prefs
     * contain "placer_timeline_data", and the local preference is ignored.
     */
    public static boolean areLocationSuggestionsEnabled() {
        return !ProfileManager.isUserLoaded() ? GogoDroidApplication.getApp().getBooleanPreference(LOCATION_SUGGESTIONS, true) : ProfileManager.getUserItem().getMobilePrefs().contains("placer_timeline_data");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.account_privacy, container, false);
        locationSuggestionsSwitch = (Switch) rootView.findViewById(R.id.privacy_location_suggestions_switch);

        // The switch is checked only when suggestions are enabled; otherwise it keeps whatever
        // state the layout gives it.
        if (areLocationSuggestionsEnabled()) {
            locationSuggestionsSwitch.setChecked(true);
        }

        locationSuggestionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                GogoDroidApplication app = GogoDroidApplication.getApp();
                // The local preference and the placer status change right away, before any server
                // reply arrives, so a failed request has to undo them.
                app.setBooleanPreference(LOCATION_SUGGESTIONS, locationSuggestionsSwitch.isChecked());
                PlacerHelper.updatePlacerStatus(getContext());

                if (ProfileManager.isLoggedIn()) {
                    // The listener and the new state are captured here. The callback needs them to
                    // reattach this same listener and to restore the opposite of the value that
                    // was sent.
                    final CompoundButton.OnCheckedChangeListener listener = this;
                    final boolean checked = locationSuggestionsSwitch.isChecked();

                    final ProgressDialog dialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.processing));
                    // Clearing FLAG_DIM_BEHIND leaves the screen behind the progress dialog
                    // undimmed.
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


                    HashMap<String, Object> params = new HashMap<String, Object>();

                    // The value goes to the server as the string "true" or "false".
                    params.put("mobile_prefs[placer_timeline_data]", Boolean.toString(locationSuggestionsSwitch.isChecked()));

                    ZalrezaAPI.getInstance().updatePushNotificationPrefs(new AQuery(getContext()), params, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            dialog.dismiss();
                            // A reply counts as failed when no JSON came back or the status code
                            // is anything other than 200.
                            if (object == null || status.getCode() != 200) {
                                GogoDroidApplication failedApp = GogoDroidApplication.getApp();
                                // The listener is detached while the switch is reverted. Otherwise
                                // setChecked would fire it again and send a second request for the
                                // old value.
                                locationSuggestionsSwitch.setOnCheckedChangeListener(null);
                                locationSuggestionsSwitch.setChecked(!checked);
                                locationSuggestionsSwitch.setOnCheckedChangeListener(listener);
                                failedApp.setBooleanPreference(LOCATION_SUGGESTIONS, !checked);
                                PlacerHelper.updatePlacerStatus(failedApp);
                                Toast.makeText(failedApp, R.string.error_try_again, Toast.LENGTH_LONG).show();
                            }
                            // This runs on success and on failure alike, so the loaded user's
                            // mobile prefs are refetched, and areLocationSuggestionsEnabled reads
                            // them.
                            GogoDroidApplication.getApp().downloadUserInfo(null);
                        }
                    });
                }
            }
        });
        return rootView;
    }
}
