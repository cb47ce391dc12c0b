package com.zalreza.utilities.ui;

import android.widget.BaseAdapter;

/**
 * A list adapter whose data comes in pages, loaded one by one as the list is scrolled by the
 * {@link GogoBaseEndlessAdapter} that wraps it.
 */
public abstract class GogoBaseAdapter extends BaseAdapter {
    /**
     * Loads the next page; it runs off the main thread, and returns whether more pages follow.
     * An adapter whose data does not come in pages has none to load.
     */
    protected boolean load() {
        return false;
    }

    /**
     * Adds the page that load() got to the data shown; runs on the main thread.
     */
    public void processLatestJSON() {
    }

    /**
     * Drops the pages loaded so that loading starts again from the first; for adapters that page.
     */
    public void refresh() {
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
