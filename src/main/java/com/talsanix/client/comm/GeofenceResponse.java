/*
 * Parses a geofence-check reply into nested plain objects: user info, the visit start time, and
 * the matched rule with its geofence hits. Each section stays null when its JSON object is
 * missing, and string fields default to empty strings when keys are absent. The accessors count a
 * reply as a hit only when the rule holds at least one parsed hit, and otherwise return zero or
 * null.
 */
package com.talsanix.client.comm;

import com.talsanix.client.entities.PlacerLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * geofence response, internal only
 */
public class GeofenceResponse {

    public static class UserInfo
    {
        public String user_id;
        public String app_key;
        public String device_id;
    }

    public static class VisitInfo
    {
        public String start_time;
    }

    public static class GeofenceHit
    {
        public String tag;
        public String push_text;
        public String id;
        public PlacerLocation location;
    }

    public static class RuleInfo
    {
        public int time_delay;
        public List<GeofenceHit> geofence_hits;
        public String id;
        public String tag;
        public String event;
    }

    public static class InternalData {
        public UserInfo user_info;
        public VisitInfo visit;
        public RuleInfo rule;
    }

    public InternalData data;

    public GeofenceResponse(JSONObject o)
    {
        if (o != null)
        {
            JSONObject obj = o.optJSONObject("data");

            if (obj != null)
            {
                data = new InternalData();

                JSONObject user_info = obj.optJSONObject("user_info");

                if (user_info != null)
                {
                    data.user_info = new UserInfo();
                    data.user_info.user_id = user_info.optString("user_id");
                    data.user_info.app_key = user_info.optString("app_key");
                    data.user_info.device_id = user_info.optString("device_id");
                }

                JSONObject visit = obj.optJSONObject("visit");

                if (visit != null)
                {
                    data.visit = new VisitInfo();
                    data.visit.start_time = visit.optString("start_time");
                }

                JSONObject rule = obj.optJSONObject("rule");

                if (rule != null)
                {
                    data.rule = new RuleInfo();
                    // optInt yields 0 when the key is missing or not numeric, so a zero delay can
                    // also mean the server sent none.
                    data.rule.time_delay = rule.optInt("time_delay");
                    data.rule.id = rule.optString("id");
                    data.rule.tag = rule.optString("tag");
                    data.rule.event = rule.optString("event");

                    JSONArray hits = rule.optJSONArray("geofence_hits");

                    // A missing array leaves geofence_hits null. An array whose entries all lack a
                    // location gives an empty list. isGeofenceHit is false in both cases.
                    if (hits != null)
                    {
                        data.rule.geofence_hits = new ArrayList<>(hits.length());
                        for (int i =0; i < hits.length(); i++)
                        {
                            JSONObject hit = hits.optJSONObject(i);

                            if (hit != null)
                            {
                                JSONObject locObj = hit.optJSONObject("location");

                                // Entries without a location object are dropped, so list indexes
                                // can differ from positions in the JSON array. For example, if
                                // JSON entry 0 lacks a location, JSON entry 1 becomes index 0.
                                if (locObj != null)
                                {
                                    GeofenceHit h = new GeofenceHit();
                                    h.push_text = hit.optString("push_text");
                                    h.tag = hit.optString("tag");
                                    h.id = hit.optString("id");
                                    h.location = new PlacerLocation(locObj);

                                    data.rule.geofence_hits.add(h);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when data, rule and the hit list all exist and the list holds at least one hit.
     */
    public boolean isGeofenceHit()
    {
        return ((data != null) && (data.rule != null) && (data.rule.geofence_hits != null) && (data.rule.geofence_hits.size() != 0));
    }

    public int getGeofenceHitCount()
    {
        // Returns 0 for a reply that is not a hit, so callers can loop from 0 to this count
        // without null checks.
        return (!isGeofenceHit()) ? (0) : data.rule.geofence_hits.size();
    }

    public GeofenceHit getGeofenceHit(int idx)
    {
        // idx must lie in 0 to getGeofenceHitCount() - 1. When there are hits, an index outside
        // that range makes List.get throw IndexOutOfBoundsException.
        return (!isGeofenceHit()) ? (null) : data.rule.geofence_hits.get(idx);
    }
}
