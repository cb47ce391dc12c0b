/*
 * Runs place searches and shows the results as pins on a map, with a sliding list under the map.
 * Static factories pack a launch type and its parameters into the argument bundle. When the map
 * reports ready, mapReady reads that launch type and calls one show method. That method rebuilds
 * mSearchData through resetSearchForType and starts a metasearch. MetasearchAjaxCallback repeats
 * the request while the server reports status 202, then stores the results in mMapData and
 * redraws. mSearchData, mExtraModuleFilters, mMapData and mLastPosition are shared by filtering,
 * titles, paging and refreshes. A location search asked for before the map exists is held in
 * mDelayedSearch until mapReady runs.
 */
package com.zalreza.gogodroid.map;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.crashlytics.android.Crashlytics;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.foryou.ForYouFragment;
import com.zalreza.gogodroid.foryou.ForYouModule;
import com.zalreza.gogodroid.globalsearch.RecentSearchList;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.gogodroid.managers.CurrencyManager;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.gogodroid.topic.TopicListFragment;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.maps.DistanceHelper;
import com.zalreza.utilities.network.NetworkConnectivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchMapFragment extends BaseMapFragment {
    /**
     * Zoom level for searches that are not "nearby", and the cap that resetRegionZoomIfNeeded
     * pulls a closer view back to; nearby searches use 15 instead.
     */
    private static final float REGION_ZOOM = 12F;
    /**
     * Argument bundle keys. Each factory stores only the keys that mapReady reads for its launch
     * type, so a key that was never written reads back as null, 0 or false.
     */
    private static final String ARG_SEARCH_FILTERS = "filters";
    private static final String ARG_SEARCH_TITLE = "title";
    private static final String ARG_SEARCH_OBJECT = "search_object";
    private static final String ARG_LAUNCH_TYPE = "launch";
    private static final String ARG_REGION_ID = "region_id";
    private static final String ARG_REGION_NAME = "region_name";
    private static final String ARG_CATEGORY_ID = "category_id";
    private static final String ARG_CATEGORIES = "category_ids";
    private static final String ARG_SEARCH_TYPE = "search_type";
    private static final String ARG_BOUNDS = "bounds";
    private static final String ARG_LOCATION = "location";
    private static final String ARG_NEARBY = "nearby";
    private static final String ARG_SEARCH_TERM = "search_term";

    /**
     * Launch types are stored under ARG_LAUNCH_TYPE and switched on in mapReady. NONE is passed as
     * a search type meaning "not given", and the factories then leave ARG_SEARCH_TYPE out of the
     * bundle, so mapReady reads the Bundle default of 0 for it.
     */
    private static final int NONE = -1;
    private static final int DESTINATION_SEARCH = 1;
    private static final int SEE_MORE_SEARCH = 2;
    private static final int CAROUSEL_SEARCH = 3;
    private static final int REGION_ID_SEARCH = 4;
    private static final int CUSTOM_SEARCH = 5;
    private static final int LOCATION_CUSTOM_SEARCH = 6;
    private static final int LOCATION_FILTER_SEARCH = 7;
    private static final int LOCATION_CATEGORY_SEARCH = 8;

    private CurrencyManager mCurrencyMgr = CurrencyManager.getInstance();

    /**
     * Stays true until the first mapReady, so the launch search runs once per fragment instance
     * even if the map reports ready again.
     */
    private boolean mInitialSearch = true;
    private int mLaunchType;
    /**
     * Created only when the options menu is built under a ZalrezaMenuActivity; null in any other
     * host, which is why resumeSearchMode and stopSearchMode check it.
     */
    private MenuItem searchItem;

    /**
     * Drives the toolbar elevation in setActionBarElevation and whether the search menu icon is
     * shown.
     */
    private boolean mSearchModeOn = false;
    /**
     * Set by moveMapShowLocationSearchType when mMap is still null; mapReady then runs
     * performMoveMapLocationSearch with the saved nearby flag and clears the flag.
     */
    private boolean mDelayedSearch = false;
    private boolean mDelayedSearchNearby = false;

    /**
     * Filled by LocalFavoritesCallback, cleared whenever the map settles, and passed to the filter
     * screen so it knows whether to offer the local favorites toggle.
     */
    private boolean mLocalFavoritesVisible = false;

    private TextView mFilterCount;
    private View mFilterCountWrapper;
    private View mFilterBar;
    /**
     * Registered on the application context in onAttach and removed in onDetach; the field is
     * nulled after removal so a second detach does nothing.
     */
    private BroadcastReceiver mUpdateHotelDatesReceiver = null;

    /**
     * Builds an activity intent rather than a fragment, for callers that need a full screen.
     * Unlike newRegionIdInstance it carries no category id, and a NONE search type is left out of
     * the extras.
     */
    public static Intent newRegionIdIntent(Context context, String strRegionId, int searchType) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, SearchMapFragment.class).create();
        intent.putExtra(ARG_REGION_ID, strRegionId);
        intent.putExtra(ARG_LAUNCH_TYPE, REGION_ID_SEARCH);
        if (searchType != NONE)
            intent.putExtra(ARG_SEARCH_TYPE, searchType);
        return intent;
    }

    /**
     * Custom term search over a fixed map area; mapReady passes the term and bounds to
     * showMapBoundsCustomSearch.
     */
    public static SearchMapFragment newCustomInstance(String strTerm, LatLngBounds llBounds) {
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_TERM, strTerm);
        return newInstance(args, CUSTOM_SEARCH, GogoGlobals.CUSTOM_TERM, llBounds, null);
    }

    /**
     * Custom term search centred on a point; the nearby flag later picks zoom 15 rather than
     * REGION_ZOOM.
     */
    public static SearchMapFragment newLocationCustomInstance(String strTerm, Location location, boolean nearby) {
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_TERM, strTerm);
        args.putBoolean(ARG_NEARBY, nearby);
        return newInstance(args, LOCATION_CUSTOM_SEARCH, GogoGlobals.CUSTOM_TERM, null, location);
    }

    /**
     * JSON values are stored as strings because a Bundle cannot hold JSONArray or JSONObject;
     * mapReady parses them back with JsonUtils, and a null filter or search object is simply left
     * out.
     */
    public static SearchMapFragment newLocationFilterInstance(Location location, boolean nearby, int searchType, String strTitle, JSONArray filters, JSONObject searchObj) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEARBY, nearby);
        args.putString(ARG_SEARCH_TITLE, strTitle);
        if (filters != null)
            args.putString(ARG_SEARCH_FILTERS, filters.toString());
        if (searchObj != null)
            args.putString(ARG_SEARCH_OBJECT, searchObj.toString());
        return newInstance(args, LOCATION_FILTER_SEARCH, searchType, null, location);
    }

    /**
     * The list is copied because putStringArrayList needs an ArrayList. No ARG_NEARBY is written,
     * so mapReady reads false and this search always opens at REGION_ZOOM rather than 15.
     */
    public static SearchMapFragment newLocationCategoryInstance(Location location, int searchType, List<String> listCategoryId, JSONObject searchObj) {
        Bundle args = new Bundle();
        if (listCategoryId != null)
            args.putStringArrayList(ARG_CATEGORIES, new ArrayList<>(listCategoryId));
        if (searchObj != null)
            args.putString(ARG_SEARCH_OBJECT, searchObj.toString());
        return newInstance(args, LOCATION_CATEGORY_SEARCH, searchType, null, location);
    }

    /**
     * The category id is optional; when present it becomes a one-item category list once the
     * dashboard callback starts the search.
     */
    public static SearchMapFragment newRegionIdInstance(String strRegionId, int searchType, String strCategoryId) {
        Bundle args = new Bundle();
        args.putString(ARG_REGION_ID, strRegionId);
        if (strCategoryId != null)
            args.putString(ARG_CATEGORY_ID, strCategoryId);
        return newInstance(args, REGION_ID_SEARCH, searchType, null, null);
    }

    /**
     * Destination results are not searched for; showDestinationItems takes them from
     * ForYouModule.sModulePlaces, so the caller must fill that field before this fragment's map is
     * ready.
     */
    public static SearchMapFragment newDestinationInstance(LatLngBounds llBounds, int type, String strModuleTitle) {
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_TITLE, strModuleTitle);
        return newInstance(args, DESTINATION_SEARCH, type, llBounds, null);
    }

    /**
     * "See more" and carousel launches differ only in launch type. Both pass through
     * newModuleInstance with the same title, filters, region name and region id.
     */
    public static SearchMapFragment newSeeMoreInstance(LatLngBounds llBounds, int type, String strModuleTitle, JSONArray filters, String strRegionName, String strRegionId) {
        Bundle args = new Bundle();
        return newModuleInstance(args, SEE_MORE_SEARCH, type, llBounds, strModuleTitle, filters, strRegionName, strRegionId);
    }

    public static SearchMapFragment newCarouselInstance(LatLngBounds llBounds, int type, String strModuleTitle, JSONArray filters, String strRegionName, String strRegionId) {
        Bundle args = new Bundle();
        return newModuleInstance(args, CAROUSEL_SEARCH, type, llBounds, strModuleTitle, filters, strRegionName, strRegionId);
    }

    /**
     * Stores the module title, region name and region id even when null; only the filters are
     * skipped when null.
     */
    private static SearchMapFragment newModuleInstance(Bundle args, int launchType, int type, LatLngBounds llBounds, String title, JSONArray filters, String strRegionName, String strRegionId) {
        args.putString(ARG_SEARCH_TITLE, title);
        if (filters != null)
            args.putString(ARG_SEARCH_FILTERS, filters.toString());
        args.putString(ARG_REGION_NAME, strRegionName);
        args.putString(ARG_REGION_ID, strRegionId);
        return newInstance(args, launchType, type, llBounds, null);
    }

    /**
     * Common tail of every fragment factory. A null bounds or location is not stored, so
     * mapReady's getParcelable returns null for it.
     */
    private static SearchMapFragment newInstance(Bundle args, int launchType, int type, LatLngBounds llBounds, Location location) {
        args.putInt(ARG_LAUNCH_TYPE, launchType);
        if (type != NONE)
            args.putInt(ARG_SEARCH_TYPE, type);
        if (llBounds != null)
            args.putParcelable(ARG_BOUNDS, llBounds);
        if (location != null)
            args.putParcelable(ARG_LOCATION, location);

        SearchMapFragment mapFragment = new SearchMapFragment();
        mapFragment.setArguments(args);
        return mapFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The filter views are looked up before updateFilters runs, because updateFilters returns
        // early while mFilterCount is null.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mFilterCount = (TextView)rootView.findViewById(R.id.filter_count);
        mFilterCountWrapper = rootView.findViewById(R.id.filter_count_wrapper);
        mFilterBar = rootView.findViewById(R.id.map_filter);
        mFilterBar.setOnClickListener(mFilterClickListener);
        mFilterCountWrapper.setOnClickListener(mFilterClickListener);
        updateFilters();
        updateActionBarTitle();

        // Type 0 is what a missing ARG_SEARCH_TYPE reads back as. With no type, or a regions
        // search, there is nothing to filter, so the bar is hidden until resetSearchForType shows
        // it again.
        if (mSearchData == null || mSearchData.type == 0 || mSearchData.type == GogoGlobals.REGIONS)
            mFilterBar.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Get the layout ID which contains a map frame, its children and other UI items
     */
    protected int getMapLayout() {
        // Picks the full screen layout when hosted by SimpleFragmentActivity, for example through
        // newRegionIdIntent, and the embedded layout otherwise.
        if (getActivity() instanceof SimpleFragmentActivity)
            return R.layout.search_map_activity;
        return R.layout.search_map_fragment;
    }

    ///////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////

    /**
     * Extract any parameteres that will be used when creating the page
     */
    protected void parseArguments(Bundle args) {
        // Only the launch type is read here; every other argument is read in mapReady, once the
        // map exists to act on. The location name comes from the map centre and is null while mMap
        // is null.
        mAllowRefresh = true;
        mSearchData = new ExploreSearchInternalData();
        mSearchData.locationName = getTitleForCurrentLocation();
        mSearchData.source = "explore";
        mLaunchType = args.getInt(ARG_LAUNCH_TYPE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search icon is added only under a ZalrezaMenuActivity, which is where search mode is
        // started.
        if (getTopActivity() instanceof ZalrezaMenuActivity) {
            searchItem = menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_SEARCH, 0, null);
            searchItem.setIcon(R.drawable.s_search_ic);
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true in both branches, so the tap is consumed even when search mode is refused
        // for lack of a network connection.
        if (item.getItemId() == GogoGlobals.MENU_SEARCH) {
            if (!NetworkConnectivity.isConnected(getTopActivity()))
                GogoUtils.showNetworkFailureMessage(getTopActivity(), null);
			else {
                MixPanelHelper.sendSearchTabAction("global search tapped", getViewMode());
                startSearchMode();
            }
        } else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The filter screen returns a whole serialized ExploreSearchInternalData, which replaces
        // mSearchData. Clearing searchString makes the title fall back to the type name. The extra
        // module filters are kept only while a module title survives. The refresh opens the list
        // only if the panel was anchored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GogoGlobals.SEARCH_FILTER_REQUEST:
                    mSearchData = (ExploreSearchInternalData) data.getSerializableExtra("searchData");
                    mSearchData.searchString = null;
                    if (mSearchData.moduleTitle == null)
                        mExtraModuleFilters = null;
                    updateFilters();
                    refreshMap(mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        GogoDroidApplication app = GogoDroidApplication.getApp();

        // The receiver is registered on the application context rather than on the activity, so it
        // outlives the activity view; onDetach must unregister it.
        IntentFilter intentUpdateHotelDates = new IntentFilter("com.zalreza.gogodroid.update_search_hotel_dates");
        mUpdateHotelDatesReceiver = new UpdateHotelReceiver();
        app.registerReceiver(mUpdateHotelDatesReceiver, intentUpdateHotelDates);
    }

    @Override
    public void onDetach() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        if (mUpdateHotelDatesReceiver != null) {
            // An unregister failure is logged and ignored so that detaching always reaches
            // super.onDetach.
            try {
                app.unregisterReceiver(mUpdateHotelDatesReceiver);
            } catch (Exception e) {
                Log.d("BaseMapFragment", e.toString());
            }
            mUpdateHotelDatesReceiver = null;
        }
        super.onDetach();
    }

    ///////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////

    public void addChildFragmentToBackStack(@IdRes int nContainerId, Fragment fragment) {
        // Each added child fragment attaches a listener that removes itself on the first back
        // stack change, so the activity is told about that change once. The cast assumes the top
        // activity is a ZalrezaMenuActivity and throws ClassCastException under any other host.
        super.addChildFragmentToBackStack(nContainerId, fragment);
        getGogoChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                getGogoChildFragmentManager().removeOnBackStackChangedListener(this);
                // This assumes the top activity is a ZalrezaMenuActivity.
                ZalrezaMenuActivity activity = (ZalrezaMenuActivity)getTopActivity();
                activity.updateForChildFragment();
            }
        });
    }

    protected void onNewScreenView() {
        MixPanelHelper.sendScreenView("search tab", null, false, null, null, null);
    }

    /**
     * Moving the map invalidates a local favorites choice tied to the old area, so both the toggle
     * and the search flag are cleared and the filter bar text is rebuilt.
     */
    protected void mapSettled() {
        super.mapSettled();
        if (mSearchData != null) {
            mLocalFavoritesVisible = false;
            mSearchData.localFavorite = false;
            updateFilters();
        }
    }

    /**
     * Get the hint string used to indicate that the search can be refreshed by dragging the map
     */
    protected String getRefreshText() {
        String strText;
        // Needs a non-null mSearchData; types other than restaurants, hotels and attractions get
        // the generic hint.
        switch (mSearchData.type) {
            case GogoGlobals.RESTAURANTS:
                strText = getString(R.string.refresh_search_eat);
                break;
            case GogoGlobals.HOTELS:
                strText = getString(R.string.refresh_search_stay);
                break;
            case GogoGlobals.ATTRACTIONS:
                strText = getString(R.string.refresh_search_play);
                break;
            default:
                strText = getString(R.string.refresh_search_generic);
                break;
        }
        return strText;
    }

    /**
     * Terminate current execution and initiate a new query depending on the what is in the FilterData field
     * @param showList shows a list if true, or does not do anything if false (full map view)
     * @return true if a search within the map bounds was initiated
     */
    protected boolean performRefresh(boolean showList) {
        // With no search data there is nothing to refresh, so no search is sent.
        if (mSearchData == null)
            return false;
        mSearchData.searchString = null;

        boolean bCurrentLocationVisible = isCurrentLocationVisible();
        // A "near me" sort has no meaning once the user's location is off screen, so it is
        // replaced by the non-location default. A null sort is logged to Crashlytics first and is
        // then replaced the same way.
        if (!bCurrentLocationVisible && (mSearchData.sortType == null || mSearchData.sortType.equals("popular_near_me_sort"))) {
            if (mSearchData.sortType == null) {
                Crashlytics.log(mSearchData.toString());
                Crashlytics.logException(new Throwable("null sort type"));
            }

            mSearchData.sortType = ExploreSearchInternalData.getDefaultSort(mSearchData, false);
            updateFilters();
        }

        AQuery aq = mAq;
        // Paging restarts because every refresh asks for page 1.
        mEndlessScrollListener.reset();

        // Searches within the map's bounds when the user's location is off screen or the distance
        // is "auto". Otherwise it searches around mCurrentLocation. Example: the user has panned
        // to another city, so the location is hidden, distance becomes "auto" and the bounds
        // search runs. The method returns true only for a started bounds search, and false both
        // for a location search and when getCurrentSearchBounds gives null.
        if (!bCurrentLocationVisible || mSearchData.getDistance().equals("auto")) {
            mSearchData.setDistance("auto");
            LatLngBounds restrictedBounds = getCurrentSearchBounds();
            if (restrictedBounds != null) {
                ZalrezaAPI.getInstance().metaSearchList(aq, null, restrictedBounds, mSearchData, 1, true, mExtraModuleFilters, new MetasearchAjaxCallback(restrictedBounds, showList));
                return true;
            }
        } else {
            // search with current location
            ZalrezaAPI.getInstance().metaSearchList(aq, mCurrentLocation, null, mSearchData, 1, true, mExtraModuleFilters, new MetasearchAjaxCallback(null, showList));
        }

        return false;
    }

    /**
     * Update markers on the map
     */
    protected void performMarkerUpdate(boolean markerSelected) {
        // mFirstTimeLoaded is cleared after the first marker update that finds a marker map.
        super.performMarkerUpdate(markerSelected);
        if (mFirstTimeLoaded && mMarkersHashMap != null) {
            mFirstTimeLoaded = false;
        }
    }

    /**
     * Reposition the map, such as by zooming out to show all pins, if needed
     */
    protected void repositionMap(boolean bAnimate, boolean bForce, boolean bInitial, LatLngBounds.Builder builder) {
        // Acts only on the initial placement or on a forced animated move. When there is no
        // earlier position and nothing to show, it falls back to the current location, then to the
        // splash location, and leaves the camera alone if both are null.
        if ((bAnimate && bForce) || bInitial) {
            if (mLastPosition == null &&
                    (mMapData.length() == 0 || mMarkersHashMap.size() == 0)) {

                refreshCurrentLocation();
                Location location = mCurrentLocation;
                if (location == null) {
                    location = GogoDroidApplication.getApp().getSplashLocation();
                    if (location == null)
                        return;
                }

                // Use last location as center and only one pin
                builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            // A single point or location builds a zero-size bounds, whose northeast corner is that
            // point; the code below relies on this to centre the camera.
            if (mLastPosition == null)
                mLastPosition = builder.build();
            // With 0 or 1 results on first load, fitting bounds would zoom to the maximum, so the
            // camera centres instead. It uses zoom 15 when refresh is allowed and REGION_ZOOM (12)
            // for fixed result sets.
            if (mMapData.length() < 2 && bInitial) {
                // Only one marker: Zoom at a level where markers can be seen in most cases
                CameraPosition cameraPosition = new CameraPosition.Builder().target(
                        mLastPosition.northeast).zoom(mAllowRefresh ? 15F : REGION_ZOOM).build();
                mMap.moveCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
            } else {
                // Zoom out map so that all markers are displayed
                mMap.moveCamera(CameraUpdateFactory
                        .newLatLng(mLastPosition.northeast));

                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition pos) {
                        if (mMap != null) {
                            try {
                                mMap.moveCamera(CameraUpdateFactory
                                        .newLatLngBounds(mLastPosition, mMapPadding));
                            } catch (IllegalStateException e) {
                                mMap.moveCamera(CameraUpdateFactory
                                        .newLatLngBounds(mLastPosition, 0));
                            }
                            mMap.setOnCameraChangeListener(null);
                        }
                    }
                });
            }
        }
    }

    /***
     * return true if map is loaded with pins
     */
    @Override
    protected boolean hasPins() {
        // True once results are stored, even before any marker is drawn.
        return mMapData.length() > 0;
    }

    @Override
    protected void mapReady() {
        if (mInitialSearch) {
            mInitialSearch = false;
            Bundle args = getArguments();
            // Both JSON strings are read up front because several launch types share them; a
            // missing key stays null and reaches the show method as null.
            String strFilters = args.getString(ARG_SEARCH_FILTERS);
            String strSearchObj = args.getString(ARG_SEARCH_OBJECT);
            // A launch type that matches no case, such as 0 when no arguments set it, runs no
            // initial search.
            switch (mLaunchType) {
                case DESTINATION_SEARCH:
                    showDestinationItems((LatLngBounds)args.getParcelable(ARG_BOUNDS), args.getInt(ARG_SEARCH_TYPE), args.getString(ARG_SEARCH_TITLE));
                    break;
                case SEE_MORE_SEARCH:
                    showModuleSeeMoreSearch((LatLngBounds)args.getParcelable(ARG_BOUNDS), args.getInt(ARG_SEARCH_TYPE), null, args.getString(ARG_SEARCH_TITLE),
                            strFilters == null ? null : JsonUtils.createJSONArray(strFilters), args.getString(ARG_REGION_NAME), args.getString(ARG_REGION_ID));
                    break;
                case CAROUSEL_SEARCH:
                    showCarouselItems((LatLngBounds)args.getParcelable(ARG_BOUNDS), args.getInt(ARG_SEARCH_TYPE), args.getString(ARG_SEARCH_TITLE),
                            strFilters == null ? null : JsonUtils.createJSONArray(strFilters), args.getString(ARG_REGION_NAME), args.getString(ARG_REGION_ID));
                    break;
                case REGION_ID_SEARCH:
                    showRegionIdSearchType(args.getString(ARG_REGION_ID), args.getInt(ARG_SEARCH_TYPE), args.getString(ARG_CATEGORY_ID));
                    break;
                case CUSTOM_SEARCH:
                    showMapBoundsCustomSearch(args.getString(ARG_SEARCH_TERM), (LatLngBounds)args.getParcelable(ARG_BOUNDS));
                    break;
                case LOCATION_CUSTOM_SEARCH:
                    showLocationCustomSearch(args.getString(ARG_SEARCH_TERM), (Location)args.getParcelable(ARG_LOCATION), args.getBoolean(ARG_NEARBY));
                    break;
                case LOCATION_FILTER_SEARCH:
                    showLocationFilterSearch((Location)args.getParcelable(ARG_LOCATION), args.getBoolean(ARG_NEARBY),
                            args.getInt(ARG_SEARCH_TYPE),
                            args.getString(ARG_SEARCH_TITLE),
                            strFilters == null ? null : JsonUtils.createJSONArray(strFilters),
                            strSearchObj == null ? null : JsonUtils.createJSONObject(strSearchObj));
                    break;
                case LOCATION_CATEGORY_SEARCH:
                    showLocationCategorySearch((Location)args.getParcelable(ARG_LOCATION), args.getBoolean(ARG_NEARBY),
                            args.getInt(ARG_SEARCH_TYPE),
                            args.getStringArrayList(ARG_CATEGORIES),
                            strSearchObj == null ? null : JsonUtils.createJSONObject(strSearchObj));
                    break;
            }
            // Runs a location search that was asked for before the map existed; it moves the
            // camera to mLastPosition, which moveMapShowLocationSearchType already set.
            if (mDelayedSearch) {
                performMoveMapLocationSearch(mDelayedSearchNearby);
                mDelayedSearch = false;
            }
        }
    }


    /**
     * Reload the previously loaded list with the next page
     */
    protected void loadNextPage(final int nPage) {
        // Chooses between location and bounds in the same way as performRefresh: around
        // mCurrentLocation only when it is visible and the distance is not "auto"; otherwise the
        // distance is forced to "auto" and the visible bounds are searched.
        LatLngBounds searchBounds;
        boolean currentLocationVisible = isCurrentLocationVisible();
        currentLocationVisible = currentLocationVisible && !mSearchData.getDistance().equals("auto");

        if (!currentLocationVisible)
            mSearchData.setDistance("auto");

        if (currentLocationVisible)
            searchBounds = null;
        else
            searchBounds = getCurrentSearchBounds();

        // Copied into a final local so that the retry inside the anonymous callback sends the same
        // area as the first request.
        final LatLngBounds bounds = searchBounds;
        ZalrezaAPI.getInstance().metaSearchList(mAq, searchBounds == null ? mCurrentLocation : null, searchBounds, mSearchData, nPage, true, mExtraModuleFilters, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // Replies that arrive after the fragment is detached are dropped, because the
                // adapter and scroll listener belong to the old view.
                if (isAdded()) {
                    mMinitopicRecyclerAdapter.stopLoader(true);
                    mEndlessScrollListener.finishedLoading();
                    if (status.getCode() == 200) {
                        // Status 202 means the server is still working, so the same page is asked
                        // for again with this same callback until a final answer arrives.
                        boolean bProcessing = ZalrezaAPI.getStatus(object) == 202;
                        if (bProcessing) {
                            // search again
                            AQuery aq = mAq;
                            ZalrezaAPI.getInstance().metaSearchList(aq, bounds == null ? mCurrentLocation : null, bounds,
                                    mSearchData, nPage, true, mExtraModuleFilters, this);
                        } else {
                            JSONArray data = ZalrezaAPI.getResults(object);
                            // Pages are taken to hold 20 results. For example, 13 results mark the
                            // end. A final page of exactly 20 leads to one more request, and that
                            // empty page then marks the end.
                            if (data.length() < 20)
                                mEndlessScrollListener.setLastPageLoaded();
                            // Distances are added only when a current location is known, before
                            // the items are appended to the list.
                            if (mCurrentLocation != null)
                                data = DistanceHelper.calculateDistance(getContext(), data, mCurrentLocation);
                            mMinitopicRecyclerAdapter.appendToEnd(JsonUtils.getList(data));
                        }
                    } else {
                        // Any status other than 200 ends paging, so the list stops asking for
                        // more.
                        mEndlessScrollListener.setLastPageLoaded();
                    }
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////
    // Public Access
    ///////////////////////////////////////////////////////////

    /**
     * Force an update to the page's title
     */
    public void showTitle() {
        updateFilters();
        updateActionBarTitle();
    }

    /**
     * Show the HomeBase tab for a getaway
     */
    public void launchGetaway(String strRegionId) {
        // Goes through the addChildFragmentToBackStack override, so the host must be a
        // ZalrezaMenuActivity.
        Fragment frag = ForYouFragment.newGetawayInstance(strRegionId, null);
        addChildFragmentToBackStack(R.id.search_map_main_layout, frag);
    }

    /**
     * Show only the given region as a map marker, usually a city
     */
    public void showRegion(JSONObject jsonRegion) {
        // Builds a single pin from the region's id, name, type and coordinates. The type is also
        // copied as display_type, and lat and lng are nested under "address". This pin shows at
        // once, and the place details request below replaces it.
        mMapData = new JSONArray();

        // copy over the data we need
        JSONObject jsonObj = new JSONObject();
        String strRegionId = JsonUtils.getJSONString(jsonRegion, "id");
        String strRegionName = JsonUtils.getJSONString(jsonRegion, "name");
        String strRegionType = JsonUtils.getJSONString(jsonRegion, "type");
        JsonUtils.putJSONString(jsonObj, "id", strRegionId);
        JsonUtils.putJSONString(jsonObj, "name", strRegionName);
        JsonUtils.putJSONString(jsonObj, "type", strRegionType);
        JsonUtils.putJSONString(jsonObj, "display_type", strRegionType);

        JSONObject jsonAddress = new JSONObject();
        JsonUtils.putJSONDouble(jsonAddress, "lat", JsonUtils.getJSONDouble(jsonRegion, "lat"));
        JsonUtils.putJSONDouble(jsonAddress, "lng", JsonUtils.getJSONDouble(jsonRegion, "lng"));
        JsonUtils.putJSONObject(jsonObj, "address", jsonAddress);
        JsonUtils.addToJSONArray(mMapData, 0, jsonObj);

        refreshCurrentLocation();
        if (mCurrentLocation != null)
            mMapData = DistanceHelper.calculateDistance(getContext(), mMapData, mCurrentLocation);

        mFirstTimeLoaded = true;
        mLastPosition = null;
        mSearchData = new ExploreSearchInternalData();
        mSearchData.source = "explore";
        mSearchData.searchString = strRegionName;
        // resetSearchForType turns on refresh and shows the filter bar, so the lines after it must
        // turn both off again for a region, which is not a filterable search.
        resetSearchForType(GogoGlobals.REGIONS, null, false, null, null);

        mAllowRefresh = false;
        mFilterBar.setVisibility(View.GONE);
        updateMap(false);
        updateActionBarTitle();

        // also, get details of this place from the API
        ZalrezaAPI.getInstance().getPlaceInformation(mAq, strRegionId, strRegionType, new PlaceAjaxCallback());
    }

    /**
     * Replaces the placeholder pin with the full place record. When the sliding panel is moving,
     * the redraw waits 250 ms; otherwise it is posted with no delay.
     */
    class PlaceAjaxCallback extends AjaxCallback<JSONObject> {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if (!isAdded())
                return;

            if (status.getCode() == 200) {
                // remove the old data
                mMapData = new JSONArray();
                JsonUtils.addToJSONArray(mMapData, 0, ZalrezaAPI.getResult(object));

                refreshCurrentLocation();
                if (mCurrentLocation != null)
                    mMapData = DistanceHelper.calculateDistance(getContext(), mMapData, mCurrentLocation);

                mSlidingUpPanelLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateMap(false);
                        updateActionBarTitle();
                    }
                }, mSlidingPanelUpdating ? 250 : 0);
            }
        }
    }

    /**
     * Show the given Plays carousel
     */
    private void showCarouselItems(LatLngBounds llBounds, int type, String strModuleTitle, JSONArray moduleFilters, String strRegionName, String strRegionId) {
        // The static field hands the list over from TopicListFragment; clearing it means each list
        // is used by one map only and is not held afterwards.
        mMapData = TopicListFragment.sForYouTopics;
        TopicListFragment.sForYouTopics = null;

        setMapBounds(llBounds);

        refreshCurrentLocation();
        if (mCurrentLocation != null)
            mMapData = DistanceHelper.calculateDistance(getContext(), mMapData, mCurrentLocation);

        mFirstTimeLoaded = true;
        mLastPosition = null;
        mSearchData = new ExploreSearchInternalData();
        mSearchData.source = "explore";
        mSearchData.searchString = strModuleTitle;
        mSearchData.locationName = strRegionName;
        // The current location's visibility is checked after setMapBounds has moved the camera, so
        // the default sort matches the carousel's area.
        resetSearchForType(type, null, isCurrentLocationVisible(), strModuleTitle, moduleFilters);

        updateMap(false);
        updateActionBarTitle();
        // The carousel holds every entry, yet the local favorites toggle is still checked for the
        // region.
        checkForShowLocalFavorites(type, strRegionId);

        // we know the data here contains all available entries, so don't paginate
        mEndlessScrollListener.setLastPageLoaded();
    }

    /**
     * Show the given class of Places
     */
    private void showDestinationItems(LatLngBounds llBounds, int type, String strModuleTitle) {
        // Same handover as the carousel, through ForYouModule.sModulePlaces, which is cleared once
        // it is taken.
        mMapData = ForYouModule.sModulePlaces;
        ForYouModule.sModulePlaces = null;

        setMapBounds(llBounds);

        refreshCurrentLocation();
        if (mCurrentLocation != null)
            mMapData = DistanceHelper.calculateDistance(getContext(), mMapData, mCurrentLocation);

        mFirstTimeLoaded = true;
        mLastPosition = null;
        mSearchData = new ExploreSearchInternalData();
        mSearchData.source = "explore";
        mSearchData.searchString = strModuleTitle;
        resetSearchForType(type, null, isCurrentLocationVisible(), strModuleTitle, null);

        updateMap(false);
        updateActionBarTitle();

        // this data is from a carousel, so we don't use distance search
        mAllowRefresh = false;
        mFilterBar.setVisibility(View.GONE);

        // we know the data here contains all available entries, so don't paginate
        mEndlessScrollListener.setLastPageLoaded();
    }

    /**
     * Our search criteria is ready, under jsonSearchObj with display title
     */
    public void showMapBoundsFilterSearch(int type, String strTitle, JSONArray filters, JSONObject jsonSearchObj) {
        // A recent search restores its saved map area before searching; a new one searches the
        // current view. In both cases it is then saved as a recent search with the area the map
        // shows.
        if (RecentSearchList.isRecent(jsonSearchObj)) {
            LatLngBounds llBounds = RecentSearchList.getMapBounds(jsonSearchObj);
            setMapBounds(llBounds);
        }

        mSearchData = new ExploreSearchInternalData();
        mSearchData.type = type;
        mSearchData.source = "explore";
        resetSearchForType(type, null, isCurrentLocationVisible(), strTitle, filters);

        performSearch();
        RecentSearchList.addNearbySearch(jsonSearchObj, getTitleForCurrentLocation(), getMapBounds());
    }

    /**
     * Run a location based search focused on a location, with an object search criteria
     */
    private void showLocationFilterSearch(Location location, boolean bNearby, int type, String strTitle, JSONArray filters, JSONObject jsonSearchObj) {
        // A recent search restores its saved bounds. Otherwise the camera centres on the given
        // point at zoom 15 for nearby and REGION_ZOOM for others. This uses mMap directly, so it
        // runs only after the map is ready, as it does from mapReady.
        if (RecentSearchList.isRecent(jsonSearchObj)) {
            LatLngBounds llBounds = RecentSearchList.getMapBounds(jsonSearchObj);
            setMapBounds(llBounds);
        } else {
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            mLastPosition = builder.build();
            CameraPosition cameraPosition = new CameraPosition.Builder().target(
                    mLastPosition.northeast).zoom(bNearby ? 15F : REGION_ZOOM).build();
            mMap.moveCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
        }

        mSearchData = new ExploreSearchInternalData();
        mSearchData.type = type;
        // The location name must be set before resetSearchForType, because hotel dates are looked
        // up by that name.
        mSearchData.locationName = getNameFromLocation(location.getLatitude(), location.getLongitude());
        mSearchData.source = "explore";
        resetSearchForType(type, null, isCurrentLocationVisible(), strTitle, filters);

        performSearch();
        checkForShowLocalFavorites(type, jsonSearchObj);
        RecentSearchList.addNearbySearch(jsonSearchObj, mSearchData.locationName, getMapBounds());
    }

    /**
     * Start a location search based on a city or similar object
     */
    public void showRegionIdSearchType(String strRegionId, int type, String strCategoryId) {
        // May be called before the fragment's own query helper exists, so one is built on the
        // application context.
        if (mAq == null) {
            mAq = new AQuery(GogoDroidApplication.getApp());
        }

        // The region is looked up by id alone, with zero coordinates; DashboardCallback takes the
        // region's coordinates from the reply and starts the actual search.
        ZalrezaAPI.getInstance().getDashboard(mAq, strRegionId, 0.0, 0.0, new DashboardCallback(type, strCategoryId));
    }

    /**
     * Show a search based on one of the search bar categories
     */
    private void showLocationCategorySearch(Location location, boolean nearby, int type, List<String> categoryIds, JSONObject jsonSearchObj) {
        // A recent search reuses its saved bounds; a new one is centred on the given location.
        if (RecentSearchList.isRecent(jsonSearchObj)) {
            moveMapShowLocationSearchType(type, categoryIds, jsonSearchObj);
        } else
            moveMapShowLocationSearchType(location, type, categoryIds, nearby, jsonSearchObj);
    }

    /**
     * Show a map based on one of the recent results categories
     */
    public void showMapBoundsCategorySearch(int type, List<String> categoryIds, JSONObject jsonSearchObj) {
        if (RecentSearchList.isRecent(jsonSearchObj)) {
            moveMapShowLocationSearchType(type, categoryIds, jsonSearchObj);
        } else {
            resetSearchForType(type, categoryIds, isCurrentLocationVisible(), null, null);
            resetRegionZoomIfNeeded();

            refreshMap(false);
            if (jsonSearchObj != null)
                RecentSearchList.addNearbySearch(jsonSearchObj, getTitleForCurrentLocation(), getMapBounds());
        }
    }

    /**
     * Run a search as if from "See More"
     */
    private void showModuleSeeMoreSearch(LatLngBounds llBounds, int type, String strCategoryId, String strModuleTitle, JSONArray filters, String strRegionName, String strRegionId) {
        // Changes the mSearchData created in parseArguments instead of replacing it, so the region
        // name set here carries into the title and hotel date lookup.
        mSearchData.locationName = strRegionName;
        setMapBounds(llBounds);
        resetSearchForType(type, strCategoryId == null ? null : Collections.singletonList(strCategoryId), isCurrentLocationVisible(), strModuleTitle, filters);

        refreshMap(false);
        checkForShowLocalFavorites(type, strRegionId);
    }

    /**
     * Shows results based on the given location and user search term
     */
    private void showLocationCustomSearch(String strTerm, Location location, boolean nearby) {
        moveMapShowLocationSearchType(location, GogoGlobals.CUSTOM_TERM, null, nearby, strTerm, null);
    }

    /**
     * Shows results based on map bounds and user search term
     */
    public void showMapBoundsCustomSearch(String strTerm) {
        // Searches the current view and zooms out to REGION_ZOOM first if needed; the term is
        // saved as recent with the visible bounds.
        resetSearchCustom(strTerm, isCurrentLocationVisible());
        resetRegionZoomIfNeeded();
        refreshMap(false);
        RecentSearchList.addNearbyCustomSearch(strTerm, getTitleForCurrentLocation(), getMapBounds());
    }

    /**
     * Moves to the given bounds first and does not cap the zoom; the given bounds are the ones
     * saved as recent.
     */
    public void showMapBoundsCustomSearch(String strTerm, LatLngBounds llBounds) {
        setMapBounds(llBounds);
        resetSearchCustom(strTerm, isCurrentLocationVisible());
        refreshMap(false);
        RecentSearchList.addNearbyCustomSearch(strTerm, getTitleForCurrentLocation(), llBounds);
    }

    /**
     * Get the center location of the map
     * @return null if the map is not yet ready
     */
    public Location getMapCenterLocation() {
        // Only latitude and longitude are set on the returned Location; null until the map has a
        // visible region.
        Location locationCenter = null;
        LatLng llMapCenter = getMapCenterLatLng();
        if (llMapCenter != null) {
            locationCenter = new Location("OPRAH");
            locationCenter.setLatitude(llMapCenter.latitude);
            locationCenter.setLongitude(llMapCenter.longitude);
        }
        return locationCenter;
    }

    /**
     * Get the center of the visible map bounds
     */
    public LatLng getMapCenterLatLng() {
        LatLngBounds llBounds = getMapBounds();
        return llBounds == null ? null : llBounds.getCenter();
    }

    /**
     * Get the currently visible bounds of this map
     */
    private LatLngBounds getMapBounds() {
        // The visible region comes from the map projection; null while mMap is null.
        LatLngBounds llBounds = null;
        if (mMap != null) {
            Projection projection = mMap.getProjection();
            VisibleRegion visibleRegion = projection.getVisibleRegion();
            if (visibleRegion != null)
                llBounds = visibleRegion.latLngBounds;
        }
        return llBounds;
    }

    /**
     * Start searching for something new by moving the map and initiating a normal search
     */
    void moveMapShowLocationSearchType(Location location, int type, List<String> listCategoryId, boolean bNearby, JSONObject jsonSearchObj) {
        moveMapShowLocationSearchType(location, type, listCategoryId, bNearby, null, jsonSearchObj);
    }

    void moveMapShowLocationSearchType(Location location, int type, List<String> listCategoryId, boolean bNearby, String strTerm, JSONObject jsonSearchObj) {
        // Compared by reference: true only when the caller passes the very object held in
        // mCurrentLocation, and a copy with the same coordinates counts as not current. The flag
        // decides the default sort and the hotel dates lookup.
        boolean bCurrentLocation = location == mCurrentLocation;

        mSearchData = new ExploreSearchInternalData();
        mSearchData.locationName = getNameFromLocation(location.getLatitude(), location.getLongitude());
        mSearchData.source = "explore";
        mSearchData.setDistance("auto");

        if (type == GogoGlobals.CUSTOM_TERM) {
            resetSearchCustom(strTerm, bCurrentLocation);
        } else {
            resetSearchForType(type, listCategoryId, bCurrentLocation, null, null);
        }

        // Stores the target point as zero-size bounds in mLastPosition, so
        // performMoveMapLocationSearch can centre on its northeast corner now or later from
        // mapReady.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
        mLastPosition = builder.build();

        // The recent search is saved after the camera move, so the bounds recorded are the new
        // view rather than the old one.
        if (mMap != null) {
            performMoveMapLocationSearch(bNearby);
            if (type == GogoGlobals.CUSTOM_TERM) {
                RecentSearchList.addNearbyCustomSearch(strTerm, mSearchData.locationName, getMapBounds());
            } else if (jsonSearchObj != null)
                RecentSearchList.addNearbySearch(jsonSearchObj, mSearchData.locationName, getMapBounds());
        } else {
            // the map is not ready yet; the search runs from mapReady()
            mDelayedSearch = true;
            mDelayedSearchNearby = bNearby;
        }

        // Runs even when the search is deferred, so the toggle state is ready when the filter
        // screen opens.
        checkForShowLocalFavorites(type, jsonSearchObj);
    }

    /**
     * Initialize from recent areas search
     */
    void moveMapShowLocationSearchType(int type, List<String> listCategoryId, JSONObject jsonSearchObj) {
        // Restores a recent search's saved area. The location name then comes from the new map
        // centre, and the default sort assumes the user's location is not the centre.
        LatLngBounds llBounds = RecentSearchList.getMapBounds(jsonSearchObj);
        setMapBounds(llBounds);

        mSearchData = new ExploreSearchInternalData();
        mSearchData.locationName = getTitleForCurrentLocation();
        mSearchData.source = "explore";
        mSearchData.setDistance("auto");

        resetSearchForType(type, listCategoryId, false, null, null);

        performSearch();
        checkForShowLocalFavorites(type, jsonSearchObj);
    }

    /**
     * Needs both mMap and mLastPosition; nearby searches open at zoom 15, others at REGION_ZOOM.
     */
    private void performMoveMapLocationSearch(boolean bNearby) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(
                mLastPosition.northeast).zoom(bNearby ? 15F : REGION_ZOOM).build();
        mMap.moveCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition)
        );

        performSearch();
    }

    /**
     * The bounds are read after the caller's camera move. mLastPosition is cleared so the callback
     * can set it from the search bounds. The selected marker is dropped because the result set
     * changes. This search always opens the list.
     */
    private void performSearch() {
        LatLngBounds restrictedBounds = getCurrentSearchBounds();

        mLastPosition = null;
        mSelectedMarker = null;
        startRefreshAnimation();
        mEndlessScrollListener.reset();
        ZalrezaAPI.getInstance().metaSearchList(mAq, null, restrictedBounds, mSearchData, 1, true, mExtraModuleFilters, new MetasearchAjaxCallback(restrictedBounds, true));
    }

    /**
     * Only zooms out: a view at REGION_ZOOM or wider is left as it is, and a closer view is pulled
     * back to REGION_ZOOM at the same centre.
     */
    private void resetRegionZoomIfNeeded() {
        if (mMap != null) {
            float mapZoom = mMap.getCameraPosition().zoom;
            if (mapZoom > REGION_ZOOM) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(
                        getMapCenterLatLng()).zoom(REGION_ZOOM).build();
                mMap.moveCamera(CameraUpdateFactory
                                .newCameraPosition(cameraPosition)
                );
            }
        }
    }

    private void resetSearchCustom(String strTerm, boolean bCurrentLocation) {
        resetSearchForType(GogoGlobals.CUSTOM_TERM, null, bCurrentLocation, null, null);
        // The term is set after resetSearchForType so the filter reset inside it cannot clear the
        // term.
        mSearchData.customTerm = strTerm;
    }

    /**
     * Puts mSearchData into a fresh state for a type. The type is set before getDefaultSort reads
     * it. Filters are reset before categories are added. Hotels take dates stored under
     * mSearchData.locationName, so callers set that name first. mExtraModuleFilters is replaced,
     * and passing null clears it.
     */
    private void resetSearchForType(int type, List<String> listCategoryId, boolean bCurrentLocation, String strModuleTitle, JSONArray extraModuleFilters) {
        mRefreshButton.setVisibility(View.GONE);
        mAllowRefresh = true;

        mFilterBar.setVisibility(View.VISIBLE);
        mSearchData.type = type;

        mSearchData.resetSearchFilterData();
        mSearchData.sortType = ExploreSearchInternalData.getDefaultSort(mSearchData, bCurrentLocation);

        if (listCategoryId != null)
            mSearchData.catIdList.addAll(listCategoryId);

        if (type == GogoGlobals.HOTELS) {
            Pair<String, String> pair = HotelsDatesManager.getDatesByLocation(mSearchData.locationName, bCurrentLocation);
            mSearchData.hotelCheckin = pair.first;
            mSearchData.hotelCheckout = pair.second;
        }
        mSearchData.moduleTitle = strModuleTitle;
        mExtraModuleFilters = extraModuleFilters;

        updateFilters();
    }

    void refreshCurrentLocation() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        // Copies the application's last known location; null until the application has one.
        mCurrentLocation = app.mCurrentLocation;
    }

    /**
     * Check if current location is visible on the map
     */
    boolean isCurrentLocationVisible() {
        refreshCurrentLocation();
        // False without a known location; otherwise true when the location lies inside the current
        // map view.
        return mCurrentLocation != null && isLatLngVisible(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
    }

    /**
     * Names the panel state for analytics events: collapsed means one place, anchored means list
     * and map, expanded means the full list, and hidden or no panel means the full map.
     */
    String getViewMode() {
        String strViewMode;
        if (mSlidingUpPanelLayout != null) {
            switch (mSlidingUpPanelLayout.getPanelState()) {
                case COLLAPSED:
                    strViewMode = "single POI";
                    break;
                case ANCHORED:
                    strViewMode = "list and map";
                    break;
                case EXPANDED:
                    strViewMode = "full list";
                    break;
                case HIDDEN:
                default:
                    strViewMode = "full map";
                    break;
            }
        } else
            strViewMode = "full map";
        return strViewMode;
    }

    ///////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////

    /**
     * Get our city or area name based on the map center
     */
    private String getTitleForCurrentLocation() {
        String strTitle;
        // Null while the map does not exist; otherwise it reverse-geocodes the centre of the
        // visible region.
        if (mMap == null) {
            strTitle = null;
        } else {
            LatLng latLng = getMapCenterLatLng();
            strTitle = getNameFromLocation(latLng.latitude, latLng.longitude);
        }
        return strTitle;
    }

    /**
     * Get a location name from its latitude and longitude
     */
    private String getNameFromLocation(double latitude, double longitude) {
        String strTitle;
        Locale locale = LanguageManager.getSavedLocale();
        // Geocoder.getFromLocation blocks until it has an answer, and this runs on the calling
        // thread. An IOException is printed and the method returns null.
        Geocoder geo = new Geocoder(getTopActivity(), locale);
        List<Address> addresses = null;
        try {
            addresses = geo.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Falls back from locality to sub-locality, then to sub-admin area, then to the generic
        // explore label, so any address found yields a name. Only "no address" gives null.
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            String strLocality = address.getLocality();
            if (strLocality == null)
                strLocality = address.getSubLocality();
            if (strLocality == null)
                strLocality = address.getSubAdminArea();
            if (strLocality == null)
                strLocality = getResources().getString(R.string.explore_map_location);
            strTitle = strLocality;
        } else {
            strTitle = null;
        }
        return strTitle;
    }

    /**
     * Counts and describes the active filters, and shows the count in the badge next to the filter
     * bar. It returns early until both the search data and the views exist.
     */
    void updateFilters() {
        if (mSearchData == null || mFilterCount == null)
            return;

        List<String> filterArrayList = new ArrayList<>();
        StringBuilder displayStringBuilder = new StringBuilder();
        StringBuilder sortString = new StringBuilder();

        if (mSearchData.type == GogoGlobals.CUSTOM_TERM)
            displayStringBuilder.append(getString(R.string.custom_search)).append(", ");

        // A null sort is shown as "popular near me"; a sort key not listed here adds no text.
        if (mSearchData.sortType == null) {
            sortString.append(getString(R.string.popular_near_me));
        } else {
            switch (mSearchData.sortType) {
                case "popular_near_me_sort":
                    sortString.append(getString(R.string.popular_near_me));
                    break;
                case "relevance_score_sort":
                    sortString.append(getString(R.string.popular_overall));
                    break;
                case "user_avg_rating_sort":
                    sortString.append(getString(R.string.highest_rated));
                    break;
                case "distance_sort":
                    sortString.append(getString(R.string.distance));
                    break;
                case "price_sort":
                    sortString.append(getString(R.string.price));
                    break;
                case "user_tribes_sort":
                    sortString.append(getString(R.string.my_tribes));
                    break;
                case "best_value_sort":
                    sortString.append(getString(R.string.best_value));
                    break;
            }
        }
        displayStringBuilder.append(sortString);

        // Stored distances are mile values. In km mode they map to rounded km labels, for example
        // "5" becomes the 8 km label. In mile mode the raw value is formatted into the miles
        // string. "auto" and a blank distance add no filter.
        if (!StringUtils.isNullOrBlank(mSearchData.distance) && !mSearchData.distance.equals("auto")) {
            if (MeasureUnitsManager.isDistanceInKm()) {
                String strDistance = null;
                switch (mSearchData.distance) {
                    case "0.5":
                        strDistance = getString(R.string.search_filter_1_km);// "1 km";
                        break;
                    case "1":
                        strDistance = getString(R.string.search_filter_1_5_km);// "1.5 km";
                        break;
                    case "5":
                        strDistance = getString(R.string.search_filter_8_km);// "8 km";
                        break;
                    case "20":
                        strDistance = getString(R.string.search_filter_32_km);// "32 km";
                        break;
                }
                filterArrayList.add(strDistance);
            } else
                filterArrayList.add(getString(R.string.in_mi, mSearchData.distance));
        }

        if (mSearchData.averageRating != null) {
            // The rating is parsed as a float and rounded, so "3.6" shows as 4+ and "4.5" rounds
            // to 5. A value that rounds to 0 or above 5 adds no filter.
            float inverseRating = Float.parseFloat(mSearchData.averageRating);
            int averageRating = Math.round(inverseRating);
            switch (averageRating) {
                case 1:
                    filterArrayList.add(getString(R.string.num_stars, "1+"));
                    break;
                case 2:
                    filterArrayList.add(getString(R.string.num_stars, "2+"));
                    break;
                case 3:
                    filterArrayList.add(getString(R.string.num_stars, "3+"));
                    break;
                case 4:
                    filterArrayList.add(getString(R.string.num_stars, "4+"));
                    break;
                case 5:
                    filterArrayList.add(getString(R.string.num_stars, "5"));
                    break;
            }
        }

        if (mSearchData.tribeNameList.size() > 0) {
            filterArrayList.addAll(mSearchData.tribeNameList);
        }

        String strCategoryTitle = "";
        switch (mSearchData.type) {
            case GogoGlobals.RESTAURANTS:
                if (mSearchData.catIdList.size() > 0) {
                    strCategoryTitle = CategoryManager.getCategories(mSearchData.type, mSearchData.catIdList);
                } else if (mSearchData.moduleTitle != null) {
                    strCategoryTitle = mSearchData.moduleTitle;
                } else {
                    strCategoryTitle = getString(R.string.all_cuisine);
                }
                if (mSearchData.openNow)
                    filterArrayList.add(getString(R.string.open_now));

                if (mSearchData.localFavorite)
                    filterArrayList.add(getString(R.string.local_favorites));
                if (!StringUtils.isNullOrBlank(mSearchData.userPrice)) {
                    // Price levels are a comma list such as "1,3", which adds the symbol once and
                    // three times; levels outside 1 to 4 are skipped.
                    String[] prices = mSearchData.userPrice.split(",");

                    // repeat the currency symbol once per price level
                    String currency = mCurrencyMgr.getCurrencySymbolCharacter(mSearchData.currency);
                    for (String entry : prices) {
                        switch (Integer.parseInt(entry)) {
                            case 1:
                                filterArrayList.add(currency);
                                break;
                            case 2:
                                filterArrayList.add(currency + currency);
                                break;
                            case 3:
                                filterArrayList.add(currency + currency + currency);
                                break;
                            case 4:
                                filterArrayList.add(currency + currency + currency + currency);
                                break;
                        }
                    }
                }
                break;
            case GogoGlobals.HOTELS:
                if (mSearchData.moduleTitle != null) {
                    strCategoryTitle = mSearchData.moduleTitle;
                }
                if (!StringUtils.isNullOrBlank(mSearchData.hotelCheckin) && !StringUtils.isNullOrBlank(mSearchData.hotelCheckout))
                    filterArrayList.add(HotelsDatesManager.getDateRange(getContext(), mSearchData.hotelCheckin, mSearchData.hotelCheckout));

                if (!StringUtils.isNullOrBlank(mSearchData.averagePrice)) {
                    ArrayList<String> pricesCurrency = mCurrencyMgr.getPrices(mSearchData.currency);
                    String[] prices = mSearchData.averagePrice.split(",");
                    for (String entry : prices) {
                        // Hotel price entries are 1-based positions in the currency's price label
                        // list, so "2" adds the label at index 1.
                        filterArrayList.add(pricesCurrency.get(Integer.parseInt(entry) - 1));
                    }
                }

                if (mSearchData.hotelClass != null && mSearchData.hotelClass.size() > 0) {
                    for (int i = 0; i < mSearchData.hotelClass.size(); i++) {
                        // "0" entries are skipped, 2 stands for the 1-2 star band, and 1 or other
                        // values add nothing.
                        if (!mSearchData.hotelClass.get(i).equals("0")) {
                            switch (Integer.parseInt(mSearchData.hotelClass.get(i))) {
                                case 2:
                                    filterArrayList.add(getString(R.string.num_stars_hotel, "1-2"));
                                    break;
                                case 3:
                                    filterArrayList.add(getString(R.string.num_stars_hotel, "3"));
                                    break;
                                case 4:
                                    filterArrayList.add(getString(R.string.num_stars_hotel, "4"));
                                    break;
                                case 5:
                                    filterArrayList.add(getString(R.string.num_stars_hotel, "5"));
                                    break;
                            }
                        }
                    }
                }

                // if is it not equal to user's currency then it's in search, so show it
                if (!StringUtils.stringsEqual(mSearchData.currency, MeasureUnitsManager.getCurrencyCode())) {
                    filterArrayList.add(mSearchData.currency);
                }
                break;
            case GogoGlobals.ATTRACTIONS:
                if (mSearchData.catIdList.size() > 0) {
                    strCategoryTitle = CategoryManager.getCategories(mSearchData.type, mSearchData.catIdList);
                } else if (mSearchData.moduleTitle != null) {
                    strCategoryTitle = mSearchData.moduleTitle;
                } else {
                    strCategoryTitle = getString(R.string.all_categories);
                }
                if (mSearchData.localFavorite)
                    filterArrayList.add(getString(R.string.local_favorites));
                break;
        }

        String strFiltersText = getString(R.string.filter);
        // Each filter is joined with ", ". For example, a restaurant search with a distance, a 4+
        // rating and price levels "1,2" gives four entries, so the badge shows 4 and the label
        // gets "(4)".
        if (filterArrayList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String string : filterArrayList) {
                sb.append(", ").append(string);
            }

            displayStringBuilder.append(sb);

            strFiltersText = strFiltersText + " (" + filterArrayList.size() + ")";
            mFilterCountWrapper.setVisibility(View.VISIBLE);
            mFilterCount.setText(String.format(Locale.US, "%d", filterArrayList.size()));
        } else {
            mFilterCountWrapper.setVisibility(View.GONE);
        }

        String strHintText = strCategoryTitle;
        if (strHintText.length() > 0)
            strHintText += ", ";

        strHintText += displayStringBuilder.toString();
    }

    void updateActionBarTitle() {
        if (mSearchData != null) {
            String strSubTitle;
            boolean bTopic = false;
            String strTypeString = "";
            // A search string, such as a module or region title, is used as the title. With no
            // extra module filters it counts as a topic, and no "near" subtitle is added.
            if (!StringUtils.isNullOrBlank(mSearchData.searchString)) {
                bTopic = mExtraModuleFilters == null;
                strTypeString = mSearchData.searchString;
            } else {
                switch (mSearchData.type) {
                    case GogoGlobals.RESTAURANTS:
                        strTypeString = getString(R.string.explore_restaurants);
                        break;
                    case GogoGlobals.HOTELS:
                        strTypeString = getString(R.string.explore_hotels);
                        break;
                    case GogoGlobals.ATTRACTIONS:
                        strTypeString = getString(R.string.explore_things);
                        break;
                    case GogoGlobals.CITIES:
                        strTypeString = getString(R.string.cities);
                        break;
                    case GogoGlobals.CUSTOM_TERM:
                        strTypeString = mSearchData.customTerm;
                        break;
                }
            }

            // The subtitle is "near" the name geocoded from the map centre; it is null for a topic
            // or when no name is found.
            String strLocation = null;
            if (!bTopic) {
                strLocation = getTitleForCurrentLocation();
            }
            if (strLocation != null)
                strSubTitle = getString(R.string.near_place, strLocation);
            else
                strSubTitle = null;

            // don't bother if there is an empty title
            ActionBar ab = getGogoActionBar();
            if (ab != null) {
                SpannableString ss1 = new SpannableString(strTypeString);
                // The whole title is coloured with one span. An empty title leaves the previous
                // title and subtitle unchanged, but the elevation is still updated.
                ss1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.charcoal)),
                        0, strTypeString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (strTypeString.length() > 0) {
                    ab.setTitle(ss1);
                    ab.setSubtitle(strSubTitle);
                }
                setActionBarElevation();
            }
        }
    }

    /**
     * Hide or show the local favorites toggle
     */
    void checkForShowLocalFavorites(int searchType, JSONObject jsonSearchObj) {
        // Looks for a region id in the search object; with none, the toggle is hidden without
        // asking the server.
        String strRegionId = JsonUtils.getJSONString(jsonSearchObj, "region_id");
        if (!StringUtils.isNullOrBlank(strRegionId))
            checkForShowLocalFavorites(searchType, strRegionId);
        else
            mLocalFavoritesVisible = false;
    }

    void checkForShowLocalFavorites(int searchType, String strRegionId) {
        // Only restaurant and attraction searches ask the server whether to offer local favorites;
        // the reply arrives later in LocalFavoritesCallback.
        if (searchType == GogoGlobals.RESTAURANTS || searchType == GogoGlobals.ATTRACTIONS)
            ZalrezaAPI.getInstance().shouldShowLocalToggle(mAq, strRegionId, searchType, new LocalFavoritesCallback());
        else
            mLocalFavoritesVisible = false;
    }

    ///////////////////////////////////////////////////////////
    // UI
    ///////////////////////////////////////////////////////////

    /**
     * Elevate the toolbar if in search mode
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setActionBarElevation() {
        // Elevation needs API 21 or higher; on older versions nothing happens.
        if (Build.VERSION.SDK_INT >= 21) {
            ActionBar ab = getGogoActionBar();
            if (ab != null) {
                float size = getResources().getDimension(R.dimen.toolbar_elevation);
                ab.setElevation(mSearchModeOn ? size : 0);
            }
        }
    }

    /**
     * searchItem exists only when onCreateOptionsMenu ran under a ZalrezaMenuActivity. This path
     * is reached from that menu item, so it is non-null here.
     */
    void startSearchMode() {
        // The guard makes repeat calls do nothing; the activity starts its search mode before the
        // icon is hidden.
        if (!mSearchModeOn) {
            mSearchModeOn = true;

            ((ZalrezaMenuActivity) getTopActivity()).startSearchMode(7);
            searchItem.setVisible(false);

            setActionBarElevation();
        }
    }

    /**
     * Marks search mode as on without asking the activity to start it, for when the activity is
     * already in search mode.
     */
    public void resumeSearchMode() {
        if (!mSearchModeOn) {
            mSearchModeOn = true;

            if (searchItem != null)
                searchItem.setVisible(false);

            setActionBarElevation();
        }
    }

    /**
     * Undoes search mode on the fragment side only: the icon comes back and the elevation drops to
     * 0.
     */
    public void stopSearchMode() {
        if (mSearchModeOn) {
            mSearchModeOn = false;

            if (searchItem != null)
                searchItem.setVisible(true);

            setActionBarElevation();
        }
    }

    public boolean isListVisible() {
        // The list counts as visible when the panel is anchored or fully expanded; a collapsed
        // panel shows only one place.
        return mSlidingUpPanelLayout != null &&
                (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED ||
                mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    ///////////////////////////////////////////////////////////
    // Utilities
    ///////////////////////////////////////////////////////////

    public void setMapBounds(LatLngBounds llBounds) {
        // This does nothing before the map exists. On IllegalStateException it moves to the
        // given bounds with zero padding instead.
        if (mMap != null) {
            try {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(llBounds, mMapPadding));
            } catch (IllegalStateException e) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(llBounds, 0));
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // Callbacks and Receivers
    ///////////////////////////////////////////////////////////

    private class DashboardCallback extends AjaxCallback<JSONObject> {
        /**
         * The search type and optional category are kept for the moment the dashboard reply
         * arrives.
         */
        int mType;
        String mCategoryId;

        DashboardCallback(int type, String strCategoryId) {
            mType = type;
            mCategoryId = strCategoryId;
        }

        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if (!isAdded())
                return;

            if (status.getCode() == 200) {
                // The region's coordinates come from result.splashboard. The search passes no
                // search object, so nothing is saved as recent and the search opens at
                // REGION_ZOOM.
                JSONObject jsonResult = JsonUtils.getJSONObject(object, "result");

                if (jsonResult != null) {
                    JSONObject jsonPlace = JsonUtils.getJSONObject(jsonResult, "splashboard");

                    double lat = JsonUtils.getJSONDouble(jsonPlace, "lat");
                    double lon = JsonUtils.getJSONDouble(jsonPlace, "lng");

                    // Only latitude and longitude are used from this Location.
                    Location location = new Location("barone");
                    location.setLatitude(lat);
                    location.setLongitude(lon);
                    moveMapShowLocationSearchType(location, mType, mCategoryId == null ? null : Collections.singletonList(mCategoryId), false, null);

                    // The preceding call had no search object to give it a region id, so the local
                    // favorites check is run again with the dashboard's region id.
                    String strRegionId = JsonUtils.getJSONString(jsonPlace, "id");
                    checkForShowLocalFavorites(mType, strRegionId);
                }
            }
        }
    }

    private class LocalFavoritesCallback extends AjaxCallback<JSONObject> {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            // Updates only the flag, so it has no attached check; a reply other than 200 keeps the
            // previous value.
            if (status.getCode() == 200) {
                mLocalFavoritesVisible = JsonUtils.getJSONBool(object, "result");
            }
        }
    }

    private class MetasearchAjaxCallback extends AjaxCallback<JSONObject> {
        /**
         * Null bounds means a search around mCurrentLocation. The same bounds are reused for 202
         * retries and become mLastPosition.
         */
        LatLngBounds mBounds;
        boolean mShowList;

        MetasearchAjaxCallback(LatLngBounds bounds, boolean showList) {
            mBounds = bounds;
            mShowList = showList;
        }

        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if (isAdded()) {
                if (status.getCode() == 200) {
                    boolean bProcessing = ZalrezaAPI.getStatus(object) == 202;
                    // Status 202 means the server is still processing, so page 1 is asked for
                    // again with this same callback until a final result arrives.
                    if (bProcessing) {
                        // search again
                        AQuery aq = mAq;
                        ZalrezaAPI.getInstance().metaSearchList(aq, mBounds == null ? mCurrentLocation : null, mBounds,
                                mSearchData, 1, true, mExtraModuleFilters, this);
                    } else {
                        stopRefreshAnimation();
                        mEndlessScrollListener.finishedLoading();
                        mMapData = ZalrezaAPI.getResults(object);
                        // For a location search this sets mLastPosition to null, which lets
                        // repositionMap build the camera area from the markers.
                        mLastPosition = mBounds;
                        if (mMapData.length() == 0)
                            displayNoPinsBanner();
                        if (mMapData.length() < 20)
                            mEndlessScrollListener.setLastPageLoaded();

                        // The && binds before the ||, so the selection is dropped when the marker
                        // is off screen or when no results came back.
                        if (mSelectedMarker != null && !isLatLngVisible(mSelectedMarker.getPosition()) ||
                                mMapData.length() == 0) {

                            mSelectedMarker = null;
                        }

                        refreshCurrentLocation();
                        if (mCurrentLocation != null)
                            mMapData = DistanceHelper.calculateDistance(getContext(), mMapData, mCurrentLocation);
                        updateMap(mShowList);
                        updateActionBarTitle();
                    }
                } else {
                    // On failure the loaders stop but mMapData keeps the previous results, so the
                    // old pins stay on the map.
                    stopRefreshAnimation();
                    mMinitopicRecyclerAdapter.stopLoader(true);
                    mEndlessScrollListener.finishedLoading();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////////////////

    private View.OnClickListener mFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the filter screen with the current search data, and tells it whether the
            // user's location is in view and whether to offer local favorites; the result arrives
            // in onActivityResult.
            Intent intent = SearchFilterFragment.newIntent(getContext(), mSearchData, isCurrentLocationVisible(), mLocalFavoritesVisible);
            startActivityForResult(intent, GogoGlobals.SEARCH_FILTER_REQUEST);
        }
    };

    private class UpdateHotelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes the new dates from the broadcast and stores them under the current location
            // name, so later hotel searches there reuse them. It then refreshes, opening the list
            // only if the panel was anchored.
            mSearchData.hotelCheckin = intent.getStringExtra("hotel_checkin");
            mSearchData.hotelCheckout = intent.getStringExtra("hotel_checkout");

            HotelsDatesManager.setHotelDates(mSearchData.locationName, mSearchData.hotelCheckin, mSearchData.hotelCheckout);

            updateFilters();
            refreshMap(mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED);
        }
    }

}
