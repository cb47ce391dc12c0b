package com.zalreza.utilities.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A LinearLayoutManager that survives the RecyclerView's "Inconsistency detected" crash, which
 * comes when the adapter's data changes without the matching notification during a layout: that
 * layout is dropped, and the next one shows the data as it is.
 */
public class SaferLinearLayoutManager extends LinearLayoutManager {
    public SaferLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // the data changed under the layout; the next layout pass shows it
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
