/*
 * Fragment form of the same followers, following or likers list, built to keep its data across
 * rotation. newInstance and getIntent carry the followers flag, user id and user name; onCreate
 * reads them back and builds the FriendsEndlessAdapter once. Because the instance is retained,
 * each later onCreateView reattaches that same adapter to a new ListView and activity, and picks
 * the empty-state view from the connectivity at that moment.
 */
package com.zalreza.gogodroid.friendslist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.findfriends.FindFriendsListFragment;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.network.NetworkConnectivity;

public class FriendsListFragment extends GogoFragment {

	
	private static final String ARG_ITEM_ID = "itemId";
	private static final String ARG_ITEM_TYPE = "itemType";
	private static final String ARG_FOLLOWERS = "followers";
	private static final String ARG_USER_ID = "userId";
	private static final String ARG_USER_NAME = "userName";
	private String userId = null;
	private String userName = null;
	boolean followers = false;
	private String itemId = null;
	private String itemType = null;
	private FriendsEndlessAdapter friendsEndlessAdapter;

	
	/**
	 * Puts no item id or type, so the returned fragment shows a user list, never likers.
	 */
	public static FriendsListFragment newInstance (boolean followers, String userId, String userName) {
		Bundle args = new Bundle();
		args.putBoolean(ARG_FOLLOWERS, followers);
		args.putString(ARG_USER_ID, userId);
		args.putString(ARG_USER_NAME, userName);
		     
		FriendsListFragment fragment = new FriendsListFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Uses the same keys onCreate reads, plus previous_screen; the title uses following_title, not
	 * the activity's following string.
	 */
	public static Intent getIntent(Context context, boolean followers, String userId, String name) {
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, FriendsListFragment.class)
		.setTitle(followers ? R.string.followers : R.string.following_title).create();
		
		intent.putExtra(ARG_FOLLOWERS, followers);
		intent.putExtra(ARG_USER_ID, userId);
		intent.putExtra(ARG_USER_NAME, name);
		intent.putExtra("previous_screen", "profile");
		
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		
		// Without arguments every field keeps its default, so the adapter is built for a null
		// userId with followers false.
		if (args != null) {
			followers = args.getBoolean(ARG_FOLLOWERS, false);
			userId = args.getString(ARG_USER_ID);
			userName = args.getString(ARG_USER_NAME);
			itemId = args.getString(ARG_ITEM_ID);
			itemType = args.getString(ARG_ITEM_TYPE);
		}
		
		Activity context = getActivity();
		
		AQuery aq = new AQuery(context);
		
		// A null itemId gives the user list for userId and followers; otherwise the likers list
		// for itemId and itemType.
		if (itemId == null) {
			friendsEndlessAdapter = new FriendsEndlessAdapter(context, aq, userId, followers);
		}
		else {
			friendsEndlessAdapter = new FriendsEndlessAdapter(context, aq, itemId, itemType);
		}
		
		setRetainInstance(true); // keep the data for screen rotation
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.friends_list_fragment, container, false);
		
		ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		// Connectivity is checked only here, so the no-connection view stays the empty view until
		// the view is rebuilt, even after the network returns.
		if (!NetworkConnectivity.isConnected(getActivity())) {
			// when no Internet connection
			View vNoConnection = rootView.findViewById(R.id.friends_no_connection);
			listView.setEmptyView(vNoConnection);
		}
		else {
			listView.setEmptyView(rootView.findViewById(android.R.id.empty));
		}
		
		Button inviteFriendButton = (Button) rootView.findViewById(R.id.empty_friends_invite_button);
		
		// The retained adapter was built with the activity present at onCreate; after rotation
		// that activity is gone, so the current one is handed in before reattaching.
		friendsEndlessAdapter.setContext(getActivity());
		listView.setAdapter(friendsEndlessAdapter);
		
		if (itemId == null && !(ProfileManager.isCurrentUser(userId))) {
			TextView tvTitle = (TextView) rootView.findViewById(R.id.empty_friends_title);
			TextView tvDescription = (TextView) rootView.findViewById(R.id.empty_friends_description);
			tvDescription.setVisibility(View.GONE);
			inviteFriendButton.setVisibility(View.GONE);
			tvTitle.setText(followers ? getString(R.string.empty_friends_followers, userName) : getString(R.string.empty_friends_following, userName));
		}
		
		inviteFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getActivity() is read at click time, so the intent uses whichever activity hosts
				// the fragment then.
				Intent i = FindFriendsListFragment.newIntent(getActivity());
				startActivity(i);
			}
		});
		
		return rootView;
	}
}
