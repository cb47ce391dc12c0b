/*
 * Shows one trip's places in a reorderable list, with a header of owner and editor avatars, and
 * lets the user refresh, open a map, edit the trip or add places. onCreate reads the trip id and
 * flags, then starts getTripPlaces; its callback sets bGotData and calls setAdaptersAndEvents,
 * which uses only the first TripModel to build the adapter, header, click handlers and analytics
 * counts. Because the instance is retained, onCreateView can rebind data that arrived earlier. A
 * receiver registered in onAttach adds or removes single places for this trip. Results from the
 * map and properties screens reload the list or finish the activity.
 */
package com.zalreza.gogodroid.trips;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.map.TripMapFragment;
import com.zalreza.gogodroid.models.UserModel;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.topic.TopicFragment;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.DynamicListView;
import com.zalreza.utilities.ui.RoundedImageView;
import com.zalreza.utilities.ui.TextViewPlus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as mTripModels, bGotData and the analytics counts outlive each view hierarchy,
 * because onCreate retains the instance.
 */
public class Trip2PlacesFragment extends GogoFragment {
    private static final String TAG = "Trip2PlacesFragment";
    private static final String ARGS_ID = "id";
    /**
     * Menu.add keeps group ids and item ids apart, so MAP_ITEM sharing the value 1000 with
     * MENU_GROUP does not clash; onOptionsItemSelected matches on item id only.
     */
    public static final int MENU_GROUP = 1000;
    public static final int MAP_ITEM = 1000;
    public static final int REFRESH_ITEM = 1001;
    /**
     * addEditorsToHeader inflates this many avatar slots and shows any further editors as a "+ n"
     * count.
     */
    private static final int MAX_EDITORS_DISPLAY = 3;
    private static final String ARGS_TRIP_LIST = "tripList";
    private static final String ARGS_MY_TRIPS = "my_trips";



    /**
     * Builds an intent for SimpleFragmentActivity hosting this fragment, storing the trip id under
     * ARGS_ID, the key onCreate reads from its arguments.
     */
    public static Intent newIntent(Context context, long tripId) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, Trip2PlacesFragment.class)
                .setTitle(R.string.my_trip_plan)
                .create();
        intent.putExtra(ARGS_ID, tripId);
        return intent;
    }

    /**
     * travelIdeas must be non-null. Setting ARGS_MY_TRIPS makes the add-places button return a
     * result to the caller instead of sending a broadcast.
     */
    public static Intent newIntent(Context context, long tripId, JSONArray travelIdeas) {
        Intent intent = newIntent(context, tripId);
        intent.putExtra(ARGS_TRIP_LIST, travelIdeas.toString());
        intent.putExtra(ARGS_MY_TRIPS, true);
        return intent;
    }

    /**
     * Stays 0 when no id was passed, and changes when the map screen returns a different trip.
     */
    long mTripId = 0;
    private AQuery mAQ = null;
    DynamicListView dlvTripPlaces;
    private UserModel owner = null;
    private ArrayList<UserModel> editors = null;
    /**
     * Set false when a load starts and true when its callback runs, even after a network error.
     * onCreateView and onNewScreenView check it.
     */
    boolean bGotData = false;
    private Button btnAddPlaces;
    FrameLayout flAddButtonWrapper;
    private FrameLayout flTripPlanHeader;
    private Trip2PlacesAdapter mTripPlacesAdapter = null;
    View vNoConnection;
    private LinearLayout llTripPlanEmpty;
    private FrameLayout flTripPlanHeaderListView;
    private LinearLayout llTripPlacesListViewWrapper;
    private ProgressBar pbLoader;
    /**
     * Only element 0 is ever read.
     */
    List<TripModel> mTripModels;
    private String mTripList = null;
    private boolean mMyTrips = false;
    /**
     * Set when a screen view is reported before data arrives, so the load callback sends it once
     * the counts are known.
     */
    boolean mMPWaitingForData = false;

    private int mLabelCount = 0;
    private int mPlaceCount = 0;
    private int mCollaboratorsCount = 0;
    private UpdateTripPlacesBroadcastReceiver broadcastReceiver = null;
    private ValueAnimator vaButtonFade = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the load started below and its results across activity
        // recreation, instead of fetching again.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        mTripId = args.getLong(ARGS_ID, 0);
        mTripList = args.getString(ARGS_TRIP_LIST);
        mMyTrips = args.getBoolean(ARGS_MY_TRIPS, false);

        GogoDroidApplication app = GogoDroidApplication.getApp();
        // Clears the app-wide active trip id only when it names a different trip than this screen.
        if(mTripId != app.mActiveTripId) {
            app.mActiveTripId = 0;
        }
        mAQ = new AQuery(getActivity());

        // The request starts before any view exists, so onCreateView checks bGotData to decide
        // between binding and the spinner.
        getTripPlaces();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Pans rather than resizes when the keyboard opens, for example while editing a label row.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View rootView = inflater.inflate(R.layout.trip2_places_fragment, container, false);

        vNoConnection = rootView.findViewById(R.id.trips_no_connection);
        llTripPlacesListViewWrapper = (LinearLayout) rootView.findViewById(R.id.trip_places_list_view_wrapper);
        btnAddPlaces = (Button) rootView.findViewById(R.id.trip_plan_add_places_btn);
        pbLoader = (ProgressBar) rootView.findViewById(R.id.trip_progress_bar);
        flTripPlanHeader = (FrameLayout) rootView.findViewById(R.id.trip_plan_header);
        llTripPlanEmpty = (LinearLayout) rootView.findViewById(R.id.trip_plan_empty_stub);
        dlvTripPlaces = (DynamicListView) rootView.findViewById(R.id.trip_places_list_view);
        flAddButtonWrapper = (FrameLayout) rootView.findViewById(R.id.trip_plan_add_places_btn_wrapper);
        // Tells the list which child ids in a row are the label edit text and the undo view.
        dlvTripPlaces.setEditTextResourceId(R.id.trip_plan_label_row_edittext);
        dlvTripPlaces.setUndoViewId(R.id.trip_plan_row_undo);

        // Data from a load that finished before this view existed is bound immediately.
        if (bGotData == true) {
            setAdaptersAndEvents(mTripModels);
            hideProgressBar();
        } else {
            showProgressBar();
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        // The action must match the broadcasts that carry place additions and removals.
        // UpdateTripPlacesBroadcastReceiver then filters them by trip id.
        IntentFilter intentFilter = new IntentFilter("com.zalreza.gogodroid.trips.updateplacelist");
        broadcastReceiver = new UpdateTripPlacesBroadcastReceiver();
        TopicFragment.registerAppReceiver(context, broadcastReceiver, intentFilter);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // If unregistering throws, the error is only logged and the field keeps the receiver.
        if (broadcastReceiver != null) {
            Activity activity = getActivity();
            try {
                activity.unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // The button animation repeats without end, so it is cancelled here to stop later updates
        // to the wrapper background.
        if (vaButtonFade != null) {
            vaButtonFade.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The same call comes before each reload, from onActivityResult and the refresh item.
        dlvTripPlaces.cleanupRemovals();
        super.onPause();
    }

    @Override
    protected void onNewScreenView() {
        if (bGotData == true) {
            sendMixpanelScreenView();
        }
        else {
            mMPWaitingForData = true;
        }
    }

    /**
     * Sends screen view.
     */
    void sendMixpanelScreenView() {
        MixPanelHelper.sendScreenView("my places", null, false, null, null, String.valueOf(mTripId));
        JSONObject jsonProperties = new JSONObject();
        JsonUtils.putJSONInt(jsonProperties, "Number of places", mPlaceCount);
        JsonUtils.putJSONInt(jsonProperties, "Number of separators", mLabelCount);
        JsonUtils.putJSONInt(jsonProperties, "Number of collaborators", mCollaboratorsCount);
        MixPanelHelper.sendMixpanelEvent("Mobile trip plan viewed", jsonProperties);
    }

    public void getTripPlaces() {
        // Cleared first, so that a screen view reported during the load is held until the
        // callback.
        bGotData = false;
        try {
            TripModel.getTripForCurrentUser(getActivity(), mTripId, false, new TripModel.Callback() {
                @Override
                public void callback(List<TripModel> objects, AjaxStatus status) {
                    // Set even when the request failed, in which case mTripModels keeps its
                    // earlier value.
                    bGotData = true;
                    // Check for no connection
                    if (status.getMessage().equals("network error")) {
                        hideProgressBar();
                        vNoConnection.setVisibility(View.VISIBLE);

                    } else {
                        setAdaptersAndEvents(objects);

                        // Sends the screen view that onNewScreenView held back, exactly once.
                        if (mMPWaitingForData == true) {
                            sendMixpanelScreenView();
                            mMPWaitingForData = false;
                        }
                    }
                }
            });
        } catch (Exception e) {
            // An exception while starting the request only hides the spinner; bGotData stays
            // false.
            hideProgressBar();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GogoGlobals.MAP_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The map screen returns the trip it ended on. Only a different trip triggers
                    // a reload, and mTripId is updated first so getTripPlaces requests the new
                    // trip.
                    long tripId = data.getExtras().getLong("tripId");
                    if (tripId != mTripId) {
                        mTripId = tripId;
                        dlvTripPlaces.cleanupRemovals();
                        showProgressBar();
                        getTripPlaces();
                    }
                }
                break;
            case GogoGlobals.TRIP_PROPERTIES_REQUEST:
                // A deleted trip closes this screen, while an updated one is reloaded to show the
                // new properties.
                if (resultCode == GogoGlobals.TRIP_DELETED) {
                    getActivity().finish();
                } else if (resultCode == GogoGlobals.TRIP_UPDATED) {
                    showProgressBar();
                    getTripPlaces();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem menuItem;
        // Both items use order 0, so they appear in the order they are added: refresh first, then
        // map.
        menuItem = menu.add(MENU_GROUP, REFRESH_ITEM, 0, null);
        menuItem.setIcon(R.drawable.refresh_ic);
        menuItem.setTitle(R.string.refresh);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menuItem = menu.add(MENU_GROUP, MAP_ITEM, 0, null);
        menuItem.setIcon(R.drawable.ab_map_ic);
        menuItem.setTitle(R.string.map);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        ListAdapter la = dlvTripPlaces.getAdapter();
        // The map opens only after the adapter has been set and at least one trip model has been
        // loaded; otherwise the event falls to the refresh check or super.
        if (menuItem.getItemId() == MAP_ITEM && la != null && mTripModels != null && !mTripModels.isEmpty()) {
            // The list adapter includes the header row, which addHeaderView(View) adds with a null
            // item, so the null check in getTripMapData skips it.
            JSONArray array = getTripMapData(la);
            ExploreSearchInternalData esData = new ExploreSearchInternalData();
            if (mTripModels != null) {
                TripModel modelPrimary = mTripModels.get(0);
                if (modelPrimary != null) {
                    String strPrimaryPlace = modelPrimary.getPrimaryPlaceName();
                    // Hotel dates are looked up by the primary place name; first is check-in and
                    // second is check-out.
                    Pair<String, String> datesForLocation = HotelsDatesManager.getDatesByLocation(strPrimaryPlace, false);
                    esData.hotelCheckin = datesForLocation.first;
                    esData.hotelCheckout = datesForLocation.second;
                }
            }
            // Sends the trip name, place array, hotel dates and travel ideas string, and the map's
            // result comes back under MAP_REQUEST.
            Intent intent = TripMapFragment.newIntent(getActivity(), mTripId, mTripModels.get(0).getName(), array.toString(), esData, mTripList);
            startActivityForResult(intent, GogoGlobals.MAP_REQUEST);
            handled = true;
        } else if (menuItem.getItemId() == REFRESH_ITEM) {
            dlvTripPlaces.cleanupRemovals();
            showProgressBar();
            getTripPlaces();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Collects every non-null, non-label item in list order. For example, a header, one label and
     * two places give an array of two objects. Every non-null item must be a TripPlaceModel, or
     * the cast fails.
     */
    public static JSONArray getTripMapData(ListAdapter la) {
        int numLocations = la.getCount();
        JSONArray array = new JSONArray();
        for (int i = 0; i < numLocations; i++) {
            TripPlaceModel tripPlaceModel = (TripPlaceModel) la.getItem(i);
            if (tripPlaceModel != null) {
                if (!tripPlaceModel.isLabel()) {
                    array.put(tripPlaceModel.toJsonObject());
                }
            }
        }
        return array;
    }

    /**
     * Leaves the no-connection view as it is, so an error shown by the load callback stays
     * visible.
     */
    void hideProgressBar() {
        llTripPlacesListViewWrapper.setVisibility(View.VISIBLE);
        btnAddPlaces.setVisibility(View.VISIBLE);

        pbLoader.setVisibility(View.GONE);
    }

    private void showProgressBar() {
        // Hides any earlier no-connection message when a new load starts.
        vNoConnection.setVisibility(View.GONE);
        llTripPlacesListViewWrapper.setVisibility(View.GONE);
        btnAddPlaces.setVisibility(View.GONE);

        pbLoader.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the list even when it is null or empty. In that case nothing is bound, but the
     * spinner is still hidden.
     */
    void setAdaptersAndEvents(List<TripModel> objects) {
        mTripModels = objects;
        if (mTripModels != null && mTripModels.size() > 0) {
            setTripPlaceListAdapter(mTripModels.get(0));
            setTripPlaceListEvents(mTripModels.get(0));
            setMixPanelCounts(mTripModels.get(0));
            flTripPlanHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mTripModels at click time, so after a reload the header opens the
                    // latest trip.
                    showEditScreen(mTripModels.get(0));
                }
            });
        }
        hideProgressBar();
    }

    /**
     * Adds the editors to the header.
     *
     */
    private void addEditorsToHeader(FrameLayout flHeader) {
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout llEditorFacesWrapper = (LinearLayout) flHeader.findViewById(R.id.trip_plan_editors_wrapper);
        LinearLayout llFaceHolder = (LinearLayout) flHeader.findViewById(R.id.trip_plan_face_holder);
        // Clears faces from an earlier load so repeated refreshes don't stack slots.
        llFaceHolder.removeAllViews();
        RoundedImageView riOwner = (RoundedImageView) flHeader.findViewById(R.id.trip_plan_owner);
        TextViewPlus txtEditorCount = (TextViewPlus) llEditorFacesWrapper.findViewById(R.id.trip_plan_editor_count);

        if (owner == null) {
            riOwner.setVisibility(View.GONE);
        } else {
            ((AQuery) mAQ.id(riOwner)).image(owner.thumbPicture, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
            riOwner.setVisibility(View.VISIBLE);
        }

        int nEditors = editors.size();
        for (int i = 0; i < MAX_EDITORS_DISPLAY; i++) {
            FrameLayout flEditorFace = (FrameLayout) li.inflate(R.layout.trip_plan_editor_face, llFaceHolder, false);
            llFaceHolder.addView(flEditorFace);

            RoundedImageView riEditorPic = (RoundedImageView) flEditorFace.findViewById(R.id.avatar);
            if (i < nEditors) {
                ((AQuery) mAQ.id(riEditorPic)).image(editors.get(i).thumbPicture, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
                riEditorPic.setVisibility(View.VISIBLE);
            }
        }

        if (nEditors > MAX_EDITORS_DISPLAY) {
            txtEditorCount.setText(String.format("+ %d", nEditors - MAX_EDITORS_DISPLAY));
            txtEditorCount.setVisibility(View.VISIBLE);
        } else {
            txtEditorCount.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the action bar title to the trip name, fills the avatars, and returns the same header
     * so it can be passed to addHeaderView.
     */
    private View updateTripHeader(final TripModel model, FrameLayout flHeader) {

        ActionBar ab = getGogoActionBar();
        if (ab != null) {
            ab.setTitle(model.getName());
        }

        addEditorsToHeader(flHeader);

        return flHeader;
    }

    /**
     * Passes editors, the owner when known, and the raw trip JSON; the result comes back under
     * TRIP_PROPERTIES_REQUEST.
     */
    void showEditScreen(final TripModel model) {
        Intent tripEditIntent = new Intent(getActivity(), TripPropertiesActivity.class);
        tripEditIntent.putParcelableArrayListExtra("editors", editors);
        if (owner != null) {
            tripEditIntent.putExtra("owner", owner);
        }
        tripEditIntent.putExtra("trip_properties", model.getRawTripJSON().toString());
        startActivityForResult(tripEditIntent, GogoGlobals.TRIP_PROPERTIES_REQUEST);
    }

    private void setTripPlaceListAdapter(final TripModel tripModel) {

        try {
            // Rebuilt on each load. A JSONException stops parsing and leaves editors partly
            // filled, and an owner from an earlier load stays when this trip has none.
            editors = new ArrayList<>();
            JSONArray jsonEditors = tripModel.getEditors();
            JSONObject jsonOwner = tripModel.getOwner();
            int nEditors = jsonEditors != null ? jsonEditors.length() : 0;

            if (jsonOwner != null) {
                owner = UserModel.parseRawUser(jsonOwner);
                // Wraps the owner's name in the owner_tag string.
                owner.displayName = getString(R.string.owner_tag, owner.displayName);
            }
            if (jsonEditors != null) {
                for (int i = 0; i < nEditors; i++) {
                    editors.add(UserModel.parseRawUser(jsonEditors.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (dlvTripPlaces != null) {
            Activity activity = getActivity();
            List<TripPlaceModel> objects = tripModel.getTripPlaceModels();
            // With no places, the header outside the list is filled as well; otherwise only the
            // list's own header is updated.
            if (objects.size() == 0) {
                updateTripHeader(tripModel, flTripPlanHeader);
            }
            dlvTripPlaces.setEmptyView(llTripPlanEmpty);
            mTripPlacesAdapter = new Trip2PlacesAdapter(objects, activity,
                    String.valueOf(mTripId));

            // An empty trip makes the add button pulse to draw attention.
            if (mTripPlacesAdapter.isEmpty()) {
                animateAddPlacesButton();
            }

            // The header is added only once; later loads reuse flTripPlanHeaderListView because
            // the list still holds it.
            if (dlvTripPlaces.getHeaderViewsCount() == 0) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                flTripPlanHeaderListView = (FrameLayout) inflater.inflate(R.layout.trip_plan_header, dlvTripPlaces, false);
                dlvTripPlaces.addHeaderView(updateTripHeader(tripModel, flTripPlanHeaderListView));
            } else {
                updateTripHeader(tripModel, flTripPlanHeaderListView);
            }
            // Both branches install the new adapter; the branch that replaces an older adapter
            // also notifies it.
            if (dlvTripPlaces.getAdapter() != null) {
                dlvTripPlaces.setAdapter(mTripPlacesAdapter);
                mTripPlacesAdapter.notifyDataSetChanged();
            } else {
                dlvTripPlaces.setAdapter(mTripPlacesAdapter);
            }
        }
    }

    /**
     * Example: 2 labels and 5 places give 2 separators and 5 places; null entries are not counted.
     * Collaborators is the size of editors from the same load.
     */
    private void setMixPanelCounts(TripModel tripModel) {
        List<TripPlaceModel> objects = tripModel.getTripPlaceModels();
        mLabelCount = 0;
        mPlaceCount = 0;
        mCollaboratorsCount = 0;

        int numPlaceModels = objects.size();
        for (int i = 0; i < numPlaceModels; i++) {
            TripPlaceModel tpm = objects.get(i);

            if (tpm != null) {

                if (tpm.isLabel()) {
                    mLabelCount++;
                } else {
                    mPlaceCount++;
                }
            }
        }

        if (editors != null) {
            mCollaboratorsCount = editors.size();
        }
    }

    private void setTripPlaceListEvents(final TripModel tripModel) {
        // Listeners capture the trip model of this load and are set again on each bind.
        dlvTripPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> args0, View arg1, int position, long id) {
                // HeaderViewListAdapter reports id -1 for header rows, so tapping the header opens
                // the edit screen.
                if (id == -1) {
                    showEditScreen(tripModel);
                } else {
                    ListAdapter adapter = dlvTripPlaces.getAdapter();
                    int viewType = adapter.getItemViewType(position);
                    // Only view type 0 opens a topic screen; taps on other row types do nothing.
                    if (viewType == 0) {
                        TripPlaceModel tpModel = (TripPlaceModel) adapter.getItem(position);
                        Intent intentTopic = TopicActivity.newIntent(getActivity(), Long.toString(tpModel.getId()), tpModel.getType());
                        startActivity(intentTopic);
                    }
                }
            }
        });

        btnAddPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                Intent intent = new Intent();
                intent.putExtra("region_id", Long.toString(tripModel.getPrimaryPlaceId()));
                // From My Trips, the region goes back as a TRIP_ADD_PLACE result; otherwise it is
                // broadcast to launch the getaway screen. Both paths finish this activity.
                if (mMyTrips) {
                    activity.setResult(GogoGlobals.TRIP_ADD_PLACE, intent);
                } else {
                    Intent intentRegionUpdate = new Intent("com.zalreza.gogodroid.launch_getaway");
                    intentRegionUpdate.putExtra("region_id", Long.toString(tripModel.getPrimaryPlaceId()));
                    activity.sendBroadcast(intentRegionUpdate);
                }
                activity.finish();
            }
        });
    }

    /**
     * On HTTP 200 with a result.place object, inserts the new place at the top of the first trip's
     * place list and notifies the adapter; any other response is ignored.
     */
    private AjaxCallback<JSONObject> ExtendedPlaceInfoCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject result, AjaxStatus status) {
            if (status.getCode() == 200) {
                JSONObject jsonResult = JsonUtils.getJSONObject(result, "result");
                if (jsonResult != null) {
                    JSONObject jsonPlace = JsonUtils.getJSONObject(jsonResult,"place");
                    if (jsonPlace != null) {
                        TripPlaceModel tm = new TripPlaceModel(jsonPlace);
                        TripModel tripModel = mTripModels.get(0);
                        List<TripPlaceModel> objects = tripModel.getTripPlaceModels();
                        objects.add(0, tm);
                        // The list's adapter is a HeaderViewListAdapter because a header view was
                        // added, so the Trip2PlacesAdapter is unwrapped from it.
                        HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter)dlvTripPlaces.getAdapter();
                        Trip2PlacesAdapter adapter = (Trip2PlacesAdapter)wrapperAdapter.getWrappedAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    void addTripPlace(String strPlaceId, final String strPlaceType) {
        // Fetches the place's full details, and ExtendedPlaceInfoCallback inserts it when it
        // arrives.
        ZalrezaAPI.getInstance().getPlaceExtendedInformation(mAQ, strPlaceId, strPlaceType, ExtendedPlaceInfoCallback);
    }

    void removeTripPlace(String strPlaceId) {
        // A non-numeric id throws NumberFormatException.
        long lplaceId = Long.parseLong(strPlaceId);

        TripModel tripModel = mTripModels.get(0);
        List<TripPlaceModel> objects = tripModel.getTripPlaceModels();

        boolean bFound = false;
        int iNumTrips = objects.size();
        // Removes only the first matching place, because bFound stops the loop.
        for(int i =0;i < iNumTrips && bFound == false;++i) {
            long tripId = objects.get(i).getId();
            if(tripId == lplaceId) {
                objects.remove(i);
                bFound = true;
            }
        }

        HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter)dlvTripPlaces.getAdapter();
        Trip2PlacesAdapter adapter = (Trip2PlacesAdapter)wrapperAdapter.getWrappedAdapter();
        // Notifies even when no place matched.
        adapter.notifyDataSetChanged();

    }

    class UpdateTripPlacesBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long lTripId = intent.getLongExtra("tripid", 0);
            // A missing or 0 trip id applies to any trip; otherwise the broadcast must name this
            // trip.
            if (lTripId != 0 && lTripId != mTripId) {
                return;
            }
            String strPlaceId = intent.getStringExtra("placeid");
            // Defaults to 1 (add); 2 removes, and any other value is ignored.
            int iAction = intent.getIntExtra("action", 1);

            if( iAction == 1 ) {
                String strPlaceType = intent.getStringExtra("placetype");
                addTripPlace(strPlaceId, strPlaceType);
            }

            if( iAction == 2 ) {
                removeTripPlace(strPlaceId);
            }

        }
    }

    private void animateAddPlacesButton() {
        Integer colorFrom = ContextCompat.getColor(getContext(), R.color.default_white);
        Integer colorTo = ContextCompat.getColor(getContext(), R.color.blue_education);
        // Cancels an earlier animator so only one pulse runs, for example when the trip is
        // reloaded while still empty.
        if (vaButtonFade != null) {
            vaButtonFade.cancel();
        }
        vaButtonFade = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        // Runs 1000 ms from white to blue and back, so one full pulse takes 2 seconds and repeats
        // until cancelled.
        vaButtonFade.setDuration(1000);
        vaButtonFade.setRepeatCount(ValueAnimator.INFINITE);
        vaButtonFade.setRepeatMode(ValueAnimator.REVERSE);
        vaButtonFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                flAddButtonWrapper.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        vaButtonFade.start();
    }

}
