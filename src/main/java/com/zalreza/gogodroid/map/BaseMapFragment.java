/*
 * Shows search results as pins on a Google map, with a sliding panel holding a horizontal pager of
 * mini topic cards and a vertical list of the same items. Both views and the pins are built from
 * the shared JSON array mMapData. Tapping a pin shows the matching card, and paging the cards
 * selects the matching pin, moving the camera back first if the pin is off screen. Panel state
 * changes switch between map mode (map gestures on) and list mode (gestures off, a map touch
 * collapses the panel). Once the map is ready, rebuildMap draws the markers; updateMap redraws
 * them after new data or a hotel price broadcast, while subclasses supply loading, refresh, camera
 * fitting and results through the empty hook methods.
 */
package com.zalreza.gogodroid.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.crashlytics.android.Crashlytics;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.categories.CategoryData;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.minitopic.MinitopicHeaderPagerAdapter;
import com.zalreza.gogodroid.minitopic.MinitopicRecyclerAdapter;
import com.zalreza.gogodroid.permissions.PermissionUtils;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.HotelPriceUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoTabFragment;
import com.zalreza.utilities.maps.BlankInfoWindowAdapter;
import com.zalreza.utilities.maps.DistanceHelper;
import com.zalreza.utilities.maps.MapStateListener;
import com.zalreza.utilities.maps.PinAnimator;
import com.zalreza.utilities.maps.TouchableMapFragment;
import com.zalreza.utilities.maps.TouchableWrapper;
import com.zalreza.utilities.ui.EndlessRecyclerScrollListener;
import com.zalreza.utilities.ui.GogoViewPager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map of results with a sliding list of mini topics.
 */
public class BaseMapFragment extends GogoTabFragment {
    static final String TAG = "BaseMapFragment";

    /**
     * Milliseconds during which updateMiniTopicVisibility keeps panel touch enabled and
     * mSlidingPanelUpdating set, before both are turned off again.
     */
    protected static final int SLIDING_PANEL_DELAY = 250;
    /**
     * Milliseconds for sliding the refresh banner out of view; sliding it in uses half of this,
     * 400 >> 1 = 200.
     */
    private static final int TRANSLATE_Y_DURATION = 400;
    /**
     * Tag of the child map fragment, used in onCreateView to find an existing map fragment instead
     * of adding a second one.
     */
    private static final String MAP_TAG = "TouchableMapFragment";

    protected static final float NORMAL_ZOOM = 15;

    /**
     * Action names and, below, values passed in pairs to sendSearchTabAction when the panel
     * changes, for example ACTION_MAP_EXPAND with VALUE_FULL_MAP when the panel becomes hidden.
     */
    protected static final String ACTION_MAP_EXPAND = "map expand";
    protected static final String ACTION_LIST_EXPAND = "list expand";
    protected static final String ACTION_TAP_TAB_BAR = "tap tab bar";
    protected static final String ACTION_GLOBAL_SEARCH_TAPPED = "global search tapped";

    protected static final String VALUE_FULL_LIST = "full list";
    protected static final String VALUE_LIST_AND_MAP = "list and map";
    protected static final String VALUE_FULL_MAP = "full map";
    protected static final String VALUE_EMPTY_SEARCH = "empty search";
    protected static final String VALUE_SINGLE_POI = "single POI";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String PANEL_STATE = "panelState";
    private static final String REFRESH_STATE = "refreshState";

    /**
     * Null until getMapAsync delivers the map; many methods check it first and do nothing while it
     * is still null.
     */
    protected GoogleMap mMap= null;

    TouchableMapFragment mMapFrag;
    /**
     * Created in onMapReady; its move and settle callbacks clear the cached projection and offer a
     * refresh, and resetSettle is called on it when a pin is tapped or a page change moves the
     * camera.
     */
    MapStateListener mMapListener;
    GogoViewPager mViewPager = null;
    /**
     * Animates marker icon swaps between normal and selected bitmaps; updateMap cancels its
     * animations before markers are cleared and redrawn.
     */
    PinAnimator mPinAnimator;
    /**
     * True for SLIDING_PANEL_DELAY milliseconds after updateMiniTopicVisibility changes the panel
     * state.
     */
    protected boolean mSlidingPanelUpdating = false;

    /**
     * Markers currently on the map, keyed by place id; cleared and refilled by rebuildMap and used
     * to find the pin for a pager position.
     */
    protected HashMap<String, Marker> mMarkersHashMap = new HashMap<String, Marker>();

    /** Padding around map edges. */
    protected int mMapPadding;
    /**
     * Offscreen page limit the pager is raised to on the first page selection: the minitopic_cards
     * resource value plus one.
     */
    private int mMiniTopicLimit;

    /**
     * Adapter for the horizontal card pager; updateMap replaces it with a new instance whenever it
     * redraws with data.
     */
    MinitopicHeaderPagerAdapter mMinitopicAdapter;
    /**
     * Banner that slides in from above by changing its translationY; the refresh and no-data
     * messages share it.
     */
    private View mRefreshView;
    private TextView mRefreshText;
    /**
     * Wrapper of the list button; its bottom margin follows the panel slide so the button rides
     * above the panel.
     */
    protected View mListFilterWrapper;

    protected SlidingUpPanelLayout mSlidingUpPanelLayout;
    /**
     * Toggles list mode; showList and dismissList switch its label and icon between map and list.
     */
    protected TextView mShowListButton;
    protected Button mRefreshButton;

    /** Indicates whether device used is a tablet in landscape mode. */
    private boolean mIsTabletLandscapeMode = false;

    /**
     * Projection reused by the visibility checks; set to null when the map moves or is rebuilt so
     * the next check fetches a fresh one.
     */
    Projection mCachedProjection = null;

    /** Position of map that's considered current. */
    protected LatLngBounds mLastPosition = null;

    /** Current selected marker, or null if none selected. */
    protected Marker mSelectedMarker = null;

    /** Height of selected marker. */
    private int mSelectedMarkerHeight;

    /** Width of selected marker. */
    private int mSelectedMarkerWidth;

    /**
     * Whether a settled map move offers a refresh; also decides whether the no-pins banner can
     * appear when state is restored.
     */
    protected boolean mAllowRefresh = false;
    /**
     * Whether list mode is offered; when false the list button does nothing and showList makes no
     * change.
     */
    protected boolean mAllowList = true;

    /**
     * While true, the map is rebuilt as soon as it becomes ready and again in onResume if it is
     * already ready.
     */
    protected boolean mFirstTimeLoaded = true;

    /**
     * Items shown on the map, card pager and list; each is read as a JSON object with id, name,
     * display_type and an address holding lat and lng, and hotels may carry hotel_price_data.
     */
    protected JSONArray mMapData = null;
    /**
     * Static, so shared by every instance; onSaveInstanceState stores the current items here.
     */
    protected static JSONArray sTempSearchItems = null;
    protected ExploreSearchInternalData mSearchData = null;
    protected JSONArray mExtraModuleFilters = null;

    protected AQuery mAq = null;

    /** RecyclerView for the mini topic "list" vertical view. */
    protected RecyclerView mMinitopicRecyclerView;

    /** Adapter for the mini topic "list" view in the bottom sliding view. */
    protected MinitopicRecyclerAdapter mMinitopicRecyclerAdapter;

    /**
     * Registered with the application context in onAttach and unregistered and cleared in
     * onDetach.
     */
    private BroadcastReceiver mUpdateHotelPriceReceiver = null;

    /**
     * Copied from the application in onCreate and used there to add distances to the items.
     */
    protected Location mCurrentLocation;

    /**
     * Listener for sliding up panel changes.
     */
    private SlidingUpPanelLayout.PanelSlideListener mPanelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        // Fraction of the layout height used to work out how far the list button's margin can
        // travel.
        static final double SLIDING_PANEL_WEIGHT = 0.75;

        // Moves the list button up with the panel and fades the card pager out as the panel opens.
        // Example: layout height 2000, panel height 200 and parallax 100 give slideSpace 1500 -
        // 200 - 100 = 1200; at offset 0.5 the bottom margin is 600 plus map_margin and the pager
        // alpha is 0.5. At offset 1 the pager reaches alpha 0 and is set GONE.
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // Hide the panel when there is no data to show.
            if (mMapData == null || mMapData.length() < 1) {
                // With no items the panel is forced hidden as soon as it starts to move.
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }

            Resources res = getResources();

            int anchor = mSlidingUpPanelLayout.getPanelHeight();
            int slideTotal = mSlidingUpPanelLayout.getHeight();
            int parallax = res.getDimensionPixelSize(R.dimen.minitopic_list_parallax_offset);
            int slideSpace = ((int) (slideTotal * SLIDING_PANEL_WEIGHT)) - anchor - parallax;

            int margin = res.getDimensionPixelSize(R.dimen.map_margin);
            int left = 0;
            int right = 0;
            int top = 0;

            // Offsets below the collapsed position are clamped to 0, so the margin never drops
            // under map_margin.
            if (slideOffset < 0) {
                slideOffset = 0;
            }
            int bottom = ((int) (slideSpace * slideOffset)) + margin;

            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mListFilterWrapper.getLayoutParams();
            p.setMargins(left, top, right, bottom);

            mShowListButton.setText(mShowListButton.getText());

            // Inverted so the pager is fully visible when collapsed (offset 0) and invisible when
            // fully open (offset 1).
            slideOffset = 1 - slideOffset;

            mViewPager.setAlpha(slideOffset);
            mViewPager.setVisibility((slideOffset == 0) ? View.GONE : View.VISIBLE);
        }

        // Keeps the pager, list button and map gestures in step with the panel: hidden and
        // collapsed use map mode, anchored and expanded use list mode. Repeated reports of the
        // same state are ignored.
        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            if (previousState != newState) {
                switch (newState) {
                    case HIDDEN:
                        MixPanelHelper.sendSearchTabAction(ACTION_MAP_EXPAND, VALUE_FULL_MAP);
                        mViewPager.setVisibility(View.GONE);
                        dismissList();
                        break;
                    case ANCHORED:
                        showList();
                        break;
                    case COLLAPSED:
                        // A collapsed panel with no selected pin has no card to show, so it is
                        // hidden instead.
                        if (mSelectedMarker == null) {
                            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                        } else {
                            dismissList();
                            mViewPager.setVisibility(View.VISIBLE);
                        }
                        break;
                    case EXPANDED:
                        MixPanelHelper.sendSearchTabAction(ACTION_LIST_EXPAND, VALUE_FULL_LIST);
                        showList();
                        break;
                }
            }
        }
    };

    /**
     * Installed on the activity in onCreateView and removed in onDestroyView. Back closes an open
     * list to the collapsed panel and returns true to consume the press; otherwise, and on home,
     * setResults runs and false lets the activity carry on with its navigation.
     */
    private GogoActivity.GogoNavigationListener backPressedListener = new GogoActivity.GogoNavigationListener() {
        @Override
        public boolean onBackPressed() {
            boolean shouldBlock = false;
            if (mSlidingUpPanelLayout != null && (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                    mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                shouldBlock = true;
            } else {
                setResults();
            }
            return shouldBlock;
        }

        @Override
        public boolean onHomePressed() {
            setResults();
            return false;
        }
    };

    /**
     * Listener for mini topic swipe changes.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {
            // Currently don't have any effects for scrolling pager
        }

        // Raises the offscreen limit once, then selects the pin of the card that came into view.
        // Example: minitopic_cards of 2 gives an initial limit of 2 and mMiniTopicLimit of 3, so
        // the first page change sets the limit to 3 and later ones leave it alone.
        @Override
        public void onPageSelected(int position) {
            // Open rendering of minitopic up to the defined limit
            int current = mViewPager.getOffscreenPageLimit();
            if (current < mMiniTopicLimit) {
                mViewPager.setOffscreenPageLimit(mMiniTopicLimit);
            }

            String idPlace = getPlaceIdForPosition(position);

            // Select the marker of the shown place, moving the camera back if the marker is off screen
            mMinitopicRecyclerAdapter.setCurrentItem(position);
            // When the card's pin is off screen or inside the padding, the camera returns to
            // mLastPosition before the pin is selected; a place id with no marker changes only the
            // list's current item.
            if (mMarkersHashMap != null && mMarkersHashMap.containsKey(idPlace)) {
                Marker marker = mMarkersHashMap.get(idPlace);
                if (!isMarkerVisible(marker)) {
                    if (mMapListener != null) {
                        mMapListener.resetSettle();
                    }
                    resetMapPosition();
                }

                selectMarker(marker);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            // Currently don't have any effects for scrolling pager
        }
    };

    /**
     * Called when the list nears its end: the loader row is started on the next UI pass, and
     * loadNextPage passes the page number to the subclass.
     */
    protected EndlessRecyclerScrollListener mEndlessScrollListener = new EndlessRecyclerScrollListener() {
        @Override
        public void onLoadMore(final int page, final boolean queuePageLoad) {
            mMinitopicRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mMinitopicRecyclerAdapter.startLoader(queuePageLoad);
                }
            });
            loadNextPage(page);
        }
    };

    /**
     * Clicking custom marker will collapse map panel, then go to appropriate place in minitopic
     * panel.
     */
    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        // Finds the item whose address matches the tapped pin, shows that card in the pager and
        // the list, selects the pin if it differs from the current one, and reveals a hidden panel
        // as collapsed. Returning true consumes the tap, so the map's default info-window and
        // camera behaviour does not run.
        @Override
        public boolean onMarkerClick(Marker marker) {

            if (mMapListener != null) {
                mMapListener.resetSettle();
            }

            JSONObject jsonObject = null;

            double dLat = 0, dLong = 0;

            if (marker != null) {
                dLat = marker.getPosition().latitude;
                dLong = marker.getPosition().longitude;
            }

            for (int i = 0; i < mMapData.length(); i++) {
                JSONObject jsonObj_object = null;

                try {

                    jsonObject = mMapData.getJSONObject(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    jsonObj_object = JsonUtils.getJSONObject(jsonObject, "address");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                double dCurrentLat = 0, dCurrentLong = 0;
                if (jsonObj_object != null) {
                    try {

                        dCurrentLat = jsonObj_object.getDouble("lat"); // address object
                        dCurrentLong = jsonObj_object.getDouble("lng"); // address object

                    } catch (Exception e) {
                    }
                }

                // Both positions are rounded half up to six decimals so tiny double differences
                // still match; for example 40.71277531 and 40.7127753 both become 40.712775.
                BigDecimal iLocLat = new BigDecimal(dLat);
                iLocLat = iLocLat.setScale(6, BigDecimal.ROUND_HALF_UP);
                BigDecimal iLocLong = new BigDecimal(dLong);
                iLocLong = iLocLong.setScale(6, BigDecimal.ROUND_HALF_UP);

                BigDecimal iCurrentLat = new BigDecimal(dCurrentLat);
                iCurrentLat = iCurrentLat.setScale(6, BigDecimal.ROUND_HALF_UP);
                BigDecimal iCurrentLong = new BigDecimal(dCurrentLong);
                iCurrentLong = iCurrentLong.setScale(6, BigDecimal.ROUND_HALF_UP);

                if (iLocLat.compareTo(iCurrentLat) == 0
                        && iLocLong.compareTo(iCurrentLong) == 0) {
                    // marker found in array - go to item in viewpager
                    mViewPager.setCurrentItem(i, false);
                    mMinitopicRecyclerAdapter.setCurrentItem(i);

                    // Tapping the already selected pin skips selectMarker, so its icon is not
                    // animated again.
                    if (mSelectedMarker == null
                            || (marker != null && !mSelectedMarker.getPosition().equals(marker.getPosition()))) {

                        selectMarker(marker);
                    }

                    // The first tap enables panel dragging and reveals the collapsed panel,
                    // because onCreateView starts with panel touch disabled.
                    if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                        mSlidingUpPanelLayout.setTouchEnabled(true);
                        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }

                    break;
                }
            }

            return true;
        }
    };

    /**
     * Retained across configuration changes, so items, adapters and selection survive rotation.
     * parseArguments runs after mMapData is set to an empty array, so a subclass can fill or
     * replace it before distances are added and both adapters are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        mMapPadding = getResources().getDimensionPixelSize(R.dimen.map_pin_padding);

        mPinAnimator = new PinAnimator();

        mMapData = new JSONArray();
        Bundle args = getArguments();
        parseArguments(args);

        mAq = new AQuery(getActivity());

        mCurrentLocation = GogoDroidApplication.getApp().mCurrentLocation;

        // Add distances from the current location to the data
        if (mCurrentLocation != null) {
            // calculateDistance returns the array the adapters will wrap, so it has to run before
            // they are created below.
            mMapData = DistanceHelper.calculateDistance(getContext(), mMapData, mCurrentLocation);
        }

        // Both adapters wrap the same array, so one position means the same item in the pager, the
        // list and mMapData.
        mMinitopicAdapter = new MinitopicHeaderPagerAdapter(mMapData, mSearchData);
        mMinitopicRecyclerAdapter = new MinitopicRecyclerAdapter(mMapData, mSearchData);
    }

    /**
     * Binds the views, wires the list button, panel, pager and list, attaches or reuses the child
     * map fragment and requests the map, then restores the refresh button and panel state from a
     * saved bundle.
     */
    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setMenuVisibility(true);

        GogoActivity activity = (GogoActivity) getTopActivity();
        activity.setNavigationListener(backPressedListener);

        View rootView = inflater.inflate(getMapLayout(), container, false);

        DisplayHelper displayHelper = new DisplayHelper(getTopActivity());
        mIsTabletLandscapeMode = displayHelper.isTabletLandscape();

        mRefreshView = rootView.findViewById(R.id.refresh_message_layout);
        mRefreshText = (TextView) rootView.findViewById(R.id.refresh_text);
        mRefreshButton = (Button) rootView.findViewById(R.id.refresh);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshMap(false);
            }
        });
        mListFilterWrapper = rootView.findViewById(R.id.list_filter_wrapper);
        mShowListButton = (TextView) rootView.findViewById(R.id.show_list);

        // The list button wrapper is made visible only when list mode is allowed; otherwise it
        // keeps the visibility from the layout.
        if (mAllowList) {
            mListFilterWrapper.setVisibility(View.VISIBLE);
        }

        mShowListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With one card or none there is no list to open, so the button does nothing.
                if (mAllowList && mMinitopicAdapter.getCount()>1) {
                    if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    } else {
                        MixPanelHelper.sendSearchTabAction(ACTION_LIST_EXPAND, VALUE_LIST_AND_MAP);
                        showList();
                        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
            }
        });

        mSlidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        mSlidingUpPanelLayout.addPanelSlideListener(mPanelSlideListener);

        // Sliding panel disabled until item marker is selected
        mSlidingUpPanelLayout.setTouchEnabled(false);

        mViewPager = (GogoViewPager) rootView.findViewById(R.id.minitopic_header_pager);
        mViewPager.setAdapter(mMinitopicAdapter);

        Resources res = getResources();
        int scrollLimit = res.getInteger(R.integer.minitopic_cards);
        mViewPager.setOffscreenPageLimit(scrollLimit);
        // One more than the initial offscreen limit; onPageSelected raises the pager to this
        // value.
        mMiniTopicLimit = scrollLimit + 1;

        int pageMargin = res.getDimensionPixelOffset(R.dimen.minitopic_viewpager_margin);
        mViewPager.setPageMargin(pageMargin);

        mMinitopicAdapter.notifyDataSetChanged();
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);

        mMinitopicRecyclerView = (RecyclerView) rootView.findViewById(R.id.minitopic_header_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mMinitopicRecyclerView.setLayoutManager(layoutManager);
        mMinitopicRecyclerView.setAdapter(mMinitopicRecyclerAdapter);
        mMinitopicRecyclerView.setNestedScrollingEnabled(false);

        // The endless scroll listener needs the same layout manager to find the last visible row.
        mEndlessScrollListener.setLayoutManager(layoutManager);
        mMinitopicRecyclerView.addOnScrollListener(mEndlessScrollListener);

        FragmentManager fm = getGogoChildFragmentManager();
        // A map fragment left from an earlier view is found by its tag and reused rather than
        // adding another.
        mMapFrag = (TouchableMapFragment) fm.findFragmentByTag(MAP_TAG);
        if (mMapFrag == null) {
            mMapFrag = TouchableMapFragment.newInstance();
            // The child map fragment is retained as well, so it is kept along with this fragment.
            mMapFrag.setRetainInstance(true);

            fm.beginTransaction().add(R.id.map_container, mMapFrag, MAP_TAG).commit();
        }
        mMapFrag.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                // Order matters: markers are drawn before prepareMap installs the tap handler and
                // settings, the state listener is created next, and mapReady runs last with
                // everything in place.
                mMap = map;

                if (mFirstTimeLoaded) {
                    rebuildMap(true);
                }

                prepareMap();

                // Create map listener and check for map movement
                mMapListener = new MapStateListener(mMap, mMapFrag, 50) {
                    // onMapMoved drops the cached projection; onMapSettled offers a refresh once
                    // per move, only when refresh is allowed and the fragment is still attached.
                    boolean didMapMove = false;

                    @Override
                    public void onMapMoved() {
                        mCachedProjection = null;
                        didMapMove = true;
                    }

                    @Override
                    public void onMapSettled() {
                        if (isAdded()) {
                            if (mAllowRefresh && didMapMove) {
                                // offer a refresh when the map stops moving
                                mapSettled();
                                didMapMove = false;
                            }
                        }
                    }
                };

                mapReady();
            }
        });

        // After recreation the refresh button is shown again if it was visible; otherwise the
        // no-pins banner appears when refresh is allowed and the subclass reports no pins.
        if (savedInstanceState != null) {

            if (savedInstanceState.getBoolean(REFRESH_STATE)) {
                mRefreshButton.setVisibility(View.VISIBLE);
            } else {
                // TODO this could be moved into its own method to minimize redundant calls
                if (mAllowRefresh && !hasPins()) {
                    displayNoPinsBanner();
                }
            }

            // Restore the sliding panel layout state.
            final SlidingUpPanelLayout.PanelState panelState = (SlidingUpPanelLayout.PanelState) savedInstanceState.getSerializable(PANEL_STATE);
            // Posted so the panel has been laid out before its state is set.
            if (panelState != null) {
                // Wait until the view is ready in case this results in a scroll.
                mSlidingUpPanelLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        restoreSlidingPanelState(panelState);
                    }
                });
            }
        }

        return rootView;
    }


    /**
     * Removes the navigation listener so the activity stops routing back and home presses here
     * once the view is gone.
     */
    @Override
    public void onDestroyView() {
        GogoActivity activity = (GogoActivity) getTopActivity();
        activity.setNavigationListener(null);
        super.onDestroyView();
    }

    /**
     * Listens on the application context for the update_hotel_price action; each broadcast leads
     * to a hotel-only map update.
     */
    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);

        // register hotel result update handler
        GogoDroidApplication app = GogoDroidApplication.getApp();
        IntentFilter intentUpdateHotelPrice = new IntentFilter("com.zalreza.gogodroid.update_hotel_price");
        mUpdateHotelPriceReceiver = new UpdateHotelPriceReceiver();
        app.registerReceiver(mUpdateHotelPriceReceiver, intentUpdateHotelPrice);

    }

    @Override
    public void onDetach() {

        // unregister hotel result update handler
        GogoDroidApplication app = GogoDroidApplication.getApp();
        // The receiver is nulled after unregistering, so a second detach skips it; an unregister
        // failure is only logged.
        if (mUpdateHotelPriceReceiver != null) {
            try {
                app.unregisterReceiver(mUpdateHotelPriceReceiver);
            } catch (Exception e) {
                Log.d("BaseMapFragment", e.toString());
            }
            mUpdateHotelPriceReceiver = null;
        }

        super.onDetach();
    }

    /**
     * Queues updateMap on the panel's message queue; showList is true only if the list is
     * expanded, and isHotelUpdate keeps the list adapter and panel visibility as they are.
     */
    private class UpdateHotelPriceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSlidingUpPanelLayout != null) {
                mSlidingUpPanelLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMap(mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED, true);
                    }
                });
            }
        }
    }

    /**
     * Covers the case where the map was already ready before this resume while first load is still
     * set; if the map is not ready, onMapReady does the rebuild.
     */
    @Override
    public void onResume() {

        if (mFirstTimeLoaded) {

            // when we first load happens before map is loaded can create map then
            if (mMap != null) {
                rebuildMap(true);
            }
        }

        super.onResume();
    }

    /**
     * Saves whether the refresh button was visible and the panel state for onCreateView, and keeps
     * the items in the static sTempSearchItems.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the refresh button and panel state
        outState.putBoolean(REFRESH_STATE, mRefreshButton.getVisibility() == View.VISIBLE);
        outState.putSerializable(PANEL_STATE, mSlidingUpPanelLayout.getPanelState());
        // Being static, this holds the last saved items for any later instance.
        sTempSearchItems = mMapData;
    }

    @Override
    public void scrollToTop() {
        if (mMinitopicRecyclerView != null) {
            mMinitopicRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Layout inflated by onCreateView; it has to contain every id looked up there.
     */
    protected int getMapLayout() {
        return R.layout.base_map_fragment;
    }

    /**
     * Hook run from onCreate after mMapData is reset to an empty array and before distances and
     * adapters are built.
     */
    protected void parseArguments(Bundle args) {
    }

    /**
     * Hook run when back or home navigation does not just close the list.
     */
    protected void setResults() {
    }

    /**
     * Hook run at the end of onMapReady, once markers, map settings and the state listener exist.
     */
    protected void mapReady() {
        // subclass should implement
    }

    /**
     * The default reports pins present, so the no-pins banner is not shown on restore unless a
     * subclass says otherwise.
     */
    protected boolean hasPins() {
        return true;
    }

    protected String getRefreshText() {
        return getString(R.string.refresh_search_generic);
    }

    /**
     * Hook for paging; the page number comes from the endless scroll listener.
     */
    protected void loadNextPage(int nextPage) {
    }

    protected boolean performRefresh(boolean isBoundsUpdate) {
        // return true if any kind of loading took place and we need to start animation
        return false;
    }

    /**
     * Runs when the map settles after a move with refresh allowed. The banner slides away and the
     * refresh button animates in, but only while the button is GONE, so repeated settles don't
     * restart the animation.
     */
    protected void mapSettled() {
        if (mRefreshButton.getVisibility() == View.GONE) {
            // Map moved, so offer a refresh
            stopRefreshAnimation();
            final Context context = getContext();
            AnimationHelper.showAnimatorSet(context, mRefreshButton, R.animator.heart_animator);
        }
    }

    /**
     * Hides the refresh button and performs a new search, showing the refresh banner if loading started.
     * @param showList passed on to {@link #performRefresh(boolean)}.
     */
    protected void refreshMap(boolean showList) {
        // Update search bounds and perform new search
        mRefreshButton.setVisibility(View.GONE);

        boolean shouldAnimate = performRefresh(showList);
        if (shouldAnimate) {
            startRefreshAnimation();
        }
    }

    /**
     * Slides the banner up by its own height over 400 ms; before layout its height is 0 and it
     * stays where it is.
     */
    protected void stopRefreshAnimation() {
        if (mRefreshView != null) {
            // Slide message off the top.
            ViewPropertyAnimator animator = mRefreshView.animate();
            animator.setDuration(TRANSLATE_Y_DURATION);
            int height = mRefreshView.getHeight();
            animator.translationY(height * -1);
            animator.start();
        }
    }

    /**
     * Updates the banner text, then slides it down to translation 0 over 200 ms.
     */
    protected void startRefreshAnimation() {
        if (mRefreshView != null) {
            // Slide into view
            updateRefreshText();
            ViewPropertyAnimator animator = mRefreshView.animate();
            animator.setDuration(TRANSLATE_Y_DURATION >> 1);
            animator.translationY(0);
            animator.start();
        }
    }

    /** Update text on refresh banner. */
    private void updateRefreshText() {
        // getString needs the fragment to be attached, so the text is left as is otherwise.
        if (isAdded()) {
            String text = getRefreshText();
            mRefreshText.setText(text);
        }
    }

    /* Show the message only. */
    protected void displayNoPinsBanner() {
        // Uses the fixed no-data text instead of getRefreshText and slides in the same way as
        // startRefreshAnimation.
        mRefreshText.setText(R.string.map_no_data_banner_message);
        if (mRefreshView != null) {
            // Slide fully into view
            ViewPropertyAnimator animator = mRefreshView.animate();
            animator.setDuration(TRANSLATE_Y_DURATION >> 1);
            animator.translationY(0);
            animator.start();
        }
    }

    /**
     * @return The projection of the map, cached until the map moves or is rebuilt.
     */
    private Projection getCachedProjection() {
        // On consecutive calls, we determine whether we have a cached version first.
        // If not, we build it.
        if (mCachedProjection == null) {
            // Fetched lazily; onMapMoved and rebuildMap set it back to null.
            mCachedProjection = mMap.getProjection();
        }
        return mCachedProjection;
    }

    // this is the visible area of the map
    protected LatLngBounds getCurrentSearchBounds() {

        // Builds the search area from the map's bottom-left corner and a top-right corner moved
        // left by mMapPadding from the far-right corner and placed mMapPadding pixels below the
        // top, using a fresh projection, then caps its size. Example: far-right x 1080 with
        // padding 40 gives the screen point (1040, 40). Returns null before the map is ready.
        LatLngBounds llbReturn = null;

        if (mMap != null) {
            // the way we compute the area of the map will be we'll take the bottom left coordinate and the top right coordinate
            Projection projection = mMap.getProjection();
            LatLngBounds visibleBounds;

            VisibleRegion visibleRegion = projection.getVisibleRegion();

            if (visibleRegion != null) {
                // get the upper right point
                Point pMapUpperRight = projection.toScreenLocation(visibleRegion.farRight);

                // get the visible upper right point
                Point pVisUpperRight = new Point(pMapUpperRight.x - mMapPadding, mMapPadding);

                // get the corresponding latlong coord for this as the upper right
                LatLng llVisUpperRight = projection.fromScreenLocation(pVisUpperRight);

                // Built from two corners only; limitSearch may replace it with smaller bounds.
                visibleBounds = LatLngBounds.builder().include(visibleRegion.nearLeft).include(llVisUpperRight).build();
                llbReturn = limitSearch(visibleBounds);
            }
        }
        return llbReturn;
    }

    /**
     * Limits the search area when the map is particularly large.
     * Returns inputBounds unchanged if within limits, new bounds if limited.
     */
    private LatLngBounds limitSearch(LatLngBounds inputBounds) {
        // Bounds taller than DEGREE_THRESHOLD degrees of latitude are replaced by bounds around
        // the same centre whose spans follow the measured width to height ratio. Example: a 2
        // degree tall region whose width measures 0.708 of its height gives an inverse of 1.412;
        // with the half span 0.724635 the latitude becomes centre ± 1.023 and the longitude centre
        // ± 0.513. Smaller regions come back unchanged.
        final double DEGREE_THRESHOLD = 1.44927;
        LatLngBounds outputBounds;
        if (Math.abs(inputBounds.southwest.latitude - inputBounds.northeast.latitude) > DEGREE_THRESHOLD) {
            final double degreesFormCenter = DEGREE_THRESHOLD / 2;

            LatLng centerMap = inputBounds.getCenter();

            // Build the bounds from the center by comparing the width and height of the map.
            float[] results = new float[1];
            // Width is measured along the north edge and height along the west edge in metres,
            // with distanceBetween writing into results[0] each time.
            Location.distanceBetween(inputBounds.northeast.latitude, inputBounds.southwest.longitude, inputBounds.northeast.latitude, inputBounds.northeast.longitude, results);
            float mapWidth = results[0];
            Location.distanceBetween(inputBounds.northeast.latitude, inputBounds.southwest.longitude, inputBounds.southwest.latitude, inputBounds.southwest.longitude, results);
            float mapHeight = results[0];

            double factor = mapWidth / mapHeight; // for example 0.708 for a 4 x 5.65 region
            double inverseFactor = 1 / factor; // for example 1.42 for a 4 x 5.65 region

            /* Build degrees that correspond to the map proportions */
            double sw_lat = centerMap.latitude - (inverseFactor * degreesFormCenter);
            double sw_lng = centerMap.longitude - (factor * degreesFormCenter);
            double ne_lat = centerMap.latitude + (inverseFactor * degreesFormCenter);
            double ne_lng = centerMap.longitude + (factor * degreesFormCenter);
            LatLng llSouthWest = new LatLng(sw_lat, sw_lng);
            LatLng llNorthEast = new LatLng(ne_lat, ne_lng);

            outputBounds = new LatLngBounds(llSouthWest, llNorthEast);
        } else {
            outputBounds = inputBounds;
        }
        return outputBounds;
    }

    /**
     * Needs mMap set. Hides zoom buttons, installs the blank info-window adapter and the pin tap
     * handler, and turns on the my-location layer only when location permission is held; a
     * SecurityException from that call is ignored.
     */
    void prepareMap() {
        mMap.getUiSettings().setZoomControlsEnabled(false);

        mMap.setInfoWindowAdapter(new BlankInfoWindowAdapter(getTopActivity().getLayoutInflater()));
        mMap.setOnMarkerClickListener(mOnMarkerClickListener);

        if (PermissionUtils.haveLocationPermission(getTopActivity())) {
            try {
                mMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                // Do nothing if permission unavailable
            }
        }
    }

    /**
     * Hook deciding whether the rebuild done by updateMap zooms; the default is false.
     */
    protected boolean shouldZoom() {
        return false;
    }

    protected void updateMap(final boolean showList) {
        updateMap(showList, false);
    }

    // Update the map - we do this after we have the new items
    void updateMap(final boolean showList, final boolean isHotelUpdate) {

        // Work waits until pin animations are cancelled, because the rebuild clears every marker.
        // It then redraws markers, re-enables animations, selects the current card's pin if none
        // is selected, swaps in new adapters, moves both views to the selected pin's item, fixes
        // panel visibility and optionally opens the list after a delay.
        if (mMap != null) {
            // not safe to animate during update, so cancel any animations and then run when it's done using callback
            mPinAnimator.cancelAnimations(new Runnable() {
                @Override
                public void run() {
                    // The callback may run after the fragment is detached; then nothing is
                    // touched.
                    if (!isAdded()) {
                        Log.d(TAG, "Detached from activity, so stopping update.");
                    } else {
                        rebuildMap(shouldZoom());
                        mPinAnimator.enableAnimations();

                        // select the current item if nothing is selected
                        if (mMarkersHashMap != null && mSelectedMarker == null) {
                            int iCurrentItem = mViewPager.getCurrentItem();
                            if (mMapData != null && mMapData.length() > 0) {
                                // The pin to select is the one whose place id matches the item at
                                // the pager's current position.
                                String strPlaceId = JsonUtils.getJSONString(JsonUtils.getJSONObject(mMapData, iCurrentItem), "id");
                                if (mMarkersHashMap != null && mMarkersHashMap.containsKey(strPlaceId)) {
                                    selectMarker(mMarkersHashMap.get(strPlaceId));
                                }
                            }
                        }

                        // Adapters are replaced rather than notified, and the pager is then set to
                        // the selected pin's position below; a hotel update keeps the existing
                        // list adapter.
                        if (mMapData != null) {
                            // notify data source was changed
                            mMinitopicAdapter = new MinitopicHeaderPagerAdapter(mMapData, mSearchData);
                            mViewPager.setAdapter(mMinitopicAdapter);
                            if (!isHotelUpdate) {
                                mMinitopicRecyclerAdapter = new MinitopicRecyclerAdapter(mMapData, mSearchData);
                                mMinitopicRecyclerView.setAdapter(mMinitopicRecyclerAdapter);
                            }
                            mMinitopicRecyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Fade out of mini topic loader graphic
                                    mMinitopicRecyclerAdapter.stopLoader(true);
                                }
                            });

                            // Jump to selected item as well
                            if (mSelectedMarker != null) {
                                // The place id is read back from the marker snippet to find its
                                // card position.
                                String strPlaceId = GogoMapMarker.getPlaceId(mSelectedMarker.getSnippet());
                                int iSelectedPosition = mMinitopicAdapter.getPositionForPlace(strPlaceId);
                                mViewPager.setCurrentItem(iSelectedPosition, false);
                                mMinitopicRecyclerAdapter.setCurrentItem(iSelectedPosition);
                            }

                        }

                        // if hotel update then no visibility changes
                        if (!isHotelUpdate) {

                            updateMiniTopicVisibility();

                        }

                        // Opens the list only when asked, after showListAnchored's own delay.
                        if (showList) {
                            showListAnchored();
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears the map and the marker table and draws one marker per item with a location,
     * collecting positions in a bounds builder. A new marker matching the previously selected one
     * by title and position becomes the selected marker; performMarkerUpdate then restyles it and
     * repositionMap lets a subclass fit the camera.
     */
    protected void rebuildMap(boolean shouldZoomForMap) {

        if (mMap != null) {
            // Read before anything else so repositionMap receives the first-load flag as it was on
            // entry.
            boolean isFirstTime = mFirstTimeLoaded;

            // Indicates whether we should reposition the map to include all markers.
            boolean repositionMapForMarkers = false;

            // Indicates whether the selected marker was refreshed on the map.
            boolean hasRefreshedSelectedMarker = false;

            // Clear the cached projection and the markers before rebuilding the map.
            mCachedProjection = null;
            mMap.clear();
            mMarkersHashMap.clear();

            // Build bounds incrementally to help us fit the pins to the map.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            int len = mMapData.length();

            for (int i = 0; i < len; i++) {
                JSONObject obj = JsonUtils.getJSONObject(mMapData, i);

                // Check for valid addresses within the array.
                if (obj != null) {
                    JSONObject address = JsonUtils.getJSONObject(obj, "address");

                    String placeId = JsonUtils.getJSONString(obj, "id");

                    // Items whose lat and lng both read as 0 get no marker and no entry in
                    // mMarkersHashMap.
                    double lat = JsonUtils.getJSONDouble(address, "lat");
                    double lng = JsonUtils.getJSONDouble(address, "lng");

                    // We only draw markers if there's actual location data.
                    if (lat != 0 || lng != 0) {
                        String display_type = JsonUtils.getJSONString(obj, "display_type");
                        String name = JsonUtils.getJSONString(obj, "name");
                        boolean isTrip = JsonUtils.getJSONBool(obj, "isTrip", false);

                        String pinId = CategoryData.getFirstCategoryPinId(obj);

                        String strMarkerText = null;
                        // Hotels with price data get a price label on their pin. A one-character
                        // currency symbol goes through formatCurrencyWithThousands; otherwise only
                        // the number is shown with grouping, for example 12345 becomes "12,345" in
                        // an English locale.
                        if (display_type.equals("Hotel")) {
                            JSONObject jsonHotelPrice = JsonUtils.getJSONObject(obj, "hotel_price_data");
                            if (jsonHotelPrice != null) {
                                int iLowestRate = HotelPriceUtils.getLowestRateInt(jsonHotelPrice);
                                String strCurrencySymbol = HotelPriceUtils.getCurrencySymbol(jsonHotelPrice);

                                if (strCurrencySymbol.length() == 1) {
                                    strMarkerText = HotelPriceUtils.formatCurrencyWithThousands(strCurrencySymbol, iLowestRate);
                                } else {
                                    strMarkerText = String.format("%,d", iLowestRate);
                                }
                            }
                        }

                        // Create the marker to display on the map.
                        LatLng loc = new LatLng(lat, lng);
                        MarkerOptions marker = GogoMapMarker.getMarkerOption(loc, name, placeId, display_type, pinId, isTrip, strMarkerText);
                        // The marker's snippet is set by getMarkerOption and later read to get the
                        // place id and the pin bitmaps.
                        Marker shownMarker = mMap.addMarker(marker);
                        if (mMarkersHashMap != null) {
                            mMarkersHashMap.put(placeId, shownMarker);
                        }
                        builder.include(loc);
                        repositionMapForMarkers = true;

                        // Marker objects are new after clear, so the selection is carried over by
                        // matching title and position.
                        if (matchesCurrentMarker(shownMarker)) {
                            mSelectedMarker = shownMarker;
                            hasRefreshedSelectedMarker = true;
                        }
                    }
                }
            }

            // Restyling has to follow the drawing loop so the selection refers to a marker that is
            // on the map now.
            performMarkerUpdate(hasRefreshedSelectedMarker);

            repositionMap(shouldZoomForMap, repositionMapForMarkers, isFirstTime, builder);
        }
    }

    /**
     * If the old selection was not redrawn it is cleared; otherwise selectMarker sees it matches
     * itself and sets the selected icon directly, without animation.
     */
    protected void performMarkerUpdate(boolean hasRefreshedSelectedMarker) {
        if (!hasRefreshedSelectedMarker) {
            // Reset selected marker after rebuilding map items, if current selected marker not present.
            mSelectedMarker = null;
        }

        // Selected marker updates need to be processed after the markers are plotted and hash map is refreshed.
        if (mSelectedMarker != null) {
            selectMarker(mSelectedMarker);
        }
    }

    /**
     * Hook for moving the camera after a rebuild; the builder holds every drawn marker position,
     * and repositionMapForMarkers is false when none were drawn, in which case calling build on it
     * throws.
     */
    protected void repositionMap(boolean shouldZoomForMap, boolean repositionMapForMarkers, boolean isFirstTime, LatLngBounds.Builder builder) {

    }

    /**
     * True only when the map exists and the position lies inside the visible region of the cached
     * projection.
     */
    protected boolean isLatLngVisible(LatLng pos) {

        if (mMap != null && pos != null) {
            Projection projection = getCachedProjection();
            VisibleRegion visibleRegion = projection.getVisibleRegion();

            return visibleRegion.latLngBounds.contains(pos);

        }

        return false;
    }

    /**
     * A pin counts as visible only when it is inside the visible region and, on screen, at least
     * mMapPadding below the top, not below the near-right corner, and no closer than mMapPadding
     * to the right edge. Example: padding 40 and far-right x 1080 make a pin at x 1050 count as
     * off screen.
     */
    boolean isMarkerVisible(Marker marker) {
        if (mMap != null) {

            Projection projection = getCachedProjection();
            // only get visible region once
            VisibleRegion visibleRegion = projection.getVisibleRegion();

            LatLng markerPos = marker.getPosition();

            if (visibleRegion.latLngBounds.contains(markerPos)) {
                Point point = projection.toScreenLocation(markerPos);
                Point rightPoint = projection.toScreenLocation(visibleRegion.farRight);
                Point bottomPoint = projection.toScreenLocation(visibleRegion.nearRight);

                // make sure top is far enough from top
                if (point.y < mMapPadding || point.y > bottomPoint.y) {
                    return false;
                }

                // make sure top is far enough from left or not right of the padding from the right
                if (point.x < 0 || point.x > (rightPoint.x - mMapPadding)) {
                    return false;
                }
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Enables panel touch while the state is set, then disables it again after
     * SLIDING_PANEL_DELAY. No cards hides the panel; one card, or any count while not expanded,
     * collapses it; an expanded panel with two or more cards stays expanded.
     */
    protected void updateMiniTopicVisibility() {
        if (mSlidingUpPanelLayout != null) {
            mSlidingUpPanelLayout.setTouchEnabled(true);

            int count = mMinitopicAdapter.getCount();
            if (count == 0) {
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            } else if (mSlidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED || count < 2) {
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            // The list label and icon are set only when list mode is allowed and there are at
            // least two cards.
            if (mAllowList && count>1) {
                mShowListButton.setText(R.string.list);
                mShowListButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_list_ic, 0, 0, 0);
            }

            mSlidingPanelUpdating = true;
            // Runs once the delay has passed, ending the update window started above.
            mSlidingUpPanelLayout.postDelayed(new Runnable() {
                @Override
                public void run() {

                    mSlidingUpPanelLayout.setTouchEnabled(false);

                    mSlidingPanelUpdating = false;
                }
            }, SLIDING_PANEL_DELAY);
        }
    }

    /**
     * Opens the list one second later, only when list mode is allowed and there are at least two
     * items.
     */
    protected void showListAnchored() {

        if (mAllowList && mMapData.length()>1) {
            mSlidingUpPanelLayout.postDelayed(new Runnable() {
                @Override
                public void run() {

                    showList();
                    mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }, 1000);
        }
    }

    /**
     * Animates back to the stored search bounds with map padding over 500 ms and hides the refresh
     * button; nothing happens while mLastPosition is null.
     */
    void resetMapPosition() {
        // Move the camera to the appropriate coordinates.
        if (mLastPosition != null) {
            // TODO reposition map based on selected item in view pager (not just stored search bounds)
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mLastPosition, mMapPadding), 500, null);
            mRefreshButton.setVisibility(View.GONE);
        }
    }

    /**
     * Makes marker the selected pin. If it already matches mSelectedMarker, its icon is set to the
     * selected bitmap at once; otherwise the previous pin animates back to its normal bitmap and
     * the new pin animates from the previous pin's normal size, 0 by 0 when nothing was selected.
     * A marker without a snippet is only logged to the crash reporter.
     */
    protected void selectMarker(Marker marker) {
        if (isAdded()) {
            // The snippet is where the data for place_id and display_type is stored.

            String snippet = marker.getSnippet();
            if (snippet == null) {
                ActionBar ab = getGogoActionBar();
                String s;
                if (ab != null && ab.getTitle() != null) {
                    s = ab.getTitle().toString();
                } else {
                    s = "";
                }
                String strInfo = "Marker name: " + marker.getTitle() + " location: " + marker.getPosition().toString() + " Map: " + s;
                Crashlytics.log(strInfo);
                Crashlytics.logException(new Throwable("getSelectedPinBitmap - snippet is null"));
            } else {
                Bitmap selectedBitmap = GogoMapMarker.getSelectedPinBitmap(snippet);

                // Lazy init of the selected marker size.
                if (mSelectedMarkerHeight == 0 || mSelectedMarkerWidth == 0) {
                    // These sizes are what a pin animates from when it is unselected later.
                    mSelectedMarkerWidth = selectedBitmap.getWidth();
                    mSelectedMarkerHeight = selectedBitmap.getHeight();
                }

                if (matchesCurrentMarker(marker)) {
                    // Anchor (0, 1) puts the bitmap's bottom-left corner on the marker position.
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(selectedBitmap));
                    marker.setAnchor(0f, 1f);
                    marker.showInfoWindow();

                } else {
                    int normalWidth = 0;
                    int normalHeight = 0;

                    if (mSelectedMarker != null) {
                        Bitmap normalBitmap = GogoMapMarker.getPinBitmap(mSelectedMarker.getSnippet());
                        normalWidth = normalBitmap.getWidth();
                        normalHeight = normalBitmap.getHeight();

                        // Unselect previous marker.
                        mPinAnimator.animatePin(mSelectedMarker, normalBitmap, mSelectedMarkerWidth, mSelectedMarkerHeight);
                    }

                    mSelectedMarker = marker;
                    mPinAnimator.animatePin(marker, selectedBitmap, normalWidth, normalHeight);
                }
            }
        }
    }

    /**
     * Animates the selected pin back to its normal bitmap from the stored selected size and clears
     * the selection.
     */
    void unselectCurrentMarker() {
        if (mSelectedMarker != null) {
            Bitmap normalBitmap = GogoMapMarker.getPinBitmap(mSelectedMarker.getSnippet());
            mPinAnimator.animatePin(mSelectedMarker, normalBitmap, mSelectedMarkerWidth, mSelectedMarkerHeight);
            mSelectedMarker = null;
        }
    }

    private boolean matchesCurrentMarker(Marker marker) {
        // Markers are matched by title and position, since marker objects change when the map is rebuilt.
        return mSelectedMarker != null && marker.getTitle().equals(mSelectedMarker.getTitle()) && marker.getPosition().equals(mSelectedMarker.getPosition());
    }

    /**
     * Returns null when index has no object in mMapData, because the JSONException is caught and
     * only printed.
     */
    String getPlaceIdForPosition(int index) {
        String placeId = null;
        try {
            placeId = JsonUtils.getJSONString(mMapData.getJSONObject(index), "id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return placeId;
    }

    /**
     * Switches to list mode: the button reads map, panel dragging is on, map gestures are off, and
     * releasing a touch on the map collapses the panel.
     */
    protected void showList() {
        if (mAllowList) {
            mShowListButton.setText(R.string.map);
            mShowListButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_map_ic, 0, 0, 0);
            mSlidingUpPanelLayout.setTouchEnabled(true);

            if (mMap != null) {
                // disables scrolling on map
                mMap.getUiSettings().setAllGesturesEnabled(false);

                // Collapse the panel when the map is touched.
                mMapFrag.setTouchListener(new TouchableWrapper.OnTouchListener() {
                    @Override
                    public void onTouch() {
                    }

                    @Override
                    public void onRelease() {
                        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }

                    @Override
                    public void onMove() {
                        // We don't currently do anything here.
                    }
                });
            }
        }
    }

    /**
     * Switches back to map mode: the list label returns when there are two or more cards, panel
     * dragging is turned off, the list scrolls to the top, and map gestures come back with the
     * touch listener reset.
     */
    protected void dismissList() {
        if (mAllowList && mMinitopicAdapter.getCount()>1) {
            mShowListButton.setText(R.string.list);
            mShowListButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_list_ic, 0, 0, 0);
        }

        mSlidingUpPanelLayout.setTouchEnabled(false);
        mMinitopicRecyclerView.scrollToPosition(0);

        if (mMap != null) {
            // restores scrolling on map
            mMap.getUiSettings().setAllGesturesEnabled(true);
            mMapListener.resetTouchListener();
        }
    }

    /**
     * Go to the saved panel state.
     * @param panelState the panel state to restore
     */
    void restoreSlidingPanelState(final SlidingUpPanelLayout.PanelState panelState) {

        // On a tablet in landscape only anchored or expanded states are restored, both as
        // expanded; other saved states leave the panel as it is. Elsewhere anchored is also
        // restored as expanded, and a hand-made onPanelSlide call with offset 1 places the list
        // button at its full margin and hides the pager.
        if (mIsTabletLandscapeMode) {
            if (panelState == SlidingUpPanelLayout.PanelState.ANCHORED || panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                showList();
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                // We must update the translation of the panel in case it is not currently filling the whole view.
                mPanelSlideListener.onPanelSlide(mSlidingUpPanelLayout.getChildAt(1), 1f);
            }
        } else {
            switch (panelState) {
                case HIDDEN:
                    mViewPager.setVisibility(View.GONE);
                    dismissList();
                    break;
                case COLLAPSED:
                    dismissList();
                    mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    break;
                case ANCHORED:
                    showList();
                    mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    break;
                case EXPANDED:
                    showList();
                    mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    // We must update the translation of the panel in case it is not currently filling the whole view.
                    mPanelSlideListener.onPanelSlide(mSlidingUpPanelLayout.getChildAt(1), 1f);
                    break;
            }
        }

    }
}
