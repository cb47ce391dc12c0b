package com.zalreza.utilities.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zalreza.gogodroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter with an endless loader. Paging logic should be implemented by the 'host' of this adapter by using
 * {@link com.zalreza.utilities.ui.EndlessRecyclerScrollListener}.
 */
public abstract class EndlessRecyclerAdapter<D> extends RecyclerView.Adapter {
    protected List<D> mObjectsList = new ArrayList<>();

    /**
     * Subclass view types share this numbering with the loader, so a subclass must not use 999 for
     * its own rows.
     */
    private int VIEW_TYPE_LOADER = 999;

    /**
     * Starts true, so the loader row appears with the first items and stays until stopLoader is
     * called.
     */
    private boolean mIsLoading = true;
    private boolean mToEnd = true; // Whether or not the loader is appended at the end/start of the adapter list

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == VIEW_TYPE_LOADER ?
                new LoaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loader_footer, parent, false)) :
                createCustomViewHolder(parent, viewType);
    }

    /**
     * Create a custom view holder for non-footer (non-loader) list items
     * @param parent
     * @param viewType
     * @return A custom view holder for your adapter's list items
     */
    @SuppressWarnings("all")
    protected abstract RecyclerView.ViewHolder createCustomViewHolder(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoaderViewHolder) {
            LoaderViewHolder vh = (LoaderViewHolder) holder;
            // Fades the progress bar in each time the loader row is bound.
            vh.loader.animate().alpha(1.0f);
        } else {
            // With the loader at row 0, data rows are shifted by one: adapter position 3 binds
            // item 2.
            if(isEndlessLoaderShowing() && !mToEnd)
                onCustomBindViewHolder(holder, position - 1);
            else
                onCustomBindViewHolder(holder, position);
        }
    }

    /**
     * Bind your custom adapter's view holder
     * @param holder the view holder created in {@link #createCustomViewHolder(ViewGroup, int)}
     * @param position adapter position
     */
    @SuppressWarnings("all")
    protected abstract void onCustomBindViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemCount() {
        // An empty list shows no loader row, so the count is 0 even while loading.
        return mObjectsList.size() + (isEndlessLoaderShowing() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (isEndlessLoaderShowing()) {
            // At the end, the loader sits at index size(): with 5 items it is position 5.
            if ((mToEnd && position >= mObjectsList.size()) || // Last item
                    (!mToEnd && position == 0)) { // First item
                return VIEW_TYPE_LOADER;
            } else if (!mToEnd) {
                return super.getItemViewType(position + 1);
            }
        }

        return super.getItemViewType(position);
    }

    /**
     * Reset adapter internal list and set loading state to true
     */
    public void reset() {
        // mIsLoading stays true, but no loader row shows until items are added again.
        mObjectsList.clear();
        mIsLoading = true;
        notifyDataSetChanged();
    }

    /**
     * Insert data to the beginning of the adapter
     * @param list
     */
    public void insertAtStart(List<D> list) {
        int previousSize = mObjectsList.size();
        mObjectsList.addAll(0, list);
        // Starting from empty, the loader row appears along with the items, so a single range
        // insert would not cover it.
        if (previousSize == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(isEndlessLoaderShowing() && !mToEnd ? 1 : 0, list.size());
        }
    }

    /**
     * Append data to the end of the adapter
     * @param list
     */
    public void appendToEnd(List<D> list) {
        int previousSize = mObjectsList.size();
        mObjectsList.addAll(list);
        // Same reason as insertAtStart: starting from empty, the loader row appears along with the
        // new items.
        if (previousSize == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(previousSize, list.size());
        }
    }

    /**
     * Start loader at a position
     * @param toEnd if at end or not
     *
     * Usage: when changing paging flow parameters (i.e. moving to a new page) to prevent calling fetch data twice (Once by
     * {@link EndlessRecyclerScrollListener#onScrolled(RecyclerView, int, int)} and another when fetch data is actually called)
     */
    public void startLoader(boolean toEnd) {
        boolean wasLoaderShowing = isEndlessLoaderShowing();
        boolean wasToEnd = mToEnd;
        mIsLoading = true;
        mToEnd = toEnd;

        // With no items the loader is not counted, so there is no row to announce.
        if (!wasLoaderShowing && mObjectsList.size() > 0) {
            notifyItemInserted(mToEnd ? mObjectsList.size() : 0);
        } else if (wasLoaderShowing && wasToEnd != mToEnd) {
            // The loader row changes side; the count stays the same.
            notifyItemMoved(wasToEnd ? mObjectsList.size() : 0, mToEnd ? mObjectsList.size() : 0);
        }
    }

    /**
     * Stop loader (Update internal flag and notifyItemRemoved)
     * @param toEnd the side the loader is expected at; it is only removed from view if it matches the current side
     *
     * Usage: when paging flow met its end
     */
    public void stopLoader(boolean toEnd) {
        boolean wasLoaderShowing = isEndlessLoaderShowing();
        if (wasLoaderShowing && mToEnd != toEnd) {
            return;
        }
        mIsLoading = false;

        // Removal is announced only if the loader was counted; a loader on the other side returned
        // above with mIsLoading still set.
        if (wasLoaderShowing) {
            notifyItemRemoved(mToEnd ? mObjectsList.size() : 0);
        }
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * @return true if loader should be shown (According to loading state and if objects list isn't empty)
     */
    private boolean isEndlessLoaderShowing() {
        return mIsLoading && !mObjectsList.isEmpty();
    }

    private static class LoaderViewHolder extends RecyclerView.ViewHolder {
        public final ProgressBar loader;

        LoaderViewHolder(View v) {
            super(v);

            loader = ((ProgressBar) v.findViewById(R.id.loader));
        }
    }
}
