/*
 * Shows a map centred on one place with a star pin, and searches for nearby restaurants, hotels or
 * attractions inside the visible bounds when a category radio button is picked. The launch intents
 * put the place's name, type, id, coordinates and, optionally, a preset category into extras,
 * which parseArguments reads into fields. repositionMap centres the camera once, and its first
 * camera change triggers a refresh if a category is set. performRefresh builds the search data and
 * sends metaSearchList with a MetasearchAjaxCallback, which drops stale replies, polls again on a
 * 202 and otherwise stores the results and redraws. The fields mCategoryType, mOldCategoryType and
 * mTypeChanged are shared by the radio listener, the refresh and the callback, and a failed
 * request rolls the category back.
 */
package com.zalreza.gogodroid.map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.maps.DistanceHelper;
import com.zalreza.utilities.ui.CompatibilityHelper;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Map;

import org.json.JSONObject;

/**
 * Overrides the hooks of BaseMapFragment (argument parsing, refresh, marker update, camera
 * positioning, settle handling) to pin the search to one place.
 */
public class TopicMapFragment extends BaseMapFragment {
    private static final String TAG = "TopicMapFragment";

    /**
     * Topic fields are filled from the launch extras in parseArguments, and the coordinates stay 0
     * until then.
     */
    private String mTopicName = "";
    private String mTopicType = "";
    private String mTopicId = "";
    private double mTopicLat = 0;
    private double mTopicLng = 0;

    /**
     * 0 means no category is chosen, so only the topic pin is shown and no search is sent; the
     * other values are compared with GogoGlobals.RESTAURANTS, HOTELS and ATTRACTIONS.
     */
    int mCategoryType = 0;
    /**
     * Holds the category to fall back to: the radio listener saves the previous value here, and a
     * successful reply commits the current one.
     */
    int mOldCategoryType;
    /**
     * Set on a category change or on the first camera move, so the next refresh skips the
     * same-centre check and clears the selected marker, then resets the flag.
     */
    boolean mTypeChanged = false;
    private RadioGroup mCategories;
    private static final float TOPIC_ZOOM = 18;

    /**
     * These keys are shared by newMapIntent and parseArguments, so the writer and reader must use
     * the same names.
     */
    private static final String TOPIC_NAME = "topicName";
    private static final String TOPIC_TYPE = "topicType";
    private static final String TOPIC_ID = "topicId";
    private static final String TOPIC_LAT = "topicLat";
    private static final String TOPIC_LNG = "topicLng";
    private static final String TOPIC_SEARCH_CATEGORY = "topicSearchCategory";

    private static final int DIRECTIONS = 7001;

    /**
     * Keeps the bounds of its own request, so a 202 re-poll asks for the same area and
     * mLastPosition records what was actually searched.
     */
    private class MetasearchAjaxCallback extends AjaxCallback<JSONObject>{
        LatLngBounds mBounds;
        MetasearchAjaxCallback(LatLngBounds bounds){
            mBounds = bounds;
        }
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            // The reply can arrive after the fragment is detached, when getContext and the action
            // bar are not available, so it is dropped then.
            if (isAdded()) {
                if (status.getCode() == 200) {
                    // The request parameters are read back from the URL to find which category
                    // this reply is for. Example: the user taps Eat and then Stay, so the
                    // restaurant reply carries a poi_type that no longer matches mCategoryType
                    // (HOTELS) and is ignored.
                    Map<String, String> paramHashMap = ZalrezaAPI.createParamHashMap(url);
                    LatLngBounds llbResponseBounds = getLatLngBounds(paramHashMap);
                    String strType = paramHashMap.get("poi_type");
                    int iResponseType = GogoGlobals.getCategoryIdForString(strType);
                    if (mCategoryType != iResponseType) {
                        //if a new request fired, ignore the older call
                        return;
                    }
                    // A 202 status in the JSON body means results are not ready, so the same
                    // request is sent again with this same callback, repeating until another
                    // status comes back.
                    if (ZalrezaAPI.getStatus(json) == 202) {
                        ZalrezaAPI.getInstance().metaSearchList(mAq, null, mBounds, mSearchData, 1, true, null, this);
                    } else {
                        stopRefreshAnimation();
                        // mLastPosition and mOldCategoryType are only updated here, on a usable
                        // reply, so a failed request leaves the last good area and category in
                        // place.
                        mMapData = ZalrezaAPI.getResults(json);
                        mLastPosition = mBounds;
                        mOldCategoryType = mCategoryType;
                        if (mMapData.length() == 0) {
                            displayNoPinsBanner();
                        }
                        // The selection is kept only if the reply bounds could be parsed, a marker
                        // is selected, it lies inside those bounds and there are results; in every
                        // other case it is cleared.
                        if (llbResponseBounds != null && mSelectedMarker != null && llbResponseBounds.contains(mSelectedMarker.getPosition()) && mMapData.length() != 0) {
                            //Keep selected pin
                        } else {
                            mSelectedMarker = null;
                        }

                        // Distances are added to the results only when a current location is
                        // known.
                        if (mCurrentLocation != null) {
                            mMapData = DistanceHelper.calculateDistance(getContext(), mMapData, mCurrentLocation);
                        }
                        updateMap(false);
                        updateActionBar();
                    }
                } else {
                    // On a non-200 HTTP code, the category goes back to the last one that loaded.
                    stopRefreshAnimation();
                    checkIfShouldResetCategoryButton();
                }
            }
        }
    }

    /**
     * Uses a theme based on the search category and stores that category as an extra, so the map
     * opens already searching that category.
     */
    public static Intent newNearbyTopicMapIntent(Context context, double topicLat, double topicLng, String topicId, String topicType, String topicName, int searchCategory){
        Intent mapIntent = newMapIntent(context, GogoUIUtils.getSearchCategoryTheme(searchCategory), topicLat, topicLng, topicId, topicType, topicName);
        mapIntent.putExtra(TOPIC_SEARCH_CATEGORY, searchCategory);
        return mapIntent;
    }

    /**
     * Themed by the topic's own type and sends no category extra, so mCategoryType stays 0 and
     * only the topic pin is shown.
     */
    public static Intent newTopicMapIntent(Context context, double topicLat, double topicLng, String topicId, String topicType, String topicName) {
        return newMapIntent(context, GogoUIUtils.getCategoryTheme(topicType), topicLat, topicLng, topicId, topicType, topicName);
    }

    private static Intent newMapIntent(Context context, int theme, double topicLat, double topicLng, String topicId, String topicType, String topicName){
        Intent mapIntent = new SimpleFragmentActivity.IntentBuilder(context, TopicMapFragment.class).setTheme(theme).create();
        mapIntent.putExtra("type", 0);
        mapIntent.putExtra(TOPIC_NAME, topicName);
        mapIntent.putExtra(TOPIC_LAT, topicLat);
        mapIntent.putExtra(TOPIC_LNG, topicLng);
        mapIntent.putExtra(TOPIC_ID, topicId);
        mapIntent.putExtra(TOPIC_TYPE, topicType);
        return mapIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fields, search data and results when the activity is recreated.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mCategories = (RadioGroup) rootView.findViewById(R.id.category_layout);
        mCategories.setVisibility(View.VISIBLE);
        // The button is checked before the listener is attached, so restoring the initial category
        // does not fire a refresh.
        checkRadioButtonAccordingToCategory();
        mCategories.setOnCheckedChangeListener(mRadioListener);
        updateActionBar();
        // The sliding panel starts hidden only on first creation, and when there is saved state
        // its state is left as it is.
        if (savedInstanceState == null) {
            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The Directions item is added only if something can handle a maps URI.
        if (GogoUtils.isIntentUriAvailable(getActivity(), "http://maps.google.com/maps")) {
            menu.add(GogoGlobals.MENU_GROUP, DIRECTIONS, 0, getString(R.string.directions)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case DIRECTIONS:
                try {
                    // The destination is the topic's coordinates, e.g. lat 40.7 and lng -74.0 give
                    // "...daddr=40.7,-74.0". The explicit class name targets the Maps app, and if
                    // it is missing, ActivityNotFoundException shows the toast instead.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + mTopicLat + "," + mTopicLng));
                    intent.setClassName( "com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    String strMapError = getString(R.string.map_directions_error);
                    Toast toast = Toast.makeText(getActivity(), strMapError, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }
    @Override
    protected void parseArguments(Bundle args) {
        // Refreshing is enabled for this map, and the list view is turned off.
        mAllowRefresh = true;
        mAllowList = false;
        mTopicType = args.getString(TOPIC_TYPE);
        mTopicName = args.getString(TOPIC_NAME);
        mTopicLat = args.getDouble(TOPIC_LAT);
        mTopicLng = args.getDouble(TOPIC_LNG);
        mTopicId = args.getString(TOPIC_ID);
        // The category is set only when the nearby-intent extra is present, so it stays at its
        // current value otherwise.
        if(args.containsKey(TOPIC_SEARCH_CATEGORY)){
            mCategoryType = args.getInt(TOPIC_SEARCH_CATEGORY);
        }
    }

    @Override
    protected void onNewScreenView() {
        MixPanelHelper.sendScreenView("topic page map", null, false, null, null, mTopicId);
    }

    @Override
    protected void mapSettled() {
        // Settle events are passed to the base only when a category is chosen, so panning a
        // pin-only map does nothing.
        if (mCategoryType > 0) {
            super.mapSettled();
        }
    }

    @Override
    protected String getRefreshText() {
        String text;
        if (mCategoryType == GogoGlobals.RESTAURANTS) {
            text = getString(R.string.refresh_search_eat);
        } else if (mCategoryType == GogoGlobals.HOTELS) {
            text = getString(R.string.refresh_search_stay);
        } else if (mCategoryType == GogoGlobals.ATTRACTIONS) {
            text = getString(R.string.refresh_search_play);
        } else {
            text = getString(R.string.refresh_search_generic);
        }
        return text;
    }

    @Override
    protected boolean performRefresh(boolean showList) {
        boolean returnValue = true;
        // Search data is created on the first refresh. From then on, repositionMap, which acts
        // only while mSearchData is null, no longer recentres the camera.
        if (mSearchData == null) {
            mSearchData = new ExploreSearchInternalData();
            mSearchData.setSource("topic");
            mSearchData.setPlaceType(mTopicType);
        }

        // A leftover search string is cleared, so it is not sent along with a category search.
        if (!StringUtils.isNullOrBlank(mSearchData.getSearchString()) && (mCategoryType > 0)) {
            mSearchData.setSearchString("");
        }
        mSearchData.setType(mCategoryType);
        mSearchData.resetSearchFilterData();

        // No request is sent, and false is returned, when there are no bounds or no category is
        // chosen.
        LatLngBounds restrictedBounds = getCurrentSearchBounds();
        mSearchData.setDistance("auto");
        if (restrictedBounds != null) {
            if (mCategoryType == 0) {
                returnValue = false;
            } else {
                mSearchData.setPlaceId(null);

                // Centres are compared exactly, so any pan counts as new, and a category change
                // bypasses this check through mTypeChanged.
                if (mLastPosition != null && !mTypeChanged) {
                    double currentLong = mLastPosition.getCenter().longitude;
                    double currentLat = mLastPosition.getCenter().latitude;
                    if (currentLat == restrictedBounds.getCenter().latitude && currentLong == restrictedBounds.getCenter().longitude) {
                        return false;
                    }
                }
                if (mTypeChanged) {
                    mSelectedMarker = null;
                    mTypeChanged = false;
                }
                // Hotel searches get default check-in and check-out dates from HotelsDatesManager.
                if (mCategoryType == GogoGlobals.HOTELS) {
                    Pair<String, String> datesPair = HotelsDatesManager.buildDefaultHotelDatesPair(false);
                    mSearchData.hotelCheckin = datesPair.first;
                    mSearchData.hotelCheckout = datesPair.second;
                }
                ZalrezaAPI.getInstance().metaSearchList(mAq, null, restrictedBounds, mSearchData, 1, true, null, new MetasearchAjaxCallback(restrictedBounds));
            }
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    @Override
    protected void performMarkerUpdate(boolean focusOnSearchType) {
        // The topic's star pin, chosen by topic type, is added on every marker update before the
        // base draws the search results.
        LatLng latLng = new LatLng(mTopicLat, mTopicLng);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(GogoMapMarker.getStarMapPin(mTopicType)));
        mMap.addMarker(markerOptions);
        // If the type changed, unselect the selected marker too
        if (mTypeChanged) {
            mSelectedMarker = null;
        }
        super.performMarkerUpdate(focusOnSearchType);
    }

    @Override
    protected void repositionMap(boolean user, boolean updateMap, boolean first, LatLngBounds.Builder builder) {
        // Runs only before the first refresh: it jumps to the topic, then animates to zoom 15 if a
        // category is set, or 18 if not.
        if (mSearchData == null) {
            LatLng gBounds = new LatLng(mTopicLat, mTopicLng);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(gBounds));
            float finalZoom = (mCategoryType > 0) ? 15.0F : TOPIC_ZOOM;
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(gBounds)
                    .zoom(finalZoom)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            // One-shot listener: on the first camera change it sets mTypeChanged, so the refresh
            // skips the same-centre check, then it removes itself so later pans go through
            // mapSettled instead.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    if (mMap != null) {
                        if (mCategoryType > 0) {
                            updateActionBar();
                            mTypeChanged = true;
                            refreshMap(false);
                        }
                        mMap.setOnCameraChangeListener(null);
                    }
                }
            });
        }
    }

    /**
     * With no category, the title is the topic name and the colours come from the topic's type.
     * Otherwise the title is, for example, the eat-near string with the topic name and the
     * category's colours. A null name with category 0 gives an empty title.
     */
    void updateActionBar(){
        String titleString;
        int placeType = mCategoryType;
        if (mTopicName != null && mCategoryType == 0) {
            placeType = GogoGlobals.getCategoryIdForString(mTopicType);
            titleString = mTopicName;
        } else {
            titleString = getCategoryString(placeType);
        }

        // This cast assumes the hosting activity is an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            Drawable themeBackground = ContextCompat.getDrawable(activity, GogoUIUtils.getColorIdForPlaceType(placeType));
            actionBar.setBackgroundDrawable(themeBackground);

            CompatibilityHelper.setStatusBarColor(activity, GogoUIUtils.getStatusColorIdForPlaceType(placeType));
            actionBar.setTitle(titleString);
        }
    }

    /**
     * Fills the category's format string with the topic name, and any other type gives an empty
     * title.
     */
    private String getCategoryString(int topicType){
        String title;
        switch (topicType) {
            case GogoGlobals.RESTAURANTS:
                title = String.format(getString(R.string.eat_near), mTopicName);
                break;
            case GogoGlobals.ATTRACTIONS:
                title = String.format(getString(R.string.play_near), mTopicName);
                break;
            case GogoGlobals.HOTELS:
                title = String.format(getString(R.string.stay_near), mTopicName);
                break;
            default:
                title = "";
                break;
        }
        return title;
    }

    /**
     * The listener is already attached here, so the check call re-enters mRadioListener, which
     * redraws the title and refreshes for the restored category.
     */
    void checkIfShouldResetCategoryButton() {
        if (mOldCategoryType != mCategoryType) {
            mCategoryType = mOldCategoryType;
            checkRadioButtonAccordingToCategory();
        }
    }

    /**
     * Category 0 matches no button, so nothing is checked.
     */
    private void checkRadioButtonAccordingToCategory() {
        if (mCategoryType == GogoGlobals.RESTAURANTS) {
            mCategories.check(R.id.eat_button);
        } else if (mCategoryType == GogoGlobals.HOTELS) {
            mCategories.check(R.id.stay_button);
        } else if (mCategoryType == GogoGlobals.ATTRACTIONS) {
            mCategories.check(R.id.play_button);
        }
    }

    private RadioGroup.OnCheckedChangeListener mRadioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // The previous category is saved before the switch so that
            // checkIfShouldResetCategoryButton can return to it if the request fails, and an
            // unknown id leaves the category unchanged.
            mOldCategoryType = mCategoryType;
            switch (checkedId) {
                case R.id.eat_button:
                    mCategoryType = GogoGlobals.RESTAURANTS;
                    break;
                case R.id.play_button:
                    mCategoryType = GogoGlobals.ATTRACTIONS;
                    break;
                case R.id.stay_button:
                    mCategoryType = GogoGlobals.HOTELS;
                    break;
            }
            updateActionBar();
            mTypeChanged = true;
            refreshMap(false);
        }
    };

    /**
     * Rebuilds the request bounds from the sw_lat, sw_lng, ne_lat and ne_lng URL parameters. A
     * missing or non-numeric value throws inside the try, which is logged, and null is returned,
     * which makes the callback clear the selection.
     */
    static LatLngBounds getLatLngBounds(Map<String, String> hmParams){
        LatLngBounds llbReturn = null;
        try
        {
            String strSWLat = hmParams.get("sw_lat");
            String strSWLng = hmParams.get("sw_lng");
            String strNELat = hmParams.get("ne_lat");
            String strNELng = hmParams.get("ne_lng");
            double dSWLat = Double.valueOf(strSWLat);
            double dSWLng = Double.valueOf(strSWLng);
            double dNELat = Double.valueOf(strNELat);
            double dNELng = Double.valueOf(strNELng);
            LatLng llSW = new LatLng(dSWLat, dSWLng);
            LatLng llNE = new LatLng(dNELat, dNELng);
            llbReturn = new LatLngBounds(llSW, llNE);
        }
        catch (Exception e)
        {
            Log.d(TAG, e.toString());
        }
        return llbReturn;
    }
}
