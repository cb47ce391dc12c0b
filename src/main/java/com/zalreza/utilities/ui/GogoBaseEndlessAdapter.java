package com.zalreza.utilities.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.R;

public class GogoBaseEndlessAdapter extends EndlessAdapterTweaked {
	private int mLoadingLayout = R.layout.loading;
	protected GogoAdapterListener mAdapterListener = null;

	public GogoBaseEndlessAdapter(GogoBaseAdapter wrapped) {
		super(wrapped);
	}
	
	@Override
	protected View getPendingView(ViewGroup parent) {
	    // Inflated without a parent, so the root layout params of the loading layout are not
	    // applied.
	    View row=LayoutInflater.from(parent.getContext()).inflate(mLoadingLayout, null);
	    return(row);
	}

	@Override
	protected boolean cacheInBackground() {		
		// The cast relies on the wrapped adapter being the GogoBaseAdapter passed to the
		// constructor.
		GogoBaseAdapter adapter = (GogoBaseAdapter)getWrappedAdapter();
		
		return adapter.load();
	}

	@Override
	protected void appendCachedData() {
		GogoBaseAdapter adapter = (GogoBaseAdapter)getWrappedAdapter();
		adapter.processLatestJSON();
	}

	/**
	 * Calls the super implementation and then notifies the listener, if set
	 */
	@Override
	public void onDataReady() {
		// The listener is notified only after the base handling finishes.
		super.onDataReady();

		if(mAdapterListener != null) {
			mAdapterListener.onDataReady();
		}  
	}	
	
	/**
	 * Sets a listener to be used by GogoBaseEndlessAdapter
	 */
	public void setListener(GogoAdapterListener listener) {
		mAdapterListener = listener;
	}
	
	/**
	 * Refresh data and reset paging logic
	 */
	public void refresh() {
		GogoBaseAdapter adapter = (GogoBaseAdapter)getWrappedAdapter();
		adapter.refresh();
		
        // The wrapped adapter's data is refreshed before paging restarts.
        restartAppending();
	}

    /**
     * Some screens use a different format of paging/infinite-scrolling, thus require a different
     * loading layout.
     *
     * Changing the loading layout should be done before setting the adapter to the list view
     * @param iLoadingLayout loading layout to use when data loads
     */
    public void setLoadingLayout(int iLoadingLayout) {
        mLoadingLayout = iLoadingLayout;
    }
}
