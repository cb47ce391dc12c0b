/*
 * Shows a borderless dialog whose title, text and buttons depend on a mode, which a factory method
 * chooses and stores in the fragment arguments. onCreate reads the mode and any extra string, and
 * onCreateView applies them. The review and postcard buttons record the chosen flow in
 * mCurrentFlow before handing off to ReviewHelper. Activity results go to the target fragment and
 * then to a Facebook CallbackManager. getMixpanelSource turns the mode into an analytics source
 * label.
 */
package com.zalreza.gogodroid.leaderboard;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.writereview.ReviewHelper;

public class GetPointsDialogFragment extends DialogFragment {
    /**
     * Argument keys; only the join-in and already-poked modes carry a string, stored under
     * REGION_NAME or USER_NAME.
     */
    private static final String MODE = "mode";
    private static final int MODE_GET_POINTS = 0;
    private static final int MODE_LEVEL_UP = 1;
    private static final int MODE_JOIN_IN = 2;
    private static final int MODE_ALREADY_POKED = 3;
    private static final int MODE_TROPHY = 4;
    private static final String REGION_NAME = "regionName";
    private static final String USER_NAME = "userName";

    /**
     * Which upsell flow the user picked; it stays FLOW_NONE until the review or postcard button is
     * tapped.
     */
    private static final int FLOW_NONE = 0;
    static final int FLOW_POSTCARD = 1;
    static final int FLOW_REVIEW = 2;

    private String mRegionName;
    private String mUserName;
    private CallbackManager mCallbackManager;

    /**
     * Stays MODE_GET_POINTS when no arguments are set; none of the factory methods creates that
     * mode.
     */
    private int mMode = MODE_GET_POINTS;

    int mCurrentFlow = FLOW_NONE;

    /**
     * Trophy mode changes only the analytics source, and onCreateView keeps the layout's default
     * title and text for it.
     */
    public static GetPointsDialogFragment newTrophyInstance() {
        Bundle args = new Bundle();
        args.putInt(MODE, MODE_TROPHY);

        GetPointsDialogFragment fragment = new GetPointsDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static GetPointsDialogFragment newLevelUpInstance() {
        Bundle args = new Bundle();
        args.putInt(MODE, MODE_LEVEL_UP);

        GetPointsDialogFragment fragment = new GetPointsDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static GetPointsDialogFragment newJoinInInstance(String regionName) {
        Bundle args = new Bundle();
        args.putInt(MODE, MODE_JOIN_IN);
        args.putString(REGION_NAME, regionName);

        GetPointsDialogFragment fragment = new GetPointsDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static GetPointsDialogFragment newAlreadyPokedInstance(String userName) {
        Bundle args = new Bundle();
        args.putInt(MODE, MODE_ALREADY_POKED);
        args.putString(USER_NAME, userName);

        GetPointsDialogFragment fragment = new GetPointsDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // A missing mode key reads as 0, which is MODE_GET_POINTS.
            mMode = args.getInt(MODE);

            if (mMode == MODE_JOIN_IN) {
                mRegionName = args.getString(REGION_NAME);
            } else if (mMode == MODE_ALREADY_POKED) {
                mUserName = args.getString(USER_NAME);
            }
        }

        // A new manager is created on every onCreate, so each fragment instance forwards results
        // to its own manager.
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window background is made transparent so that only the inflated layout's own
        // background is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.get_points_dialog, container, false);

        TextView title = (TextView)rootView.findViewById(R.id.title);
        TextView desc = (TextView)rootView.findViewById(R.id.description);
        Button review = (Button)rootView.findViewById(R.id.review_button);
        review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flow is recorded first, so mCurrentFlow already names it when ReviewHelper
                // starts the flow and dismisses the dialog.
                mCurrentFlow = FLOW_REVIEW;
                ReviewHelper.startReviewAndDismiss(GetPointsDialogFragment.this, getMixpanelSource());
            }
        });
        Button postcard = (Button)rootView.findViewById(R.id.postcard_button);
        postcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrentFlow = FLOW_POSTCARD;
                ReviewHelper.startPostcardAndDismiss(GetPointsDialogFragment.this, getMixpanelSource());
            }
        });

        View vDismiss = rootView.findViewById(R.id.get_points_dismiss);
        vDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        switch(mMode)
        {
            case MODE_LEVEL_UP:
                title.setText(R.string.level_up);
                desc.setText(Html.fromHtml(getString(R.string.level_up_message)));
                break;
            case MODE_JOIN_IN:
                title.setText(R.string.join_in);
                // The region name fills the string's placeholder, and the message is parsed as
                // HTML so its markup is rendered.
                desc.setText(Html.fromHtml(getString(R.string.join_in_message, mRegionName)));
                break;
            case MODE_ALREADY_POKED:
                title.setText(R.string.nudge_sent);
                desc.setText(Html.fromHtml(getString(R.string.nudge_sent_message, mUserName)));
                // Already-poked mode only confirms the nudge, so both point-earning buttons are
                // hidden and only dismiss remains.
                review.setVisibility(View.GONE);
                postcard.setVisibility(View.GONE);
                break;
            // Get-points and trophy modes land here and keep the layout's own title and
            // description.
            case MODE_GET_POINTS:
            default:
                break;
        }

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed on the new dialog before any content view is set, because
        // window features must be requested first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If a target fragment was set, it sees the result first, and the Facebook callback
        // manager sees it after.
        Fragment target = getTargetFragment();

        if (target != null) {
            target.onActivityResult(requestCode, resultCode, data);
        }

        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    String getMixpanelSource() {
        String source;

        // Example: trophy mode gives "trophies", while join-in, already-poked and get-points all
        // report "leaderboards upsell".
        switch (mMode) {
            case MODE_TROPHY:
                source = "trophies";
                break;
            case MODE_LEVEL_UP:
                source = "level up";
                break;
            case MODE_JOIN_IN:
            case MODE_ALREADY_POKED:
            case MODE_GET_POINTS:
            default:
                source = "leaderboards upsell";
                break;
        }

        return source;
    }
}
