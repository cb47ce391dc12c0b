/*
 * Lets the user propose a new place: a name, an address, a type (Hotel, Restaurant or Attraction)
 * with categories, and a map position. The finished place is sent through
 * ZalrezaAPI.createNewPlace, and the server's JSON answer is handed back to the calling activity.
 * The address is kept twice: the mPlace* fields hold the committed values that are shown and sent,
 * and the mNew* fields hold candidates from the geocoder, a Google place JSON or the address
 * editor, which updateAddress copies across. When the map centre and the address drift apart, one
 * of two prompts offers to re-sync them, and the Next action asks about any pending prompt before
 * it saves.
 */
package com.zalreza.gogodroid.globalsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.FacebookSdk;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.maps.MapStateListener;
import com.zalreza.utilities.maps.TouchableMapFragment;
import com.zalreza.utilities.ui.SimpleTextWatcher;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance is retained, so every field survives a rotation while the views are rebuilt. For
 * that reason onCreateView restores the prompts and the category chooser from fields rather than
 * starting again.
 */
public class AddPlaceFragment extends GogoFragment {
    /**
     * These argument keys are written by newIntent and read back in onCreate through getArguments.
     */
    static public final String ARG_SEARCH_TERM = "search_term";
    static public final String ARG_PHOTO_LOCATION = "photo_location";
    static public final String ARG_GOOGLE_PLACE = "google_place";

    /**
     * Result key under which a successful save returns the created place as a JSON string.
     */
    static public final String ITEM_EXTRA = "item";

    ScrollView mScrollView;
    View vEducation;
    TextView tvUpdateAddress;
    View vUpdateAddressWrapper;
    TextView tvUpdateMapPin;
    View vUpdateMapPinWrapper;
    EditText etPlaceName;
    View vAddressWrapper;
    TextView tvAddress;
    View vTypeButtonWrapper;
    ImageView ivHotelButton;
    ImageView ivRestaurantButton;
    ImageView ivAttractionButton;
    TextView tvHotelText;
    TextView tvRestaurantText;
    TextView tvAttractionText;
    LinearLayout llCategoryChooser;
    ProgressBar pbAddPlace;
    View vCategorySearchWrapper;
    EditText etCategorySearch;
    View vCategorySearchClear;

    GoogleMap mMap;
    TouchableMapFragment mMapFragment;

    /**
     * These are the raw inputs from the arguments. They are used only in onCreate to choose the
     * starting name, location and address.
     */
    String mSearchTerm = null;
    Location mPhotoLocation = null;
    JSONObject mJSONGooglePlace = null;

    /**
     * Committed values, which displayAddress shows and savePlace sends. mPlaceLocation is replaced
     * by the map centre at save time once the map is ready.
     */
    String mPlaceName = null;
    String mPlaceAddress;
    String mPlaceCity;
    String mPlaceState;
    String mPlaceZip;
    String mPlaceCountry;
    String mPlacePhone;
    Location mPlaceLocation = null;
    String mPlaceType;

    /**
     * Candidate address fields. They are filled by parseGoogleGeocoderAddress,
     * parseGoogleNearbyPlace or the address editor result. They become committed only through
     * updateAddress, and addressesMatch compares them with the committed set.
     */
    String mNewPlaceAddress;
    String mNewPlaceCity;
    String mNewPlaceState;
    String mNewPlaceZip;
    String mNewPlaceCountry;
    String mNewPlacePhone;

    /**
     * These flags mirror the visibility of the education banner and the two sync prompts. Because
     * the instance is retained, onCreateView can restore the prompts from the flags, and
     * onOptionsItemSelected can tell whether a prompt is pending.
     */
    boolean mEducationVisible = true;
    boolean mUpdateAddressVisible = false;
    boolean mUpdateMapPinVisible = false;

    /**
     * Created on the first onCreateView and kept afterwards. Later view rebuilds rebind it to the
     * new container through updateChooser.
     */
    AddPlaceCategoryChooser categoryChooser = null;

    MapStateListener mMapListener;

    /**
     * The extras use the same keys that onCreate reads. aJSONObject is a JSON string, which
     * onCreate parses with JsonUtils.createJSONObject.
     */
    static public Intent newIntent(
            Context context,
            String aSearchTerm,
            Location aPhotoLocation,
            String aJSONObject) {

        Intent intent =
                new SimpleFragmentActivity
                        .IntentBuilder(context, AddPlaceFragment.class)
                        .setTitle(R.string.title_add_a_place).create();

        intent.putExtra(ARG_SEARCH_TERM, aSearchTerm);
        intent.putExtra(ARG_PHOTO_LOCATION, aPhotoLocation);
        intent.putExtra(ARG_GOOGLE_PLACE, aJSONObject);

        return intent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so onCreate runs once while
        // onCreateView can run many times.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        Bundle args = this.getArguments();
        if (args != null) {
            mSearchTerm = args.getString(ARG_SEARCH_TERM);
            mPhotoLocation = (Location) args.getParcelable(ARG_PHOTO_LOCATION);

            String strGooglePlace = args.getString(ARG_GOOGLE_PLACE);
            mJSONGooglePlace = JsonUtils.createJSONObject(strGooglePlace);
        }


        // Name priority: the Google place name first, then the search term. If neither is given,
        // the name stays null until the user types one.
        if (mJSONGooglePlace != null) {
            mPlaceName = JsonUtils.getJSONString(mJSONGooglePlace,"name");
        } else if (mSearchTerm != null) {
            mPlaceName = mSearchTerm;
        }

        // Location priority: the place's geometry.location, then the photo location, then the
        // app's current location, which may itself be null. A Google place without geometry leaves
        // mPlaceLocation null and does not fall back to the photo location.
        if (mJSONGooglePlace != null) {
            JSONObject jsonGeometry = JsonUtils.getJSONObject(mJSONGooglePlace, "geometry");
            if (jsonGeometry != null) {
                mPlaceLocation = JsonUtils.getLocation(jsonGeometry, "location");
            }
        } else if (mPhotoLocation != null) {
            mPlaceLocation = mPhotoLocation;
        } else {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            mPlaceLocation = app.mCurrentLocation;
        }

        // A Google place is parsed from its address components; parseGoogleNearbyPlace can also
        // preset mPlaceType. Otherwise the location is reverse-geocoded. updateAddress then
        // commits the candidates. When the geocoder returns null, parseGoogleGeocoderAddress
        // leaves the candidates unchanged, so nulls are committed.
        if (mJSONGooglePlace != null) {
            parseGoogleNearbyPlace(mJSONGooglePlace);
            updateAddress();
        } else if (mPlaceLocation != null) {
            // Geocoder lookups block the calling thread, and here that is the main thread during
            // onCreate.
            Address address = getAddressFromLocation(mPlaceLocation);

            parseGoogleGeocoderAddress(address);
            updateAddress();
        }
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.add_place_frag, container, false);

        mScrollView = (ScrollView) rootView.findViewById(R.id.add_place_scrollview);

        vEducation = rootView.findViewById(R.id.add_place_education);

        tvUpdateAddress = (TextView) rootView.findViewById(R.id.add_place_update_address);
        vUpdateAddressWrapper = rootView.findViewById(R.id.add_place_update_address_wrapper);

        tvUpdateMapPin = (TextView) rootView.findViewById(R.id.add_place_update_map_pin);
        vUpdateMapPinWrapper = rootView.findViewById(R.id.add_place_update_map_pin_wrapper);

        etPlaceName = (EditText) rootView.findViewById(R.id.add_place_name);

        vAddressWrapper = rootView.findViewById(R.id.add_place_address_wrapper);
        tvAddress = (TextView) rootView.findViewById(R.id.add_place_address);

        vTypeButtonWrapper = rootView.findViewById(R.id.add_place_type_button_wrapper);

        ivHotelButton = (ImageView) rootView.findViewById(R.id.add_place_hotel_button);
        ivRestaurantButton = (ImageView) rootView.findViewById(R.id.add_place_restaurant_button);
        ivAttractionButton = (ImageView) rootView.findViewById(R.id.add_place_attraction_button);

        tvHotelText = (TextView) rootView.findViewById(R.id.add_place_hotel_text);
        tvRestaurantText = (TextView) rootView.findViewById(R.id.add_place_restaurant_text);
        tvAttractionText = (TextView) rootView.findViewById(R.id.add_place_attraction_text);

        llCategoryChooser = (LinearLayout) rootView.findViewById(R.id.add_place_category_chooser);

        vCategorySearchWrapper = rootView.findViewById(R.id.add_place_category_search_wrapper);
        etCategorySearch = (EditText) rootView.findViewById(R.id.add_place_category_search);
        vCategorySearchClear = rootView.findViewById(R.id.add_place_category_search_clear);

        pbAddPlace = (ProgressBar) rootView.findViewById(R.id.add_place_progress);

        FragmentManager fm = getGogoChildFragmentManager();

        // The child fragment manager is used, so the map fragment belongs to this fragment and can
        // be found again by the "MAP" tag after a view rebuild.
        mMapFragment = (TouchableMapFragment) fm.findFragmentByTag("MAP");

        // On screen rotate, mMapFragment gets initialized. Don't re-initialize it.
        if (mMapFragment == null) {
            mMapFragment = TouchableMapFragment.newInstance();
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.add_place_map, mMapFragment, "MAP");
        ft.commit();

        // mMap stays null until mapReadyCallback runs. Until then getMapCenterLocation returns
        // null, and savePlace falls back to the prefilled location.
        mMapFragment.getMapAsync(mapReadyCallback);
        //-----------------------------------------------
        //Add Place Name
        //-----------------------------------------------
        etPlaceName.setText(mPlaceName);
        // savePlace and the validation read mPlaceName rather than the view, so every edit is
        // copied into the field.
        etPlaceName.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    mPlaceName = s.toString();
                }
            }
        });

        //-----------------------------------------------
        //Address Update
        //-----------------------------------------------
        if (mUpdateAddressVisible) {
            // Restores the prompt from the retained flag, because the inflated layout does not
            // know the prompt's earlier state.
            vUpdateAddressWrapper.setVisibility(View.VISIBLE);
        } else {
            vUpdateAddressWrapper.setVisibility(View.GONE);
        }
        tvUpdateAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncAddressToMap();
            }
        });


        //-----------------------------------------------
        //Map Update
        //-----------------------------------------------
        if (mUpdateMapPinVisible) {
            vUpdateMapPinWrapper.setVisibility(View.VISIBLE);
        } else {
            vUpdateMapPinWrapper.setVisibility(View.GONE);
        }

        tvUpdateMapPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncMapToAddress();
            }
        });


        //-----------------------------------------------
        //Address Button / Editor
        //-----------------------------------------------
        vAddressWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor starts with the committed address. Calling startActivityForResult on
                // the fragment sends the result to this fragment's onActivityResult under
                // ADDAPLACE_ADDRESS_REQUEST.
                Intent addressIntent = AddPlaceAddressFragment.newIntent(
                        getActivity(),
                        mPlaceAddress,
                        mPlaceCity,
                        mPlaceState,
                        mPlaceZip,
                        mPlaceCountry);

                AddPlaceFragment.this.startActivityForResult(addressIntent, GogoGlobals.ADDAPLACE_ADDRESS_REQUEST);
            }
        });

        displayAddress();

        ivHotelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //If user has clicked this button and we have previously had
                //selected it, then do nothing.  Otherwise we are going to
                //switch category types, so we need to clear the category
                //search and rebuild the hierarchy of category filter buttons
                if ((mPlaceType == null) || (mPlaceType.equals("Hotel") != true)) {
                    // Setting the type before displayTypeButtons lets the highlight and the
                    // visibility of the category search follow the new choice.
                    mPlaceType = "Hotel";

                    displayTypeButtons();
                    resetCategoryTextWatcher();
                    categoryChooser.buildInitialCategoryLayout(GogoGlobals.HOTELS);
                }
            }
        });

        ivRestaurantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //If user has clicked this button and we have previously had
                //selected it, then do nothing.  Otherwise we are going to
                //switch category types, so we need to clear the category
                //search and rebuild the hierarchy of category filter buttons
                if ((mPlaceType == null) || (mPlaceType.equals("Restaurant") != true)) {
                    mPlaceType = "Restaurant";

                    displayTypeButtons();
                    resetCategoryTextWatcher();
                    categoryChooser.buildInitialCategoryLayout(GogoGlobals.RESTAURANTS);

                    scrollToCategories();
                }
            }
        });

        ivAttractionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //If user has clicked this button and we have previously had
                //selected it, then do nothing.  Otherwise we are going to
                //switch category types, so we need to clear the category
                //search and rebuild the hierarchy of category filter buttons
                if ((mPlaceType == null) || (mPlaceType.equals("Attraction") != true)) {
                    mPlaceType = "Attraction";

                    displayTypeButtons();
                    resetCategoryTextWatcher();
                    categoryChooser.buildInitialCategoryLayout(GogoGlobals.ATTRACTIONS);

                    scrollToCategories();
                }
            }
        });

        // Reflects a type preset by parseGoogleNearbyPlace, or one kept from before a rotation.
        displayTypeButtons();

        // On the first view creation, the chooser is built for a preset type. getZalrezaType can
        // only yield Hotel, Restaurant or null, so only the first two cases are reached from
        // onCreate.
        if (categoryChooser == null) {
            categoryChooser = new AddPlaceCategoryChooser(getActivity(), llCategoryChooser);

            // Build the initial category layout for a preselected place type
            if (mPlaceType != null) {
                switch (mPlaceType) {
                    case "Hotel":
                        categoryChooser.buildInitialCategoryLayout(GogoGlobals.HOTELS);
                        break;
                    case "Restaurant":
                        categoryChooser.buildInitialCategoryLayout(GogoGlobals.RESTAURANTS);
                        break;
                    case "Attraction":
                        categoryChooser.buildInitialCategoryLayout(GogoGlobals.ATTRACTIONS);
                        break;
                }
            }
        } else {
            // On later view creations, the existing chooser is pointed at the new layout. If the
            // search box already holds text, that filter is applied again; otherwise the full
            // category layout is rebuilt.
            categoryChooser.updateChooser(getActivity(), llCategoryChooser);

            // On screen rotate or return to activity, rebuild layout
            if (mPlaceType != null) {
                String strSearchTerm = etCategorySearch.getText().toString();
                if (strSearchTerm.length() > 0) {
                    categoryChooser.doFilter(strSearchTerm);
                } else {
                    categoryChooser.buildCategoryLayout();
                }
            }
        }

        // The shared watcher is attached after the chooser exists, so its filtering acts on the
        // current chooser.
        etCategorySearch.addTextChangedListener(searchTextWatcher);
        vCategorySearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires searchTextWatcher. That hides this clear button and
                // filters with an empty term.
                etCategorySearch.setText("");
            }
        });
        displaySearchClearButton();

        //Keep the soft keyboard hidden
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // The single Next item is always shown in the action bar, and onOptionsItemSelected
        // handles it through MENU_NEXT.
        MenuItem info = menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_NEXT, 0, null);
        info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        info.setTitle(R.string.next_no_exclaim);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checks run in this order: type, name, city, pending address prompt, pending map prompt,
        // and only then the save. Only the first failing check produces a toast. If both prompts
        // are pending, the address question is asked first.
        boolean retVal = true;

        if (item.getItemId() == GogoGlobals.MENU_NEXT) {

            if (mPlaceType == null) {
                String strMessage = getString(R.string.add_place_problems_category);
                Toast toast = Toast.makeText(getActivity(), strMessage, Toast.LENGTH_LONG);
                toast.show();
            } else if (StringUtils.isNullOrBlank(mPlaceName)) {
                String strMessage = getString(R.string.add_place_problems_name);
                Toast toast = Toast.makeText(getActivity(), strMessage, Toast.LENGTH_LONG);
                toast.show();
            } else if (StringUtils.isNullOrBlank(mPlaceCity)) {
                String strMessage = getString(R.string.add_place_problems_city);
                Toast toast = Toast.makeText(getActivity(), strMessage, Toast.LENGTH_LONG);
                toast.show();
            } else if (mUpdateAddressVisible) {
                verifyAddressUpdate();
            } else if (mUpdateMapPinVisible) {
                verifyMapUpdate();
            } else {
                savePlace();
            }

        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GogoGlobals.ADDAPLACE_ADDRESS_REQUEST:
                // Only a confirmed edit is used. Changes are committed only when some field
                // differs from the committed address. The map then no longer matches the address,
                // so the map-pin prompt is shown.
                if (resultCode == Activity.RESULT_OK) {
                    mNewPlaceAddress = data.getStringExtra("street_address");
                    mNewPlaceCity = data.getStringExtra("city");
                    mNewPlaceState = data.getStringExtra("state");
                    mNewPlaceZip = data.getStringExtra("zip_code");
                    mNewPlaceCountry = data.getStringExtra("country");

                    if (addressesMatch() == false) {
                        // updateAddress also copies mNewPlacePhone, which the editor does not
                        // return. The phone therefore keeps the value from the last parse.
                        updateAddress();
                        displayAddress();

                        vUpdateMapPinWrapper.setVisibility(View.VISIBLE);
                        mUpdateMapPinVisible = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Held in a field so that resetCategoryTextWatcher can detach and reattach this same instance.
     */
    private TextWatcher searchTextWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            displaySearchClearButton();

            if (categoryChooser != null) {
                categoryChooser.doFilter(s);
            }
        }
    };

    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap map) {

            // From here on getMapCenterLocation can return a value, and syncMapToAddress can move
            // the camera.
            mMap = map;

            mMap.getUiSettings().setZoomControlsEnabled(false);

            // Centres on the starting location at zoom 17, the same zoom syncMapToAddress uses.
            if (mPlaceLocation != null) {
                LatLng position = new LatLng(mPlaceLocation.getLatitude(), mPlaceLocation.getLongitude());

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(position)
                        .zoom(17)
                        .build();

                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            mMapListener = new MapStateListener(mMap, mMapFragment, 500) {
                @Override
                public void onMapSettled() {
                    // The settle event can arrive after the fragment is detached. In that case
                    // getActivity and getString would have no host, so the event is ignored.
                    if (isAdded()) {

                        Location locMapCenter = getMapCenterLocation();
                        // Only the candidate fields are updated. The committed address changes
                        // only if the user taps update address or agrees in verifyAddressUpdate.
                        Address address = getAddressFromLocation(locMapCenter);

                        parseGoogleGeocoderAddress(address);

                        vUpdateAddressWrapper.setVisibility(View.VISIBLE);
                        mUpdateAddressVisible = true;
                    }
                }

                @Override
                public void onMapMoved() {
                    // Any move hides both prompts, since a new settle decides again whether the
                    // address needs updating.
                    vUpdateAddressWrapper.setVisibility(View.GONE);
                    mUpdateAddressVisible = false;

                    vUpdateMapPinWrapper.setVisibility(View.GONE);
                    mUpdateMapPinVisible = false;
                }

                @Override
                public void onMapTouched() {
                    // Stops the enclosing ScrollView from taking over vertical drags while the
                    // user pans the map. The release callback gives the gestures back.
                    mScrollView.requestDisallowInterceptTouchEvent(true);

                    hideEducation();
                }

                @Override
                public void onMapReleased() {
                    mScrollView.requestDisallowInterceptTouchEvent(false);

                    showEducation();
                }
            };
        }
    };

    /**
     * The scroll is posted to a Handler on the calling thread with a 50 ms delay. This way
     * vTypeButtonWrapper.getTop is read after the click handler returns and the rebuilt category
     * views have had a chance to lay out.
     */
    private void scrollToCategories() {
        Handler handler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                int iScrollTo = vTypeButtonWrapper.getTop();
                mScrollView.smoothScrollTo(0, iScrollTo);
            }
        };

        handler.postDelayed(runnable, 50);
    }

    void savePlace() {
        pbAddPlace.setVisibility(View.VISIBLE);

        // The coordinates sent come from the visible map centre once the map is ready, else from
        // the prefilled location, not from the geocoded address. Both are the same only after
        // syncMapToAddress.
        Location locMapCenter = getMapCenterLocation();
        if (locMapCenter != null) {
            mPlaceLocation = locMapCenter;
        }
        // The chooser supplies the selected category ids as one string. It is created in
        // onCreateView, so it exists whenever Next can be tapped.
        String categoryIds = categoryChooser.getCategoryIdsAsString();

        AQuery aq = new AQuery(getActivity());
        // The request runs asynchronously through AQuery. The progress bar shown above is hidden
        // again in createNewPlaceCallback.
        ZalrezaAPI.getInstance().createNewPlace(
                aq,
                mPlaceName,
                categoryIds,
                mPlaceType,
                mPlaceAddress,
                mPlaceZip,
                mPlacePhone,
                String.valueOf(mPlaceLocation.getLatitude()),
                String.valueOf(mPlaceLocation.getLongitude()),
                mPlaceCity,
                mPlaceState,
                mPlaceCountry,
                createNewPlaceCallback);
    }

    AjaxCallback<JSONObject> createNewPlaceCallback =
            new AjaxCallback<JSONObject>() {
                @Override
                public void callback(
                        String url,
                        JSONObject json,
                        AjaxStatus status) {

                    // Once the fragment is detached, getString, getActivity and the views can no
                    // longer be used, so the answer is dropped.
                    if (!isAdded()) {
                        return;
                    }

                    String strMessage;
                    // Only HTTP 200 counts as success. The unwrapped result object goes back as a
                    // string under ITEM_EXTRA with RESULT_OK, and the host activity finishes.
                    if (status.getCode() == 200) {
                        JSONObject obj = ZalrezaAPI.getResult(json);

                        Intent resultData = new Intent();
                        resultData.putExtra(ITEM_EXTRA, obj.toString());
                        Activity activity = AddPlaceFragment.this.getActivity();
                        activity.setResult(Activity.RESULT_OK, resultData);
                        activity.finish();

                        super.callback(url, json, status);
                    } else {
                        // Any other status leaves the screen open with a toast, so the user can
                        // tap Next again.
                        strMessage = getString(R.string.add_place_problems);

                        Toast toast = Toast.makeText(
                                FacebookSdk.getApplicationContext(), strMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    // Runs in both branches, so the progress bar never stays visible after an
                    // answer.
                    pbAddPlace.setVisibility(View.GONE);
                }
            };


    /**
     * Asks whether the address should follow the map. "No" saves with the committed address and
     * still sends the map-centre coordinates. "Yes" only re-syncs the address, and the user must
     * tap Next again to save.
     */
    private void verifyAddressUpdate() {
        Context context = this.getContext();

        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        new ContextThemeWrapper(
                                context,
                                R.style.ReviewDialogTheme));


        builder.setTitle(context.getString(R.string.update_address))
                .setMessage(context.getString(R.string.update_address_message))
                .setNegativeButton(R.string.no_continue,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePlace();
                    }
                })
                .setPositiveButton(R.string.yes_update, new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int id) {

                        syncAddressToMap();
                    }
                })
                .show();
    }

    /**
     * Asks whether the map should follow the edited address. "No" saves at the current map centre.
     * "Yes" only moves the camera, and saving needs another tap on Next.
     */
    private void verifyMapUpdate() {
        Context context = this.getContext();

        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        new ContextThemeWrapper(
                                context,
                                R.style.ReviewDialogTheme));


        builder.setTitle(context.getString(R.string.update_map))
                .setMessage(context.getString(R.string.update_map_message))
                .setNegativeButton(R.string.no_continue,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePlace();
                    }
                })
                .setPositiveButton(R.string.yes_update, new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int id) {

                        syncMapToAddress();
                    }
                })
                .show();
    }

    /**
     * Blank parts are skipped along with their separators. For example, "12 Main St",
     * "Springfield", "IL", "62701" and "USA" display as "12 Main St\nSpringfield, IL 62701\nUSA".
     * A blank city with a state present yields a line starting with ", IL".
     */
    private void displayAddress() {
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNullOrBlank(mPlaceAddress) == false) {
            sb.append(mPlaceAddress);
            sb.append("\n");
        }

        if (StringUtils.isNullOrBlank(mPlaceCity) == false) {
            sb.append(mPlaceCity);
        }

        if (StringUtils.isNullOrBlank(mPlaceState) == false) {
            sb.append(", ");
            sb.append(mPlaceState);
        }

        if (StringUtils.isNullOrBlank(mPlaceZip) == false) {
            sb.append(" ");
            sb.append(mPlaceZip);
        }

        if (StringUtils.isNullOrBlank(mPlaceCountry) == false) {
            sb.append("\n");
            sb.append(mPlaceCountry);
        }

        if (sb.length() > 0) {
            tvAddress.setText(sb);
        } else {
            tvAddress.setText("");
        }
    }

    /**
     * Exactly one type is highlighted, or none. The category search box shows only for Restaurant
     * and Attraction; Hotel and no type hide it.
     */
    public void displayTypeButtons() {
        int iSelectedColor = ContextCompat.getColor(getActivity(), R.color.charcoal);
        int iUnSelectedColor = ContextCompat.getColor(getActivity(), R.color.light_bluish_grey);

        if (mPlaceType != null) {
            switch (mPlaceType) {
                case "Hotel":
                    ivHotelButton.setImageResource(R.drawable.ap_category_hotel_ic_selected);
                    ivRestaurantButton.setImageResource(R.drawable.ap_category_restaurant_ic);
                    ivAttractionButton.setImageResource(R.drawable.ap_category_attraction_ic);

                    tvHotelText.setTextColor(iSelectedColor);
                    tvRestaurantText.setTextColor(iUnSelectedColor);
                    tvAttractionText.setTextColor(iUnSelectedColor);

                    vCategorySearchWrapper.setVisibility(View.GONE);
                    break;
                case "Restaurant":
                    ivHotelButton.setImageResource(R.drawable.ap_category_hotel_ic);
                    ivRestaurantButton.setImageResource(R.drawable.ap_category_restaurant_ic_selected);
                    ivAttractionButton.setImageResource(R.drawable.ap_category_attraction_ic);

                    tvHotelText.setTextColor(iUnSelectedColor);
                    tvRestaurantText.setTextColor(iSelectedColor);
                    tvAttractionText.setTextColor(iUnSelectedColor);

                    vCategorySearchWrapper.setVisibility(View.VISIBLE);
                    break;
                case "Attraction":
                    ivHotelButton.setImageResource(R.drawable.ap_category_hotel_ic);
                    ivRestaurantButton.setImageResource(R.drawable.ap_category_restaurant_ic);
                    ivAttractionButton.setImageResource(R.drawable.ap_category_attraction_ic_selected);

                    tvHotelText.setTextColor(iUnSelectedColor);
                    tvRestaurantText.setTextColor(iUnSelectedColor);
                    tvAttractionText.setTextColor(iSelectedColor);

                    vCategorySearchWrapper.setVisibility(View.VISIBLE);
                    break;
                default:
                    ivHotelButton.setImageResource(R.drawable.ap_category_hotel_ic);
                    ivRestaurantButton.setImageResource(R.drawable.ap_category_restaurant_ic);
                    ivAttractionButton.setImageResource(R.drawable.ap_category_attraction_ic);

                    tvHotelText.setTextColor(iUnSelectedColor);
                    tvRestaurantText.setTextColor(iUnSelectedColor);
                    tvAttractionText.setTextColor(iUnSelectedColor);

                    vCategorySearchWrapper.setVisibility(View.GONE);
                    break;
            }
        } else {
            ivHotelButton.setImageResource(R.drawable.ap_category_hotel_ic);
            ivRestaurantButton.setImageResource(R.drawable.ap_category_restaurant_ic);
            ivAttractionButton.setImageResource(R.drawable.ap_category_attraction_ic);

            tvHotelText.setTextColor(iUnSelectedColor);
            tvRestaurantText.setTextColor(iUnSelectedColor);
            tvAttractionText.setTextColor(iUnSelectedColor);

            vCategorySearchWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null until the map is ready. Otherwise it gives the centre of the visible region,
     * used as a plain latitude and longitude pair.
     */
    public Location getMapCenterLocation() {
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
     * Returns the centre of the visible bounds, or null when getMapBounds returns null.
     */
    public LatLng getMapCenterLatLng() {
        LatLngBounds bounds = getMapBounds();

        return (bounds == null) ? null : bounds.getCenter();
    }

    /**
     * The bounds come from the map projection, so they follow the current camera, including a
     * camera the user has panned.
     */
    private LatLngBounds getMapBounds() {
        LatLngBounds bounds = null;

        if (mMap != null) {
            Projection projection = mMap.getProjection();
            VisibleRegion visibleRegion = projection.getVisibleRegion();

            if (visibleRegion != null) {
                bounds = visibleRegion.latLngBounds;
            }
        }

        return bounds;
    }

    /**
     * Returns at most one address. A null location, an IOException from the geocoder, or an empty
     * result all give null. The lookup uses the language chosen in LanguageManager, so the
     * returned names follow that locale.
     */
    Address getAddressFromLocation(Location location) {
        Address address = null;

        if (location == null) {
            return null;
        } else {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            Geocoder geo = new Geocoder(getActivity(), LanguageManager.getSavedLocale());
            List<Address> results = null;

            try {
                results = geo.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if ((results != null) && (results.size() > 0)) {
                address = results.get(0);
            }
        }

        return address;
    }

    /**
     * Builds a query from the non-blank committed parts in order, joined by spaces. For example,
     * "12 Main St", "Springfield", "IL", "62701" and "USA" give "12 Main St Springfield IL 62701
     * USA". The first match's coordinates are returned, or null if there is no match or an
     * IOException.
     */
    private Location getLocationFromAddress() {
        Geocoder geo = new Geocoder(getActivity(), LanguageManager.getSavedLocale());
        List<Address> addresses = null;
        Location location;

        StringBuilder query = new StringBuilder();
        for (String part : new String[] {mPlaceAddress, mPlaceCity, mPlaceState, mPlaceZip, mPlaceCountry}) {
            if (!StringUtils.isNullOrBlank(part)) {
                query.append(part).append(" ");
            }
        }

        try {
            addresses = geo.getFromLocationName(query.toString().trim(), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if ((addresses != null) && (addresses.size() > 0)) {
            location = new Location("oprash");
            location.setLatitude(addresses.get(0).getLatitude());
            location.setLongitude(addresses.get(0).getLongitude());
        }  else {
            location = null;
        }

        return location;
    }

    /**
     * A null address leaves the candidates as they were. Otherwise every candidate is overwritten,
     * including with nulls, and getMaxAddressLineIndex is -1 when there are no lines.
     */
    void parseGoogleGeocoderAddress(Address address) {

        if (address != null) {

            mNewPlaceAddress = (address.getMaxAddressLineIndex() >= 0) ? address.getAddressLine (0) : "";
            mNewPlaceCity = address.getLocality();
            // The city falls back from locality to sub-locality to sub-admin area. The first
            // non-null value of the three wins.
            if (mNewPlaceCity == null)
                mNewPlaceCity = address.getSubLocality();
            if (mNewPlaceCity == null)
                mNewPlaceCity = address.getSubAdminArea();

            mNewPlaceState = address.getAdminArea();
            mNewPlaceZip = address.getPostalCode();
            mNewPlaceCountry = address.getCountryName();
            mNewPlacePhone = address.getPhone();

        }
    }

    private void parseGoogleNearbyPlace(JSONObject jsonPlace) {
        String strStreetNumber = "";
        String strStreetName = "";

        if (jsonPlace != null) {
            JSONArray jsonAddressComponents = JsonUtils.getJSONArray(jsonPlace, "address_components");
            if (jsonAddressComponents != null) {
                int iNumComponents = jsonAddressComponents.length();

                // Each component can list several types. Each recognised type stores that
                // component's long_name, and a later component with the same type overwrites an
                // earlier one.
                for (int i = 0; i < iNumComponents; i++) {
                    JSONObject jsonAddressComponent = JsonUtils.getJSONObject(jsonAddressComponents, i);

                    JSONArray jsonTypes = JsonUtils.getJSONArray(jsonAddressComponent, "types");
                    int iNumTypes = jsonTypes.length();
                    for (int t = 0; t < iNumTypes; t++) {
                        String strType = JsonUtils.getJSONString(jsonTypes, t);

                        switch(strType.toLowerCase()) {
                            case "street_number":
                                strStreetNumber = JsonUtils.getJSONString(jsonAddressComponent, "long_name");
                                break;
                            case "route":
                                strStreetName = JsonUtils.getJSONString(jsonAddressComponent, "long_name");
                                break;
                            case "locality":
                                mNewPlaceCity = JsonUtils.getJSONString(jsonAddressComponent, "long_name");
                                break;
                            case "administrative_area_level_1":
                                mNewPlaceState = JsonUtils.getJSONString(jsonAddressComponent, "long_name");
                                break;
                            case "country":
                                mNewPlaceCountry = JsonUtils.getJSONString(jsonAddressComponent, "long_name");
                                break;
                            case "postal_code":
                                mNewPlaceZip = JsonUtils.getJSONString(jsonAddressComponent, "long_name");
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // Number and route are combined through the numbered_address string only when both are
            // present. Otherwise the route alone is used, which may be the empty string.
            if (!StringUtils.isNullOrBlank(strStreetNumber) && !StringUtils.isNullOrBlank(strStreetName)) {
                mNewPlaceAddress = getString(R.string.numbered_address, strStreetNumber, strStreetName);
            } else {
                mNewPlaceAddress = strStreetName;
            }

            // Components missing from the JSON leave the matching candidate fields at their
            // earlier values. In onCreate those values are still null.
            mNewPlacePhone = JsonUtils.getJSONString(jsonPlace, "formatted_phone_number");

            JSONArray jsonTypes = JsonUtils.getJSONArray(jsonPlace, "types");
            mPlaceType = getZalrezaType(jsonTypes);
        }
    }

    /**
     * Only the five postal fields are compared; the phone is ignored.
     */
    private boolean addressesMatch() {

        boolean match = StringUtils.stringsEqual(mPlaceAddress, mNewPlaceAddress) &&
                StringUtils.stringsEqual(mPlaceCity, mNewPlaceCity) &&
                StringUtils.stringsEqual(mPlaceState, mNewPlaceState) &&
                StringUtils.stringsEqual(mPlaceZip, mNewPlaceZip) &&
                StringUtils.stringsEqual(mPlaceCountry, mNewPlaceCountry);

        return match;
    }

    /**
     * Copies all six candidates, including the phone, which addressesMatch does not compare.
     */
    private void updateAddress() {

        mPlaceAddress = mNewPlaceAddress;
        mPlaceCity = mNewPlaceCity;
        mPlaceState = mNewPlaceState;
        mPlaceZip = mNewPlaceZip;
        mPlaceCountry = mNewPlaceCountry;
        mPlacePhone = mNewPlacePhone;
    }

    void syncAddressToMap() {
        String strMessage;

        // The committed location becomes the map centre even when the reverse lookup then fails.
        // If the map is not ready, that location is null, the lookup returns null, and the toast
        // is shown.
        mPlaceLocation = getMapCenterLocation();
        Address address = getAddressFromLocation(mPlaceLocation);

        if (address != null) {
            parseGoogleGeocoderAddress(address);
            updateAddress();
            displayAddress();

            // The prompt is hidden only on success. After a failure it stays visible, and Next
            // will ask again.
            vUpdateAddressWrapper.setVisibility(View.GONE);
            mUpdateAddressVisible = false;
        }  else {
            strMessage = getString(R.string.cant_update_address);

            Toast toast = Toast.makeText(
                    FacebookSdk.getApplicationContext(),
                    strMessage,
                    Toast.LENGTH_LONG);

            toast.show();
        }
    }

    void syncMapToAddress() {

        // Uses the committed address, so an edit from the address editor must be committed before
        // this runs.
        Location location = getLocationFromAddress();
        if (location != null) {
            mPlaceLocation = location;

            LatLng position = new LatLng(mPlaceLocation.getLatitude(), mPlaceLocation.getLongitude());

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(position)
                    .zoom(17)
                    .build();

            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        // The prompt is cleared even when geocoding fails. In that case the camera stays where it
        // was and no message is shown.
        vUpdateMapPinWrapper.setVisibility(View.GONE);
        mUpdateMapPinVisible = false;
    }

    void hideEducation() {

        // The flag stops a second touch from restarting the animation. With a 120 px banner, the
        // view slides to translationY -120 over 500 ms.
        if (mEducationVisible) {

            mEducationVisible = false;

            int iEducationHeight = vEducation.getHeight();
            int iTranslate = 0 - iEducationHeight;

            ViewPropertyAnimator vpaSlideUP = vEducation.animate();
            vpaSlideUP.translationY(iTranslate);
            vpaSlideUP.setDuration(500);

            vpaSlideUP.start();
        }
    }

    private void showEducation() {
        // Slides the banner back to its laid-out position over the same 500 ms.
        if (!mEducationVisible) {
            mEducationVisible = true;
            ViewPropertyAnimator vpaSlideUP = vEducation.animate();
            vpaSlideUP.translationY(0);
            vpaSlideUP.setDuration(500);

            vpaSlideUP.start();
        }
    }

    /**
     * Scans the Google types in order, and the first one that maps wins. For example, ["cafe",
     * "lodging"] gives Restaurant because "cafe" comes first. No Google type maps to Attraction,
     * and an array with no mapped type gives null.
     */
    private String getZalrezaType(JSONArray jsonTypes) {

        String strZalrezaType = null;

        int iNumTypes = jsonTypes.length();
        for (int t = 0; t < iNumTypes; t++) {
            String strGoogleType = JsonUtils.getJSONString(jsonTypes, t);

            switch (strGoogleType.toLowerCase()) {
                case "lodging":
                    strZalrezaType = "Hotel";
                    break;
                case "food":
                case "restaurant":
                case "cafe":
                case "bakery":
                    strZalrezaType = "Restaurant";
                    break;
                default:
                    break;
            }

            if (strZalrezaType != null)
                break;
        }

        return strZalrezaType;
    }

    void resetCategoryTextWatcher() {
        // The watcher is detached while the box is cleared, so the old category layout is not
        // filtered just before the caller rebuilds it for the new type.
        etCategorySearch.removeTextChangedListener(searchTextWatcher);
        etCategorySearch.setText("");
        etCategorySearch.addTextChangedListener(searchTextWatcher);
    }

    void displaySearchClearButton() {
        String strSearchTerm = etCategorySearch.getText().toString();

        // The clear button is shown only when the box holds at least one character.
        if (strSearchTerm.length() > 0) {
            vCategorySearchClear.setVisibility(View.VISIBLE);
        } else {
            vCategorySearchClear.setVisibility(View.GONE);
        }
    }
}
