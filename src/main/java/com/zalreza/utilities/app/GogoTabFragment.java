package com.zalreza.utilities.app;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.zalreza.utilities.DisplayHelper;

/**
 * A fragment that can be a page of a {@link TabFragmentPagerAdapter}, titled by its arguments.
 * While it is a tab, its host sends its screen views through {@link #sendScreenView()}.
 */
public class GogoTabFragment extends GogoFragment implements TabFragmentPagerAdapter.TitleProvider {
    private static final String ARG_TITLE = "title";
    private static final String PAGER_TAG_PREFIX = "android:switcher:";

    private boolean mTabSelected = false;
    private boolean mTabSelectedOnceDone = false;

    /**
     * Arguments that hold the tab's title; callers add their own keys to them.
     */
    public Bundle createBundleWithTitle(String title) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        return args;
    }

    @Override
    public String getTitle() {
        Bundle args = getArguments();
        return args != null ? args.getString(ARG_TITLE) : null;
    }

    /**
     * Called by the pager adapter each time this page becomes the current one.
     */
    public void tabSelected() {
        mTabSelected = true;
        // A page chosen before it was added gets onTabSelectedOnce when it resumes.
        if (isAdded()) {
            selectedOnce();
        }
    }

    private void selectedOnce() {
        if (!mTabSelectedOnceDone) {
            mTabSelectedOnceDone = true;
            onTabSelectedOnce();
        }
    }

    /**
     * Called the first time the tab is shown.
     */
    protected void onTabSelectedOnce() {
    }

    public void sendScreenView() {
        onNewScreenView();
    }

    public void registerReceivers() {
    }

    public void unregisterReceivers() {
    }

    /**
     * The fragment whose manager shows this tab's dialogs: the tab itself, since a dialog that
     * targets the tab must be shown by the manager the tab belongs to.
     */
    public Fragment getFragmentToShowDialog() {
        return this;
    }

    /**
     * Shows dialog with this tab as its target, so its result comes to this tab's
     * onActivityResult under requestCode.
     */
    public void showDialogWithTarget(DialogFragment dialog, int requestCode) {
        dialog.setTargetFragment(this, requestCode);
        dialog.show(getFragmentToShowDialog().getFragmentManager(), "dialog");
    }

    protected void resetOrientation() {
        DisplayHelper.restoreNormalRotation(getActivity());
    }

    /**
     * The host sends the screen views of the pages of the activity's own pager, and of a tabbed
     * fragment that is itself such a page; other tabs send theirs when they come into view. A page
     * of a pager has the tag that FragmentPagerAdapter gives it.
     */
    @Override
    boolean isScreenViewByHost() {
        String tag = getTag();
        Fragment parent = getParentFragment();
        return tag != null && tag.startsWith(PAGER_TAG_PREFIX)
                && (parent == null || parent instanceof TabFragmentPagerAdapter.TitleProvider);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTabSelected) {
            selectedOnce();
        }
    }
}
