/*
 * Shows one on/off row per email preference fetched from the server, and sends a toggle request
 * whenever a row's switch is flipped. onCreate starts the fetch once. Its callback stores the
 * returned array, sets mGotData and builds the rows, and onCreateView rebuilds the rows from that
 * stored array whenever the view is recreated. Each row's listener keeps only its array index and
 * reads and writes the matching JSON object, so the array holds every switch's current state. A
 * failed toggle rolls back both the object and the switch.
 */
package com.zalreza.gogodroid.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountEmailPrefsFragment extends GogoFragment {

    private static final String TAG = "AccountEmailPrefsFrag";

    LinearLayout mSwitchRowHolder = null;
    /**
     * Set only by a successful fetch, so onCreateView can tell whether mEmailPrefs is ready to
     * draw.
     */
    boolean mGotData = false;
    /**
     * Array of preference objects, each read for "status", "label" and "prefs_name"; row i in the
     * holder always maps to element i here.
     */
    JSONArray mEmailPrefs = null;
    AQuery mAQ = null;


    /**
     * Builds the intent that hosts this fragment in a SimpleFragmentActivity titled with the
     * email-preferences string.
     */
    public static Intent newIntent(Context activityContext) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(activityContext, AccountEmailPrefsFragment.class)
                .setTitle(R.string.email_preferences)
                .create();

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mEmailPrefs and mGotData across configuration changes, and
        // because onCreate then runs only once, the fetch below is not repeated on rotation.
        setRetainInstance(true);
        setHasOptionsMenu(false);

        mAQ = new AQuery(getActivity());
        // The reply is handled by emailPrefsCallback at the bottom of the class.
        ZalrezaAPI.getInstance().getEmailPrefs(mAQ, emailPrefsCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.account_email, container, false);
        mSwitchRowHolder = (LinearLayout) rootView.findViewById(R.id.email_switch_row_holder);

        // Covers a fetch that finished before this view existed and a view rebuilt after rotation;
        // in both cases the rows are drawn from the stored array.
        if (mGotData) {
            displayEmailPrefs();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSwitchRowHolder.removeAllViews();
    }

    void displayEmailPrefs() {
        // Clearing first lets this run more than once without duplicating rows.
        mSwitchRowHolder.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int iNumPrefs = mEmailPrefs.length();
        for (int i = 0; i < iNumPrefs; i++) {
            JSONObject jsonEmailPref = JsonUtils.getJSONObject(mEmailPrefs, i);

            boolean bStatus = JsonUtils.getJSONBool(jsonEmailPref, "status");
            String  strLabel = JsonUtils.getJSONString(jsonEmailPref, "label");

            // Inflated against the holder so it gets the holder's layout params, but not attached,
            // because addView below attaches it.
            View vSwitchRow = inflater.inflate(R.layout.account_switch_row, mSwitchRowHolder, false);

            TextView tvSwitchLabel = (TextView) vSwitchRow.findViewById(R.id.account_switch_label);
            Switch swButton        = (Switch)   vSwitchRow.findViewById(R.id.account_switch);

            tvSwitchLabel.setText(strLabel);
            swButton.setChecked(bStatus);
            // The listener gets the index rather than the object, so it looks up the element in
            // mEmailPrefs each time it fires.
            swButton.setOnCheckedChangeListener(new SwitchChangedListener(i));

            mSwitchRowHolder.addView(vSwitchRow);
        }
    }

    private class SwitchChangedListener implements CompoundButton.OnCheckedChangeListener {

        int mPrefIndex = -1;

        SwitchChangedListener(int iPrefIndex) {
            mPrefIndex = iPrefIndex;
        }

        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            final JSONObject jsonEmailPref = JsonUtils.getJSONObject(mEmailPrefs, mPrefIndex);
            String strPrefName = JsonUtils.getJSONString(jsonEmailPref, "prefs_name");

            // The local status is written before the request is sent, so stored state matches the
            // switch at once; the callback undoes this only when the reply code is not 200.
            JsonUtils.putJSONBool(jsonEmailPref, "status", isChecked);

            ZalrezaAPI.getInstance().toggleEmailPref(mAQ,
                                                     strPrefName,
                                                     new AjaxCallback<JSONObject>() {
                                                                        @Override
                                                                        public void callback(String url, JSONObject json, AjaxStatus status) {
                                                                            // A non-200 reply is logged, and the switch and local
                                                                            // status go back to their previous value.
                                                                            if (status.getCode() != 200) {
                                                                                Log.e(TAG, status.getCode() + " " + status.getMessage());
                                                                                JsonUtils.putJSONBool(jsonEmailPref, "status", !isChecked);
                                                                                // Detaching the listener while reverting stops
                                                                                // setChecked from firing onCheckedChanged, which
                                                                                // would send a second toggle for the rollback
                                                                                // itself; the same listener is reattached right
                                                                                // after.
                                                                                buttonView.setOnCheckedChangeListener(null);
                                                                                buttonView.setChecked(!isChecked);
                                                                                buttonView.setOnCheckedChangeListener(SwitchChangedListener.this);
                                                                            }
                                                                        }
                                                                       });
        }
    };

    private AjaxCallback<JSONObject> emailPrefsCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            // Any other code leaves mGotData false and the holder empty, with only a log entry.
            if (status.getCode() == 200) {
                mEmailPrefs = JsonUtils.getJSONArray(json, "result");
                mGotData = true;
                displayEmailPrefs();
            } else {
                Log.e(TAG, status.getCode() + " " + status.getMessage());
            }
        }
    };
}
