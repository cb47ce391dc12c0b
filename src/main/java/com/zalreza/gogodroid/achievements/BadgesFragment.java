package com.zalreza.gogodroid.achievements;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.activitytab.ActivityTabTabbedFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoTabFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.GogoAdapterListener;
import com.zalreza.utilities.ui.SimpleGogoAdapterListener;

/**
 * Grid of one user's badges. It reloads when the host reports a different user.
 */
public class BadgesFragment extends GogoTabFragment implements ActivityTabTabbedFragment.UserUpdateListener {

    private static final String USER_ID = "userId";

    private String mUserId;
    private BadgesAdapter mBadgesAdapter = null;

	GridView grid;
	LinearLayout llEmpty;
	ProgressBar pbLoader;
	boolean bDataLoaded = false;

	/**
	 * The user id goes in as an intent extra under the same key the fragment reads from its
	 * arguments.
	 */
	public static Intent newIntent(Context context, String userId) {
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, BadgesFragment.class)
				.setTitle(R.string.badges)
				.create();
		intent.putExtra(USER_ID, userId);
		return intent;
	}

	public static BadgesFragment newInstance(String activityTitle, String userId) {
		BadgesFragment badgesFragment = new BadgesFragment();
		Bundle args = badgesFragment.createBundleWithTitle(activityTitle);
		args.putString(USER_ID, userId);
		badgesFragment.setArguments(args);
		return badgesFragment;
	}

    @Override public void onCreate(Bundle savedInstanceState) {
        // Arguments must be present. The adapter starts loading before the view exists, so data
        // can arrive before onCreateView.
        mUserId = getArguments().getString(USER_ID);
        mBadgesAdapter = new BadgesAdapter(this, mUserId, gogoAdapterListener);
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.badge_gridview, container, false);
        
		pbLoader = (ProgressBar) inflatedView.findViewById(R.id.badges_loader);
		llEmpty = (LinearLayout) inflatedView.findViewById(R.id.badges_empty_wrapper);
		TextView tvBadgesEmpty = (TextView) inflatedView.findViewById(R.id.badges_empty_text);
		grid = (GridView) inflatedView.findViewById(R.id.badges_gridview);
		Button btnSignUp = (Button) inflatedView.findViewById(R.id.badges_empty_signup);

		grid.setAdapter(mBadgesAdapter);
		
		String strStartCollecting = getString(R.string.start_collecting_badges);
		tvBadgesEmpty.setText(Html.fromHtml(strStartCollecting));

		// If loading finished before the view was created, the spinner is hidden and the empty
		// view attached here. Otherwise onDataReady does it.
		if (!bDataLoaded) {
			pbLoader.setVisibility(View.VISIBLE);
		} else {
			pbLoader.setVisibility(View.GONE);
			grid.setEmptyView(llEmpty);
		}

		btnSignUp.setOnClickListener(signupListener);

		return inflatedView;
	}
	
	private View.OnClickListener signupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String strMessage = getString(R.string.upsell_message_photo);
			AccountHelper.logInUpsellWithMessage(getActivity(), strMessage);
		}
	};

    @Override
    protected void onNewScreenView(){
    	MixPanelHelper.sendScreenView("badges", null, false, null, null, mUserId);
    }

	private GogoAdapterListener gogoAdapterListener = new SimpleGogoAdapterListener() {
		@Override
		public void onDataReady() {
			// stop and hide spinner
			if (pbLoader != null) {
				pbLoader.setVisibility(View.GONE);

				// show empty view
				grid.setEmptyView(llEmpty);
			}
			bDataLoaded = true;
		}
	};

    @Override public void onUserUpdate(String userId, String userName){
        // userId must be non-null. The same user is ignored. A new user replaces both the stored
        // argument, so recreation loads that user, and the adapter.
        if (!userId.equals(mUserId)){
            mUserId = userId;
            bDataLoaded = false;
            Bundle bundle = getArguments();
            bundle.putString(USER_ID, mUserId);
            if (pbLoader != null) {
                pbLoader.setVisibility(View.VISIBLE);
                grid.setEmptyView(null);
                llEmpty.setVisibility(View.GONE);
            }
            mBadgesAdapter = new BadgesAdapter(this, mUserId, gogoAdapterListener);
            if (grid != null){
                grid.setAdapter(mBadgesAdapter);
            }
        }
    }

    @Override public void scrollToTop() {
        if (grid != null) {
            grid.smoothScrollToPosition(0, 0);
        }
    }
}
