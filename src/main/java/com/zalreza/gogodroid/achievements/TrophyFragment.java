/*
 * Shows a grid of trophies for one user: the id and name come from the fragment arguments, and if
 * the id is absent they come from the logged-in profile. The TrophyAdapter is built in onCreate,
 * before any view exists, and reports completion through gogoAdapterListener. bDataLoaded records
 * whether that callback has fired, so onCreateView knows whether to show the loader or attach the
 * empty view. When the hosting tabbed fragment reports a different user through onUserUpdate, the
 * arguments are rewritten and a fresh adapter replaces the old one.
 */
package com.zalreza.gogodroid.achievements;

import android.app.Activity;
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
import com.zalreza.gogodroid.leaderboard.GetPointsDialogFragment;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.gogodroid.writereview.ReviewHelper;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoTabFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.GogoAdapterListener;
import com.zalreza.utilities.ui.SimpleGogoAdapterListener;

public class TrophyFragment extends GogoTabFragment implements ActivityTabTabbedFragment.UserUpdateListener {
	public static final String USER_ID = "userId";
	public static final String USER_NAME = "userName";

	private TrophyAdapter mTrophyAdapter = null;
	/**
	 * Set to true only by onDataReady and reset to false on a user change; a view recreated after
	 * the data arrived skips the loader.
	 */
	boolean bDataLoaded = false;

	GridView grid;
	ProgressBar pbLoader;
	LinearLayout llEmpty;
	
	private String mUserId;
	private String mUserName;

	/**
	 * Launches the fragment inside SimpleFragmentActivity, with the user id and name carried as
	 * intent extras under the same keys used for the arguments.
	 */
	public static Intent newIntent(Context context, String userId, String userName) {
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, TrophyFragment.class)
				.setTitle(R.string.trophies)
				.create();
		intent.putExtra(USER_ID, userId);
		intent.putExtra(USER_NAME, userName);
		return intent;
	}

	public static TrophyFragment newInstance(String title, String userId, String userName) {
		TrophyFragment fragment = new TrophyFragment();
		Bundle args = fragment.createBundleWithTitle(title);
		args.putString(USER_ID, userId);
		args.putString(USER_NAME, userName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		mUserId = bundle.getString(USER_ID);
		mUserName = bundle.getString(USER_NAME);

			
		// A null id means the current user's own trophies, so both the id and the display name are
		// taken from the profile.
		if(mUserId == null) {
			UserItem user = ProfileManager.getUserItem();
			mUserId = user.getId();
			mUserName = user.getFullName();
		}
		
		// The adapter exists before the view, so onDataReady may fire while pbLoader is still
		// null; the callback guards against that.
		mTrophyAdapter = new TrophyAdapter(this, mUserId, gogoAdapterListener);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflatedView = inflater.inflate(R.layout.trophy_gridview, container, false);
		
		pbLoader = (ProgressBar)inflatedView.findViewById(R.id.trophy_loader);
		llEmpty = (LinearLayout)inflatedView.findViewById(R.id.trophy_empty_wrapper);
		TextView tvEmpty = (TextView)inflatedView.findViewById(R.id.trophy_empty_text);
		Button btnGetPoints = (Button)inflatedView.findViewById(R.id.trophy_empty_getpoints);
		
		grid = (GridView)inflatedView.findViewById(R.id.trophy_gridview);
		grid.setAdapter(mTrophyAdapter);

		String strNoTrophies;
		// A logged-in user viewing someone else gets a message with that user's name and no
		// get-points button; their own profile, or a logged-out viewer, gets the generic text with
		// the button.
		if(ProfileManager.isLoggedIn() && !ProfileManager.isCurrentUser(mUserId)) {
			strNoTrophies = getString(R.string.user_no_trophies_yet, mUserName);
			btnGetPoints.setVisibility(View.GONE);
		} else {
			strNoTrophies = getString(R.string.no_trophies_yet);
			btnGetPoints.setVisibility(View.VISIBLE);
		}
		// The string is parsed as HTML, so any markup in the resource is rendered rather than
		// shown literally.
		tvEmpty.setText(Html.fromHtml(strNoTrophies));
		
		btnGetPoints.setOnClickListener(getPointsClickListener);
		
		// The empty view is attached only after loading, so "no trophies" is not shown while the
		// grid is still empty because it is loading.
		if (!bDataLoaded) {
			pbLoader.setVisibility(View.VISIBLE);
		} else {
			pbLoader.setVisibility(View.GONE);
			grid.setEmptyView(llEmpty);
		}
		
		return inflatedView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 101 combined with RESULT_OK starts the postcard flow, tagged
		// "trophies"; every other result is ignored.
		if ( requestCode == 101 && resultCode == Activity.RESULT_OK) {
			ReviewHelper.startPostcard(this, "trophies");
		}
	}
	
	@Override
	protected void onNewScreenView() {
		MixPanelHelper.sendScreenView("trophies", null, false, null, null, mUserId);
	}

	private GogoAdapterListener gogoAdapterListener = new SimpleGogoAdapterListener() {
		@Override
		public void onDataReady() {
			
			// When data arrives before onCreateView, only the flag is set, and onCreateView
			// applies it later.
			if (pbLoader != null) {
				pbLoader.setVisibility(View.GONE);
				grid.setEmptyView(llEmpty);
			}
			
			bDataLoaded = true;
		}
	};

	private View.OnClickListener getPointsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MixPanelHelper.sendMixpanelAction("Mobile Achievements", "get points");
			GetPointsDialogFragment getPoints = GetPointsDialogFragment.newTrophyInstance();
			getPoints.setTargetFragment(TrophyFragment.this, 0);
			getPoints.show(getFragmentManager(), "dialog"); // the target fragment's own manager: a target must share it
		}
	};

	@Override
	public void onUserUpdate(String userId, String userName) {
		// A repeat of the same id causes no reload; userId must be non-null because equals is
		// called on it.
		if (!userId.equals(mUserId)) {
			mUserId = userId;
			mUserName = userName;
			// The arguments are updated so that a recreated fragment's onCreate loads the new user
			// rather than the old one.
			Bundle bundle = getArguments();
			bundle.putString(USER_ID, mUserId);
			bundle.putString(USER_NAME, mUserName);
			bDataLoaded = false;
			if (pbLoader != null) {
				pbLoader.setVisibility(View.VISIBLE);
				// The empty view is detached and hidden so only the loader shows until the new
				// adapter reports ready.
				grid.setEmptyView(null);
				llEmpty.setVisibility(View.GONE);
			}
			mTrophyAdapter = new TrophyAdapter(this, mUserId, gogoAdapterListener);
			// If no view exists yet, onCreateView attaches this adapter through
			// grid.setAdapter(mTrophyAdapter).
			if (grid != null) {
				grid.setAdapter(mTrophyAdapter);
			}
		}
	}
	
	@Override
	public void scrollToTop() {
		if (grid != null) {
			grid.smoothScrollToPosition(0, 0);
		}
	}
}
