/*
 * Shows one trip's places on the map and, when a list of trips is passed in, lets the user switch
 * trips from a spinner in the action bar. newIntent packs the trip id, the trip name, the trip's
 * items and all trips (as JSON strings) and the search data into extras. parseArguments turns
 * these into mMapData and the mAllTrips spinner list, and onCreateView uses that list to choose
 * between a plain title and the spinner. A spinner pick loads that trip through TripModel,
 * rebuilds mMapData and redraws the map. repositionMap fits the camera, and setResults hands the
 * current mTripId back to the caller.
 */
package com.zalreza.gogodroid.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.trips.Trip2PlacesAdapter;
import com.zalreza.gogodroid.trips.Trip2PlacesFragment;
import com.zalreza.gogodroid.trips.TripModel;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.maps.DistanceHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map fragment for trips
 */
public class TripMapFragment extends BaseMapFragment {

    // Public creation constants
    public static final String TRIP_ID = "tripId";

    /**
     * Extras keys read back in parseArguments and onCreateView; TRIP_ITEMS and TRIP_LIST hold JSON
     * array strings.
     */
    private static final String TRIP_NAME = "tripName";
    private static final String TRIP_ITEMS = "tripItems";
    private static final String TRIP_LIST = "tripList";

    /**
     * Marks that the current trip was not found in the parsed list, so the spinner keeps its
     * default first selection.
     */
    private static final int NO_INDEX = -1;
    private Spinner mListSpinner = null;
    ArrayAdapter<TripItem> mSpinnerArrayAdapter = null;
    private ArrayList<TripItem> mAllTrips = null;
    // Index of the current trip in the spinner list
    private int mSelectedTripIndex = NO_INDEX;
    /**
     * Id of the trip on screen; 0 means no specific trip, which onNewScreenView reports as the
     * list page map.
     */
    long mTripId = 0;

    /**
     * Create intent for this map fragment
     */
    public static Intent newIntent(Context context, long tripId, String tripName, String tripItems, ExploreSearchInternalData searchData, String allTrips) {
        // The trips list travels as a raw JSON string; parseTrips expects each element to wrap its
        // data in a trip object holding id and name.
        Intent mapIntent = new SimpleFragmentActivity.IntentBuilder(context, TripMapFragment.class)
                .create();
        mapIntent.putExtra(TRIP_ID, tripId);
        mapIntent.putExtra(TRIP_NAME, tripName);
        mapIntent.putExtra(TRIP_ITEMS, tripItems);
        mapIntent.putExtra(TRIP_LIST, allTrips);
        mapIntent.putExtra("searchData", searchData);
        return mapIntent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps fields such as mTripId, mAllTrips and mSelectedTripIndex
        // across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Spinner in the action bar to switch between trips
        View tripsList = inflater.inflate(R.layout.toolbar_spinner, container, false);
        mListSpinner = (Spinner) tripsList.findViewById(R.id.toolbar_spinner);

        // The filter controls from the base layout are not used on a trip map, so all three are
        // hidden.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        rootView.findViewById(R.id.map_filter_separator).setVisibility(View.GONE);
        rootView.findViewById(R.id.map_filter).setVisibility(View.GONE);
        rootView.findViewById(R.id.map_filter_space).setVisibility(View.GONE);

        // Without a support action bar, neither the title nor the spinner is set up.
        if (actionBar != null) {
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(tripsList, layout);

            // If there are no trips show the trip name
            if (mAllTrips == null) {
                // mAllTrips stays null when no list was passed or the list was empty, so the
                // custom view is switched off and the trip name from the arguments becomes the
                // plain title.
                mListSpinner.setVisibility(View.GONE);
                String tripName = getArguments().getString(TRIP_NAME);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setTitle(tripName);
            } else {
                actionBar.setDisplayShowCustomEnabled(true);
                setSpinnerAdapter();
            }
        }

        return rootView;
    }

    @Override
    protected void parseArguments(Bundle args) {
        mAllowRefresh = false;
        mTripId = args.getLong(TRIP_ID);

        // Load trip items as a json string and extract
        String tripItems = args.getString(TRIP_ITEMS);
        // extractListItems never returns null: a missing string, or a null result from
        // createJSONArray, gives an empty array.
        this.mMapData = extractListItems(tripItems);

        mSearchData = (ExploreSearchInternalData) args.getSerializable("searchData");

        String allTrips = args.getString(TRIP_LIST);
        // Parse trips
        if (allTrips != null) {
            // parseTrips runs after mTripId is read because it compares each trip id with it to
            // find the spinner's starting index.
            parseTrips(JsonUtils.createJSONArray(allTrips));
        }
    }

    @Override
    protected void mapReady() {
        // The map is drawn from mMapData only when no marker is selected, so an existing selection
        // is left as it is.
        if (mSelectedMarker == null) {
            updateMap(true);
        }
    }

    @Override
    protected String getRefreshText() {
        // Text shown while the selected trip loads
        return getString(R.string.loading_trip, mListSpinner.getSelectedItem().toString());
    }

    @Override
    protected boolean shouldZoom() {
        return true;
    }

    @Override
    protected void setResults() {
        // Return the current trip id to the caller
        Intent i = new Intent();
        i.putExtra(TripMapFragment.TRIP_ID, mTripId);
        getActivity().setResult(Activity.RESULT_OK, i);
    }

    @Override
    protected void repositionMap(final boolean shouldZoom, boolean added, boolean firstTime, LatLngBounds.Builder boundsBuilder) {
        // The camera moves only when zooming is asked for and markers were added; otherwise the
        // view is left alone.
        if (shouldZoom && added) {

            // The stored bounds are reused across redraws; they are cleared when another trip
            // loads, so they are rebuilt here from the new places.
            if (mLastPosition == null) {
                mLastPosition = boundsBuilder.build();
            }

            // A single place reached from a search with a place id is shown close up: with one
            // point in the bounds, the northeast corner is that point, so the camera centers there
            // and animates to zoom 15.
            if (mMapData.length() == 1 && mSearchData != null && !StringUtils.isNullOrBlank(mSearchData.getPlaceId())) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(mLastPosition.northeast));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(mLastPosition.northeast)
                        .zoom(15f)
                        .build();

                mMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
            } else {

                // For several places, the camera first jumps to a corner, and fitting the whole
                // bounds waits for the next camera change.
                mMap.moveCamera(CameraUpdateFactory.newLatLng(mLastPosition.northeast));

                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition arg0) {
                        if (mMap != null) {
                            // Fitting bounds with padding can throw IllegalStateException; in that
                            // case the fit is retried without padding.
                            try {
                                mMap.moveCamera(CameraUpdateFactory
                                        .newLatLngBounds(mLastPosition, mMapPadding));
                            } catch (IllegalStateException e) {
                                mMap.moveCamera(CameraUpdateFactory
                                        .newLatLngBounds(mLastPosition, 0));
                            }

                            // The listener removes itself after one run, so later pans and zooms
                            // by the user are not snapped back to the bounds.
                            mMap.setOnCameraChangeListener(null);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onNewScreenView() {
        String strScreenType = "list page map";
        String strTripId = null;
        // A non-zero trip id means a specific trip is being viewed
        if (mTripId != 0) {
            strScreenType = "my places map";
            strTripId = String.valueOf(mTripId);
        }

        MixPanelHelper.sendScreenView(strScreenType, null, false, null, null, strTripId);
    }


    private void setSpinnerAdapter() {
        // TripItem.toString supplies the trip name shown in each spinner row.
        mSpinnerArrayAdapter = new ArrayAdapter<TripItem>(getActivity(), R.layout.toolbar_spinner_item, android.R.id.text1, mAllTrips);
        mSpinnerArrayAdapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);
        mListSpinner.setAdapter(mSpinnerArrayAdapter);

        // The saved index is applied before the listener is attached, and its trip id equals
        // mTripId, so the first selection event starts no load. When the trip was not found, the
        // spinner starts on its first entry, whose id differs from mTripId, so that trip is
        // loaded.
        if (mSelectedTripIndex > NO_INDEX)
            mListSpinner.setSelection(mSelectedTripIndex);

        // Set spinner listener
        mListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TripItem trip = mSpinnerArrayAdapter.getItem(i);
                // Reload the map if another trip was selected or nothing is loaded yet
                if (mTripId != trip.getId() || mMapData == null) {
                    // The id is updated before the request. This keeps a repeated selection from
                    // starting a second load, and setResults returns the newly chosen trip. It is
                    // set back to the previous trip if the load fails.
                    final long previousTripId = mTripId;
                    mTripId = trip.getId();
                    // The refresh animation runs until the callback, which stops it on both
                    // success and failure.
                    startRefreshAnimation();
                    TripModel.getTripForCurrentUser(getActivity(), mTripId, false, new TripModel.Callback() {
                        @Override
                        public void callback(List<TripModel> tripModels, AjaxStatus status) {
                            stopRefreshAnimation();
                            if (!status.getMessage().equals("network error") && tripModels != null && !tripModels.isEmpty()) {
                                // Only the first returned model is used, and only when the status
                                // is not a network error and a model was returned.
                                Trip2PlacesAdapter listAdapter = new Trip2PlacesAdapter(tripModels.get(0).getTripPlaceModels(), getActivity(), Long.toString(mTripId));
                                // The trip's places go through the same adapter the trip places
                                // screen uses to produce map data; distances are added only when
                                // the user's location is known.
                                mMapData = Trip2PlacesFragment.getTripMapData(listAdapter);
                                if (mCurrentLocation != null) {
                                    mMapData = DistanceHelper.calculateDistance(getContext(), mMapData, mCurrentLocation);
                                }
                                if (mSelectedMarker != null && GogoMapMarker.isListPin(mSelectedMarker.getSnippet())) {
                                    mSelectedMarker = null;
                                }
                                // Clearing the stored bounds makes repositionMap build them from
                                // the new trip's places.
                                mLastPosition = null;
                                updateMap(true);
                            } else if (mTripId == trip.getId()) {
                                // Only the latest pick is undone, and the spinner goes back with
                                // it, so picking the failed trip again retries the load.
                                mTripId = previousTripId;
                                // The spinner moves back to the previous trip's row, and that
                                // selection event finds the id equal to mTripId, so it starts no
                                // load. If the previous trip is not in the list, the spinner stays
                                // on the failed pick.
                                for (int p = 0; p < mSpinnerArrayAdapter.getCount(); p++) {
                                    if (mSpinnerArrayAdapter.getItem(p).getId() == previousTripId) {
                                        mListSpinner.setSelection(p);
                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // DO NOTHING
            }
        });
    }

    // Parses all trips
    private void parseTrips(JSONArray tripsArray) {
        // An empty array leaves mAllTrips null, which onCreateView treats as no trips, showing the
        // title instead of the spinner.
        int newTripsCount = tripsArray.length();
        if (newTripsCount != 0) {
            mAllTrips = new ArrayList<TripItem>();

            for (int i = 0; i < newTripsCount; i++) {
                try {
                    JSONObject rawTrip = JsonUtils.getJSONObject(tripsArray.getJSONObject(i), "trip");
                    if (rawTrip != null) {
                        long tripId = JsonUtils.getJSONLong(rawTrip, "id");
                        if (tripId == mTripId) {
                            // The index is taken before the add, so it is this item's position;
                            // entries without a trip object are skipped and take no slot. For
                            // entries with ids 5, none and 9, and mTripId 9, the index is 1. With
                            // a repeated id, the last match wins.
                            mSelectedTripIndex = mAllTrips.size();
                        }

                        String tripName = JsonUtils.getJSONString(rawTrip, "name", "");
                        TripItem item = new TripItem(tripName, tripId);
                        mAllTrips.add(item);
                    }
                } catch (JSONException e) {
                    // A malformed element is logged and skipped, and the rest of the list is still
                    // parsed.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns the trip items string into an array, giving an empty array for a null string or a null
     * parse result.
     */
    private JSONArray extractListItems(String list) {
        JSONArray array = null;
        if (list != null) {
            array = JsonUtils.createJSONArray(list);
        }
        return array != null ? array : new JSONArray();
    }

    /**
     * Simple container to store the trip name with the id.
     */
    private class TripItem {

        private String mName;
        private long mId;

        public TripItem(String name, long id) {
            mName = name;
            mId = id;
        }

        public long getId() {
            return mId;
        }

        // Spinner dropdown will call this and use it to populate the list
        @Override
        public String toString() {
            return mName;
        }
    }


}
