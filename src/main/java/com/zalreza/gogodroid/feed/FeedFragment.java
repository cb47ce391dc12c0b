/*
 * Shows a postcard feed in a ListView backed by a FeedEndlessAdapter, in one of several modes: a
 * trending region, the user's own or another user's profile, global, or friends. Factory methods
 * pack the mode, user, place and region into arguments. onCreate reads them, derives the
 * location-search type and builds the adapter. onCreateView binds that adapter to fresh views and
 * sets the header and empty view for the mode. Tapping the header opens a location search dialog.
 * Its result, handled in onActivityResult, switches mode and region, sometimes after a dashboard
 * lookup by coordinates, and then refreshes the adapter. API errors set bFeedError and swap the
 * list's empty view for the error layout.
 */
package com.zalreza.gogodroid.feed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.activitytab.LocationSearchAdapter;
import com.zalreza.gogodroid.activitytab.LocationSearchDialogFragment;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.writereview.ReviewHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoLocationListener;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoTabFragment;
import com.zalreza.utilities.ui.GogoAdapterListener;

import org.json.JSONObject;

public class FeedFragment extends GogoTabFragment {
	public static final String FRAGMENT_TAG = "FEED";
	protected FeedEndlessAdapter adapter = null;
	protected View inflatedView = null;
	protected ListView listView = null;
	protected RelativeLayout rlError = null;
	protected RelativeLayout rlEmpty = null;
	public static final int FEEDTYPE_TRENDING = 0;
	public static final int FEEDTYPE_MYPROFILE = 1;
	public static final int FEEDTYPE_USERPROFILE = 2;
	public static final int FEEDTYPE_GLOBALTRENDING = 3;
	public static final int FEEDTYPE_FRIENDS = 4;
	public static final int FEEDTYPE_MOMENT = 8;
	public static final int SOURCE_NONFEED = 9;
	public static final String FIRST_POSTCARD_IMAGE = "image";

	private static final String ARG_FEED_TYPE = "feedType";
	private static final String ARG_NETWORK = "networkFeed";
	private static final String ARG_USER_ID = "userId";
	private static final String ARG_PLACE = "placeName";
	private static final String ARG_REGION = "regionId";

	/**
	 * Mode used when the fragment has no arguments.
	 */
	int mFeedType = FEEDTYPE_GLOBALTRENDING;
	private boolean mNetworkFeed = false;
	private TextView mLocationPrefix;
	private TextView mLocation;
	private BroadcastReceiver mUpdateReviewReceiver;
	private String mUserId = null;
	private String mUserName = null;
	String mPlaceName = null;
	String mRegionId = null;
	/**
	 * Passed to the location search dialog and compared with the selected type to tell whether the
	 * user picked something new.
	 */
	String mSearchType;
	/**
	 * Remembers an API error so a view created afterwards in onCreateView still shows the error
	 * layout.
	 */
	boolean bFeedError = false;
	/**
	 * True only while onActivityResult waits for the menu activity to supply a current location;
	 * gogoLocationListener acts only when it is set.
	 */
	boolean bWaitingForLocation = false;
	/**
	 * Bound to the looper of the thread that constructs the fragment; onAPIError posts through it
	 * so the empty-view swap runs on that thread.
	 */
	Handler mHandler = new Handler();

	public static FeedFragment newInstance(int iFeedType, boolean networkFeed, String title) {
		return newInstance(iFeedType, networkFeed, title, null, null, null);
	}

	public static FeedFragment newTrendingInstance(String title, String placeName, String regionId) {
		return newInstance(FEEDTYPE_TRENDING, false, title, null, placeName, regionId);
	}

	/**
	 * Both profile modes use the network feed and carry the user id; only the mode differs, chosen
	 * by whether the id is the current user.
	 */
	public static FeedFragment newProfileInstance(String userId) {
		int iFeedType;
		if (ProfileManager.isCurrentUser(userId))
			iFeedType = FEEDTYPE_MYPROFILE;
		else
			iFeedType = FEEDTYPE_USERPROFILE;
		return newInstance(iFeedType, true, null, userId, null, null);
	}

	/**
	 * Optional values are stored only when non-null, so onCreate reads null for each one that was
	 * left out.
	 */
	private static FeedFragment newInstance(int iFeedType, boolean networkFeed, String title, String strUserId, String strPlace,
											String strRegion) {
		FeedFragment feedFragment = new FeedFragment();

		Bundle args = feedFragment.createBundleWithTitle(title);
		args.putInt(ARG_FEED_TYPE, iFeedType);
		args.putBoolean(ARG_NETWORK, networkFeed);
		if (strUserId != null)
			args.putString(ARG_USER_ID, strUserId);
		if (strPlace != null)
			args.putString(ARG_PLACE, strPlace);
		if (strRegion != null)
			args.putString(ARG_REGION, strRegion);
		feedFragment.setArguments(args);

		return feedFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment survives activity recreation, so the adapter and its receivers are kept;
		// the null check below builds the adapter at most once per instance.
		setRetainInstance(true);

		Bundle args = getArguments();
		if (args != null) {
			mFeedType = args.getInt(ARG_FEED_TYPE);
			mNetworkFeed = args.getBoolean(ARG_NETWORK);
			mUserId = args.getString(ARG_USER_ID);
			mPlaceName = args.getString(ARG_PLACE);
			mRegionId = args.getString(ARG_REGION);

			// Trending maps to "currentlocation" and friends to "friends"; every other mode,
			// including both profile modes, maps to "global".
			switch (mFeedType) {
				case FEEDTYPE_TRENDING:
					mSearchType = "currentlocation";
					break;
				case FEEDTYPE_FRIENDS:
					mSearchType = "friends";
					break;
				default:
					mSearchType = "global";
					break;
			}
		}


		if (adapter == null) {
			bFeedError = false;
			adapter = new FeedEndlessAdapter(getActivity(), mUserId, mNetworkFeed, mFeedType);
			adapter.setRegionId(mRegionId);
			// Only profile feeds attach a listener here; other modes get no data, end or error
			// callbacks from this fragment.
			if (mFeedType == FEEDTYPE_MYPROFILE || mFeedType == FEEDTYPE_USERPROFILE) {
				adapter.setListener(new GogoAdapterListener() {

					@Override
					public void onDataReady() {
						// Broadcasts the first postcard's image under the "image" extra once data
						// arrives; nothing is sent when the feed is empty, because getPostcardUrl
						// then returns null.
						String iImage = adapter.getPostcardUrl(0);
						if (iImage != null) {
							Intent intent = new Intent("com.zalreza.gogodroid.postcard_data_ready");
							intent.putExtra(FIRST_POSTCARD_IMAGE, iImage);
							GogoDroidApplication.getApp().sendBroadcast(intent);
						}

					}

					@Override
					public void noMoreData() {
					}

					@Override
					public void onAPIError() {
						// The flag is set before posting, so a view inflated later still picks up
						// the error in onCreateView.
						bFeedError = true;
						ShowErrorRunnable showErrorRunnable = new ShowErrorRunnable();
						mHandler.post(showErrorRunnable);
					}
				});
			}
			adapter.registerReceivers();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		final Activity activity = getActivity();
		// The adapter is kept across activities, so it gets the current activity each time a view
		// is built.
		adapter.setContext(activity);

		inflatedView = inflater.inflate(R.layout.feed, container, false);
		listView = (ListView) inflatedView.findViewById(R.id.feed_listview);
		rlError = (RelativeLayout) inflatedView.findViewById(R.id.feed_error);
		rlEmpty = (RelativeLayout) inflatedView.findViewById(R.id.feed_empty);
		mLocationPrefix = (TextView) inflatedView.findViewById(R.id.location_prefix);
		mLocation = (TextView) inflatedView.findViewById(R.id.location);
		View feedHeader = inflatedView.findViewById(R.id.feed_header);
		// Runs only after inflatedView, mLocationPrefix and mLocation are assigned, because it
		// reads all three.
		setLocationTitle();

		feedHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocationSearchDialogFragment dlg = LocationSearchDialogFragment.newInstance(mSearchType, 0, false);
				showDialogWithTarget(dlg, GogoGlobals.CHANGE_LOCATION_REQUEST);
			}
		});

		listView.setAdapter(adapter);
		// rlEmpty is the normal empty view; showErrorView and hideErrorView swap between it and
		// rlError.
		listView.setEmptyView(rlEmpty);
		createListEmptyView(activity);

        // Applies an error that arrived before this view existed.
        if (bFeedError)
            showErrorView();

        return inflatedView;
	}

	@Override
	public void registerReceivers() {
		super.registerReceivers();

		// A review-update broadcast reloads the feed only when it has no rows; a populated feed is
		// left as it is.
		mUpdateReviewReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent intent) {
				refreshIfEmpty();
			}
		};
		GogoDroidApplication.getApp().registerReceiver(mUpdateReviewReceiver, new IntentFilter("com.zalreza.gogodroid.update_review"));

	}

	@Override
	public void unregisterReceivers() {
		// The null check and reset let unregisterReceivers be called more than once without
		// unregistering twice.
		if (mUpdateReviewReceiver != null) {
			GogoDroidApplication.getApp().unregisterReceiver(mUpdateReviewReceiver);
			mUpdateReviewReceiver = null;
		}
	}

	@Override
	public void scrollToTop() {
		if (listView != null)
			listView.smoothScrollToPosition(0, 0);
	}

	/**
	 * Trending shows the prefix and the place name, profile modes hide the whole header, and
	 * friends and all other modes hide the prefix and show a fixed string.
	 */
	void setLocationTitle() {
		switch (mFeedType) {
			case FEEDTYPE_TRENDING:
				mLocationPrefix.setVisibility(View.VISIBLE);
				mLocation.setText(mPlaceName);
				break;
			case FEEDTYPE_MYPROFILE:
			case FEEDTYPE_USERPROFILE:
				inflatedView.findViewById(R.id.feed_header).setVisibility(View.GONE);
				break;
			case FEEDTYPE_FRIENDS:
				mLocationPrefix.setVisibility(View.GONE);
				mLocation.setText(R.string.friends_tab_title);
				break;
			default:
				mLocationPrefix.setVisibility(View.GONE);
				mLocation.setText(R.string.featured_feed);
			break;
		}
	}

	private void createListEmptyView(final Activity activity) {
		TextView tvTitle = (TextView) inflatedView.findViewById(R.id.empty_feed_title);
		TextView tvDescription = (TextView) inflatedView.findViewById(R.id.empty_feed_description);
		Button button = (Button) inflatedView.findViewById(R.id.empty_feed_button);
		// The button always gets the postcard listener; the friends and global empty views hide
		// it.
		button.setOnClickListener(createPostcardClickListener);

		// The other-user profile mode and any unlisted mode fall through to the default empty
		// view.
		switch (mFeedType) {
			case FEEDTYPE_MYPROFILE:
				createProfileEmptyView(activity, tvTitle, tvDescription);
				break;

			case FEEDTYPE_TRENDING:
				createTrendingEmptyView(activity, tvTitle, tvDescription);
				break;

			case FEEDTYPE_GLOBALTRENDING:
			case FEEDTYPE_FRIENDS:
				createFriendsEmptyView(tvTitle, tvDescription, button);
				break;

			default:
				createDefaultEmptyView(activity, tvTitle, tvDescription);
				break;
		}
	}

	private void createProfileEmptyView(final Activity activity, TextView tvTitle, TextView tvDescription) {
		tvTitle.setText(getString(R.string.empty_my_profile_feed_title));
		tvDescription.setText(getString(R.string.empty_my_profile_feed_description));
		tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(activity, R.drawable.empty_profile_feed), null, null);
	}

	private void createTrendingEmptyView(final Activity activity, TextView tvTitle, TextView tvDescription) {
		// Without a place name, the title keeps the text from the layout; the description reuses
		// the profile description string.
		if (mPlaceName != null)
			tvTitle.setText(getString(R.string.empty_trending_title, mPlaceName));
		tvDescription.setText(getString(R.string.empty_my_profile_feed_description));
		tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(activity, R.drawable.empty_trending_ic), null, null);
	}

	private void createFriendsEmptyView(TextView tvTitle, TextView tvDescription, Button button) {
		tvTitle.setText(getString(R.string.empty_feed_friends_message));
		tvDescription.setVisibility(View.GONE);
		button.setVisibility(View.GONE);
		tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.empty_trending_ic), null, null);
		tvTitle.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.drawable_padding_of_feed_friends_empty_view));
		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
		// The layout params are changed in place and set again so the view picks up the new bottom
		// margin.
		layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_margin_of_feed_friends_empty_view);
		tvTitle.setLayoutParams(layoutParams);
	}

	private void createDefaultEmptyView(final Activity activity, TextView tvTitle, TextView tvDescription) {
		// An empty string replaces a null name so the formatted title never contains the text
		// "null".
		tvTitle.setText(getString(R.string.empty_user_feed_title, mUserName != null ? mUserName : ""));
		tvDescription.setText(getString(R.string.empty_user_feed_description));
		tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(activity, R.drawable.empty_profile_feed), null, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		adapter.restartAppending();

	}

	@Override
	public void onDestroy() {
		if (isHidden())
			resetOrientation();
		// Releases the adapter receivers registered once in onCreate.
		adapter.unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 101:
				case GogoGlobals.GENERIC_SIGNIN_REQUEST:
					// Request 101 and a successful sign-in both continue into the postcard flow
					// from the feed.
					ReviewHelper.startPostcard(FeedFragment.this, "feed");
					break;
				case GogoGlobals.CHANGE_LOCATION_REQUEST:
					bWaitingForLocation = false;
					JSONObject jsonObj = JsonUtils.createJSONObject(data
							.getStringExtra("selectedObject"));
					String strType = JsonUtils.getJSONString(jsonObj, "type");
					// Kept so the region after the switch can be compared with the one before it.
					String oldRegionId = mRegionId;

					switch (strType) {
						case "global":
							mFeedType = FEEDTYPE_GLOBALTRENDING;
							mRegionId = null;
							break;
						case "friends":
							mFeedType = FEEDTYPE_FRIENDS;
							mRegionId = null;
							break;
						case "currentlocation":
						case "homecity":
						case "cityguide":
							String strRegionId = JsonUtils.getJSONString(jsonObj, "region_id");
							String strPlaceName = JsonUtils.getJSONString(jsonObj, "travel_unit");
							// If the region or place name is missing, the region is found from
							// coordinates. With a known location, the dashboard request's callback
							// finishes the switch. For "currentlocation" with no location, the
							// menu activity is asked for one and gogoLocationListener continues.
							// Every path returns, because the refresh happens later or not at all.
							if (strRegionId == null || strPlaceName == null) {
								Location loc = LocationSearchAdapter.getLocationForType(strType);
								if (loc != null) {
									// First find region using lat and long
									mFeedType = FEEDTYPE_TRENDING;
									mSearchType = strType;
									ZalrezaAPI.getInstance().getDashboard(new AQuery(getContext()), null, loc.getLatitude(), loc.getLongitude(), dashboardCallback);
								} else if (strType.equals("currentlocation")) {
									Activity activity = getActivity();
									if (activity instanceof ZalrezaMenuActivity) {
										bWaitingForLocation = true;
										ZalrezaMenuActivity ggbMenuActivity = (ZalrezaMenuActivity) activity;
										ggbMenuActivity.upsellCurrentLocation(gogoLocationListener);
									}
								}
								return;
							}
							mRegionId = strRegionId;
							mPlaceName = strPlaceName;
							mFeedType = FEEDTYPE_TRENDING;
							break;
						// Any other type is a specific searched place: its "id" is taken as the
						// region at once, then its lat/lng go to the dashboard, whose callback
						// overwrites the region and place name and refreshes.
						default:
							mFeedType = FEEDTYPE_TRENDING;
							mRegionId = JsonUtils.getJSONString(jsonObj, "id");
							double lat = JsonUtils.getJSONDouble(jsonObj, "lat");
							double lng = JsonUtils.getJSONDouble(jsonObj, "lng");
							mSearchType = strType;
							ZalrezaAPI.getInstance().getDashboard(new AQuery(getContext()), null, lat, lng, dashboardCallback);
							return;
					}

					//Check if something changed
					if (strType.equals(mSearchType) && StringUtils.stringsEqual(oldRegionId, mRegionId))
						break;

					mSearchType = strType;
					// The adapter's type and region are updated before the title and the refresh,
					// so the reload uses the new mode.
					adapter.changeType(mFeedType);
					adapter.setRegionId(mRegionId);
					setLocationTitle();
					refreshAdapter();
					break;
				default:
					super.onActivityResult(requestCode, resultCode, data);
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The swap shows only while the list has no items, because setEmptyView affects the empty
	 * state only.
	 */
	void showErrorView() {
		if (listView != null)
			listView.setEmptyView(rlError);
	}

	private void hideErrorView() {
		if (listView != null)
			listView.setEmptyView(rlEmpty);
	}

	AjaxCallback<JSONObject> dashboardCallback = new AjaxCallback<JSONObject>() {
		@Override
		public void callback(String url, JSONObject jobj, AjaxStatus status) {
			// Responses other than 200 leave the adapter, title and region untouched.
			if (status.getCode() == 200) {
				JSONObject result = ZalrezaAPI.getResult(jobj);
				JSONObject jsonSplashboard = JsonUtils.getJSONObject(result, "splashboard");
				// The splashboard's id and travel_unit become the region and place shown in the
				// trending title.
				mRegionId = JsonUtils.getJSONString(jsonSplashboard, "id");
				mPlaceName = JsonUtils.getJSONString(jsonSplashboard, "travel_unit");
				adapter.changeType(mFeedType);
				adapter.setRegionId(mRegionId);
				setLocationTitle();
				refreshAdapter();
			}
		}
	};


	private View.OnClickListener createPostcardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			ReviewHelper.startPostcard(FeedFragment.this, "feed");
		}
	};

	/**
	 * refreshAdapter passes the new region to the adapter before reloading.
	 */
	public void setRegionAndRefresh(String strRegionId) {
		mRegionId = strRegionId;
		refreshAdapter();
	}

	public void refreshAdapter() {
        // Clears the error state and restores the normal empty view before the reload, so a new
        // failure can set it again.
        bFeedError = false;
        hideErrorView();
		if (adapter != null) {
			adapter.setRegionId(mRegionId);
			adapter.refresh();
		}
	}

	/**
	 * Used by the review-update receiver to reload only an empty feed.
	 */
	public void refreshIfEmpty() {
		if (adapter != null && adapter.getCount() == 0) {
			refreshAdapter();
		}
	}

	public FeedEndlessAdapter getAdapter() {
		return adapter;
	}

	private GogoLocationListener gogoLocationListener = new GogoLocationListener() {
		@Override
		public void currentLocationAvailable() {
			// Clearing the flag first means one location request triggers one dashboard lookup,
			// and only if onActivityResult asked for it.
			if (bWaitingForLocation) {
				bWaitingForLocation = false;
				// We have a current location
				GogoDroidApplication app = GogoDroidApplication.getApp();
				Location loc = app.mCurrentLocation;

				// First find region using lat and long
				mFeedType = FEEDTYPE_TRENDING;
				mSearchType = "currentlocation";
				ZalrezaAPI.getInstance().getDashboard(new AQuery(getContext()), null, loc.getLatitude(), loc.getLongitude(), dashboardCallback);
			}
		}
	};

	@Override
	protected void onNewScreenView() {
		if (isAdded()) {
			// FEEDTYPE_MOMENT and any unlisted mode send an empty screen name.
			String strFeedType = "";
			switch (mFeedType) {
				case FEEDTYPE_GLOBALTRENDING:
					strFeedType = "global photos feed";
					break;
				case FEEDTYPE_FRIENDS:
					strFeedType = "network photos feed";
					break;
				case FEEDTYPE_USERPROFILE:
				case FEEDTYPE_MYPROFILE:
					strFeedType = "profile feed";
					break;
				case FEEDTYPE_TRENDING:
					strFeedType = "region photos feed";
					break;
			}
			MixPanelHelper.sendScreenView(strFeedType, null, false, mRegionId, null, mUserId);
		}
	}

	/**
	 * Posted through mHandler from onAPIError so the empty-view swap runs on the handler's thread.
	 */
	private class ShowErrorRunnable implements Runnable {
		@Override
		public void run() {
			showErrorView();
		}
	}

}
