package com.zalreza.utilities.ui;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the pages of another PagerAdapter, and fades a page in when {@link #pageChanged} tells
 * that it has become the current one.
 */
public class DecoratedPagerAdapter extends PagerAdapter {
    private static final int FADE_IN_DURATION = 600;

    private final ViewPager mPager;
    private final PagerAdapter mWrapped;
    private final SparseArray<Object> mPages = new SparseArray<Object>();

    public DecoratedPagerAdapter(ViewPager pager, PagerAdapter wrapped) {
        mPager = pager;
        mWrapped = wrapped;
        mWrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Fades in the page at position, the pager's new current page.
     */
    public void pageChanged(int position) {
        Object page = mPages.get(position);
        if (page == null) {
            return;
        }
        for (int i = 0; i < mPager.getChildCount(); i++) {
            View child = mPager.getChildAt(i);
            if (mWrapped.isViewFromObject(child, page)) {
                child.setAlpha(0f);
                child.animate().alpha(1f).setDuration(FADE_IN_DURATION).start();
            }
        }
    }

    @Override
    public int getCount() {
        return mWrapped.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object page = mWrapped.instantiateItem(container, position);
        mPages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mPages.remove(position);
        mWrapped.destroyItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return mWrapped.isViewFromObject(view, object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        mWrapped.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        mWrapped.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mWrapped.setPrimaryItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return mWrapped.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mWrapped.getPageTitle(position);
    }

    @Override
    public Parcelable saveState() {
        return mWrapped.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        mWrapped.restoreState(state, loader);
    }
}
