/*
 * Lets the user choose a home city, either by typing into an autocomplete field backed by the city
 * search API or from the device location, which the API turns into a city. onCreateView looks up
 * the app's cached location through getCity, or sets up a Google API client whose connection
 * callback and location listener end up calling getCity the same way. cityLookupCallback fills in
 * the id and name, puts the name into the field a little later, and searches by that name so
 * cityLatLngCallback can replace the device coordinates with the city's own. Typing clears the
 * chosen id and runs a new search, and picking a suggestion sets id, name and coordinates
 * together. The Save menu item or the Let's Go button then hands all four values to saveHomeCity.
 */
package com.zalreza.gogodroid.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.permissions.PermissionUtils;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.ModalHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.SimpleTextWatcher;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountSetHomeCityFragment extends GogoFragment {
    final static String TAG = "ActSetHomeCityFragment";
    /**
     * Stays MODE_SETTINGS when the fragment has no arguments, and onCreate overwrites it from
     * ARG_MODE.
     */
    int mMode = MODE_SETTINGS;
    Button btnLetsGo = null;
    AutoCompleteTextView acNewHomeCity = null;
    MenuItem menuSave = null;

    /**
     * The only flag for "a city is chosen": when null, Save and Let's Go are hidden, and every
     * text change sets it back to null.
     */
    String strHomeCityId = null;
    String strHomeCityName = null;
    /**
     * These stay 0.0 until a location or a picked search result sets them, and saveHomeCity stores
     * whatever they hold at that moment.
     */
    double dHomeCityLat = 0.0;
    double dHomeCityLng = 0.0;

    /**
     * Stops setupLocationServices from building a second client, for example when onCreateView
     * runs again on the retained instance.
     */
    private boolean mLocationSetup = false;
    LocationRequest mLocationRequest = null;
    GoogleApiClient mLocationClient = null;

    /**
     * cityNames and items are parallel lists: the name at index i belongs to the JSON object at
     * index i.
     */
    List<String> cityNames = new ArrayList<String>();
    List<JSONObject> items = new ArrayList<JSONObject>();
    AQuery aq = null;

    static public final String ARG_MODE = "mode";

    static public final int MODE_SETTINGS = 1;
    static public final int MODE_FTUE = 2;
    static public final int MODE_UPSELL = 3;

    static public final int RESULT_SKIPPED = 1;
    static public final int RESULT_SAVED = 2;

    /**
     * Builds an intent that hosts this fragment in SimpleFragmentActivity and puts the mode under
     * ARG_MODE, the key onCreate reads back from the arguments.
     */
    static public Intent newIntent(Context ctx, int iMode) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(ctx, AccountSetHomeCityFragment.class)
            .setTheme(R.style.SmallerActionBarText)
            .setTitle(R.string.set_home_city)
            .create();

        intent.putExtra(ARG_MODE, iMode);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the chosen city, the location client and the result lists
        // when the activity is recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (null != args) {
            // getInt returns 0 when the bundle lacks ARG_MODE, and 0 matches none of the mode
            // constants.
            mMode = args.getInt(ARG_MODE);
        }

        // Both the upsell and first-run flows mark the "hometown_upsell" modal as shown, and
        // settings does not.
        if (mMode != MODE_SETTINGS) {
            ModalHelper.setModalShown("hometown_upsell");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        aq = new AQuery(getActivity());

        View rootView = inflater.inflate(R.layout.account_set_home_city, container, false);
        acNewHomeCity = (AutoCompleteTextView)rootView.findViewById(R.id.home_city_new_city);
        btnLetsGo = (Button)rootView.findViewById(R.id.home_city_lets_go);
        // Only the first-run flow uses the button; the other modes save from the action bar.
        if (mMode != MODE_FTUE) {
            btnLetsGo.setVisibility(View.GONE);
        }

        // attach the text watcher only once the view has been posted
        acNewHomeCity.post(new Runnable() {
            @Override
            public void run() {
                acNewHomeCity.addTextChangedListener(locationTextWatcher);
            }
        });

        acNewHomeCity.setOnItemClickListener(locationItemClickListener);
        btnLetsGo.setOnClickListener(letsGoClickListener);

        GogoDroidApplication app = GogoDroidApplication.getApp();

        // try and use the user's current location if possible
        // we'll only use this initially, setting up a listener may come later
        if (null == savedInstanceState) {
            // The cached location is used only while no city has been chosen, so a city kept by
            // the retained instance is never overwritten.
            if ((app.mCurrentLocation != null) && StringUtils.isNullOrBlank(strHomeCityId)) {
                dHomeCityLat = app.mCurrentLocation.getLatitude();
                dHomeCityLng = app.mCurrentLocation.getLongitude();

                ZalrezaAPI.getInstance().getCity(aq, dHomeCityLat, dHomeCityLng, cityLookupCallback);
            } else {
                acNewHomeCity.requestFocus();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
                // Without a location to look up, the keyboard is forced open so the user can start
                // typing at once.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }

        // if we don't have a city, and we don't have a last known location
        // then try and set up location services to find the current location
        if ((null == app.mCurrentLocation) && StringUtils.isNullOrBlank(strHomeCityId)) {
            // Without permission or enabled location services, no client is made and the user has
            // to type a city.
            if (PermissionUtils.haveLocationPermission(getActivity()) &&
                PermissionUtils.locationServicesEnabled(getActivity())) {
                setupLocationServices();
            }
        }

        return rootView;
    }

    static final int MENU_GROUP = 7000;
    static final int SAVE_MENU_ITEM = 7011;
    static final int SKIP_MENU_ITEM = 7007;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem itemSkip = null;

        // First run gets only Skip, and settings and upsell get only Save.
        switch (mMode) {
            case MODE_FTUE:
                itemSkip = menu.add(MENU_GROUP, SKIP_MENU_ITEM, Menu.NONE, R.string.skip);
                itemSkip.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
            case MODE_UPSELL:
            case MODE_SETTINGS:
                // menuSave is kept so callbacks can show or hide it later; it stays null in
                // first-run mode, which is why every use checks for null.
                menuSave = menu.add(MENU_GROUP, SAVE_MENU_ITEM, Menu.NONE, R.string.save);
                menuSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Save starts out visible only if an id is already known, for example from a
                // lookup that finished before the menu was built.
                menuSave.setVisible(null != strHomeCityId);
                break;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = true;

        Activity activity = getActivity();
        int iMenuItemId = item.getItemId();
        switch (iMenuItemId) {
            case SAVE_MENU_ITEM:
                if (strHomeCityId != null) {
                    saveHomeCity();

                    // saveHomeCity finishes the activity only in first-run mode, so this path sets
                    // the result and finishes for settings and upsell.
                    activity.setResult(RESULT_SAVED);
                    activity.finish();
                } else {
                    bHandled = super.onOptionsItemSelected(item);
                }
                break;
            case SKIP_MENU_ITEM:
                MixPanelHelper.sendMobileOnboarding("geo 2 no thanks");
                activity.setResult(RESULT_SKIPPED);
                activity.finish();
                break;
            default:
                bHandled = super.onOptionsItemSelected(item);
                break;
        }
        return bHandled;
    }

    @Override
    protected void onNewScreenView() {
        if (mMode == MODE_FTUE) {
            MixPanelHelper.sendScreenView("onboarding - geolocation2", null, false, null, null, null);
        }
        else {
            MixPanelHelper.sendScreenView("set home city", null, false, null, null, null);
        }
    }

    @Override
    public void onStop() {
        // stop location updates and disconnect when stopping
        if (PermissionUtils.haveLocationPermission(getActivity()) && null != mLocationClient) {
            try {
                if (mLocationClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(
                            mLocationClient, locationListener);
                }
                mLocationClient.disconnect();
            }
            catch (IllegalStateException ise) {
                Log.e(TAG, ise.toString());
            }
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // reconnect a client that onStop disconnected
        if (null != mLocationClient && !mLocationClient.isConnected() && !mLocationClient.isConnecting()) {
            mLocationClient.connect();
        }
    }

    /**
     * Each change hides the save controls and clears the id, so typed text counts as a choice only
     * after a suggestion is picked. Each change also sends a new search request.
     */
    TextWatcher locationTextWatcher = new SimpleTextWatcher(){
        @Override
        public void onTextChanged(CharSequence cs, int start, int before, int count) {
            if (menuSave != null) {
                menuSave.setVisible(false);
            }
            btnLetsGo.setVisibility(View.GONE);
            strHomeCityId = null;
            String newText = cs.toString();
            ZalrezaAPI.getInstance().searchForCity(aq, newText, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    // cityNames and items are filled in step, and results without a long_name are
                    // left out of both. The field filters the list it shows, so onItemClick finds
                    // the JSON object by the picked name.
                    if (!newText.equals(acNewHomeCity.getText().toString()))
                        return;
                    cityNames.clear();
                    items.clear();
                    JSONArray results = ZalrezaAPI.getResults(object);
                    if (null != results) {
                        for(int i = 0; i < results.length(); i++) {
                            JSONObject obj = JsonUtils.getJSONObject(results, i);
                            if (null != obj) {
                                String cityName = JsonUtils.getJSONString(obj, "long_name");
                                if (null != cityName) {
                                    cityNames.add(cityName);
                                    items.add(obj);
                                }
                            }
                        }
                    }
                    // A new adapter is built on each reply; its rows use the
                    // city_search_small_rowlayout layout and show the name in
                    // city_search_rowlayout_place_name.
                    ArrayAdapter <String> aAdapter = new ArrayAdapter<String>(
                        getActivity(),
                        R.layout.city_search_small_rowlayout,
                        R.id.city_search_rowlayout_place_name,
                        cityNames);
                    acNewHomeCity.setAdapter(aAdapter);
                    aAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private AdapterView.OnItemClickListener locationItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // getItemAtPosition gives the name shown in the filtered list, and indexOf finds the
            // first equal entry in cityNames. If two results share a name, both map to the first
            // object.
            JSONObject jsonSelectedCity = items.get(cityNames.indexOf(adapterView.getItemAtPosition(i)));
            // When the result has no "id", this is null and the save controls stay hidden.
            strHomeCityId = JsonUtils.getJSONString(jsonSelectedCity, "id");
            strHomeCityName = JsonUtils.getJSONString(jsonSelectedCity, "long_name");
            dHomeCityLat = JsonUtils.getJSONDouble(jsonSelectedCity, "lat");
            dHomeCityLng = JsonUtils.getJSONDouble(jsonSelectedCity, "lng");

            // Hide the input method
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_IMPLICIT_ONLY hides only a keyboard that was not shown with SHOW_FORCED.
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

            if (strHomeCityId != null) {
                if (mMode == MODE_FTUE) {
                    btnLetsGo.setVisibility(View.VISIBLE);
                }
                if (menuSave != null) {
                    menuSave.setVisible(true);
                }
            }
        }
    };

    private View.OnClickListener letsGoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The button is shown only with an id, but the id is checked again before saving.
            if (strHomeCityId != null){
                saveHomeCity();
            }
        }
    };

    AjaxCallback<JSONObject> cityLookupCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            // The location lookup reads "city_id" and "city", while search results use "id" and
            // "long_name".
            JSONObject jsonCityInfo = ZalrezaAPI.getResult(object);
            strHomeCityId = JsonUtils.getJSONString(jsonCityInfo, "city_id");
            strHomeCityName = JsonUtils.getJSONString(jsonCityInfo, "city");

            if (strHomeCityName != null) {
                // update the text field after a short delay
                Handler handler = new Handler();
                handler.postDelayed(updateHomeCityNameRunnable, 200);
                // The coordinates here are still the device's. Searching by the city name lets
                // cityLatLngCallback swap in the coordinates of the result whose id matches.
                ZalrezaAPI.getInstance().searchForCity(aq, strHomeCityName, cityLatLngCallback);

                // A name without an id is still shown in the field, but the save controls stay
                // hidden.
                if (strHomeCityId != null) {
                    if (mMode == MODE_FTUE) {
                        btnLetsGo.setVisibility(View.VISIBLE);
                    }
                    if (menuSave != null) {
                        menuSave.setVisible(true);
                    }
                }
            }
        }
    };

    Runnable updateHomeCityNameRunnable = new Runnable() {
        @Override
        public void run() {
            if (strHomeCityName != null) {
                // The watcher is detached while the text is set from code. Otherwise
                // onTextChanged would clear the id just looked up and start a new search.
                acNewHomeCity.removeTextChangedListener(locationTextWatcher);
                acNewHomeCity.setText(strHomeCityName);
                // Puts the cursor at the end of the filled-in name.
                acNewHomeCity.setSelection(strHomeCityName.length());
                acNewHomeCity.addTextChangedListener(locationTextWatcher);
                // Hide the input method
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the keyboard that onCreateView may have forced open.
                imm.hideSoftInputFromWindow(acNewHomeCity.getWindowToken(), 0);
            }
        }
    };

    AjaxCallback<JSONObject> cityLatLngCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            JSONArray results = ZalrezaAPI.getResults(object);
            if (null != results) {
                // Every result is checked, so if several share the chosen id the last one's
                // coordinates win. If none match, the device coordinates stay in place.
                for(int i = 0; i < results.length(); i++) {
                    JSONObject obj = JsonUtils.getJSONObject(results, i);
                    if (null != obj) {
                        String cityId = JsonUtils.getJSONString(obj, "id");
                        if ((null != cityId) && cityId.equals(strHomeCityId)) {
                            // found the city, now we can get the lat/lng
                            dHomeCityLat = JsonUtils.getJSONDouble(obj, "lat");
                            dHomeCityLng = JsonUtils.getJSONDouble(obj, "lng");
                        }
                    }
                }
            }
        }
    };

    GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            try {
                app.mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            }
            catch (SecurityException se) {}

            // This branch is also taken when a city is already chosen; updates then arrive, but
            // locationListener ignores them while the id is set.
            if ((app.mCurrentLocation != null) && StringUtils.isNullOrBlank(strHomeCityId)) {
                dHomeCityLat = app.mCurrentLocation.getLatitude();
                dHomeCityLng = app.mCurrentLocation.getLongitude();

                ZalrezaAPI.getInstance().getCity(aq, dHomeCityLat, dHomeCityLng, cityLookupCallback);
            }
            else {
                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mLocationClient, mLocationRequest, locationListener);
                }
                catch (SecurityException se) {}
            }
        }

        @Override
        public void onConnectionSuspended(int i) {}
    };

    GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}
    };

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            app.mCurrentLocation = location;
            if ((app.mCurrentLocation != null) && StringUtils.isNullOrBlank(strHomeCityId)) {
                dHomeCityLat = app.mCurrentLocation.getLatitude();
                dHomeCityLng = app.mCurrentLocation.getLongitude();

                ZalrezaAPI.getInstance().getCity(aq, dHomeCityLat, dHomeCityLng, cityLookupCallback);
            }
        }
    };

    /**
     * Play services must report SUCCESS; otherwise mLocationClient stays null, and onStart and
     * onStop skip it. The flag is set before that check, so the lookup is not retried on an
     * unavailable device.
     */
    private void setupLocationServices() {
        if (!mLocationSetup) {
            mLocationSetup = true;
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int resultCode = api.isGooglePlayServicesAvailable(getActivity());
            if (ConnectionResult.SUCCESS == resultCode) {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(GogoGlobals.LOCATION_UPDATE_INTERVAL); // 5 seconds
                mLocationRequest.setFastestInterval(GogoGlobals.LOCATION_UPDATE_FASTEST); // 5 seconds
                // Updates also depend on GogoGlobals.LOCATION_DISPLACEMENT, the smallest movement
                // in meters that triggers one.
                mLocationRequest.setSmallestDisplacement(GogoGlobals.LOCATION_DISPLACEMENT);

                mLocationClient = new GoogleApiClient.Builder(getActivity())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(connectionCallbacks)
                        .addOnConnectionFailedListener(connectionFailedListener)
                        .build();

                if (!mLocationClient.isConnected()) {
                    mLocationClient.connect();
                }
            }
        }
    }

    /**
     * Stores the city locally first and then, for a logged-in user, on the server. If the name
     * search has not replied yet, the saved coordinates are still the device location.
     */
    void saveHomeCity() {
        ProfileManager.saveHomeTownInfo(strHomeCityId, strHomeCityName, dHomeCityLat, dHomeCityLng);
        if (ProfileManager.isLoggedIn()) {
            ZalrezaAPI.getInstance().updateUserHomeTown(aq, strHomeCityId, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    // Any status other than 200 is only logged, and the local save made above
                    // stays in place.
                    if (status.getCode() != 200) {
                        Log.e(TAG, status.getMessage());
                    }
                }
            });
        }

        // Only the first-run flow, reached here through Let's Go, finishes from this method; the
        // Save menu path finishes the activity itself.
        if (mMode == MODE_FTUE) {
            Activity activity = getActivity();
            activity.setResult(RESULT_SAVED);
            activity.finish();
        }
    }
}
