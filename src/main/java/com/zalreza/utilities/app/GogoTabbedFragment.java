package com.zalreza.utilities.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.ui.SlidingTabLayout;

/**
 * A fragment that shows tabs: a {@link SlidingTabLayout} over a pager of the fragments that
 * {@link #createTabbedAdapter} gives. Its arguments name the tab to open first.
 */
public abstract class GogoTabbedFragment extends GogoFragment {
    private static final String ARG_INITIAL_TAB = "initialTab";

    protected SlidingTabLayout mSlidingTab = null;
    protected ViewPager mViewPager = null;
    protected TabFragmentPagerAdapter mTabbedAdapter = null;
    protected int mInitialTab = 0;
    protected int mOffScreenLimit = 1;

    public static Bundle createFragmentBundle(int initialTab) {
        Bundle args = new Bundle();
        args.putInt(ARG_INITIAL_TAB, initialTab);
        return args;
    }

    /**
     * The tabs, made once the view exists; null shows none.
     */
    protected abstract TabFragmentPagerAdapter createTabbedAdapter(FragmentManager fm);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseInitialArgs();
    }

    protected void parseInitialArgs() {
        Bundle args = getArguments();
        if (args != null) {
            mInitialTab = args.getInt(ARG_INITIAL_TAB, mInitialTab);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tabbed_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSlidingTab = getSlidingTab(view);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mTabbedAdapter = createTabbedAdapter(getGogoChildFragmentManager());
        updateTabs();
    }

    @Override
    public void onDestroyView() {
        // The current tab is opened again when the view is made anew.
        mInitialTab = getCurrentTab();
        mViewPager = null;
        super.onDestroyView();
    }

    /**
     * The tab strip; a subclass whose strip is not in its own view gives it here.
     */
    protected SlidingTabLayout getSlidingTab(View root) {
        return (SlidingTabLayout) root.findViewById(R.id.pager_tab_strip);
    }

    /**
     * Shows the tabs of mTabbedAdapter, opening mInitialTab.
     */
    protected void updateTabs() {
        mViewPager.setOffscreenPageLimit(mOffScreenLimit);
        mViewPager.setAdapter(mTabbedAdapter);
        if (mTabbedAdapter != null) {
            mSlidingTab.setViewPager(mViewPager);
            mViewPager.setCurrentItem(mInitialTab);
        }
    }

    public int getCurrentTab() {
        return mViewPager != null ? mViewPager.getCurrentItem() : mInitialTab;
    }

    private Fragment getCurrentTabFragment() {
        return mTabbedAdapter != null && mTabbedAdapter.getCount() > 0 ? mTabbedAdapter.getItem(getCurrentTab()) : null;
    }

    @Override
    public void scrollToTop() {
        Fragment tab = getCurrentTabFragment();
        if (tab instanceof GogoFragment) {
            ((GogoFragment) tab).scrollToTop();
        }
    }
}
