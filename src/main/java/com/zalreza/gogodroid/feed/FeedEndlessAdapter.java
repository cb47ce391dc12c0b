/*
 * Wraps a FeedAdapter in the shared endless-list base adapter and passes feed-specific calls
 * through to it. Every method casts getWrappedAdapter() back to FeedAdapter, which holds because
 * the only constructor wraps a FeedAdapter.
 */
package com.zalreza.gogodroid.feed;

import android.content.Context;

import com.zalreza.utilities.ui.GogoAdapterListener;
import com.zalreza.utilities.ui.GogoBaseEndlessAdapter;

class FeedEndlessAdapter extends GogoBaseEndlessAdapter {


	FeedEndlessAdapter(Context context, String strUserId, boolean networkFeed, int feedType) {
		super(new FeedAdapter(context, strUserId, networkFeed, feedType));
	}

	/**
	 * The listener goes to both the base wrapper and the inner FeedAdapter, so both layers report
	 * to the same callbacks.
	 */
	@Override
	public void setListener(GogoAdapterListener listener) {
		super.setListener(listener);
		FeedAdapter adapter = (FeedAdapter) this.getWrappedAdapter();
		adapter.setGogoAdapterListener(listener);
	}

	public void setRegionId(String regionId) {
		FeedAdapter adapter = (FeedAdapter) this.getWrappedAdapter();
		adapter.setRegionId(regionId);
	}

	public void changeType(int iFeedType) {
		FeedAdapter adapter = (FeedAdapter) this.getWrappedAdapter();
		adapter.changeType(iFeedType);
	}

	public void setContext(Context context) {
		FeedAdapter adapter = (FeedAdapter) this.getWrappedAdapter();
		adapter.setContext(context);
	}

	public String getPostcardUrl(int iItemIndex) {
		FeedAdapter adapter = (FeedAdapter) this.getWrappedAdapter();
		// On an empty feed this returns null instead of asking the inner adapter for an index that
		// has no item.
		if (adapter.getCount() > 0)
			return adapter.getPostcardUrl(iItemIndex);
		else
			return null;
	}

	public void registerReceivers() {
		FeedAdapter adapter = (FeedAdapter) this.getWrappedAdapter();
		adapter.registerReceivers();
	}

	public void unregisterReceivers() {
		FeedAdapter adapter = (FeedAdapter) this.getWrappedAdapter();
		adapter.unregisterReceivers();
	}

}
