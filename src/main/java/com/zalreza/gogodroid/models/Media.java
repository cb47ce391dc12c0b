/*
 * Turns a media JSON object into an id, attribution details, an orientation flag and image URLs at
 * four sizes. Each key is copied only when present, so absent keys leave the field null, or false
 * for the orientation flag. If any get call throws JSONException, parsing stops at that key and
 * the error is only logged, so the remaining fields keep their defaults. Only the id, orientation
 * flag and topic-size URL are exposed through getters.
 */
package com.zalreza.gogodroid.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Media {

    public static final String MEDIA = "media";

    /**
     * These four size names double as the JSON keys the constructor reads the matching URLs from.
     */
    public static final String TOPIC = "topic";
    public static final String THUMB = "thumb";
    public static final String MEDIUM = "medium";
    public static final String IPAD = "ipad";

    private String attributionUrl;
    private String attributionName;
    private String attributionUsername;
    private String id;
    private String attributionUrlHost;
    private boolean isLandscape;
    private String topicUrl;
    private String thumbUrl;
    private String mediumUrl;
    private String ipadUrl;

    public Media(JSONObject mediaJson) {
        try {
            // Each has() check matters, because getString and getBoolean throw JSONException for a
            // missing key, and that would skip every later field.
            if(mediaJson.has("id"))
                this.id = mediaJson.getString("id");
            if(mediaJson.has("attribution_username"))
                this.attributionUsername = mediaJson.getString("attribution_username");
            if(mediaJson.has("attribution_url"))
                this.attributionUrl = mediaJson.getString("attribution_url");
            if(mediaJson.has("attribution_url_host"))
                this.attributionUrlHost = mediaJson.getString("attribution_url_host");
            if(mediaJson.has("attribution_name"))
                this.attributionName = mediaJson.getString("attribution_name");
            if(mediaJson.has("is_landscape"))
                this.isLandscape = mediaJson.getBoolean("is_landscape");
            if(mediaJson.has(THUMB))
                this.thumbUrl = mediaJson.getString(THUMB);
            if(mediaJson.has(TOPIC))
                this.topicUrl = mediaJson.getString(TOPIC);
            if(mediaJson.has(MEDIUM))
                this.mediumUrl = mediaJson.getString(MEDIUM);
            if(mediaJson.has(IPAD))
                this.ipadUrl = mediaJson.getString(IPAD);
        } catch (JSONException e) {
            Log.e("Media", e.toString());
        }

    }

    public String getId() {
        return id;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    public String getTopicUrl() {
        return topicUrl;
    }
}
