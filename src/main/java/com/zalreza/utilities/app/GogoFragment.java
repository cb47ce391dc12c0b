package com.zalreza.utilities.app;

import android.content.Intent;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's fragments. A fragment can stack child screens on its own back stack
 * ({@link #addChildFragmentToBackStack}); the tab host walks and pops them through
 * {@link #getTopmostChild()} and {@link #processBack()}. Each time the screen comes into view,
 * {@link #onNewScreenView()} is called once.
 */
public class GogoFragment extends Fragment {
    private static final String CHILD_TAG = "gogo_child_";

    private final FragmentScreenView mScreenView = new FragmentScreenView();

    /**
     * The activity of the outermost parent fragment.
     */
    public FragmentActivity getTopActivity() {
        Fragment top = this;
        while (top.getParentFragment() != null) {
            top = top.getParentFragment();
        }
        return top.getActivity();
    }

    public ActionBar getGogoActionBar() {
        FragmentActivity activity = getTopActivity();
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    public FragmentManager getGogoChildFragmentManager() {
        return getChildFragmentManager();
    }

    /**
     * Shows fragment over this one in the container, as a child screen that back removes.
     */
    public void addChildFragmentToBackStack(@IdRes int containerViewId, Fragment fragment) {
        FragmentManager fm = getGogoChildFragmentManager();
        String tag = CHILD_TAG + fm.getBackStackEntryCount();
        fm.beginTransaction()
                .add(containerViewId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public boolean hasChildren() {
        return isAdded() && getGogoChildFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * The deepest child screen shown, or this fragment when it shows none.
     */
    public GogoFragment getTopmostChild() {
        if (hasChildren()) {
            FragmentManager fm = getGogoChildFragmentManager();
            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            Fragment child = fm.findFragmentByTag(tag);
            if (child instanceof GogoFragment) {
                return ((GogoFragment) child).getTopmostChild();
            }
        }
        return this;
    }

    /**
     * Removes the topmost child screen. Returns false when there was none to remove.
     */
    public boolean processBack() {
        if (!hasChildren()) {
            return false;
        }
        FragmentManager fm = getGogoChildFragmentManager();
        Fragment child = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
        if (!(child instanceof GogoFragment) || !((GogoFragment) child).processBack()) {
            fm.popBackStackImmediate();
        }
        return true;
    }

    /**
     * Removes every child screen.
     */
    public void clearChildren() {
        if (hasChildren()) {
            FragmentManager fm = getGogoChildFragmentManager();
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Takes the options menus of all child screens, at every depth, out of the action bar.
     */
    public void clearChildOptionsMenus() {
        if (isAdded()) {
            for (Fragment child : getGogoChildFragmentManager().getFragments()) {
                if (child != null) {
                    child.setHasOptionsMenu(false);
                    if (child instanceof GogoFragment) {
                        ((GogoFragment) child).clearChildOptionsMenus();
                    }
                }
            }
        }
    }

    /**
     * Scrolls the screen's content back to its start; screens with scrolling content override it.
     */
    public void scrollToTop() {
    }

    /**
     * startActivityForResult through the activity, so that a result for a nested fragment still
     * finds it after the activity was recreated.
     */
    public void startActivityForResultNested(Intent intent, int requestCode) {
        FragmentActivity activity = getTopActivity();
        if (activity instanceof GogoActivity) {
            ((GogoActivity) activity).startActivityFromFragment(intent, this, requestCode);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Called once each time the screen comes into view: sends its screen view.
     */
    protected void onNewScreenView() {
    }

    /**
     * Whether the host sends this fragment's screen views itself (tabs do), so that
     * {@link #onResume()} leaves them out.
     */
    boolean isScreenViewByHost() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkNewScreenView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            checkNewScreenView();
        }
    }

    private void checkNewScreenView() {
        if (getUserVisibleHint() && !isScreenViewByHost() && mScreenView.isNewScreenView(this)) {
            onNewScreenView();
        }
    }
}
