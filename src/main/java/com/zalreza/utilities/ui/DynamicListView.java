package com.zalreza.utilities.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalreza.gogodroid.R;

/**
 * A ListView whose rows are edited by touch, through its {@link DynamicListAdapter}:
 * <ul>
 * <li>a long press picks a row up, to be dragged to another place;</li>
 * <li>a sideways swipe takes a row away and shows its undo view (in the row's
 * trip_plan_row_secondary part, in place of its trip_plan_row_primary part); the removal is made
 * when the next gesture starts, or at {@link #cleanupRemovals()};</li>
 * <li>two fingers spread apart pull a new row open between the rows under them.</li>
 * </ul>
 * Touches on a row's edit text stay with the edit text. Header views are no rows of the adapter:
 * positions handed to it are counted after them.
 */
public class DynamicListView extends ListView {
    private static final float SWIPE_REMOVE_FRACTION = 0.33f;
    private static final float ADD_FULL_SPREAD_DP = 120f;

    private int mUndoViewId = 0;
    private int mEditTextId = 0;
    private final int mTouchSlop;
    private final float mAddFullSpread;

    // dragging
    private long mMobileItemId = -1;
    private int mMobilePosition = INVALID_POSITION;
    private BitmapDrawable mHoverCell = null;
    private Rect mHoverBounds = null;
    private int mHoverTop = 0;
    private float mLastY = 0;

    // swiping
    private View mSwipedRow = null;
    private View mSwipedPrimary = null;
    private int mSwipedPosition = INVALID_POSITION;
    private boolean mSwiping = false;
    private float mDownX = 0;
    private float mDownY = 0;
    private boolean mTouchOnEditText = false;

    // the swiped-away row waiting for its removal
    private int mPendingPosition = INVALID_POSITION;
    private View mPendingRow = null;

    // adding
    private boolean mAdding = false;
    private float mAddStartSpread = 0;

    public DynamicListView(Context context) {
        this(context, null);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mAddFullSpread = ADD_FULL_SPREAD_DP * context.getResources().getDisplayMetrics().density;
        setOnItemLongClickListener(mLongClickListener);
    }

    /**
     * The id of the undo button in a swiped row.
     */
    public void setUndoViewId(int undoViewId) {
        mUndoViewId = undoViewId;
    }

    /**
     * The id of the edit text in a row, whose touches are not gestures of the list.
     */
    public void setEditTextResourceId(int editTextId) {
        mEditTextId = editTextId;
    }

    /**
     * Makes the removal of a row swiped away and not brought back.
     */
    public void cleanupRemovals() {
        if (mPendingPosition != INVALID_POSITION) {
            int position = mPendingPosition;
            View row = mPendingRow;
            mPendingPosition = INVALID_POSITION;
            mPendingRow = null;
            getDynamicAdapter().removeFinish(position - getHeaderViewsCount(), row);
        }
    }

    private DynamicListAdapter getDynamicAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return (DynamicListAdapter) adapter;
    }

    private View getRowAt(int position) {
        return getChildAt(position - getFirstVisiblePosition());
    }

    private final AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
            if (mSwiping || mAdding || mTouchOnEditText || position < getHeaderViewsCount()) {
                return false;
            }
            int pendingPosition = mPendingPosition;
            cleanupRemovals();
            if (pendingPosition == position) {
                // The pressed row is the one just removed.
                return false;
            }
            // The removal moved the adapter's rows below it up by one. The views keep their places
            // until the next layout, so the pressed view is still row.
            if (pendingPosition != INVALID_POSITION && pendingPosition < position) {
                position--;
            }
            if (row == null) {
                return false;
            }
            mMobilePosition = position;
            mMobileItemId = getItemIdAtPosition(position);
            mHoverCell = makeHoverCell(row);
            mHoverTop = row.getTop();
            getDynamicAdapter().setMobileId(mMobileItemId);
            row.setVisibility(INVISIBLE);
            return true;
        }
    };

    private BitmapDrawable makeHoverCell(View row) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        mHoverBounds = new Rect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(mHoverBounds);
        return drawable;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }

    /**
     * Takes the touch from the rows (their buttons and the like) once it is one of the list's
     * gestures.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2 && mHoverCell == null && !mSwiping) {
                    startAdding(event);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHoverCell == null && !mAdding && trackSwipe(event)) {
                    return true;
                }
                break;
        }
        return mHoverCell != null || mSwiping || mAdding || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2 && mHoverCell == null && !mSwiping) {
                    startAdding(event);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHoverCell != null) {
                    moveHoverCell(event.getY());
                    return true;
                }
                if (mAdding) {
                    if (event.getPointerCount() >= 2) {
                        float percent = (spread(event) - mAddStartSpread) / mAddFullSpread;
                        getDynamicAdapter().addProgress(Math.max(0f, Math.min(1f, percent)));
                    }
                    return true;
                }
                if (trackSwipe(event)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mHoverCell != null) {
                    cancelListTouch(event);
                    dropHoverCell();
                    return true;
                }
                if (mAdding) {
                    mAdding = false;
                    getDynamicAdapter().addFinish();
                    return true;
                }
                if (mSwiping) {
                    endSwipe(event.getActionMasked() == MotionEvent.ACTION_UP ? event.getX() - mDownX : 0);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void onDown(MotionEvent event) {
        mDownX = event.getX();
        mDownY = event.getY();
        mLastY = mDownY;
        mSwiping = false;
        mSwipedPosition = pointToPosition((int) mDownX, (int) mDownY);
        mSwipedRow = mSwipedPosition != INVALID_POSITION ? getRowAt(mSwipedPosition) : null;
        mSwipedPrimary = mSwipedRow != null ? mSwipedRow.findViewById(R.id.trip_plan_row_primary) : null;
        mTouchOnEditText = false;
        if (mSwipedRow != null && mEditTextId != 0) {
            View editText = mSwipedRow.findViewById(mEditTextId);
            if (editText != null && editText.isShown()) {
                Rect hit = new Rect();
                editText.getHitRect(hit);
                offsetDescendantRectToMyCoords((View) editText.getParent(), hit);
                mTouchOnEditText = hit.contains((int) mDownX, (int) mDownY);
            }
        }
    }

    private boolean trackSwipe(MotionEvent event) {
        if (mSwipedPrimary == null || mTouchOnEditText || mSwipedPosition == mPendingPosition) {
            return false;
        }
        float dx = event.getX() - mDownX;
        float dy = event.getY() - mDownY;
        if (!mSwiping) {
            if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
                return false;
            }
            mSwiping = true;
            requestDisallowInterceptTouchEvent(true);
            if (mPendingPosition != INVALID_POSITION) {
                long swipedId = getItemIdAtPosition(mSwipedPosition);
                cleanupRemovals();
                // The removal may have moved the swiped row.
                if (!findSwipedRow(swipedId)) {
                    mSwiping = false;
                    return false;
                }
            }
            // The list's own handling of the touch (a tap, a long press) ends here.
            cancelListTouch(event);
        }
        mSwipedPrimary.setTranslationX(dx);
        return true;
    }

    private boolean findSwipedRow(long itemId) {
        for (int i = 0; i < getChildCount(); i++) {
            int position = getFirstVisiblePosition() + i;
            if (getItemIdAtPosition(position) == itemId) {
                mSwipedPosition = position;
                mSwipedRow = getChildAt(i);
                mSwipedPrimary = mSwipedRow.findViewById(R.id.trip_plan_row_primary);
                return mSwipedPrimary != null;
            }
        }
        return false;
    }

    private void endSwipe(float dx) {
        mSwiping = false;
        final View primary = mSwipedPrimary;
        if (primary == null) {
            return;
        }
        if (Math.abs(dx) < getWidth() * SWIPE_REMOVE_FRACTION) {
            primary.animate().translationX(0).start();
            return;
        }
        primary.animate().translationX(dx > 0 ? getWidth() : -getWidth()).withEndAction(new Runnable() {
            @Override
            public void run() {
                primary.setVisibility(GONE);
            }
        }).start();
        final View row = mSwipedRow;
        View secondary = row.findViewById(R.id.trip_plan_row_secondary);
        if (secondary != null) {
            secondary.setVisibility(VISIBLE);
        }
        mPendingPosition = mSwipedPosition;
        mPendingRow = row;
        View undo = mUndoViewId != 0 ? row.findViewById(mUndoViewId) : null;
        if (undo != null) {
            undo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    undoRemoval(row);
                }
            });
        }
    }

    private void undoRemoval(View row) {
        if (row != mPendingRow) {
            return;
        }
        mPendingPosition = INVALID_POSITION;
        mPendingRow = null;
        View primary = row.findViewById(R.id.trip_plan_row_primary);
        View secondary = row.findViewById(R.id.trip_plan_row_secondary);
        if (secondary != null) {
            secondary.setVisibility(GONE);
        }
        if (primary != null) {
            primary.setVisibility(VISIBLE);
            primary.animate().translationX(0).start();
        }
    }

    private void startAdding(MotionEvent event) {
        cleanupRemovals();
        float midY = (event.getY(0) + event.getY(1)) / 2;
        int index = INVALID_POSITION;
        for (int i = 0; i < getChildCount() && index == INVALID_POSITION; i++) {
            View child = getChildAt(i);
            if (midY < (child.getTop() + child.getBottom()) / 2f) {
                index = getFirstVisiblePosition() + i;
            }
        }
        if (index == INVALID_POSITION) {
            index = getFirstVisiblePosition() + getChildCount();
        }
        mAdding = true;
        mAddStartSpread = spread(event);
        cancelListTouch(event);
        getDynamicAdapter().addElement(Math.max(0, index - getHeaderViewsCount()));
    }

    private void cancelListTouch(MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private static float spread(MotionEvent event) {
        return Math.abs(event.getY(0) - event.getY(1));
    }

    private void moveHoverCell(float y) {
        mHoverTop += (int) (y - mLastY);
        mLastY = y;
        mHoverBounds.offsetTo(mHoverBounds.left, mHoverTop);
        mHoverCell.setBounds(mHoverBounds);

        int hoverMiddle = mHoverBounds.centerY();
        View above = getRowAt(mMobilePosition - 1);
        View below = getRowAt(mMobilePosition + 1);
        int index = mMobilePosition - getHeaderViewsCount();
        if (below != null && index + 1 < getDynamicAdapter().getCount() && hoverMiddle > below.getTop() + below.getHeight() / 2) {
            getDynamicAdapter().swapElements(index, index + 1);
            mMobilePosition++;
        } else if (above != null && index > 0 && hoverMiddle < above.getTop() + above.getHeight() / 2) {
            getDynamicAdapter().swapElements(index, index - 1);
            mMobilePosition--;
        }
        invalidate();
    }

    private void dropHoverCell() {
        DynamicListAdapter adapter = getDynamicAdapter();
        long prevId = mMobilePosition > getHeaderViewsCount() ? getItemIdAtPosition(mMobilePosition - 1) : -1;
        long itemId = mMobileItemId;
        mHoverCell = null;
        mHoverBounds = null;
        mMobileItemId = -1;
        mMobilePosition = INVALID_POSITION;
        adapter.itemDropped(itemId, prevId);
        adapter.setMobileId(0);
        adapter.notifyDataSetChanged();
        invalidate();
    }
}
