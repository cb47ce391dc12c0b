package com.zalreza.utilities.ui;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * The adapter of a {@link DynamicListView}, which it tells of the edits made by touch: rows dragged
 * to a new place, rows swiped away, and new rows pulled open between two others.
 */
public abstract class DynamicListAdapter extends BaseAdapter {
    /**
     * Rows are followed by their ids while they move.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * The dragged row passes another: the two change places.
     */
    public abstract void swapElements(int indexOne, int indexTwo);

    /**
     * A new row starts to be pulled open at index.
     */
    public abstract void addElement(int index);

    /**
     * The new row is open by percentDone (0 to 1); returns its height in pixels.
     */
    public abstract int addProgress(float percentDone);

    /**
     * The pull that opens a new row has ended.
     */
    public abstract void addFinish();

    /**
     * The row at index, shown by view, was swiped away and not brought back.
     */
    public abstract void removeFinish(int index, View view);

    /**
     * The dragged row was dropped after the row with id prevId (-1: at the top).
     */
    public abstract void itemDropped(long itemId, long prevId);

    /**
     * The row with this id is being dragged (its place in the list stays empty); 0 when none.
     */
    public abstract void setMobileId(long draggedItemId);
}
