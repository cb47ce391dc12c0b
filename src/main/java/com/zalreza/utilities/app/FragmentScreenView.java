package com.zalreza.utilities.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Tells whether a fragment's resume is a new screen view: the first since the fragment was
 * started, rather than a return from a dialog or another window that only paused it.
 * One instance serves one fragment.
 */
public class FragmentScreenView {
    private boolean mReported = false;
    private Fragment mFragment = null;
    private FragmentManager mWatched = null;

    private final FragmentManager.FragmentLifecycleCallbacks mCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentStopped(FragmentManager fm, Fragment f) {
            if (f == mFragment) {
                mReported = false;
            }
        }

        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            if (f == mFragment) {
                fm.unregisterFragmentLifecycleCallbacks(this);
                mWatched = null;
                mFragment = null;
            }
        }
    };

    public boolean isNewScreenView(Fragment fragment) {
        FragmentManager fm = fragment.getFragmentManager();
        if (fm != null && fm != mWatched) {
            if (mWatched != null) {
                mWatched.unregisterFragmentLifecycleCallbacks(mCallbacks);
            }
            mWatched = fm;
            fm.registerFragmentLifecycleCallbacks(mCallbacks, false);
        }
        mFragment = fragment;
        boolean isNew = !mReported;
        mReported = true;
        return isNew;
    }
}
