package com.talsanix.client.entities;

import org.json.JSONObject;

/** One alternative venue suggested for a place. */
public class VenueInfo {
    private final String id;
    private final String name;
    private final PlacerLocation location;

    public VenueInfo(JSONObject json) {
        id = json.optString("id", null);
        name = json.optString("name", null);
        location = new PlacerLocation(json.optJSONObject("loc"));
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public PlacerLocation getLocation() { return location; }
}
