/*
 * Converts an Android Location to and from a flat JSON object keyed mProvider, mLat, mLon and so
 * on. serialize writes accuracy, speed and bearing as strings, and deserialize reads them back
 * through JsonHelper.optFloat.
 */
package com.talsanix.client.entities;

import android.location.Location;

import com.talsanix.utils.JsonHelper;

import org.json.JSONObject;

public final class LocationJSONProvider {

    private LocationJSONProvider() {}

    public static Location deserialize(JSONObject json) {
        Location location = null;
        if (json != null) {
            // Without a provider no Location is built and null is returned, because the Location
            // constructor needs a provider name.
            String provider = json.optString("mProvider", null);
            if (provider != null) {
                location = new Location(provider);
                location.setLatitude(json.optDouble("mLat"));
                location.setLongitude(json.optDouble("mLon"));
                location.setAccuracy(JsonHelper.optFloat(json, "mAccuracy", null));
                // optLong gives 0 when mTime is missing.
                location.setTime(json.optLong("mTime"));
                location.setSpeed(JsonHelper.optFloat(json, "mSpeed", null));
                location.setBearing(JsonHelper.optFloat(json, "mBearing", null));
            }
        }
        return location;
    }

    public static JSONObject serialize(Location location) {
        JSONObject obj = null;
        if (location != null) {
            try {
                obj = new JSONObject();
                obj.putOpt("mProvider", location.getProvider());
                obj.putOpt("mLat", location.getLatitude());
                obj.putOpt("mLon", location.getLongitude());
                obj.putOpt("mAccuracy", String.valueOf(location.getAccuracy()));
                obj.putOpt("mTime", location.getTime());
                obj.putOpt("mSpeed", String.valueOf(location.getSpeed()));
                obj.putOpt("mBearing", String.valueOf(location.getBearing()));
            } catch (Exception e) {
                // Any failure while filling the object yields null rather than a partly filled
                // object.
                obj = null;
            }
        }
        return obj;
    }
}
