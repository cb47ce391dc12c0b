/*
 * Holds one trip parsed from API JSON and provides static helpers that call the trip API. The JSON
 * constructor copies the id, name, place count, media URLs, formatted dates, primary place details
 * and coordinates, and keeps editors, owner and the raw object. getTrip fetches a trip and turns
 * the response, through processTripJSON, into a list of at most one TripModel with its parsed
 * places, which it passes to the Callback. addPlaceToTrip and deleteTrip pass only the request
 * status to their callbacks.
 */
package com.zalreza.gogodroid.trips;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripModel {
    private long mId = 0;
    private String mName = null;
    private int mPlacesCount = 0;
    private String mMediaThumbURL = null;
    private String mMediaMediumURL = null;
    /**
     * Starts as an empty list, and setTripPlaceModels ignores null, so this getter never returns
     * null.
     */
    private List<TripPlaceModel> mTripPlaceModels = new ArrayList<>();
    /**
     * These hold display text in the "MMMM dd" pattern, not the ISO input. They are null unless
     * both dates were present and parsed.
     */
    private String mStartDate = null;
    private String mEndDate = null;
    private String mPrimaryPlaceName = null;
    private JSONObject mRawTripJSON = null;
    private long mPrimaryPlaceId = 0;
    private String mPrimaryPlaceType = null;
    private JSONArray mEditors = null;
    private JSONObject mOwner = null;
    /**
     * Latitude and longitude stay 0.0 when the trip JSON has no place object.
     */
    private double latitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    private double longitude;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    private String address;

    /**
     * Both methods have empty bodies, so a subclass overrides only the one its call uses: the list
     * version for getTrip, the status-only version for add and delete.
     */
    public static abstract class Callback {
        public void callback(List<TripModel> tripModels, AjaxStatus status) {

        }

        public void callback(AjaxStatus status) {

        }

    }

    /**
     * A null argument leaves every field at its default.
     */
    public TripModel(JSONObject tripJSON) {
        if (tripJSON != null) {
            mRawTripJSON = tripJSON;
            mId = JsonUtils.getJSONLong(tripJSON, "id");
            mName = JsonUtils.getJSONString(tripJSON, "name");
            mPlacesCount = JsonUtils.getJSONInt(tripJSON, "places_count");
            JSONObject jsonMedia = JsonUtils.getJSONObject(tripJSON, "media");
            if (jsonMedia != null) {
                mMediaThumbURL = JsonUtils.getJSONString(jsonMedia, "thumb");
                mMediaMediumURL = JsonUtils.getJSONString(jsonMedia, "medium");
            }

            String fromDateStr = JsonUtils.getJSONString(tripJSON, "start_date");
            String toDateStr = JsonUtils.getJSONString(tripJSON, "end_date");

            // Both dates are required. If only one is present, both display fields stay null.
            if (!StringUtils.isNullOrBlank(fromDateStr) &&
                    !StringUtils.isNullOrBlank(toDateStr)) {

                // Input is parsed with a fixed US-locale "yyyy-MM-dd" pattern and then formatted
                // with the app's saved locale as the full month name and a two-digit day.
                Locale localeApp = LanguageManager.getSavedLocale();
                SimpleDateFormat iso8601Format = new SimpleDateFormat(
                        "yyyy-MM-dd", Locale.US);
                SimpleDateFormat userFormat = new SimpleDateFormat(
                        "MMMM dd", localeApp);

                Date parseTime;

                // If the start date parses but the end date does not, mStartDate keeps its value
                // and mEndDate stays null.
                try {
                    parseTime = iso8601Format.parse(fromDateStr);
                    mStartDate = userFormat.format(parseTime);
                    parseTime = iso8601Format.parse(toDateStr);
                    mEndDate = userFormat.format(parseTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            JSONObject jsonPrimaryPlace = JsonUtils.getJSONObject(tripJSON, "place");
            if (jsonPrimaryPlace != null) {
                mPrimaryPlaceName = JsonUtils.getJSONString(jsonPrimaryPlace, "name");
                mPrimaryPlaceId = JsonUtils.getJSONLong(jsonPrimaryPlace, "id");
                mPrimaryPlaceType = JsonUtils.getJSONString(jsonPrimaryPlace, "type");
                // Coordinates and address text come from the place's nested "address" object.
                JSONObject address = JsonUtils.getJSONObject(jsonPrimaryPlace,"address");
                latitude = JsonUtils.getJSONDouble(address, "lat");
                longitude = JsonUtils.getJSONDouble(address,"lng");

                this.address = JsonUtils.getJSONString(address,"address");
            }
            // Editors and owner are kept as raw JSON and not parsed into models.
            mEditors = JsonUtils.getJSONArray(tripJSON, "editors");
            mOwner = JsonUtils.getJSONObject(tripJSON, "owner");
        }
    }

    public TripModel() {

    }

    public String getName() {
        return mName;
    }

    public long getId() {
        return mId;
    }

    public int getPlacesCount() {
        return mPlacesCount;
    }

    public String getMediaThumbURL() {
        return mMediaThumbURL;
    }

    public String getMediaMediumURL() {
        return mMediaMediumURL;
    }

    public JSONArray getEditors() {
        return mEditors;
    }

    public JSONObject getOwner() {
        return mOwner;
    }

    public String getPrimaryPlaceName() {
        return mPrimaryPlaceName;
    }

    public JSONObject getRawTripJSON() {
        return mRawTripJSON;
    }

    public List<TripPlaceModel> getTripPlaceModels() {
        return mTripPlaceModels;
    }

    public long getPrimaryPlaceId() { return mPrimaryPlaceId; }

    public String getPrimaryPlaceType() { return mPrimaryPlaceType; }

    public void setTripPlaceModels(List<TripPlaceModel> tripPlaceModels) {
        if (tripPlaceModels != null) {
            mTripPlaceModels = tripPlaceModels;
        }
    }

    /**
     * The callback is invoked without a null check, so callers must pass one.
     */
    public static void addPlaceToTrip(Context context, long trip_id,
            long place_id, String place_type, final Callback callback) {

        ZalrezaAPI.getInstance().addPlaceToTrip(context, String.valueOf(trip_id),
                String.valueOf(place_id), place_type,
                new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json,
                    AjaxStatus status) {
                callback.callback(status);
                super.callback(url, json, status);
            }
        });

    }

    /**
     * When cachedOnly is false this starts a fetch. In every case it returns a new empty list, so
     * trip data arrives only through the callback.
     */
    public static List<TripModel> getTripForCurrentUser(Context context,
            long trip_id, boolean cachedOnly, final Callback callback) {
        if (!cachedOnly) {
            getTrip(context, trip_id, callback);
        }

        List<TripModel> models = new ArrayList<>();

        return models;
    }

    public static void deleteTrip(Context context, long trip_id,
            final Callback callback) {

        ZalrezaAPI.getInstance().deleteTrip(context, Long.toString(trip_id),
                new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json,
                    AjaxStatus status) {
                if (callback != null) {
                    callback.callback(status);
                }
                super.callback(url, json, status);
            }
        });

    }

    /**
     * On a request error the callback still receives an empty list along with the status.
     */
    private static void getTrip(Context context, long trip_id,
            final Callback callback) {

        ZalrezaAPI.getInstance().getTrip(context, trip_id, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                List<TripModel> models;
                if (status.getError() == null) {
                    models = processTripJSON(json);
                } else {
                    models = new ArrayList<>();
                }

                if (callback != null) {
                    callback.callback(models, status);
                }
                super.callback(url, json, status);
            }
        });

    }

    /**
     * Returns a list with zero or one trip. Both "trip" and "trip_places" must be present in the
     * result object, otherwise the list is empty.
     */
    static List<TripModel> processTripJSON(JSONObject json) {
        List<TripModel> singleTrip = new ArrayList<>();
        JSONObject jsonResults = ZalrezaAPI.getResult(json);

        if (jsonResults != null) {
            JSONObject jsonTrip = JsonUtils.getJSONObject(jsonResults, "trip");
            JSONArray jsonTripPlaces = JsonUtils.getJSONArray(jsonResults, "trip_places");

            if (jsonTrip != null && jsonTripPlaces != null) {
                TripModel newTrip = new TripModel(jsonTrip);
                singleTrip.add(newTrip);

                List<TripPlaceModel> newTripPlaces = new ArrayList<>();

                TripPlaceModel newTripPlace;
                // A place whose entry throws JSONException is skipped. With three entries where
                // the second fails, the trip gets two places.
                for (int i = 0; i < jsonTripPlaces.length(); i++) {
                    newTripPlace = null;
                    try {
                        newTripPlace = new TripPlaceModel(
                                jsonTripPlaces.getJSONObject(i));
                    } catch (JSONException ignored) {
                    }
                    if (newTripPlace != null) {
                        newTripPlaces.add(newTripPlace);
                    }
                }
                newTrip.setTripPlaceModels(newTripPlaces);
            }
        }
        return singleTrip;
    }
}
