/*
 * A LinearLayoutManager that reports a fixed extra layout space, in pixels, when one is given.
 */
package com.zalreza.utilities.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class LargerLinearLayoutManager extends LinearLayoutManager {
    private int mExtraSpace;

    public LargerLinearLayoutManager(Context context) {
        super(context);
    }

    public LargerLinearLayoutManager(Context context, int extraSpace) {
        super(context);
        mExtraSpace = extraSpace;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // Zero or negative values, including the default 0 from the one-argument constructor, fall
        // back to the superclass value.
        return mExtraSpace > 0 ? mExtraSpace : super.getExtraLayoutSpace(state);
    }
}
