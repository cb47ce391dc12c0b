/*
 * Builds Google Places web-service URLs and hands them to AQuery for asynchronous JSON fetches.
 * Each public method fills a parameter map with the API key, the sensor flag and its own query
 * values. It then appends the endpoint path to a root that a system property can override, joins
 * both with formatUrlWithParams, and calls aq.ajax with the caller's callback.
 */
package com.zalreza.gogodroid.api;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.zalreza.gogodroid.GogoDroidApplication;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class GoogleAPI {

    /**
     * Used to turn the miles radius into the meters that the radius parameter carries.
     */
    private final static double METERS_PER_MILE = 1609.34;
    public static String ZALREZA_PROJECT_ID = "YOUR_PROJECT_ID";
    private static String BROWSER_APP_GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    /** Setting that points the Places calls at another root, like ZalrezaAPI's zalreza.api.root. */
    public static final String PLACES_ROOT_PROPERTY = "google.places.root";
    /**
     * A root supplied through the property must also end in a slash, because endpoint paths such
     * as "nearbysearch/json?" are appended directly.
     */
    private static final String DEFAULT_PLACES_ROOT = "https://maps.googleapis.com/maps/api/place/";

    private GoogleAPI()
    {

    }

    /**
     * Google nearby places search by name around a location.
     *
     * @param aq
     * @param lat
     * @param lng
     * @param strQuery
     * @param dMiles
     * @param cb
     */
    public static void googleNearbyPlacesNew(AQuery aq, double lat, double lng, String strQuery, double dMiles,
                                             AjaxCallback<JSONObject> cb)
    {
        // Locale.US keeps a dot as the decimal separator under any device locale, and five
        // decimals round the values, so 37.774929,-122.419416 becomes "37.77493,-122.41942".
        String strLatLon = String.format(Locale.US, "%.5f,%.5f", lat, lng);

        // Example: 2 miles gives 3218.68 meters, which Double.toString sends as "3218.68" with no
        // rounding.
        double dMeters = dMiles * METERS_PER_MILE;
        String strMeters = Double.toString(dMeters);

        Map<String, String> params = new HashMap<String, String>();
        params.put("key", BROWSER_APP_GOOGLE_API_KEY);
        params.put("location", strLatLon);
        params.put("radius", strMeters);
        params.put("sensor", GogoDroidApplication.TRUE_STRING);
        params.put("name", strQuery);
        String strURL = System.getProperty(PLACES_ROOT_PROPERTY, DEFAULT_PLACES_ROOT) + "nearbysearch/json?";
        strURL = formatUrlWithParams(strURL, params);
        aq.ajax(strURL, JSONObject.class, cb);
    }

    /**
     * Google Place Details for a place reference.
     *
     * @param aq
     * @param strReference
     * @param cb
     */
    public static void googlePlaceDetails(AQuery aq, String strReference, AjaxCallback<JSONObject> cb)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", BROWSER_APP_GOOGLE_API_KEY);
        params.put("reference", strReference);
        params.put("sensor", GogoDroidApplication.TRUE_STRING);
        String strURL = System.getProperty(PLACES_ROOT_PROPERTY, DEFAULT_PLACES_ROOT) + "details/json?";
        strURL = formatUrlWithParams(strURL, params);
        aq.ajax(strURL, JSONObject.class, cb);
    }

    private static String formatUrlWithParams(String url, Map<String, String> params)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet())
        {
            // An ampersand goes before every pair but the first, so there is no leading or
            // trailing separator.
            if (sb.length() > 0)
            {
                sb.append('&');
            }
            try
            {
                sb.append(e.getKey());
                sb.append('=');
                // Only values are URL-encoded as UTF-8 and keys are written as they are, so a name
                // of "pizza & more" is sent as "pizza+%26+more".
                sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
        }
        // The url already ends in "?", so the joined pairs follow it directly.
        return url + sb.toString();
    }
}
