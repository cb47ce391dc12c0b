/*
 * Debounces search input: each updateSearch cancels the pending search and posts a new one on a
 * Handler, so the listener runs only once the delay passes with no newer term. The runnable
 * records the term it ran as the last search term, which later calls compare against to skip
 * repeats.
 */
package com.zalreza.utilities;

import android.os.Handler;

/**
 * Helper for setting up search queries with a delay.
 */
public class SearchHelper {
    private static final int DEFAULT_SEARCH_DELAY = 500;

    private int mSearchDelay = DEFAULT_SEARCH_DELAY;
    /**
     * Handler() binds to the Looper of the constructing thread, so the helper must be built on a
     * thread with a Looper, and the listener runs on that thread.
     */
    private Handler mHandler = new Handler();
    private PerformSearch mSearchRunnable = new PerformSearch();
    PerformSearchListener mListener;

    /**
     * Hidden so every instance gets a listener; run calls it without a null check.
     */
    private SearchHelper() {
    }

    public SearchHelper(PerformSearchListener listener) {
        mListener = listener;
    }

    public SearchHelper(int searchDelay, PerformSearchListener listener) {
        this(listener);
        mSearchDelay = searchDelay;
    }

    public interface PerformSearchListener {
        public void performSearch(String term);
    }

    public void updateSearch(String searchTerm, boolean forceSearch) {
        // Skips only when the term equals both the last run term and the pending term and no force
        // is asked; with the default 500 ms, typing "p", "pa", "par" 200 ms apart runs one search
        // for "par" 500 ms after the last key.
        if (!StringUtils.stringsEqual(searchTerm, mLastSearchTerm) ||
            !StringUtils.stringsEqual(searchTerm, mSearchRunnable.runnableSearchTerm) ||
                forceSearch) {
            // Post a delayed rerun of the query
            mHandler.removeCallbacks(mSearchRunnable);
            mSearchRunnable.setSearchTerm(searchTerm);
            if (forceSearch) {
                // A zero delay still runs on a later Handler pass, not inside this call.
                mHandler.postDelayed(mSearchRunnable, 0);
            } else {
                mHandler.postDelayed(mSearchRunnable, mSearchDelay);
            }
        }
    }

    String mLastSearchTerm;

    class PerformSearch implements Runnable {
        String runnableSearchTerm = null;

        void setSearchTerm(String searchTerm) {
            runnableSearchTerm = searchTerm;
        }

        @Override
        public void run() {
            mListener.performSearch(runnableSearchTerm);
            // Set after the listener returns, so during the search getLastSearchTerm still gives
            // the previous term.
            mLastSearchTerm = runnableSearchTerm;
        }
    }

    public String getLastSearchTerm() {
        return mLastSearchTerm;
    }

    /**
     * Clearing the last term makes the next updateSearch with the same term post a search again.
     */
    public void resetSearch() {
        mLastSearchTerm = null;
    }
}
