/*
 * Shows one list of users: either those who liked a given item, or the followers or followed users
 * of a given user, chosen from the launching intent's extras. onCreate reads the extras, sets the
 * action bar title, gives the list a FriendsEndlessAdapter and rewrites the empty-state view when
 * the list is someone else's. onResume logs a screen view unless the activity was recreated from
 * saved state.
 */
package com.zalreza.gogodroid.friendslist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.findfriends.FindFriendsListFragment;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoActivity;

public class FriendsListActivity extends GogoActivity {
	
	private static final String ITEM_ID_EXTRA = "itemId";
	private static final String ITEM_TYPE_EXTRA = "itemType";
	private static final String FOLLOWERS_EXTRA = "followers";
	private static final String USER_ID_EXTRA = "userId";
	public static final String REVIEW_ITEM_TYPE = "Review";
	
	/**
	 * True when this instance was rebuilt from saved state, for example after rotation; it then
	 * stays true for the instance's whole life, so no resume of that instance sends a screen view.
	 */
	private boolean bRotated = false;
	private String userId = null;
	boolean followers = false;
	private String itemId = null;
	
	/**
	 * Sets only the item extras, never userId or followers, so onCreate takes the likers path
	 * whenever itemId is non-null; with a null itemId it would build a user list for a null
	 * userId.
	 */
	public static void startActivityWithItem(String itemId, String itemType, Context context) {
		Intent i = new Intent(context, FriendsListActivity.class);
		i.putExtra(ITEM_ID_EXTRA, itemId);
		i.putExtra(ITEM_TYPE_EXTRA, itemType);
		i.putExtra("previous_screen", "feed");
		context.startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_list);
		ListView listView = (ListView)findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		
		bRotated = (savedInstanceState != null) ? true : false;

		AQuery aq = new AQuery(this);
		
		Button inviteFriendButton = (Button) findViewById(R.id.empty_friends_invite_button);
		
		// With no extras at all, no adapter is set and the invite button keeps its layout
		// visibility, but it still gets its click listener below.
		if (getIntent().getExtras() != null) {
			userId = getIntent().getExtras().getString(USER_ID_EXTRA);
			itemId = getIntent().getExtras().getString(ITEM_ID_EXTRA);
			String itemType = getIntent().getExtras().getString(ITEM_TYPE_EXTRA);
			followers = getIntent().getExtras().getBoolean(FOLLOWERS_EXTRA);
			// A non-null itemId outranks the followers flag, picking both the title and the
			// adapter constructor.
			boolean bLikersList = itemId != null;
			
			ActionBar ab = getSupportActionBar();
			if (ab != null)
			{
				ab.setTitle(bLikersList ? R.string.who_liked_it : followers ? R.string.followers : R.string.following);
			}
			
			FriendsEndlessAdapter friendsEndlessAdapter;
			
			if (bLikersList)
			{
				friendsEndlessAdapter = new FriendsEndlessAdapter(this, aq, itemId, itemType);
			}
			else
			{
				friendsEndlessAdapter = new FriendsEndlessAdapter(this, aq, userId, followers);
			}
			
			listView.setAdapter(friendsEndlessAdapter);
			
			// On another user's list the invite prompt is hidden and the empty title names that
			// user; if the userName extra is absent, null is passed to the format string.
			if (!bLikersList && !ProfileManager.isCurrentUser(userId))
			{
				String userName = getIntent().getExtras().getString("userName");
					
				TextView tvTitle = (TextView) findViewById(R.id.empty_friends_title);
				TextView tvDescription = (TextView) findViewById(R.id.empty_friends_description);
				tvDescription.setVisibility(View.GONE);
				inviteFriendButton.setVisibility(View.GONE);
				tvTitle.setText(followers ? getString(R.string.empty_friends_followers, userName) : getString(R.string.empty_friends_following, userName));
			}
		}
			
		inviteFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = FindFriendsListFragment.newIntent(FriendsListActivity.this);
				startActivity(i);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		sendMixpanelScreenView();
	}
	
	/**
	 * A fresh instance logs again on every resume, for example when coming back from the invite
	 * screen; the screen name depends only on whether itemId was set.
	 */
	private void sendMixpanelScreenView() {
		if (!bRotated) {
			if (itemId != null ) {
				MixPanelHelper.sendScreenView("who liked this?", null, false, null, null, userId);
			} else {
				MixPanelHelper.sendScreenView("friends", null, false, null, null, userId);
			}
		}
	}
}
