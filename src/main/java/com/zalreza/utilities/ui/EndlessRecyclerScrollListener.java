package com.zalreza.utilities.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 *
 * EndlessRecyclerScrollListener
 * provides infinite scrolling if followed properly:
 * 1. isLoading should be used to ignore extra calls to scroll event (e.g. synchronous calls)
 * 2. Call setLastPageLoaded() when there is nothing to load more
 * 3. Call finishedLoading() when more data has been successfully added to the adapter and it can be notified
 * 4. Implement onLoadMore (called with next = true when scrolling down and next = false when scrolling up) and fetch data from the server
 * 5. Also, you can use updateCurrentPage if you have full paging ability (e.g. search for #5 from the end, fetching a certain page, and then start loading forward from that page
 *
 */
public abstract class EndlessRecyclerScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 10;
    // The first and last pages loaded so far
    protected int mLastPage = 1;
    protected int mFirstPage = 1;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    private boolean lastPageLoaded = false;

    /**
     * Must be set before the first scroll event after loading finishes, because onScrolled reads
     * it without a null check.
     */
    private LinearLayoutManager mLayoutManager;

    public EndlessRecyclerScrollListener() {
    }

    public EndlessRecyclerScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Nothing is checked while a page is in flight. finishedLoading or setLastPageLoaded turns
        // checking back on.
        synchronized (this) {
            if(!loading) {
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // If returned items are less than the amount of items in a page, it means we reached the end
                if(totalItemCount < visibleThreshold) {
                    // Compares the whole item count with the threshold: with threshold 10, a list
                    // of 9 rows counts as complete.
                    lastPageLoaded = true;
                }

                // If we are near the top
                // and there are still previous pages to be loaded
                if(mFirstPage > 1 && firstVisibleItem <= visibleThreshold) {
                    loading = true;
                    // Pages count down to 1 and no further.
                    mFirstPage--;
                    onLoadMore(mFirstPage, false);
                }

                // With threshold 10, 50 items and 10 on screen, the next page is requested once
                // the first visible position reaches 30.
                if (!loading && !lastPageLoaded && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // End has been reached
                    mLastPage++;
                    loading = true;
                    onLoadMore(mLastPage, true);
                }
            }
        }
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    public boolean isLoading() {
        return loading;
    }

    public void finishedLoading() {
        loading = false;
    }

    /**
     * Leaves loading true, so no page is requested until finishedLoading is called.
     */
    public void reset() {
        loading = true;
        lastPageLoaded = false;
        mLastPage = 1;
        mFirstPage = 1;
    }

    /**
     * Both ends start at this page. Earlier pages are fetched one at a time when scrolling near
     * the top.
     */
    public void setInitialPage(int initialPage) {
        mLastPage = initialPage;
        mFirstPage = initialPage;
    }

    public void setLastPageLoaded() {
        lastPageLoaded = true;
        // Clearing loading keeps backward paging toward page 1 possible.
        loading = false;
    }

    /**
     * Update both first page/last page if passed page is out of range
     * @param page
     */
    public void updateCurrentPage(int page) {
        // Only widens the loaded range; a page already inside it changes nothing.
        if(page < mFirstPage) {
            mFirstPage = page;
        }
        else if(page > mLastPage) {
            mLastPage = page;
        }
    }

    public int getFirstPage() {
        return mFirstPage;
    }

    public abstract void onLoadMore(int page, boolean next);
}
