/*
 * Hosts three tabs for one user (levels, badges and trophies) and keeps them in step with
 * broadcasts. createTabbedAdapter builds the three child fragments from the inherited mUserId and
 * mUserName. onAttach registers two receivers on the attaching context, and onDetach unregisters
 * them. A review update refreshes the levels tab, and a user-info broadcast fills in a missing
 * user id from the profile and pushes it to all three tabs. The about menu item opens a localized
 * web page chosen by the current tab.
 */
package com.zalreza.gogodroid.achievements;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.TabFragmentPagerAdapter;
import com.zalreza.utilities.app.TranslucentTabbedFragment;
import com.zalreza.utilities.app.WebViewFragment;

public class TabbedAchFragment extends TranslucentTabbedFragment {

	private static final String TAG = "TabbedArcFrag";
	
	/**
	 * These indices match the order in which createTabbedAdapter adds the tabs, so reordering one
	 * requires reordering the other.
	 */
	public static final int TAB_LEVELS = 0;
	public static final int TAB_BADGES = 1;
	public static final int TAB_TROPHIES = 2;
	
	
	/**
	 * Delegates to the inherited newIntent with the achievements title, the theme and the starting
	 * tab.
	 */
	public static Intent createTabbedAchIntent(final Context context, final int themeId, int initialTab, String strUserId, String strUserName, String strRegionId, String strRegionName)
	{	
		return newIntent(TabbedAchFragment.class, context, R.string.title_activity_achievements, themeId, initialTab, strUserId, strUserName, strRegionId, strRegionName);	
	}

	public static TabbedAchFragment newInstance(int initialTab, String strUserId, String strUserName, String strRegionId, String strRegionName) {
		
		Bundle args = createFragmentBundle(initialTab, strUserId, strUserName, strRegionId, strRegionName);
		
		TabbedAchFragment fragment = new TabbedAchFragment();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Kept so the receivers can call into the tabs. They are assigned only in createTabbedAdapter,
	 * and the receivers rely on that having run before a broadcast arrives.
	 */
	ExpertiseFragment mExpertiseFragment = null;
	BadgesFragment mBadgesFragment = null;
	TrophyFragment mTrophyFragment = null;

	private UpdateReviewReceiver updateReviewReceiver = null;
	private UserInfoReceiver userInfoReceiver = null;
   
    @Override
    protected TabFragmentPagerAdapter createTabbedAdapter(FragmentManager fm)
    {
    	
    	// Turning on the options menu here makes onCreateOptionsMenu get called to add the about
    	// item.
    	setHasOptionsMenu(true);

        mExpertiseFragment = ExpertiseFragment.newInstance(this.getString(R.string.levels), mUserId, mUserName);
        mBadgesFragment = BadgesFragment.newInstance(this.getString(R.string.badges), mUserId);
        mTrophyFragment = TrophyFragment.newInstance(this.getString(R.string.trophies), mUserId, mUserName);
		
        TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(fm);
        adapter.addTabFragment(mExpertiseFragment);
        adapter.addTabFragment(mBadgesFragment);
        adapter.addTabFragment(mTrophyFragment);
		
		return adapter;
    }

	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// onOptionsItemSelected matches on this MENU_ABOUT id, and the item is always shown as an
		// action.
		MenuItem info = menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_ABOUT, 0, null);
		info.setIcon(R.drawable.ab_info_ic);
		info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		info.setTitle(R.string.about);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;
		if (item.getItemId() == GogoGlobals.MENU_ABOUT) {

			final int iCurrentTab = this.getCurrentTab();
			MixPanelHelper.sendMixpanelAction("Mobile Achievements", "about");

			String strWebPath = null;

			// A tab index outside 0 to 2 leaves strWebPath null, and that null is what gets passed
			// to getLocalizedPath.
			switch (iCurrentTab) {
			case TAB_LEVELS:
				strWebPath = ZalrezaAPI.ABOUT_LEVELS_PATH;
				break;

			case TAB_BADGES:
				strWebPath = ZalrezaAPI.ABOUT_BADGES_PATH;
				break;

			case TAB_TROPHIES:
				strWebPath = ZalrezaAPI.ABOUT_TROPHIES_PATH;
				break;

			}

			String strTitle = getString(R.string.about_achievements);
			Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(),
					ZalrezaAPI.getLocalizedPath(strWebPath), "about", strTitle);
			startActivity(intent);

			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	

	@Override
	public void onAttach(final Context context) {

		IntentFilter intentFilterReview = new IntentFilter(
				"com.zalreza.gogodroid.update_review");
		updateReviewReceiver = new UpdateReviewReceiver();

		// Each attach registers new receiver objects on the attaching context, before
		// super.onAttach runs.
		context.registerReceiver(updateReviewReceiver, intentFilterReview);
		
		userInfoReceiver = new UserInfoReceiver();
		context.registerReceiver(userInfoReceiver, new IntentFilter("com.zalreza.gogodroid.user_info_received"));
		
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		
		// Unregisters through getTopActivity. Failures are logged at debug level, and in that case
		// the field keeps its receiver.
		Activity activity = getTopActivity();
		
		if (updateReviewReceiver != null) {
			try {
				activity.unregisterReceiver(updateReviewReceiver);
				updateReviewReceiver = null;
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		
		if(userInfoReceiver != null) {
			try {
				activity.unregisterReceiver(userInfoReceiver);
				userInfoReceiver = null;
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		
		super.onDetach();
	}
	
	final class UserInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			// Acts only while the id is missing, so once it is set, later broadcasts are ignored.
			// ExpertiseFragment reloads on onUserUpdate only when the id differs from its own.
			if (StringUtils.isNullOrBlank(mUserId))
			{
				UserItem user = ProfileManager.getUserItem();
				mUserId = user.getId();
				mUserName = user.getFullName();

				mExpertiseFragment.onUserUpdate(mUserId, mUserName);
				mBadgesFragment.onUserUpdate(mUserId, mUserName);
				mTrophyFragment.onUserUpdate(mUserId, mUserName);
			}

		}
	}
	
	
	class UpdateReviewReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A review update refreshes only the levels tab; badges and trophies are left as they
			// are.
			mExpertiseFragment.onUpdateTab();
		}
	}
}
