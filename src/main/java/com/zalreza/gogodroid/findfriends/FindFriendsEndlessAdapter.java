/*
 * Wraps a FindFriendsAdapter in the endless-list base adapter and forwards context, search term
 * and follow-status updates to it. The cast of getWrappedAdapter holds because the constructor
 * supplies that type.
 */
package com.zalreza.gogodroid.findfriends;

import android.content.Context;

import com.zalreza.utilities.ui.GogoBaseEndlessAdapter;

public class FindFriendsEndlessAdapter extends GogoBaseEndlessAdapter
{
	public FindFriendsEndlessAdapter() {
		super(new FindFriendsAdapter());
	}
	
	public void setContext(Context context) {
		FindFriendsAdapter adapter = (FindFriendsAdapter) getWrappedAdapter();
		adapter.setContext(context);
	}
	
	public void setSearchTerm(String strTerm) {
		FindFriendsAdapter adapter = (FindFriendsAdapter) getWrappedAdapter();
		adapter.setSearchTerm(strTerm);		
	}
	
	public void setFollowStatus(String strUserId, boolean bFollowing) {
		FindFriendsAdapter adapter = (FindFriendsAdapter) getWrappedAdapter();
		adapter.setFollowStatus(strUserId, bFollowing);		
	}
	
	
}
