/*
 * Hosts two LikesFragment tabs, postcards and reviews, for one user, and fills both from a single
 * API request. newIntent puts the user id and name in intent extras and newInstance puts them in
 * the arguments, under the same keys. parseInitialArgs reads them from the arguments,
 * createTabbedAdapter hands them to both tabs, and onViewCreated posts the request. likersCallback
 * splits the result on feels_type: "postcard" entries go to one tab and all others to the other,
 * and on a non-200 reply both tabs show their error view.
 */
package com.zalreza.gogodroid.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoTabbedFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.app.TabFragmentPagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Tabbed fragment showing the likes a user received, split into
 * postcard likes and review likes.
 */
public class TabbedLikesFragment extends GogoTabbedFragment
{
	/**
	 * These indices match the order in which createTabbedAdapter adds the tabs, postcards first.
	 */
	public static final int TAB_POSTCARDS = 0;
	public static final int TAB_REVIEWS = 1;

	public final static String USER_ID = "userId";
	public final static String USER_NAME = "userName";

	private String mUserId = null;
	private String mUserName = null;

	LikesFragment lfPostcards = null;
	LikesFragment lfReviews = null;

	public static Intent newIntent(Context context, String userId, String userName)
	{
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, TabbedLikesFragment.class).setTitle(
				R.string.title_activity_likes_received)
				.setTheme(R.style.GogoDroid_Tabbed)
				.create();
		intent.putExtra(TabbedLikesFragment.USER_ID, userId);
		intent.putExtra(TabbedLikesFragment.USER_NAME, userName);
		return intent;
	}

	public static TabbedLikesFragment newInstance(String userId, String userName)
	{
		Bundle args = new Bundle();
		args.putString(TabbedLikesFragment.USER_ID, userId);
		args.putString(TabbedLikesFragment.USER_NAME, userName);
		TabbedLikesFragment fragment = new TabbedLikesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Bound to the activity and captured by the posted runnable that sends the request.
		final AQuery aq = new AQuery(getActivity());
		// The reply goes to the tab pages, which the pager makes on its first layout: the request
		// is sent after it. It needs mUserId, which onCreate parsed from the arguments.
		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				ZalrezaAPI.getInstance().getLikersForUser(aq, mUserId, likersCallback);
			}
		});
	}

	@Override
	protected void parseInitialArgs()
	{
		super.parseInitialArgs();
		Bundle bundle = getArguments();
		mUserId = bundle.getString(TabbedLikesFragment.USER_ID);
		mUserName = bundle.getString(TabbedLikesFragment.USER_NAME);
		// The screen always opens on the postcards tab.
		mInitialTab = TAB_POSTCARDS;

	}

	@Override
	protected void onNewScreenView()
	{
		MixPanelHelper.sendScreenView("profile likes", null, false, null, null, mUserId);
	}

	@Override
	protected TabFragmentPagerAdapter createTabbedAdapter(FragmentManager fm)
	{
		String strPostcards = getString(R.string.postcards);
		// Each tab is set up through setters before it is added; LikesFragment reads the user info
		// when it is created.
		lfPostcards = new LikesFragment();
		lfPostcards.setLikesType(LikesFragment.LIKESTYPE_POSTCARDS);
		lfPostcards.setTitle(strPostcards);
		lfPostcards.setUserInfo(mUserId, mUserName);

		String strReviews = getString(R.string.reviews);
		lfReviews = new LikesFragment();
		lfReviews.setLikesType(LikesFragment.LIKESTYPE_REVIEWS);
		lfReviews.setTitle(strReviews);
		lfReviews.setUserInfo(mUserId, mUserName);

		TabFragmentPagerAdapter adapterLikes = new TabFragmentPagerAdapter(fm);
		adapterLikes.addTabFragment(lfPostcards);
		adapterLikes.addTabFragment(lfReviews);

		return adapterLikes;
	}

	/**
	 * AjaxCallback for the api
	 */
	private AjaxCallback<JSONObject> likersCallback = new AjaxCallback<JSONObject>()
	{
		@Override
		public void callback(String url, JSONObject object, AjaxStatus status)
		{
			//get the likers for the respective tabs
			if (status.getCode() == 200)
			{
				// Entries that are not objects are skipped. For example, entries typed postcard,
				// review and Postcard give two postcard likers and one review liker.
				JSONArray jsonLikers = JsonUtils.getJSONArray(object, "result");
				JSONArray jsonPostcardLikers = new JSONArray();
				JSONArray jsonReviewLikers = new JSONArray();
				int iNumLikers = jsonLikers.length();
				for (int i=0;i<iNumLikers;i++)
				{
					JSONObject jsonLiker = JsonUtils.getJSONObject(jsonLikers, i);
					if (jsonLiker != null)
					{
						if (JsonUtils.getJSONString(jsonLiker, "feels_type").equalsIgnoreCase("postcard"))
							jsonPostcardLikers.put(jsonLiker);
						else
							jsonReviewLikers.put(jsonLiker);
					}
				}
				// setLikers touches each tab's views, so it relies on the pager having built both
				// pages before the reply arrives.
				lfPostcards.setLikers(jsonPostcardLikers);
				lfReviews.setLikers(jsonReviewLikers);
			}
			else
			{
				// One request feeds both tabs, so a single failure marks both of them as errored.
				lfPostcards.showError(true);
				lfReviews.showError(true);
			}
		}
	};

}
