/*
 * Extends Android Location with a byte form and a JSON form. toByteArray writes an identifier and
 * version header before the parcelled Location, and makeLocationFromByteArray checks both before
 * rebuilding it, while the Parcelable CREATOR reads a bare Location instead. Serial numbers live
 * in the extras Bundle. toJson flattens position, motion fields and selected extras into one JSON
 * object.
 */
package com.talsanix.client.entities;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talsanix.client.PlacerLogger;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationJson extends Location {

    private static final String TAG = "LocationJson";

    /**
     * Header values written by toByteArray and checked by makeLocationFromParcel; a byte array
     * with a different identifier or version is rejected and yields null.
     */
    private static final int LOCATION_DATA_IDENTIFIER = 287454020;
    private static final int LOCATION_DATA_VERSION = 1;

    private static final String EXTRAS_SESSION_SERIAL_NUMBER = "session_serial_num";
    private static final String EXTRAS_RUNNING_SERIAL_NUMBER = "serial_num";
    private static final String EXTRAS_WIFI_ACTIVE_NETWORK = "wifi_active_network";
    private static final String EXTRAS_WIFI_SCAN_RESULTS = "wifi_networks_scan";
    private static final String EXTRAS_PLACER_VERSION = "sdk_version";
    private static final String EXTRAS_WORKSPACE = "workspace";

    /**
     * Reads the layout written by writeToParcel, which has no header.
     */
    public static final Parcelable.Creator<LocationJson> CREATOR =
            new Parcelable.Creator<LocationJson>() {
                @Override
                public LocationJson createFromParcel(Parcel parcel) {
                    return new LocationJson(Location.CREATOR.createFromParcel(parcel));
                }

                @Override
                public LocationJson[] newArray(int size) {
                    return new LocationJson[size];
                }
            };

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    public LocationJson(Location location) {
        super(location);
    }

    /**
     * Returns the existing extras or a fresh empty Bundle, so callers never handle null. The
     * setters pass the result back through setExtras so that a newly created Bundle is attached.
     */
    private Bundle getExtrasExt() {
        Bundle extras = getExtras();
        return (null == extras) ? new Bundle() : extras;
    }

    /**
     * Unmarshalls the raw bytes into a Parcel and rewinds to position 0 so reading starts at the
     * header. It returns null on any runtime failure, and the Parcel is recycled on every path.
     */
    public static LocationJson makeLocationFromByteArray(byte[] bytes) {
        LocationJson loc = null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            loc = makeLocationFromParcel(parcel);
        } catch (RuntimeException e) {
            PlacerLogger.e(TAG, "Failed to read location object!");
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        return loc;
    }

    private static LocationJson makeLocationFromParcel(Parcel parcel) {
        LocationJson loc = null;
        try {
            int dataId = parcel.readInt();

            if (dataId != LOCATION_DATA_IDENTIFIER) {
                PlacerLogger.e(TAG, "Invalid location data ID!");
            } else {
                int dataVersion = parcel.readInt();
                if (dataVersion != LOCATION_DATA_VERSION) {
                    PlacerLogger.e(TAG, "Invalid location data version!");
                } else {
                    // The rest of the parcel is read with the standard Location creator, matching
                    // the writeToParcel call in toByteArray.
                    Location base = Location.CREATOR.createFromParcel(parcel);

                    loc = new LocationJson(base);
                }
            }
        } catch (RuntimeException e) {
            PlacerLogger.e(TAG, "Failed to read location object!");
            e.printStackTrace();
        }

        return loc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Bundle.getInt returns 0 when the key is absent, so an unset serial reads as 0.
     */
    public int getSerialNumber() {
        Bundle extras = getExtrasExt();
        return extras.getInt(EXTRAS_RUNNING_SERIAL_NUMBER);
    }

    public int getSessionSerialNumber() {
        Bundle extras = getExtrasExt();
        return extras.getInt(EXTRAS_SESSION_SERIAL_NUMBER);
    }

    public void setSerialNumber(int serialNumber) {
        Bundle extras = getExtrasExt();
        extras.putInt(EXTRAS_RUNNING_SERIAL_NUMBER, serialNumber);
        setExtras(extras);
    }

    public void setSessionSerialNumber(int sessionSerialNumber) {
        Bundle extras = getExtrasExt();
        extras.putInt(EXTRAS_SESSION_SERIAL_NUMBER, sessionSerialNumber);
        setExtras(extras);
    }

    /**
     * The header must be written before writeToParcel so that makeLocationFromByteArray reads the
     * identifier, then the version, then the Location, in the same order.
     */
    public byte[] toByteArray() {
        Parcel parcel = Parcel.obtain();

        parcel.writeInt(LOCATION_DATA_IDENTIFIER);
        parcel.writeInt(LOCATION_DATA_VERSION);

        writeToParcel(parcel, 0);

        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        JSONObject locObject = new JSONObject();
        try {
            jo.put("provider", getProvider());
            jo.put("time", mDateFormatter.format(getTime()));
            // Optional fields are included only when the Location reports having them, so a
            // missing accuracy is left out rather than sent as 0.
            if(hasAccuracy()) {
                jo.put("accuracy", getAccuracy());
            }
            if(hasBearing()) {
                jo.put("course", getBearing());
            }
            if(hasSpeed()) {
                jo.put("speed", getSpeed());
            }
            if(hasAltitude()) {
                jo.put("altitude", getAltitude());
            }

            // Coordinates go in a nested loc object keyed long and lat.
            locObject.put("long", getLongitude());
            locObject.put("lat", getLatitude());
            jo.put("loc", locObject);

            Bundle extras = getExtras();
            if (extras != null) {
                String wifiActiveNetwork = extras.getString(EXTRAS_WIFI_ACTIVE_NETWORK);
                if (wifiActiveNetwork != null) {
                    jo.put(EXTRAS_WIFI_ACTIVE_NETWORK, wifiActiveNetwork);
                }

                String wifiScanResults = extras.getString(EXTRAS_WIFI_SCAN_RESULTS);
                if (wifiScanResults != null) {
                    jo.put(EXTRAS_WIFI_SCAN_RESULTS, wifiScanResults);
                }

                // debug_info joins any debug_string with an enterStatic marker. For example, a
                // debug_string of "a" with enter_static_mode true gives "a, enterStatic=true", and
                // with no debug_string it gives ", enterStatic=true". Only a non-empty result adds
                // the workspace object.
                String workspaceData = "";
                if (extras.containsKey("debug_string")) {
                    workspaceData = extras.getString("debug_string");
                }

                if (extras.containsKey("enter_static_mode")) {
                    if (extras.getBoolean("enter_static_mode")) {
                        workspaceData += ", enterStatic=true";
                    }
                }

                if (!TextUtils.isEmpty(workspaceData)) {
                    JSONObject workspaceJson = new JSONObject();
                    workspaceJson.put("debug_info", workspaceData);
                    jo.put("workspace", workspaceJson);
                }

                // is_static and is_interactive are written only when true, while is_flight is
                // copied as an int whenever the key exists.
                if (extras.getBoolean("is_static", false)) {
                    jo.put("is_static", true);
                }

                if (extras.containsKey("is_flight")) {
                    jo.put("is_flight", extras.getInt("is_flight", 0));
                }

                if (extras.getBoolean("is_interactive", false)) {
                    jo.put("is_interactive", true);
                }
            }
        } catch (JSONException e) {
            // A JSON error discards the whole object and returns null.
            PlacerLogger.e(TAG, "Failed to create JSON from location object");
            jo = null;
        }
        return jo;
    }

    @Override
    public String toString() {
        // The serial shown comes from the extras and is 0 when it was never set.
        String time = mDateFormatter.format(getTime());
        return String.format("[Serial: %d, Time: %s, lng: %f, lat: %f, accuracy: %f, provider: %s]",
                getSerialNumber(), time, getLongitude(), getLatitude(), getAccuracy(),getProvider());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the base Location fields; the identifier and version header is added by
        // toByteArray, not here.
        super.writeToParcel(dest, flags);
    }
}
