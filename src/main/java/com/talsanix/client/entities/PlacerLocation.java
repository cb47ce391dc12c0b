package com.talsanix.client.entities;

import org.json.JSONObject;

/** A point as the server sends it: {"lat", "long"} and an optional "accuracy". */
public class PlacerLocation {
    private final double latitude;
    private final double longitude;
    private final Float accuracy;

    /** A null object gives NaN coordinates. */
    public PlacerLocation(JSONObject json) {
        latitude = (json == null) ? Double.NaN : json.optDouble("lat");
        longitude = (json == null) ? Double.NaN : json.optDouble("long");
        accuracy = (json == null || !json.has("accuracy")) ? null : (float) json.optDouble("accuracy");
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public Float getAccuracy() { return accuracy; }
}
