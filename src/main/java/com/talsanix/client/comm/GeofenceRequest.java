/*
 * Describes one geofence check for a location, either as a GET URL carrying position, time,
 * accuracy and time zone, or as a JSON object that wraps the serialized location.
 */
package com.talsanix.client.comm;

import android.location.Location;

import com.talsanix.client.entities.LocationJSONProvider;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geofence request
 */
public class GeofenceRequest {


    public Location mLoc;

    public GeofenceRequest(Location loc)
    {
        mLoc = loc;
    }

    public String getRequestUrl()
    {
        // Time is sent in seconds and the zone offset in minutes, taken at the fix time so
        // daylight saving matches. For a +2 h zone, 7,200,000 ms / 60,000 gives 120.
        return String.format("%1$s?lat=%2$s&long=%3$s&time=%4$s&accuracy=%5$s&timezone_minutes=%6$s",
                Endpoints.GEOFENCE_CHECK,
                mLoc.getLatitude(),
                mLoc.getLongitude(),
                mLoc.getTime() / 1000,
                mLoc.getAccuracy(),
                TimeZone.getDefault().getOffset(mLoc.getTime()) / (60 * 1000));
    }

    public JSONObject toJSON()
    {
        JSONObject object = new JSONObject();

        try
        {
            object.putOpt("mLoc", LocationJSONProvider.serialize(mLoc));
        }
        catch (JSONException e)
        {
            // On failure an empty object is returned instead of a partial one.
            object = new JSONObject();
        }

        return object;
    }
}
