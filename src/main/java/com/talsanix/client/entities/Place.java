package com.talsanix.client.entities;

import org.json.JSONException;
import org.json.JSONObject;

/** A place of the user as the server describes it; toJSON is the body of a place update. */
public class Place {
    private final JSONObject json;

    public Place(JSONObject json) {
        this.json = (json == null) ? new JSONObject() : json;
    }

    public String getId() { return json.optString("id", null); }
    public String getName() { return json.optString("name", null); }
    public PlacerLocation getLocation() { return new PlacerLocation(json.optJSONObject("loc")); }

    public JSONObject toJSON() {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
