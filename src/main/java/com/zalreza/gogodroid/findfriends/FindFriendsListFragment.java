/*
 * Shows user-search results in a list whose fragment is retained across recreation. Searches
 * happen by launching FindFriendsSearchFragment for a result. That happens once when the view is
 * first created while online, and again whenever the search action-bar item is tapped. A returned
 * term goes to the endless adapter, which is refreshed and reattached. Cancelling with no term and
 * no results closes the activity. While attached, a broadcast receiver applies follow-status
 * changes sent with INTENT_UPDATE_FOLLOW_STATUS to the matching row.
 */
package com.zalreza.gogodroid.findfriends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.network.NetworkConnectivity;

public class FindFriendsListFragment extends Fragment
{
	public static final String INTENT_UPDATE_FOLLOW_STATUS = "com.zalreza.gogodroid.findfriends.findfriendslistactivity.updatefollowstatus";
	
	/**
	 * Extras of the follow-status broadcast: a user id string and a boolean follow state.
	 */
	public static final String INTENT_UPDATE_FOLLOW_STATUS_USERID = "userid";
	public static final String INTENT_UPDATE_FOLLOW_STATUS_STATE = "state";
	
	private static final int FFLISTMENU_GROUP = 1000;
	private static final int FFLISTMENU_SEARCH = 1001;
	
	private boolean bInitializing = true;
	private String mSearchTerm = "";
	private View vNoConnection = null;
	private ListView lvFriends = null;
	private LinearLayout llEmpty = null;
	
	public static Intent newIntent(Context parent) {
		SimpleFragmentActivity.IntentBuilder ib = new SimpleFragmentActivity.IntentBuilder(parent, FindFriendsListFragment.class).setTitle(R.string.find_zalreza_user);
		
		return ib.create();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps ffAdapter, mSearchTerm and bInitializing across activity
		// recreation, so results survive and the search screen is not reopened.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		
		ffAdapter = new FindFriendsEndlessAdapter();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.find_friends_list_fragment, container, false);
		vNoConnection = rootView.findViewById(R.id.find_friends_no_connection);
		lvFriends = (ListView) rootView.findViewById(R.id.find_friends_list);
		llEmpty = (LinearLayout) rootView.findViewById(R.id.find_friends_list_empty);
		
		// Offline, the no-connection view shows and the empty layout is hidden.
		if (NetworkConnectivity.isConnected(getActivity())) {
			vNoConnection.setVisibility(View.GONE);
			lvFriends.setVisibility(View.VISIBLE);
		} else {
			vNoConnection.setVisibility(View.VISIBLE);
			llEmpty.setVisibility(View.GONE);
		}
		
		FragmentActivity activity = getActivity();
		ffAdapter.setContext(activity);
		lvFriends.setAdapter(ffAdapter);
		// The empty view is wired only when online, so offline llEmpty stays hidden.
		if (NetworkConnectivity.isConnected(getActivity()))
			lvFriends.setEmptyView(llEmpty);
		
		return rootView;
	}
	
	 @Override
	   public void onViewCreated(View view, Bundle savedInstanceState) {
	      // The search screen opens automatically at most once; offline it is skipped, but the
	      // flag still clears.
	      if (bInitializing) {
	    	 if (NetworkConnectivity.isConnected(getActivity())) {
		    	 Intent intentSearchFriends = FindFriendsSearchFragment.newIntent(getActivity(), null);
		         startActivityForResult(intentSearchFriends, REQUEST_ACTIVITY_FFSEARCH);
	    	 }
	    	 
	         bInitializing = false;
	      }
	      super.onViewCreated(view, savedInstanceState);
	   }
		
		/**
		 * Marks results coming back from the search screen in onActivityResult.
		 */
		private static final int REQUEST_ACTIVITY_FFSEARCH = 4004;
		
		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			// Registered on attach and unregistered on detach, so follow updates arrive only while
			// the fragment is attached.
			context.registerReceiver(mFollowStatusReceiver, new IntentFilter(INTENT_UPDATE_FOLLOW_STATUS));
		}
		
		@Override
		public void onDetach() {
			Activity activity = getActivity();
			activity.unregisterReceiver(mFollowStatusReceiver);
			super.onDetach();
		}
		
		FindFriendsEndlessAdapter ffAdapter = null;
		
	 private BroadcastReceiver mFollowStatusReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String strUserId = intent.getStringExtra(INTENT_UPDATE_FOLLOW_STATUS_USERID);
				// A broadcast without a state is read as not following; one without a user id is
				// ignored.
				boolean bFollowing = intent.getBooleanExtra(INTENT_UPDATE_FOLLOW_STATUS_STATE, false);
				
				if (strUserId != null && ffAdapter != null) {
					ffAdapter.setFollowStatus(strUserId, bFollowing);
				}
		}};

	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// An icon-only item with no title, always shown in the action bar.
		MenuItem share = menu.add(FFLISTMENU_GROUP, FFLISTMENU_SEARCH, 0, null);
		share.setIcon(R.drawable.ab_search_ic);
		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == FFLISTMENU_SEARCH) {
			 Intent intentSearchFriends = FindFriendsSearchFragment.newIntent(getActivity(), mSearchTerm);
		        startActivityForResult(intentSearchFriends, REQUEST_ACTIVITY_FFSEARCH);
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_ACTIVITY_FFSEARCH) {
			if (resultCode == Activity.RESULT_OK) {
				if (ffAdapter != null) {
					// The chosen term comes back in the "search_term" extra. It is kept so the
					// next search screen opens with it.
					mSearchTerm = data.getStringExtra("search_term");
					ffAdapter.setSearchTerm(mSearchTerm);
					ffAdapter.refresh();
		 			// The adapter is set again after refresh so the list starts over from the new
		 			// search.
		 			lvFriends.setAdapter(ffAdapter);
				}			
			} else if (resultCode == Activity.RESULT_CANCELED) {
				int numResults = ffAdapter.getCount();
				
				// Cancelling with no term and an empty list, as when the first automatic search is
				// dismissed, leaves nothing to show, so the activity closes.
				if (StringUtils.isNullOrBlank(mSearchTerm)&& numResults == 0) {
					FragmentActivity activity = getActivity();
					activity.finish();
				}
			}
		}
	}
	

}
