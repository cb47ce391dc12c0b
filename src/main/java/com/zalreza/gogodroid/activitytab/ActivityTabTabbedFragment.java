/*
 * Hosts three pager pages (feed, leaderboard and levels) whose tab strip belongs to the host
 * ZalrezaMenuActivity. createTabbedAdapter builds the pages from the current profile, plus any
 * leaderboard parameters that showLeaderboardTab stored before the adapter existed. Two broadcast
 * receivers, registered in onAttach and removed in onDetach, do separate jobs: one refreshes the
 * levels page, and after a delay the leaderboard page, when a review update arrives; the other
 * pushes a newly known user id to every page that implements UserUpdateListener. Page selection
 * and becoming visible both report a screen view and set the action bar elevation for the current
 * tab.
 */
package com.zalreza.gogodroid.activitytab;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.achievements.ExpertiseFragment;
import com.zalreza.gogodroid.feed.FeedFragment;
import com.zalreza.gogodroid.leaderboard.LeaderboardFragment;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.GogoTabFragment;
import com.zalreza.utilities.app.GogoTabbedFragment;
import com.zalreza.utilities.app.TabFragmentPagerAdapter;
import com.zalreza.utilities.ui.SlidingTabLayout;

public class ActivityTabTabbedFragment extends GogoTabbedFragment implements ZalrezaMenuActivity.UpdateTabListener,
        TabFragmentPagerAdapter.TitleProvider {
    /**
     * These indices must match the order in which pages are added in createTabbedAdapter, because
     * the receivers and setActionBarElevation look pages up by them.
     */
    private static final int FEED_TAB = 0;
    static final int LEADERBOARD_TAB = 1;
    public static final int EXPERTISE_TAB = 2;

    /**
     * With three pages, a limit of 2 keeps every page alive from any position; for example, from
     * tab 0 both tab 1 and tab 2 are retained.
     */
    private static final int OFF_SCREEN_PAGE_LIMIT = 2;

    /**
     * Carries the delayed leaderboard refresh; its pending callbacks are cleared in onDetach.
     */
    Handler mHandler;

    /**
     * Filled in by createTabbedAdapter; mUserInfoReceiver acts only while mUserId is null or
     * blank.
     */
    String mUserId;
    String mUserName;

    // Leaderboard parameters
    private int mLeaderboardType = 0;
    private int mLeaderboardDuration = 1;
    /**
     * Null means the leaderboard uses the splash travel unit; showLeaderboardTab sets it only when
     * called before the adapter exists.
     */
    private String mLeaderboardRegion = null;

    public static ActivityTabTabbedFragment newInstance() {
        Bundle args = createFragmentBundle(EXPERTISE_TAB);
        ActivityTabTabbedFragment frag = new ActivityTabTabbedFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Handler binds to the looper of the thread running onCreate, so the posted
        // leaderboard refresh runs on that same thread.
        mHandler = new Handler();
        mOffScreenLimit = OFF_SCREEN_PAGE_LIMIT;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_tab_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is installed on the activity's shared tab strip; pages that are not
        // GogoTabFragment send no screen view.
        mSlidingTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                setActionBarElevation(position);

                Fragment frag = mTabbedAdapter.getItem(position);
                if (frag != null && frag instanceof GogoTabFragment) {
                    ((GogoTabFragment) frag).sendScreenView();
                }
            }
        });
        // Registration here is paired with unregisterReceivers in onDetach, so each tab page
        // listens only while this fragment is attached.
        for (int i = 0; i < mTabbedAdapter.getCount(); i++) {
            Fragment frag = mTabbedAdapter.getItem(i);
            if (frag instanceof GogoTabFragment) {
                ((GogoTabFragment) frag).registerReceivers();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible does not fire onPageSelected, so the current page's screen view and
        // crash context are reported here instead. Before the view exists, only mOffScreenLimit is
        // set.
        if (isVisibleToUser) {
            mOffScreenLimit = OFF_SCREEN_PAGE_LIMIT;
            if (mViewPager != null) {
                mViewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);
                Fragment frag = mTabbedAdapter.getItem(mViewPager.getCurrentItem());
                if (frag != null && frag instanceof GogoTabFragment) {
                    ((GogoTabFragment) frag).sendScreenView();
                    GogoDroidApplication.getApp().setCrashlyticsContextName(frag.getClass().getSimpleName());
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The receivers stay registered for the whole attached period, not only while this
        // fragment is visible, so a hidden tab still refreshes; onDetach must unregister both.
        context.registerReceiver(mUpdateReviewReceiver, new IntentFilter("com.zalreza.gogodroid.update_review"));
        context.registerReceiver(mUserInfoReceiver, new IntentFilter("com.zalreza.gogodroid.user_info_received"));
    }

    @Override
    public void onDetach() {
        Activity activity = getActivity();
        activity.unregisterReceiver(mUpdateReviewReceiver);
        activity.unregisterReceiver(mUserInfoReceiver);
        // Drops any pending delayed leaderboard refresh so it cannot touch pages after detach.
        mHandler.removeCallbacksAndMessages(null);
        for (int i = 0; i < mTabbedAdapter.getCount(); i++) {
            Fragment frag = mTabbedAdapter.getItem(i);
            if (frag instanceof GogoTabFragment) {
                ((GogoTabFragment) frag).unregisterReceivers();
            }
        }

        super.onDetach();
    }

    @Override
    protected void updateTabs() {
        // Tabs take widths from their titles instead of equal shares.
        mSlidingTab.setDistributeEvenly(false);
        super.updateTabs();
    }

    @Override
    protected SlidingTabLayout getSlidingTab(View view) {
        // The cast requires the host activity to be a ZalrezaMenuActivity.
        ZalrezaMenuActivity activity = (ZalrezaMenuActivity) getActivity();
        return activity.getSlidingTab();
    }

    @Override
    protected TabFragmentPagerAdapter createTabbedAdapter(FragmentManager fm) {
        // If the profile has no id yet, mUserInfoReceiver later re-reads the profile and pushes
        // the id to the pages.
        UserItem user = ProfileManager.getUserItem();
        mUserId = user.getId();
        mUserName = user.getFullName();

        GogoDroidApplication app = GogoDroidApplication.getApp();
        String regionId = app.getSplashTravelUnitId();
        String regionName = app.getSplashTravelUnitName();
        // A region from showLeaderboardTab overrides the splash unit; its name is cleared because
        // only the id is known.
        if (mLeaderboardRegion != null) {
            regionId = mLeaderboardRegion;
            regionName = null;
        }

        TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(fm);
        adapter.addTabFragment(FeedFragment.newInstance(3, false, getString(R.string.feed)));
        adapter.addTabFragment(LeaderboardFragment.newInstance(getString(R.string.leaderboard),
                mLeaderboardType,
                mLeaderboardDuration,
                mUserId, mUserName, regionId, regionName, false)
        );
        adapter.addTabFragment(ExpertiseFragment.newInstance(getString(R.string.levels), mUserId, mUserName));

        return adapter;
    }

    @Override
    public void onUpdateTab() {
        if (mViewPager != null) {
            setActionBarElevation(mViewPager.getCurrentItem());
        }
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void scrollToTop() {
        if (mViewPager != null) {
            int iCurrentTab = mViewPager.getCurrentItem();
            // The cast assumes every page is a GogoFragment.
            GogoFragment gogoFragment = (GogoFragment) mTabbedAdapter.getItem(iCurrentTab);
            if (gogoFragment != null) {
                gogoFragment.scrollToTop();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is forwarded to the page currently shown before the superclass handles it.
        mTabbedAdapter.getItem(getCurrentTab()).onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private BroadcastReceiver mUpdateReviewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            // The levels page refreshes at once, while the leaderboard page refreshes 5000 ms
            // later through mHandler.
            ExpertiseFragment expertiseFragment = (ExpertiseFragment) mTabbedAdapter.getItem(EXPERTISE_TAB);

            if (expertiseFragment != null) {
                expertiseFragment.onUpdateTab();
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LeaderboardFragment leaderboardFragment = (LeaderboardFragment) mTabbedAdapter.getItem(LEADERBOARD_TAB);

                    if (leaderboardFragment != null) {
                        leaderboardFragment.onUpdateTab();
                    }
                }
            }, 5000);
        }
    };

    private BroadcastReceiver mUserInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs only while no id is known. Once an id is set, later broadcasts are ignored;
            // while the profile id stays null, each broadcast is logged to Crashlytics and retried
            // on the next one.
            if (StringUtils.isNullOrBlank(mUserId)) {
                UserItem user = ProfileManager.getUserItem();
                mUserId = user.getId();
                mUserName = user.getFullName();

                if (mUserId == null) {
                    String strInfo = "Updated UserId: null, Updated UserName: " + mUserName;
                    Crashlytics.log(strInfo);
                    Crashlytics.logException(new Throwable("Bad user id in ActivityTab User Info Received"));
                } else {
                    for (int i = 0; i < mTabbedAdapter.getCount(); i++){
                        Fragment frag = mTabbedAdapter.getItem(i);
                        if (frag instanceof UserUpdateListener) {
                            ((UserUpdateListener) frag).onUserUpdate(mUserId, mUserName);
                        }
                    }
                }
                // Elevation needs the activity and resources, so it is updated only while the
                // fragment is added and showing the leaderboard.
                if (isAdded() && getCurrentTab() == LEADERBOARD_TAB) {
                    setActionBarElevation(LEADERBOARD_TAB);
                }
            }
        }
    };

    public void updateCrashlyticsContext() {
        if (mViewPager != null) {
            Fragment frag = mTabbedAdapter.getItem(mViewPager.getCurrentItem());
            if (frag != null) {
                GogoDroidApplication.getApp().setCrashlyticsContextName(frag.getClass().getSimpleName());
            }
        }
    }

    public void showTab(int tabType) {
        // Before the pager exists, the tab is stored as the initial tab; afterwards it is selected
        // at once.
        if (mViewPager == null) {
            mInitialTab = tabType;
        } else {
            mViewPager.setCurrentItem(tabType);
        }
    }

    public void showLeaderboardTab(String regionId, String leaderboardType, String periodType) {
        showTab(LEADERBOARD_TAB);
        // Without an adapter the parameters wait for createTabbedAdapter; for example, region "r1"
        // becomes mLeaderboardRegion with a null region name. Otherwise they go straight to the
        // existing leaderboard page.
        if (mTabbedAdapter == null) {
            mLeaderboardType = LeaderboardFragment.parseType(leaderboardType);
            mLeaderboardDuration = LeaderboardFragment.parseDuration(periodType);
            mLeaderboardRegion = regionId;
        } else {
            LeaderboardFragment frag = (LeaderboardFragment) mTabbedAdapter.getItem(LEADERBOARD_TAB);
            if (frag != null) {
                frag.updateLeaderboard(regionId, leaderboardType, periodType);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void setActionBarElevation(int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Activity activity = getActivity();
            // Elevation changes only when the host is not a ZalrezaMenuActivity, or when that
            // activity's current tab equals 1.
            if (!(activity instanceof ZalrezaMenuActivity) ||
                    ((ZalrezaMenuActivity) activity).getCurrentTab() == 1) {
                ActionBar ab = getGogoActionBar();
                if (ab != null) {
                    // Feed and leaderboard are flat and levels uses toolbar_elevation; for a
                    // logged-out user on tab 1, elevation is first set to 0 and then raised.
                    switch (position) {
                        case FEED_TAB:
                        case LEADERBOARD_TAB:
                            ab.setElevation(0);
                            break;
                        default:
                            float actionbarElevation = getResources().getDimension(R.dimen.toolbar_elevation);
                            ab.setElevation(actionbarElevation);
                            break;
                    }
                    // Always show the leaderboard's elevation if the user isn't logged in.
                    if (position == LEADERBOARD_TAB && !ProfileManager.isLoggedIn()) {
                        float actionbarElevation = getResources().getDimension(R.dimen.toolbar_elevation);
                        ab.setElevation(actionbarElevation);
                    }
                }
            }
        }
    }

    /**
     * Implemented by pages that need the user id once it becomes known; mUserInfoReceiver calls it
     * only with a non-null id.
     */
    public interface UserUpdateListener {
        void onUserUpdate(String userId, String userName);
    }
}
