package com.zalreza.utilities.ui;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a list adapter and adds a last row that shows a pending view while the next items are
 * loaded: reaching that row runs {@link #cacheInBackground()} off the main thread, then
 * {@link #appendCachedData()} on it. Loading stops when cacheInBackground returns false, until
 * {@link #restartAppending()}.
 */
public abstract class EndlessAdapterTweaked extends BaseAdapter {
    private final ListAdapter mWrapped;
    private boolean mKeepOnAppending = true;
    private boolean mLoading = false;
    private View mPendingView = null;

    public EndlessAdapterTweaked(ListAdapter wrapped) {
        mWrapped = wrapped;
        mWrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * The row shown while the next items load.
     */
    protected abstract View getPendingView(ViewGroup parent);

    /**
     * Loads the next items, off the main thread; returns whether more follow.
     */
    protected abstract boolean cacheInBackground();

    /**
     * Adds the items that cacheInBackground loaded to the wrapped adapter, on the main thread.
     */
    protected abstract void appendCachedData();

    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    /**
     * Loads again when the last row is reached, e.g. after the wrapped data was reset.
     */
    public void restartAppending() {
        mKeepOnAppending = true;
        notifyDataSetChanged();
    }

    /**
     * Called when a load has ended and its items are shown.
     */
    public void onDataReady() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
    }

    private boolean isPendingRow(int position) {
        return mKeepOnAppending && position == mWrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPendingRow(position) ? null : mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPendingRow(position) ? -1 : mWrapped.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingRow(position) && mWrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPendingRow(position)) {
            return mWrapped.getView(position, convertView, parent);
        }
        if (mPendingView == null) {
            mPendingView = getPendingView(parent);
        }
        if (!mLoading) {
            mLoading = true;
            new LoadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
        return mPendingView;
    }

    private class LoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return cacheInBackground();
        }

        @Override
        protected void onPostExecute(Boolean more) {
            mLoading = false;
            mKeepOnAppending = more;
            appendCachedData();
            onDataReady();
        }
    }
}
