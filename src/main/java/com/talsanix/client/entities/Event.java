/*
 * Holds one event decoded from a JSON object: a visit or commute with arrival and departure times,
 * a location, an optional place and transit durations. The constructor reads each field once and
 * the getters only return them, so no method here changes the object after it is built. A null
 * JSON object leaves every reference field null and is_ongoing false.
 */
package com.talsanix.client.entities;

import android.support.annotation.Nullable;

import com.talsanix.utils.JsonHelper;

import java.util.Date;

import org.json.JSONObject;

public class Event {
    Date creation_time;
    String id;

    Date time;
    Date end_time;
    String source;

    PlacerLocation loc;
    Double accuracy;
    String place_id;
    String type;
    Double timezone;
    Double arrival_transit_time;
    Double departure_transit_time;
    Integer place_type_id;
    Place place;
    boolean is_ongoing;

    /**
     * Missing keys do not throw. optString gives an empty string, optDouble gives NaN and optInt
     * gives 0, so these fields are non-null whenever json is non-null.
     */
    public Event(JSONObject json) {
        if (json != null) {
            creation_time = JsonHelper.optDate(json, "creation_time", null);
            id = json.optString("id");
            time = JsonHelper.optDate(json, "time", null);
            end_time = JsonHelper.optDate(json, "end_time", null);
            source = json.optString("source");
            loc = new PlacerLocation(json.optJSONObject("loc"));
            accuracy = json.optDouble("accuracy");
            place_id = json.optString("place_id");
            type = json.optString("type");
            timezone = json.optDouble("timezone");
            arrival_transit_time = json.optDouble("arrival_transit_time");
            departure_transit_time = json.optDouble("departure_transit_time");
            place_type_id = json.optInt("place_type_id");

            JSONObject jsonObject = json.optJSONObject("place");
            // place stays null when the key is absent or not an object, which is why getPlace is
            // nullable.
            place = jsonObject != null ? new Place(jsonObject) : null;

            is_ongoing = json.optBoolean("is_ongoing", false);
        }
    }

    public Date getArrivalTime() {
        return time;
    }

    public Double getArrivalTransitTime() {
        return arrival_transit_time;
    }

    public Date getDepartureTime() {
        return end_time;
    }

    public Double getDepartureTransitTime() {
        return departure_transit_time;
    }

    /**
     * The type is parsed on each call, and the empty string stored for a missing key yields VISIT.
     */
    public EventType getEventType() {
        return EventType.parseType(type);
    }

    public String getId() {
        return id;
    }

    public PlacerLocation getLocation() {
        return loc;
    }

    @Nullable
    public Place getPlace() {
        return place;
    }

    @Nullable
    public String getPlaceId() {
        return place_id;
    }

    public Integer getPlaceTypeId() {
        return place_type_id;
    }

    public boolean isOnGoing() {
        return is_ongoing;
    }
}
