/*
 * Holds the server error codes and the full URL of each server operation, each built by joining a
 * base URL with a fixed path. The URLs start from the built-in server, and Init rebuilds them all
 * from a stored base URL. Init must run before requests are created, because PlacerObjectRequest
 * chooses tag, retry and caching by comparing a request URL with these values.
 */
package com.talsanix.client.comm;

import android.content.Context;

import com.talsanix.client.PersistentData;
import com.talsanix.client.PlacerConstants;

public class Endpoints {

    /**
     * BlockingRequest checks for codes 1002 and 1004 to decide when to log in again and retry.
     */
    public static final int SRV_ERR_CODE_USER_NOT_LOGGED_IN = 1002;
    public static final int SRV_ERR_CODE_INVALID_PRIVATE_KEY = 1003;
    public static final int SRV_ERR_CODE_MISSING_ACCESS_TOKEN = 1004;
    public static final int SRV_ERR_CODE_USER_ALREADY_EXISTS = 1006;
    public static final int SRV_ERR_CODE_APP_NOT_EXISTS = 3003;
    public static final int SRV_ERR_CODE_USER_NOT_EXISTS = 3002;
    public static final int SRV_ERR_CODE_APP_DISABLED = 6001;

    private final static String GRAPH_API_USERS_CREATE = "/2/users/create";
    private final static String GRAPH_API_USERS_LOGIN = "/2/users/login";
    private final static String GRAPH_API_USERS_UPDATE = "/2/users/update";

    private final static String GRAPH_API_MONITOR_REPORT = "/2/monitor/report";

    /**
     * The %s placeholder is filled by PLACES_UPDATE with the place identifier.
     */
    private final static String GRAPH_API_PLACE_UPDATE = "/2/places/%s/update";

    private final static String GRAPH_API_PLACES_GET = "/2/places";
    private final static String GRAPH_API_EVENTS_GET = "/2/events";

    private final static String GRAPH_API_GEOFENCE_CHECK = "/2/users/geofences/check";

    private final static String GRAPH_API_BEACONS_FETCH = "/2/sdk/beacons_monitor";

    /**
     * Also keeps a %s placeholder, so GET_ALT_VENUES must go through String.format before use.
     */
    private final static String ALTERNATIVE_VENUES_BY_PLACE_ID = "/2/sdk/places/%s/venues";

    public static String USER_CREATE = PlacerConstants.ACTIVE_SERVER + GRAPH_API_USERS_CREATE;
    public static String USER_LOGIN = PlacerConstants.ACTIVE_SERVER + GRAPH_API_USERS_LOGIN;
    public static String MONITOR_REPORT = PlacerConstants.ACTIVE_SERVER + GRAPH_API_MONITOR_REPORT;
    private static String PLACES_UPDATE_TEMPLATE = PlacerConstants.ACTIVE_SERVER + GRAPH_API_PLACE_UPDATE;
    public static String PLACES_GET = PlacerConstants.ACTIVE_SERVER + GRAPH_API_PLACES_GET;
    public static String EVENTS_GET = PlacerConstants.ACTIVE_SERVER + GRAPH_API_EVENTS_GET;
    public static String GEOFENCE_CHECK = PlacerConstants.ACTIVE_SERVER + GRAPH_API_GEOFENCE_CHECK;
    public static String GET_BEACONS = PlacerConstants.ACTIVE_SERVER + GRAPH_API_BEACONS_FETCH;
    public static String GET_ALT_VENUES = PlacerConstants.ACTIVE_SERVER + ALTERNATIVE_VENUES_BY_PLACE_ID;

    /**
     * Tracks the base currently in use, so Init can skip the rebuild when the stored value is
     * unchanged.
     */
    private static String BASE_URL = PlacerConstants.ACTIVE_SERVER;

    public static void Init(Context context)
    {
        String baseUrl = PersistentData.getServerBaseUrl(context);

        // A null stored value keeps the current URLs. Every public URL plus the update template is
        // rebuilt here, so a new path needs a line both here and in the initial field list above.
        if ((baseUrl != null) && (!BASE_URL.equals(baseUrl)))
        {
            BASE_URL = baseUrl;
            USER_CREATE = BASE_URL + GRAPH_API_USERS_CREATE;
            USER_LOGIN = BASE_URL + GRAPH_API_USERS_LOGIN;
            MONITOR_REPORT = BASE_URL + GRAPH_API_MONITOR_REPORT;
            PLACES_UPDATE_TEMPLATE = BASE_URL + GRAPH_API_PLACE_UPDATE;
            PLACES_GET = BASE_URL + GRAPH_API_PLACES_GET;
            EVENTS_GET = BASE_URL + GRAPH_API_EVENTS_GET;
            GEOFENCE_CHECK = BASE_URL + GRAPH_API_GEOFENCE_CHECK;
            GET_ALT_VENUES = BASE_URL + ALTERNATIVE_VENUES_BY_PLACE_ID;
            GET_BEACONS = BASE_URL + GRAPH_API_BEACONS_FETCH;
        }

    }
    /**
     * url for operation "Update Place" - /2/places/PLACE_ID/update
     * @param placeIdentifier place identifier
     * @return url as String
     */
    public static String PLACES_UPDATE(String placeIdentifier)
    {
        // Example: with base B, PLACES_UPDATE("abc") gives B + "/2/places/abc/update". The
        // identifier is inserted without URL encoding.
        return String.format(PLACES_UPDATE_TEMPLATE, placeIdentifier);
    }

}
