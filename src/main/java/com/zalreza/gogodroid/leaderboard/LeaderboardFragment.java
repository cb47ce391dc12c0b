/*
 * Shows a ranked leaderboard of users (global, one region, or a user's friend network, all-time or
 * monthly) in a RecyclerView, either embedded in a tab or hosted on its own. The factory methods
 * store type, duration, user and region as arguments. onCreate reads them back, builds the adapter
 * and starts loadInitialPage, which fetches the rows around the shown user's rank. The endless
 * scroll listener then calls loadPage to grow the list upward or downward. Location, duration and
 * user changes all go through reload, which resets adapter and listener together and bumps
 * mInitialLoadId so late responses from older requests are dropped. Dashboard requests resolve a
 * region's id and name before local reloads, and a winners request may open a celebration screen.
 */
package com.zalreza.gogodroid.leaderboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.activitytab.ActivityTabTabbedFragment;
import com.zalreza.gogodroid.activitytab.LocationSearchAdapter;
import com.zalreza.gogodroid.activitytab.LocationSearchDialogFragment;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.GsonManager;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.gogodroid.writereview.ReviewHelper;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoLocationListener;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.app.GogoTabFragment;
import com.zalreza.utilities.app.LocationFragmentActivity;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.ui.EndlessRecyclerScrollListener;
import com.zalreza.utilities.ui.SaferLinearLayoutManager;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements the tab-update and user-update callbacks so a host can force a reload, or supply the
 * signed-in user's id after the fragment already exists.
 */
public class LeaderboardFragment extends GogoTabFragment implements ZalrezaMenuActivity.UpdateTabListener, ActivityTabTabbedFragment.UserUpdateListener {
    /**
     * Rows left above a target row when scrollRowToMiddle positions it; the initial load also only
     * auto-scrolls when the rank exceeds this value.
     */
    static final int MIDDLE_OF_LIST = 3;
    public static final String USER_RANK_SCORE = "user_rank_score";
    public static final String RANK = "rank";
    public static final String SCORE = "score";

    private static final String LEADERBOARD_TYPE = "leaderboardType";
    private static final String DURATION = "duration";
    private static final String USER_ID = "userId";
    private static final String USER_NAME = "userName";
    private static final String REGION_ID = "regionId";
    private static final String REGION_NAME = "regionName";
    private static final String EMBEDDED = "embedded";
    private static final String FROM_POKE = "from_poke";

    /**
     * Sent only with the initial-load requests, alongside the page size.
     */
    private static final int PAGE_THRESHOLD = 5;
    /**
     * Rows per server page; page n holds ranks (n-1)*30+1 through n*30, the mapping used by
     * getUserPage and by every rank-to-row offset below.
     */
    static final int PAGE_SIZE = 30;

    /**
     * Values for mType; they pick the API request, the location title and the initial
     * location-search type.
     */
    public static final int GLOBAL = 0;
    public static final int LOCAL = 1;
    public static final int FRIENDS = 2;

    int mType;
    /**
     * Values for mDuration; requests send only a boolean that is true for MONTHLY.
     */
    public static final int ALL_TIME = 0;
    public static final int MONTHLY = 1;
    int mDuration;
    String mUserId;
    String mUserName;
    String mRegionId;
    String mRegionName;
    private boolean mFromPoke;
    boolean mEmbeddedFragment;
    /**
     * Shown user's rank from the latest initial load; 0 when the response carries none.
     */
    int mRank;
    /**
     * Incremented by each loadInitialPage; both load callbacks capture it and ignore their
     * response once it has moved on.
     */
    private int mInitialLoadId;

    /**
     * Alternate server string that parseType also maps to LOCAL.
     */
    public static final String TYPE_LOCAL_POKE = "local";

    public static final String TYPE_NETWORK = "my_network";
    public static final String TYPE_LOCAL = "travel_unit";
    public static final String TYPE_GLOBAL = "global";

    public static final String PERIOD_MONTHLY = "monthly";
    public static final String PERIOD_ALL_TIME = "all_time";

    public static final String POKE_TYPE_CONGRATS = "congratulate";

    View mUpsellView;
    private TextView mLocation;
    private View mLocationHeader;
    private TextView mLocationPrefix;
    private TextView mDurationToggle;
    private View mEmptyView;
    private ProgressBar mLoader;

    RecyclerView mRecyclerView;
    LeaderboardAdapter mAdapter;
    LinearLayoutManager mLayoutManager;
    TextView mGetPoints;
    TextView mScrollButton;

    /**
     * Location-search type of the current selection; it is passed to the location dialog and
     * compared in onActivityResult to decide whether a reload is needed.
     */
    String mSearchType;
    boolean mExcludeNearby = false;
    String mMyUserId;
    /**
     * Set once the join-in dialog has been shown for a local board where the user has no rank.
     */
    boolean mJoinIn = false;

    private BroadcastReceiver mUpdateReviewReceiver;
    private CallbackManager mCallbackManager;
    private AQuery mAq;

    /**
     * Flips between the two durations and reloads through updateDuration.
     */
    private View.OnClickListener mDurationToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int iDuration = (mDuration == LeaderboardFragment.MONTHLY) ? LeaderboardFragment.ALL_TIME : LeaderboardFragment.MONTHLY;
            updateDuration(iDuration);
        }
    };

    /**
     * Set while the host activity is asked for the current location; the location listener acts
     * only while it is true and clears it, so one location fix triggers one dashboard request.
     */
    boolean bWaitingForLocation = false;

    /**
     * Extends the list through onLoadMore and manages one floating button that jumps either to the
     * top users or to the shown user's rank. mFirstPage and mLastPage are the page range the base
     * listener tracks.
     */
    EndlessRecyclerScrollListener mScrollListener = new EndlessRecyclerScrollListener() {
        final int SHOW_SCROLL_SIZE = 45; // show Scroll up if len greater than
        // Rows of slack near the user's rank before a rank button hides itself.
        final int RANK_TOLERANCE = 5;
        // Which floating button is up; remembered so setLayoutManager can bring it back after the
        // view is rebuilt.
        static final int NONE = 0;
        static final int TOP_USERS = 1;
        static final int RANK_TOP = 2;
        static final int RANK_BOTTOM = 3;

        int viewShowing = NONE;
        // Called from onCreateView with the new layout manager; reapplies the button state that
        // was showing before the view was destroyed.
        @Override
        public void setLayoutManager(LinearLayoutManager layoutManager) {
            super.setLayoutManager(layoutManager);
            switch (viewShowing) {
                case TOP_USERS:
                    showScrollTop();
                    break;
                case RANK_TOP:
                    showScrollRank(R.drawable.view_top_arrow);
                    break;
                case RANK_BOTTOM:
                    showScrollRank(R.drawable.view_down_arrow);
                    break;
            }
        }

        // Hides the button along with the base reset, so a reloaded list never keeps a jump target
        // from the old data.
        @Override
        public void reset() {
            super.reset();
            viewShowing = NONE;
            mScrollButton.setVisibility(View.GONE);
        }

        // The loader row is added through post because RecyclerView rejects adapter changes made
        // inside a scroll callback.
        @Override
        public void onLoadMore(int pageNum, final boolean toEnd) {
            // show loader
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.startLoader(toEnd);
                }
            });

            // toEnd true fetches the page below the loaded range and appends it; false fetches the
            // page above and prepends it.
            loadPage(pageNum, toEnd);
        }

        // Works on ranks read from the bound rows rather than on positions, because the list may
        // start at any page. It first hides a button whose target is now in view, then may show a
        // different one.
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);

            int topItem = mLayoutManager.findFirstVisibleItemPosition();
            int topRank = getRankForPosition(topItem);
            int bottomItem = mLayoutManager.findLastVisibleItemPosition();
            int bottomRank = getRankForPosition(bottomItem);

            switch (viewShowing) {
                case TOP_USERS:
                    // Top-users button hides when page 1 is loaded and the first visible row is
                    // within the first three, or when the user's rank is past 45 and the view has
                    // scrolled below that rank.
                    if ((!isLoading() && isTopPageLoaded() && topItem <= MIDDLE_OF_LIST) ||
                            mRank > SHOW_SCROLL_SIZE && topRank > mRank) {
                        viewShowing = NONE;
                        mScrollButton.setVisibility(View.GONE);
                    }
                    break;
                case RANK_TOP:
                    // hide if we've reached our rank
                    if (topRank < mRank + RANK_TOLERANCE) {
                        viewShowing = NONE;
                        mScrollButton.setVisibility(View.GONE);
                    }
                    break;
                case RANK_BOTTOM:
                    // hide if we've reached our rank
                    if (bottomRank > mRank - RANK_TOLERANCE) {
                        viewShowing = NONE;
                        mScrollButton.setVisibility(View.GONE);
                    }
                    break;
            }

            // dy is the pixel delta of this scroll event; zero counts as neither direction.
            boolean isScrollingUp = dy < 0;
            boolean isScrollingDown = dy > 0;

            // if list is long enough and we're not already showing the scroll button and we are scrolling
            // or if we are near the end of the list, show
            if (viewShowing != TOP_USERS &&
                    (viewShowing != RANK_BOTTOM || isScrollingUp) && topRank > SHOW_SCROLL_SIZE &&
                    mRank > SHOW_SCROLL_SIZE && topRank < mRank - SHOW_SCROLL_SIZE) {
                // show top users
                viewShowing = TOP_USERS;
                showScrollTop();
            } else if (mRank > SHOW_SCROLL_SIZE) {
                // Example: mRank 100 and bottom visible rank 150 gives 150>145, so an upward arrow
                // offers a jump back to the rank. The next branch is reached only when the
                // top-users button is up and the list scrolls down, and swaps it for a downward
                // rank arrow.
                if (viewShowing != RANK_TOP && bottomRank > mRank + SHOW_SCROLL_SIZE) {
                    viewShowing = RANK_TOP;
                    showScrollRank(R.drawable.view_top_arrow);
                } else if (topRank > SHOW_SCROLL_SIZE && topRank < mRank - SHOW_SCROLL_SIZE
                        && viewShowing != RANK_BOTTOM && (viewShowing != TOP_USERS || isScrollingDown)) {
                    viewShowing = RANK_BOTTOM;
                    showScrollRank(R.drawable.view_down_arrow);
                }
            }
        }

        // Labels the button for top users and wires it to scrollToTopUsers before animating it in.
        private void showScrollTop() {
            mScrollButton.setText(R.string.view_top_users);
            mScrollButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_top_arrow, 0, 0, 0);
            mScrollButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToTopUsers();
                }
            });
            AnimationHelper.showAnimatorSet(getContext(), mScrollButton, R.animator.heart_animator);
        }

        // Says "your rank" when the adapter shows the signed-in user, otherwise uses the shown
        // user's first name.
        private void showScrollRank(int drawableID) {
            String strMessage;
            if (mAdapter.isMe()) {
                strMessage = getString(R.string.view_your_rank);
            } else {
                strMessage = getString(R.string.view_user_rank, StringUtils.getFirstName(mUserName));
            }
            mScrollButton.setCompoundDrawablesWithIntrinsicBounds(drawableID, 0, 0, 0);
            mScrollButton.setText(strMessage);
            mScrollButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToRank();
                }
            });
            AnimationHelper.showAnimatorSet(getContext(), mScrollButton, R.animator.heart_animator);
        }

        // Page 1 is loaded when the first loaded page is page 1.
        private boolean isTopPageLoaded() {
            return mFirstPage == 1;
        }

        private boolean isUserRankPageLoaded() {
            return mLastPage >= getUserPage();
        }

        // Ceiling division of the rank by PAGE_SIZE. Example: rank 61 gives 61/30=2 with remainder
        // 1, so page 3; rank 60 gives page 2; a rank of 0 or less gives page 1.
        private int getUserPage() {
            int iUserPage = 1;
            if (mRank > 0) {
                iUserPage = mRank/PAGE_SIZE;
                int iExtra = mRank%PAGE_SIZE;
                if (iExtra > 0) {
                    iUserPage++;
                }
            }
            return iUserPage;
        }

        // Reads the rank shown on the row's rank text. Returns 0 when that position has no bound
        // view holder or the row is not a user row, so the checks above treat it as rank zero.
        private int getRankForPosition(int iPosition) {
            RecyclerView.ViewHolder child = mRecyclerView.findViewHolderForAdapterPosition(iPosition);
            if (child != null && child instanceof LeaderboardAdapter.LeaderboardViewHolder) {
                LeaderboardAdapter.LeaderboardViewHolder vhUser = (LeaderboardAdapter.LeaderboardViewHolder)child;
                if (vhUser.rankText != null) {
                    return Integer.parseInt(vhUser.rankText.getText().toString());
                }
            }
            return 0;
        }

        // Scrolls directly when page 1 is in the list; otherwise discards the list and loads page
        // 1 fresh. Does nothing while another load is pending.
        void scrollToTopUsers() {
            if (isTopPageLoaded()) {
                mLayoutManager.scrollToPositionWithOffset(0, 0);
            } else if (!isLoading()) {
                mAdapter.reset();
                mScrollListener.reset();
                mScrollListener.setInitialPage(1);
                loadPage(1, true);
            }
        }

        // The user's row index is mRank minus the rows of pages before mFirstPage. Example:
        // mFirstPage 3 and mRank 75 give 75-60=15, which scrollRowToMiddle turns into position 12.
        // When the rank's page is not loaded, the list is rebuilt around it; false skips the
        // join-in dialog.
        void scrollToRank() {
            if (isUserRankPageLoaded()) {
                scrollRowToMiddle(mRank-(mFirstPage-1)*PAGE_SIZE);
            } else if (!isLoading()) {
                mAdapter.reset();
                mScrollListener.reset();
                loadInitialPage(false);
            }
        }
    };

    /**
     * On HTTP 200, takes the region id and name from the "splashboard" object and applies them
     * through updateLocation, which reloads. Any other status leaves the previous region in place.
     */
    AjaxCallback<JSONObject> dashboardCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if (status.getCode() == HttpURLConnection.HTTP_OK) {
                JSONObject result = ZalrezaAPI.getResult(object);
                JSONObject splashboard = JsonUtils.getJSONObject(result, "splashboard");
                mRegionId = JsonUtils.getJSONString(splashboard, "id");
                mRegionName = JsonUtils.getJSONString(splashboard, "travel_unit");
                updateLocation();
                checkForEomCelebration();
            }
        }
    };

    /**
     * Embedded variant; the title bundle comes from the base class and EMBEDDED is true, so no
     * options menu is added.
     */
    public static LeaderboardFragment newInstance(String title, int iLeaderboardType, int iDuration, String userId,
                                                  String userName, String regionId, String regionName, boolean fromPoke) {
        LeaderboardFragment leaderboardFragment = new LeaderboardFragment();
        Bundle args = leaderboardFragment.createBundleWithTitle(title);
        args.putInt(LEADERBOARD_TYPE, iLeaderboardType);
        args.putInt(DURATION, iDuration);
        args.putString(USER_ID, userId);
        args.putString(USER_NAME, userName);
        args.putString(REGION_ID, regionId);
        args.putString(REGION_NAME, regionName);
        args.putBoolean(FROM_POKE, fromPoke);
        args.putBoolean(EMBEDDED, true);
        leaderboardFragment.setArguments(args);
        return leaderboardFragment;
    }

    /**
     * Converts server strings with parseType and parseDuration, then marks the intent as coming
     * from a poke.
     */
    public static Intent newPokeIntent(Context context, String leaderboardType, String duration, String userId,
                                       String userName, String regionId, String regionName) {
        int iLeaderboardType = parseType(leaderboardType);
        int iDuration = parseDuration(duration);
        Intent intent = LeaderboardFragment.newIntent(context, iLeaderboardType, iDuration, userId, userName, regionId, regionName);
        intent.putExtra(LeaderboardFragment.FROM_POKE, true);
        return intent;
    }

    /**
     * Builds a standalone-activity intent. EMBEDDED is false, and onCreate enables the options
     * menu only when that flag is false.
     */
    public static Intent newIntent(Context context, int iLeaderboardType, int iDuration, String userId,
                                   String userName, String regionId, String regionName) {
        LocationFragmentActivity.IntentBuilder builder =
                new LocationFragmentActivity.IntentBuilder(context, LeaderboardFragment.class)
                        .setTitle(R.string.leaderboard);
        Intent intent = builder.create();

        intent.putExtra(LEADERBOARD_TYPE, iLeaderboardType);
        intent.putExtra(DURATION, iDuration);
        intent.putExtra(USER_ID, userId);
        intent.putExtra(USER_NAME, userName);
        intent.putExtra(REGION_ID, regionId);
        intent.putExtra(REGION_NAME, regionName);
        intent.putExtra(EMBEDDED, false);
        return intent;
    }

    /**
     * Null or "monthly" gives MONTHLY; every other string, "all_time" included, gives ALL_TIME.
     */
    public static int parseDuration(String duration) {
        int iDuration = ALL_TIME;
        if (duration == null || duration.equals(PERIOD_MONTHLY)) {
            iDuration = MONTHLY;
        }
        return iDuration;
    }

    /**
     * "travel_unit" or "local" gives LOCAL and "my_network" gives FRIENDS; null, "global" or any
     * unknown string gives GLOBAL.
     */
    public static int parseType(String type) {
        int iLeaderboardType = GLOBAL;
        if (type != null) {
            boolean isLocal = type.equals(TYPE_LOCAL) || type.equals(TYPE_LOCAL_POKE);
            if (isLocal) {
                iLeaderboardType = LOCAL;
            } else if (type.equals(TYPE_NETWORK)) {
                iLeaderboardType = FRIENDS;
            }
        }
        return iLeaderboardType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallbackManager = CallbackManager.Factory.create();
        Bundle args = getArguments();
        mType = args.getInt(LEADERBOARD_TYPE);
        mDuration = args.getInt(DURATION);
        mUserId = args.getString(USER_ID);
        mUserName = args.getString(USER_NAME);
        mRegionId = args.getString(REGION_ID);
        mRegionName = args.getString(REGION_NAME);
        mFromPoke = args.getBoolean(FROM_POKE);
        // EMBEDDED defaults to true when the argument is absent.
        mEmbeddedFragment = args.getBoolean(EMBEDDED, true);

        // Initial search type strings match the type values onActivityResult switches on.
        switch (mType){
            case LOCAL:
                mSearchType = "currentlocation";
                break;
            case FRIENDS:
                mSearchType = "friends";
                break;
            case GLOBAL:
            default:
                mSearchType = "global";
                break;
        }

        // With no user id supplied, the board shows the signed-in user.
        UserItem user = ProfileManager.getUserItem();
        mMyUserId = user.getId();

        if (mUserId == null) {
            mUserId = mMyUserId;
            mUserName = user.getFullName();
        }
        mAq = new AQuery(getActivity());
        // The adapter, and with it the first load, exists only once a user id is known; otherwise
        // onUserUpdate creates it later. createAdapter parses the id as an int.
        if (!StringUtils.isNullOrBlank(mUserId)) {
            createAdapter();
        }

        if (!mEmbeddedFragment) {
            setHasOptionsMenu(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.leaderboard_fragment, container, false);
        mLocationHeader = rootView.findViewById(R.id.location_header);
        mLocationPrefix = (TextView)rootView.findViewById(R.id.location_prefix);
        mLocation = (TextView) rootView.findViewById(R.id.location);
        // Needs mLocationPrefix and mLocation, so it runs only after both are found.
        setLocationTitle();
        mLocationHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened with a target request code; the chosen location comes back to
                // onActivityResult under CHANGE_LOCATION_REQUEST.
                LocationSearchDialogFragment locationSearchDialogFragment = LocationSearchDialogFragment.newInstance(mSearchType, 1, mExcludeNearby);
                showDialogWithTarget(locationSearchDialogFragment, GogoGlobals.CHANGE_LOCATION_REQUEST);
            }
        });
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        mLoader = (ProgressBar) rootView.findViewById(R.id.loader);
        mEmptyView = rootView.findViewById(R.id.leaderboard_empty);
        mUpsellView = rootView.findViewById(R.id.leaderboard_upsell);
        mScrollButton = (TextView) rootView.findViewById(R.id.scroll_button);
        mDurationToggle = (TextView) rootView.findViewById(R.id.duration_toggle);
        updateDurationText();
        mDurationToggle.setOnClickListener(mDurationToggleListener);

        mLayoutManager = new SaferLinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setNestedScrollingEnabled(false);
        // The listener gets the layout manager before being attached, which also restores any
        // button it was showing.
        mScrollListener.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(mScrollListener);
        // The adapter outlives view recreation because it is built in onCreate, so the observer
        // from the previous view is removed before a new one is added. RecyclerView.Adapter throws
        // IllegalStateException for an observer that was never registered, and that case is
        // ignored.
        if (mAdapter != null && mAdapterObserver != null) {
            try {
                mAdapter.unregisterAdapterDataObserver(mAdapterObserver);
            } catch (IllegalStateException e) {
                // the previous observer was not registered on this adapter
            }
        }
        // Re-evaluates the loader, empty view and list on every full change or insert.
        mAdapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                performIsEmptyCheck();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                performIsEmptyCheck();
            }
        };
        // Without an adapter, or when the upsell flag survived from before, the upsell is shown
        // instead of observing the list.
        if (mAdapter != null && !mShowUpsell) {
            mAdapter.registerAdapterDataObserver(mAdapterObserver);
            performIsEmptyCheck();
        } else {
            showUpsell();
        }

        // A local board with no region name asks the dashboard for it by region id; the callback
        // then reloads with the name.
        if (mType == LOCAL && mRegionName == null) {
            ZalrezaAPI.getInstance().getDashboard(new AQuery(getContext()),
                    mRegionId, 0, 0, dashboardCallback);
        }

        // When viewing another user's board outside a poke, the location header is hidden. A
        // standalone screen that keeps the header clears the action bar background.
        boolean bLocationHidden = false;
        if (mAdapter != null && !mAdapter.isMe() && !mFromPoke) {
            mLocationHeader.setVisibility(View.GONE);
            bLocationHidden = true;
        }
        if (!mEmbeddedFragment && !bLocationHidden) {
            ActionBar ab = getGogoActionBar();
            if (ab!= null) {
                ab.setBackgroundDrawable(null);
            }
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!mEmbeddedFragment) {
            MenuItem info = menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_ABOUT, 0,
                    null);
            info.setIcon(R.drawable.ab_info_ic);
            info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            info.setTitle(R.string.about);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn;
        if (item.getItemId() == GogoGlobals.MENU_ABOUT) {
            String panel = "about";
            MixPanelHelper.sendMixpanelAction("Mobile Leaderboard", panel);
            String strTitle = getString(R.string.about_leaderboards);
            Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(),
                    ZalrezaAPI.getLocalizedPath(ZalrezaAPI.ABOUT_LEADERBOARD_PATH), panel, strTitle);
            startActivity(intent);
            bReturn = true;
        } else {
            bReturn = super.onOptionsItemSelected(item);
        }
        return bReturn;
    }

    @Override
    public void registerReceivers() {
        super.registerReceivers();
        mUpdateReviewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null) {
                    loadInitialPage(true);
                }
            }
        };
        GogoDroidApplication.getApp().registerReceiver(mUpdateReviewReceiver,
                new IntentFilter("com.zalreza.gogodroid.update_review"));
    }

    @Override
    public void unregisterReceivers() {
        if (mUpdateReviewReceiver != null) {
            GogoDroidApplication.getApp().unregisterReceiver(mUpdateReviewReceiver);
            mUpdateReviewReceiver = null;
        }
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 101:
                        ReviewHelper.startPostcard(this, "level up");
                        break;
                    // After a successful sign-in, continues into the review flow with the
                    // "leaderboards unlock" source.
                    case GogoGlobals.GENERIC_SIGNIN_REQUEST:
                        ReviewHelper.startReview(this, "leaderboards unlock");
                        break;
                    case GogoGlobals.CHANGE_LOCATION_REQUEST: {
                        // The dialog returns its selection as a JSON string extra; its "type"
                        // field decides how the board changes.
                        JSONObject selectedObj = JsonUtils.createJSONObject(data.getStringExtra("selectedObject"));
                        String type = JsonUtils.getJSONString(selectedObj, "type");
                        String oldRegionId = mRegionId;
                        switch (type) {
                            case "global":
                                mType = GLOBAL;
                                break;
                            case "friends":
                                mType = FRIENDS;
                                break;
                            case "currentlocation":
                            case "cityguide":
                            case "homecity":
                                // Location-style types carry a region id and name when the server
                                // already resolved them; when either is missing the region must
                                // come from a device location.
                                String strRegionId = JsonUtils.getJSONString(selectedObj, "region_id");
                                String strRegionName = JsonUtils.getJSONString(selectedObj, "travel_unit");
                                if (strRegionId == null || strRegionName == null) {
                                    // With a known location for the type, the dashboard is queried
                                    // by coordinates and its callback sets the region and reloads.
                                    Location loc = LocationSearchAdapter.getLocationForType(type);
                                    if (loc != null) {
                                        mSearchType = type;
                                        mType = LOCAL;
                                        ZalrezaAPI.getInstance().getDashboard(new AQuery(getContext()),
                                                null, loc.getLatitude(), loc.getLongitude(), dashboardCallback);
                                    } else {
                                        // Only the current location can be requested from the
                                        // host, and only from the two host activity types. Any
                                        // other unresolved type returns with the board unchanged.
                                        if (type.equals("currentlocation")) {
                                            Activity a = getActivity();
                                            if (a instanceof ZalrezaMenuActivity) {
                                                bWaitingForLocation = true;
                                                ZalrezaMenuActivity ggbMenuActivity = (ZalrezaMenuActivity) a;
                                                ggbMenuActivity.upsellCurrentLocation(gogoLocationListener);
                                            } else if (a instanceof LocationFragmentActivity) {
                                                bWaitingForLocation = true;
                                                LocationFragmentActivity locationActivity = (LocationFragmentActivity) a;
                                                locationActivity.upsellCurrentLocation(gogoLocationListener);
                                            }
                                        }
                                    }
                                    // the dashboard callback or location listener updates the location later
                                    return;
                                } else {
                                    // Both region values present, so they apply directly and the
                                    // change check below decides on a reload.
                                    mRegionId = strRegionId;
                                    mRegionName = strRegionName;
                                    mType = LOCAL;
                                    checkForEomCelebration();
                                }
                                break;
                            // Any other type is treated as a place with an id and coordinates; the
                            // dashboard supplies its name and the callback reloads, so this path
                            // returns early.
                            default:
                                mType = LOCAL;
                                mRegionId = JsonUtils.getJSONString(selectedObj, "id");
                                double lat = JsonUtils.getJSONDouble(selectedObj, "lat");
                                double lng = JsonUtils.getJSONDouble(selectedObj, "lng");
                                mSearchType = type;
                                ZalrezaAPI.getInstance().getDashboard(new AQuery(getContext()),
                                        null, lat, lng, dashboardCallback);
                                return;
                        }
                        // update location if the search type changed, or region has changed.
                        if (!type.equals(mSearchType) || !StringUtils.stringsEqual(oldRegionId, mRegionId)) {
                            mSearchType = type;
                            updateLocation();
                        }
                        break;
                    }
                    default: {
                        super.onActivityResult(requestCode, resultCode, data);
                        mCallbackManager.onActivityResult(requestCode, resultCode, data);
                        break;
                    }
                }
                break;
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    protected void onNewScreenView () {
        MixPanelHelper.sendScreenView("Mobile Leaderboard", null, false, null, null, mUserId);
    }

    @Override
    protected void onTabSelectedOnce() {
        checkForEomCelebration();
    }

    @Override
    public void onUpdateTab() {
        reload();
    }

    @Override
    public void onUserUpdate(String updatedUserId, String updatedUserName) {
        mMyUserId = updatedUserId;
        if (mUserId == null) {
            mUserId = updatedUserId;
            mUserName = updatedUserName;
        }
        if (isAdded()) {
            // createAdapter parses mUserId with Integer.parseInt, so a non-numeric or null id is
            // logged to Crashlytics and the method stops without building an adapter.
            try {
                Integer.parseInt(mUserId);
            } catch (NumberFormatException e) {
                String strInfo = "UserId: " + mUserId + " Updated UserId: " + updatedUserId + "Updated UserName: " + updatedUserName;
                Crashlytics.log(strInfo);
                Crashlytics.logException(new Throwable("Bad user id in Leaderboard onUserUpdate"));
                return;
            }
            // The new adapter replaces any old one and has already started its initial load; it is
            // then attached and observed so the empty check runs on its data.
            createAdapter();
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.registerAdapterDataObserver(mAdapterObserver);
        }
    }

    @Override
    public void scrollToTop() {
        if (mScrollListener != null) {
            int iFirstPage = mScrollListener.getFirstPage();
            scrollRowToMiddle(mRank-(iFirstPage-1)*PAGE_SIZE);
        }
    }

    /**
     * Applies server strings for type and period, then asks the dashboard by region id; the list
     * reloads only when that callback succeeds, though the duration text updates at once.
     */
    public void updateLeaderboard(String regionId, String leaderboardType, String period) {
        mDuration = parseDuration(period);
        updateDurationText();
        mType = parseType(leaderboardType);
        mRegionId = regionId;
        ZalrezaAPI.getInstance().getDashboard(new AQuery(getContext()),
                mRegionId, 0, 0, dashboardCallback);
    }

    /**
     * Updates the toggle text, then reloads so the adapter and requests pick up the new duration.
     */
    public void updateDuration(int iDuration) {
        mDuration = iDuration;
        updateDurationText();
        reload();
    }

    /**
     * Calls into mAdapter without a null check, so callers run it only after createAdapter.
     */
    void updateLocation() {
        setLocationTitle();
        mAdapter.changeType(mType, mRegionId, mRegionName);
        reload();
    }

    /**
     * Acts only when this fragment asked for the location; it reads the fix stored on the
     * application object and queries the dashboard by those coordinates.
     */
    private GogoLocationListener gogoLocationListener = new GogoLocationListener() {
        @Override
        public void currentLocationAvailable() {
            if (bWaitingForLocation) {
                bWaitingForLocation = false;
                GogoDroidApplication app = GogoDroidApplication.getApp();
                Location loc = app.mCurrentLocation;
                mType = LOCAL;
                mSearchType = "currentlocation";
                ZalrezaAPI.getInstance().getDashboard(new AQuery(getContext()),
                        null, loc.getLatitude(), loc.getLongitude(), dashboardCallback);
            }
        }
    };

    private RecyclerView.AdapterDataObserver mAdapterObserver;
    /**
     * mUserId must be a numeric string here. The constructor receives the current type, duration
     * and region, and the first load starts at once.
     */
    private void createAdapter() {
        mAdapter = new LeaderboardAdapter(this, Integer.parseInt(mUserId), mType, mDuration, mRegionId, mRegionName, mFromPoke);
        loadInitialPage(true);
    }

    /**
     * Order matters: the adapter is cleared and given the new duration, the listener's pages and
     * button are reset, and then a new initial load begins, whose new id discards pending page
     * loads.
     */
    private void reload() {
        if (mAdapter != null) {
            mAdapter.reset();
            mAdapter.updateDuration(mDuration);
            mScrollListener.reset();
            loadInitialPage(true);
        }
    }

    /**
     * Only a local board shows the location prefix; the other two types show a fixed label.
     */
    private void setLocationTitle(){
        switch (mType) {
            case GLOBAL:
                mLocationPrefix.setVisibility(View.GONE);
                mLocation.setText(R.string.global);
                break;
            case LOCAL:
                mLocationPrefix.setVisibility(View.VISIBLE);
                mLocation.setText(mRegionName);
                break;
            case FRIENDS:
                mLocationPrefix.setVisibility(View.GONE);
                mLocation.setText(R.string.friends_tab_title);
                break;
        }
    }

    /**
     * 0 is ALL_TIME. Skipped when not attached, since getString needs a context; the result is
     * formatted into an HTML string.
     */
    private void updateDurationText() {
        if (isAdded()) {
            String strDuration = getString((mDuration == 0) ? R.string.all_time : R.string.monthly);
            mDurationToggle.setText(Html.fromHtml(getString(R.string.show_timeframe, strDuration)));
        }
    }

    /**
     * Runs only for a signed-in user viewing their own board, or with no shown user.
     * LeaderboardHelper decides per key (the global constant or the region id) whether a winners
     * request is due.
     */
    void checkForEomCelebration() {
        if (ProfileManager.isLoggedIn()) {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            String myUserId = app.getUserId_2();
            if (mUserId == null || mUserId.equals(myUserId)) {
                AQuery aQuery = new AQuery(getActivity());
                if (mType == GLOBAL) {
                    if (LeaderboardHelper.shouldCheckCelebration(TYPE_GLOBAL)) {
                        ZalrezaAPI.getInstance().getGlobalLeaderboardWinners(aQuery, leaderboardWinnersCallback);
                    }
                } else {
                    if (LeaderboardHelper.shouldCheckCelebration(mRegionId)) {
                        ZalrezaAPI.getInstance().getRegionLeaderboardWinners(aQuery, mRegionId, leaderboardWinnersCallback);
                    }
                }
            }
        }
    }

    /**
     * A positive rank in the response, while still attached, opens the celebration screen with the
     * region name, key, rank, score and the full result JSON.
     */
    private AjaxCallback<JSONObject> leaderboardWinnersCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if (status.getCode() == HttpURLConnection.HTTP_OK) {
                JSONObject result = ZalrezaAPI.getResult(object);
                JSONObject myRank = JsonUtils.getJSONObject(result, USER_RANK_SCORE);
                int iRank = JsonUtils.getJSONInt(myRank, RANK);
                String score = JsonUtils.getJSONString(myRank, SCORE);

                if (iRank > 0 && isAdded()) {
                    Intent intent = LeaderboardCelebrationFragment.newIntent(getActivity(), mRegionName, (mType == GLOBAL) ? TYPE_GLOBAL : mRegionId, iRank, score, result.toString());
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * loadId ties this response to the latest initial load, so a response that arrives after a
     * newer reload or after detaching is ignored entirely.
     */
    void loadInitialPage(final boolean firstTime) {
        final int loadId = ++mInitialLoadId;
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if (isAdded() && loadId == mInitialLoadId) {
                    mAdapter.stopLoader(true);
                    if (status.getCode() == 200) {
                        JSONObject result = JsonUtils.getJSONObject(object, "result");
                        JSONObject myRankObject = JsonUtils.getJSONObject(result, USER_RANK_SCORE);
                        mRank = JsonUtils.getJSONInt(myRankObject, LeaderboardFragment.RANK);
                        // A rank of 0 with error_key "no_review" means the board is locked; the
                        // upsell replaces it and no rows are added.
                        if (mRank == 0) {
                            String errorKey = JsonUtils.getJSONString(object, "error_key");
                            if ("no_review".equals(errorKey)) {
                                showUpsell();
                                return;
                            }
                        }
                        // A successful load with data removes an upsell left from an earlier
                        // attempt.
                        if (mUpsellView != null && mUpsellView.getVisibility() == View.VISIBLE) {
                            hideUpsell();
                        }
                        Gson gson = GsonManager.getGson();
                        LeaderboardItems items = gson.fromJson(result.toString(), LeaderboardItems.class);
                        if (items.leaderboard != null && items.leaderboard.size() > 0) {
                            mAdapter.appendToEnd(items.leaderboard);
                            if (firstTime) {
                                // Shown once per first load, only on the signed-in user's own
                                // local board when they have no rank and the region name is known.
                                if (mRank == 0 && mType == LOCAL && mUserId.equals(mMyUserId) && mRegionName != null) {
                                    GetPointsDialogFragment gpDlg = GetPointsDialogFragment.newJoinInInstance(mRegionName);
                                    gpDlg.setTargetFragment(LeaderboardFragment.this, 0);
                                    gpDlg.show(getFragmentToShowDialog().getFragmentManager(), "dialog");
                                    mJoinIn = true;
                                    if (mGetPoints != null) {
                                        mGetPoints.setText(R.string.join_in);
                                    }
                                }
                            }
                            // The first row's rank fixes the page range. Example: first rank 61
                            // gives 61/30+1=3. More than 30 rows means the response spans two
                            // pages, so the current page moves to 4.
                            final int firstRank = items.leaderboard.get(0).leaderboardRank;
                            final int firstPage = firstRank / PAGE_SIZE + 1;
                            mScrollListener.setInitialPage(firstPage);
                            if (items.leaderboard.size() > PAGE_SIZE) {
                                // there is an overlap loaded
                                mScrollListener.updateCurrentPage(firstPage + 1);
                            }
                            mScrollListener.finishedLoading();

                            // Posted so the appended rows are laid out before scrolling. Example:
                            // mRank 75 on first page 3 passes 15, which scrollRowToMiddle turns
                            // into position 12.
                            if (mRank > MIDDLE_OF_LIST) {
                                mRecyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollRowToMiddle(mRank-(firstPage-1)*PAGE_SIZE);
                                    }
                                });
                            }
                        } else {
                            // An empty or failed first load marks the end of the list so scrolling
                            // requests nothing more, then updates the empty view.
                            mScrollListener.setLastPageLoaded();
                            performIsEmptyCheck();
                        }
                    } else {
                        mScrollListener.setLastPageLoaded();
                        performIsEmptyCheck();
                    }
                }
            }
        };

        // Friends boards opened from a poke are requested for the signed-in user rather than the
        // shown user.
        switch (mType) {
            case GLOBAL:
                ZalrezaAPI.getInstance().getInitialGlobalLeaderboard(mAq, mDuration == MONTHLY,
                        mUserId, PAGE_SIZE, PAGE_THRESHOLD, cb);
                break;
            case LOCAL:
                ZalrezaAPI.getInstance().getInitialRegionLeaderboard(mAq, mDuration == MONTHLY,
                        mRegionId, mUserId, PAGE_SIZE, PAGE_THRESHOLD, cb);
                break;
            case FRIENDS:
                String userId = (mFromPoke) ? mMyUserId : mUserId;
                ZalrezaAPI.getInstance().getInitialNetworkLeaderboard(mAq, mDuration == MONTHLY,
                        userId, PAGE_SIZE, PAGE_THRESHOLD, cb);
                break;
        }
    }

    /**
     * Captures the duration and initial-load id at request time. A response whose values no longer
     * match is dropped, but its loader row is still removed.
     */
    void loadPage(int pageNum, final boolean toEnd) {
        final int duration = mDuration;
        final int loadId = mInitialLoadId;
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if (isAdded()) {
                    mAdapter.stopLoader(toEnd);
                    if (duration != mDuration || loadId != mInitialLoadId) {
                        return;
                    }
                    if (status.getCode() == 200) {
                        JSONObject result = JsonUtils.getJSONObject(object, "result");
                        Gson gson = GsonManager.getGson();
                        LeaderboardItems items = gson.fromJson(result.toString(), LeaderboardItems.class);
                        if (items.leaderboard != null && items.leaderboard.size() > 0) {
                            // toEnd decides whether the page joins below or above the loaded rows,
                            // matching the direction onLoadMore asked for.
                            if (toEnd) {
                                mAdapter.appendToEnd(items.leaderboard);
                            } else {
                                mAdapter.insertAtStart(items.leaderboard);
                            }
                            mScrollListener.finishedLoading();
                        } else {
                            mScrollListener.setLastPageLoaded();
                            performIsEmptyCheck();
                        }
                    } else {
                        // A failed page calls finishedLoading rather than setLastPageLoaded, so
                        // further scrolling can request it again.
                        mScrollListener.finishedLoading();
                        performIsEmptyCheck();
                    }
                }
            }
        };

        switch (mType) {
            case GLOBAL:
                ZalrezaAPI.getInstance().getGlobalLeaderboard(mAq, mDuration == MONTHLY,
                        mUserId, PAGE_SIZE, pageNum, cb);
                break;
            case LOCAL:
                ZalrezaAPI.getInstance().getRegionLeaderboard(mAq, mDuration == MONTHLY,
                        mRegionId, mUserId, PAGE_SIZE, pageNum, cb);
                break;
            case FRIENDS:
                ZalrezaAPI.getInstance().getNetworkLeaderboard(mAq, mDuration == MONTHLY,
                        (mFromPoke) ? mMyUserId : mUserId, PAGE_SIZE, pageNum, cb);
                break;
        }
    }

    /**
     * Places the target row MIDDLE_OF_LIST rows below the top. Example: 15 becomes position 12,
     * and 2 clamps to 0.
     */
    void scrollRowToMiddle(int iNumRows) {
        if (mLayoutManager != null) {
            int iPrevious = iNumRows - MIDDLE_OF_LIST;
            if (iPrevious < 0) {
                iPrevious = 0;
            }
            mLayoutManager.scrollToPositionWithOffset(iPrevious, 0);
        }
    }

    /**
     * Restores the header and duration toggle that showUpsell hid.
     */
    void hideUpsell() {
        mShowUpsell = false;
        mLocationHeader.setVisibility(View.VISIBLE);
        mDurationToggle.setVisibility(View.VISIBLE);
        mUpsellView.setVisibility(View.GONE);
    }

    /**
     * Survives view recreation, so onCreateView shows the upsell again instead of observing the
     * list.
     */
    boolean mShowUpsell = false;
    /**
     * The flag is set even before the view exists; the views are changed only once mUpsellView has
     * been found.
     */
    void showUpsell() {
        mShowUpsell = true;
        if (mUpsellView != null) {
            mLocationHeader.setVisibility(View.GONE);
            mDurationToggle.setVisibility(View.GONE);
            TextView tvTitle = (TextView) mUpsellView.findViewById(R.id.empty_leaderboard_title);
            String strTitle = getString(R.string.unlock_leaderboard);
            tvTitle.setText(Html.fromHtml(strTitle));
            Button btnReview = (Button) mUpsellView.findViewById(R.id.empty_leaderboard_button);
            btnReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReviewHelper.startReview(LeaderboardFragment.this, "leaderboards unlock");
                }
            });
            mUpsellView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Local boards name the region and the current month in the app's saved locale; friends boards
     * word the message for the signed-in or another user. For a global board the title is left as
     * it is.
     */
    private void showEmptyView() {
        TextView tvTitle = (TextView) mEmptyView.findViewById(R.id.empty_feed_title);
        switch (mType) {
            case LOCAL: {
                GregorianCalendar local = new GregorianCalendar();
                GogoDateUtils.normalizeDate(local);
                Locale localeApp = LanguageManager.getSavedLocale();
                String strMonth = local.getDisplayName(GregorianCalendar.MONTH, GregorianCalendar.LONG, localeApp);
                String str = getString(R.string.local_unlock, mRegionName, strMonth);
                tvTitle.setText(Html.fromHtml(str));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.lb_no_friends_white), null, null);
                break;
            }
            case FRIENDS: {
                String str;
                if (mAdapter.isMe()) {
                    str = getString(R.string.empty_feed_friends_message);
                } else {
                    str = getString(R.string.empty_leaderboard_other_user_friends_message, StringUtils.getFirstName(mUserName));
                }
                tvTitle.setText(str);
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.empty_trending_ic), null, null);
                break;
            }
        }
        mEmptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Three states: still loading with no rows shows the spinner, loaded with no rows shows the
     * empty view, and any rows show the list.
     */
    void performIsEmptyCheck() {
        if (mAdapter.isLoading() && mAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.GONE);
            mLoader.setVisibility(View.VISIBLE);
        } else if (mAdapter.getItemCount() == 0) {
            showEmptyView();
            mRecyclerView.setVisibility(View.GONE);
            mLoader.setVisibility(View.GONE);
        } else {
            mLoader.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }
}
