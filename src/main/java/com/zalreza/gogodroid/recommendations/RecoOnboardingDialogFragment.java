/*
 * Shows a dialog in front of the full recommendation list. newInstance stores the list's arguments
 * under RecoFullListFragment's keys plus a region name; the button reads them back, starts
 * RecoFullListActivity with them and dismisses the dialog. A screen view is logged only on first
 * creation, and cancelling clears the static module hand-off slot.
 */
package com.zalreza.gogodroid.recommendations;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.LockPhonePortraitDialogFragment;

public class RecoOnboardingDialogFragment  extends LockPhonePortraitDialogFragment   {

    public static RecoOnboardingDialogFragment newInstance(String recos,
                                                           int startPosition,
                                                           String regionId,
                                                           String travelUnit,
                                                           String regionName
                                                           ) {

        Bundle args = new Bundle();
        args.putString(RecoFullListFragment.ARG_RECOS, recos);
        args.putInt(RecoFullListFragment.ARG_START_POS, startPosition);
        args.putString(RecoFullListFragment.ARG_REGION_ID, regionId);
        args.putString(RecoFullListFragment.ARG_TRAVEL_UNIT, travelUnit);
        args.putString("region_name", regionName);

        RecoOnboardingDialogFragment fragment = new RecoOnboardingDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Skipped when restoring, so a rotation does not log a second view.
            MixPanelHelper.sendScreenView("weekly recommendations modal", null, false, null, null, null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // A transparent window background means only the inflated layout is drawn, not the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.reco_onboarding, container, false);

        Button letsGoButton = (Button)rootView.findViewById(R.id.recos_onboarding_okay);
        letsGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = getArguments();
                String strRecos = args.getString(RecoFullListFragment.ARG_RECOS);
                int itemNumber = args.getInt(RecoFullListFragment.ARG_START_POS, 0);
                String strTravelUnit = args.getString(RecoFullListFragment.ARG_TRAVEL_UNIT);
                String strRegionId = args.getString(RecoFullListFragment.ARG_REGION_ID);
                String strRegionName = args.getString("region_name");

                Activity activity = getActivity();
                Intent intent = RecoFullListActivity.newIntent(activity, strRecos, itemNumber, strRegionId, strTravelUnit, strRegionName);
                // The activity is started before dismiss(), while getActivity() still returns the
                // host.
                activity.startActivity(intent);
                dismiss();
            }
        });

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window's content is set, which is why it is called
        // here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling means the list will not open, so any modules waiting in the slot are dropped;
        // the button dismisses rather than cancels, which leaves them for the list fragment.
        RecoFullListFragment.sForYouModules = null;
    }
}
