/*
 * Shows the user's home city name, and opens the set-home-city screen when its row is tapped. When
 * that screen returns with result code 2, the name is refreshed. The name is read from
 * ProfileManager each time, and a prompt string replaces it when it is null or blank.
 */
package com.zalreza.gogodroid.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.SimpleFragmentActivity;

public class AccountHomeCityFragment extends Fragment {

    /**
     * Reassigned on every onCreateView, so onActivityResult always writes to the label in the
     * current view.
     */
    private TextView tvHomeCityName;

    public static Intent newIntent(Context activityContext) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(activityContext, AccountHomeCityFragment.class)
                                                  .setTitle(R.string.home_city)
                                                  .create();

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.account_home_city, container, false);

        View vHomeCityWrapper = rootView.findViewById(R.id.home_city_wrapper);
        tvHomeCityName = (TextView) rootView.findViewById(R.id.home_city_name);

        vHomeCityWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* User wants to change home city */
                Intent intent = AccountSetHomeCityFragment.newIntent(getActivity(), 1);
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult, where it is matched by SET_HOME_CITY_REQUEST.
                startActivityForResult(intent, GogoGlobals.SET_HOME_CITY_REQUEST);
            }
        });

        // Read on each view creation, so the label shows the current stored name whenever the view
        // is rebuilt.
        tvHomeCityName.setText(getHomeCityName());

        return rootView;
    }

    /*
    * Handle results from AccountSetHomeCityFragment -- either there's new home city information or not
    */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == GogoGlobals.SET_HOME_CITY_REQUEST) {
            // Only result code 2 triggers a refresh; any other code keeps the label as it was.
            if (resultCode == 2) {
                tvHomeCityName.setText(getHomeCityName());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getHomeCityName() {
        /* Fall back to a prompt when no home city is set */
        String strHomeCityName = ProfileManager.getHomeTownName();
        if (StringUtils.isNullOrBlank(strHomeCityName)) {
            strHomeCityName = getResources().getString(R.string.set_your_home_city);
        }

        return strHomeCityName;
    }
}
