/*
 * A ViewPager that hands every intercepted touch event to an optional listener before normal
 * handling, and can step to the next page, wrapping around at the end.
 */
package com.zalreza.utilities.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GogoViewPager extends ViewPager {
    public GogoViewPager(Context context) {
        super(context);
    }
    public GogoViewPager(Context context, AttributeSet attr) {
        super(context, attr);
    }

    private GogoViewPagerTouchListener mTouchListener = null;

    public interface GogoViewPagerTouchListener {
        void onTouch(MotionEvent event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(mTouchListener != null) {
            mTouchListener.onTouch(event);
        }

        // The listener only observes; the intercept decision still comes from the superclass, so
        // paging behaviour is unchanged.
        return super.onInterceptTouchEvent(event);
    }

    public void setTouchListener(GogoViewPagerTouchListener listener) {
        mTouchListener = listener;
    }

    public void selectNextItem() {
        int iItem = getCurrentItem();
        // An adapter must be set. From the last page this wraps to page 0; for example, with 4
        // pages, item 3 goes to 0 and item 1 goes to 2.
        setCurrentItem(iItem == getAdapter().getCount() - 1 ? 0 : iItem + 1, true);
    }
}
