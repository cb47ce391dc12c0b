/*
 * Callbacks for a deleted postcard and for an updated row position.
 */
package com.zalreza.gogodroid.feed;

public interface FeedAdapterListener {
	public void onPostcardDeleted();
	public void onRowUpdated(int iPosition);
}
