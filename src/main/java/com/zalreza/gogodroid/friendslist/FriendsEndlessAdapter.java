/*
 * Wraps a FriendsAdapter in the endless-scrolling base adapter, offering the same two modes (a
 * user's followers or following, or an item's likers) and passing context changes through to the
 * wrapped adapter.
 */
package com.zalreza.gogodroid.friendslist;

import android.content.Context;

import com.androidquery.AQuery;
import com.zalreza.utilities.ui.GogoBaseEndlessAdapter;

public class FriendsEndlessAdapter extends GogoBaseEndlessAdapter  {

	public FriendsEndlessAdapter( Context context, AQuery aq, String userId,  boolean followers) {
		super(new FriendsAdapter( context, aq, userId, followers));
	}
	
	public FriendsEndlessAdapter( Context context, AQuery aq, String itemId,  String itemType) {
		super(new FriendsAdapter( context, aq, itemId, itemType));
	}
	
	
	public void setContext(Context context){
		// The cast relies on the wrapped adapter being the FriendsAdapter created in the
		// constructor.
		FriendsAdapter adp = (FriendsAdapter)this.getWrappedAdapter();
		adp.setContext(context);
	}	

}
