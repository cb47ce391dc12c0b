/*
 * Supplies ViewPager pages from a list of TitleProvider fragments kept in the order they were
 * added, so list position is page index and each page supplies its own tab title. setPrimaryItem
 * calls tabSelected on a GogoTabFragment when the primary page changes. restoreFragments refills
 * the list after recreation from fragments that the FragmentManager holds under
 * FragmentPagerAdapter's tags.
 */
package com.zalreza.utilities.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
    public interface TitleProvider {
        String getTitle();
    }
    private List<TitleProvider> mFragments = new ArrayList<TitleProvider>();
    private int                 lastPosition = -1;
    private final FragmentManager mFragmentManager;

    public TabFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
        // Added items must be Fragments as well as TitleProviders for this cast; positions past
        // the list give null.
        return position < mFragments.size() ? (Fragment)mFragments.get(position) : null;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No bounds check: position must be below getCount.
        TitleProvider frag = mFragments.get(position);
        return frag.getTitle();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // ViewPager calls this repeatedly; lastPosition starting at -1 makes the first page fire
        // once, and after that tabSelected fires only on a change.
        if (lastPosition != position) {
            lastPosition = position;
            if (object instanceof GogoTabFragment) {
                GogoTabFragment frag = (GogoTabFragment)object;
                frag.tabSelected();
            }
        }
    }

    public void addTabFragment(TitleProvider frag) {
        mFragments.add(frag);
    }

    /**
     * Appends to the list without clearing it, stopping at the first missing index; e.g. for
     * container id 7 it looks up tags ending in 7:0, 7:1 and so on.
     */
    public void restoreFragments(ViewGroup container) {
        int viewId = container.getId();
        for (int i = 0; ; i++) {
            String name = "android:switcher:" + viewId + ":" + i;
            TitleProvider fragment =
                    (TitleProvider)mFragmentManager.findFragmentByTag(name);
            if (fragment == null) break;
            addTabFragment(fragment);
        }
    }
}
