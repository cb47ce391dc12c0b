/*
 * A JSON request type whose behaviour is chosen from its URL: the constructor compares the URL
 * with the Endpoints values to pick tag, priority, retry policy and caching. Shared static state
 * (access token, app key, device id) is read when headers are built, so changing it also affects
 * queued requests that have not yet been sent. Bodies are sent as JSON text and are gzipped for
 * long monitor reports. Responses are parsed into JSONObject, with credential replies kept out of
 * the log.
 */
package com.talsanix.client.comm;

import android.text.TextUtils;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlatformUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * request objects
 */
public class PlacerObjectRequest extends JsonObjectRequest
{

    /**
     * Tags group requests so NetworkRequestQueue can cancel them by kind.
     */
    public static enum COMM_TAG
    {
        CREATE, USER_MGMT, MONITOR, UI_GET_DATA, UI_SET_DATA
    }

    /**
     * Numbers requests from 1 upward for logging. Together with the random UUID, it pairs each
     * request log line with its response line.
     */
    private static AtomicInteger ID_GENERATOR = new AtomicInteger();

    private static String ACCESS_TOKEN = null;

    private static String UDID = null;

    private static String APPKEY = null;

    public static void setAppkey(String appkey)
    {
        // null is stored as "", so getHeaders leaves the header out.
        APPKEY = (appkey != null) ? (appkey) : ("");
    }

    public static void setUdid(String udid)
    {
        UDID = (udid != null) ? (udid) : ("");
    }

    private Request.Priority mPriority = Request.Priority.LOW;

    private final JSONObject mJsonObject;

    private int mRequestId;

    private String mRequestUuid;

    public static boolean hasAccessToken() {
        // Null and empty tokens both count as absent.
        return !TextUtils.isEmpty(ACCESS_TOKEN);
    }

    public static void setAccessToken(String accessToken)
    {
        PlacerLogger.d("PlacerObjectRequest: setAccessToken: val - " + (TextUtils.isEmpty(accessToken) ? "empty" : "set"));
        ACCESS_TOKEN = accessToken;
    }

    public PlacerObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
    {
        super(method, url, jsonRequest, listener, errorListener);
        mJsonObject = jsonRequest;

        // Order matters because the first matching prefix wins. A URL that matches none of them,
        // such as a geofence check, falls to UI_SET_DATA.
        if (url.startsWith(Endpoints.USER_CREATE)) {
            // DefaultRetryPolicy takes the timeout in ms, the maximum number of retries and a
            // backoff multiplier. Here that is 30 s with up to 3 retries, and each retry adds the
            // current timeout times 2, giving 30 s, 90 s, 270 s and 810 s.
            _setRetryPolicy(30000,3, 2.0f);
            setTag(COMM_TAG.CREATE);
            mPriority = Request.Priority.IMMEDIATE;
            setShouldCache(false);
        }
        else if (url.startsWith(Endpoints.USER_LOGIN)) {
            _setRetryPolicy(30000, 3, 3.0f);
            setTag(COMM_TAG.USER_MGMT);
            mPriority = Request.Priority.HIGH;
            setShouldCache(false);
        }

        else if (url.startsWith(Endpoints.MONITOR_REPORT)) {
            setTag(COMM_TAG.MONITOR);
            mPriority = Request.Priority.LOW;
            _setRetryPolicy(30000, 1, 1f);
            setShouldCache(false);
        }

        else if (url.startsWith(Endpoints.PLACES_GET) || (url.startsWith(Endpoints.EVENTS_GET))){
            setTag(COMM_TAG.UI_GET_DATA);
            mPriority = Request.Priority.NORMAL;
            _setRetryPolicy(60000, 1, 1f);
            // Only these read-only data fetches use the Volley disk cache.
            setShouldCache(true);
        }
        else {
            setTag(COMM_TAG.UI_SET_DATA);
            mPriority = Request.Priority.NORMAL;
            _setRetryPolicy(60000, 3, 3f);
            setShouldCache(false);
        }


        mRequestId = ID_GENERATOR.incrementAndGet();
        mRequestUuid = UUID.randomUUID().toString();
        PlacerLogger.d("Request (" + mRequestId + " / " + mRequestUuid + "): " + url);
    }

    private void _setRetryPolicy(int timeout, int retries, float backoff)
    {
        setRetryPolicy(new DefaultRetryPolicy(timeout, retries, backoff));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {

            // The charset comes from the Content-Type header, with utf-8 used when none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // user create / login responses carry credentials
            boolean hideData = getUrl().startsWith(Endpoints.USER_CREATE) || getUrl().startsWith(Endpoints.USER_LOGIN);
            PlacerLogger.d("Response ( " + mRequestId + " / " + mRequestUuid + "): code - " + response.statusCode + ", data - " + (hideData ? "<hidden>" : jsonString));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // Invalid JSON becomes a ParseError, which reaches the error listener with no
            // networkResponse. BlockingRequest then logs only its message.
            return Response.error(new ParseError(je));
        }

    }

    private boolean shouldUseGZip() {
        // Gzips only monitor report bodies whose JSON text exceeds 200 characters. A 150-character
        // report goes out as plain JSON.
        if ((mJsonObject != null) && (getUrl().startsWith(Endpoints.MONITOR_REPORT))) {
            String s = mJsonObject.toString();

            return (s.length() > 200);
        }

        return (false);
    }

    /**
     * Compress text to an array of bytes.
     *
     * @param text - the text
     * @return byte[] - compressed array
     * @throws java.io.IOException the ioexception
     */
    private static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(text.length());
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
        // getBytes() uses the platform default charset, while the plain body names utf-8
        // explicitly.
        byte[] bytes = text.getBytes();
        gzos.write(bytes);
        gzos.close();
        byte[] compressed = baos.toByteArray();
        baos.close();
        return compressed;
    }

    @Override
    public byte[] getBody()
    {
        // A null body means no payload, as for the GET requests made by BlockingRequest.
        if (mJsonObject == null) {
            return null;
        }

        String s="";
        try {

            s = mJsonObject.toString();
        }
        catch (Exception e)
        {
            PlacerLogger.e("PlacerObjectRequest: getBody: exception - " + e.getMessage());
            return null;
        }

        if (PlacerLogger.isOn())
            PlacerLogger.d("Request (" + mRequestId + " / " + mRequestUuid + ", url= " + getUrl() + "): " + s);

        if (shouldUseGZip()) {
            try {
                // On IOException, control falls through to the final return null.
                return compress(s);
            } catch (IOException e) {
                PlacerLogger.e("PlacerObjectRequest: getBody: exception - " + e.getMessage());
            }
        } else {
            try {
                return s.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                PlacerLogger.e("PlacerObjectRequest: getBody: exception - " + e.getMessage());
            }
        }

        return null;
    }

    @Override
    public String getBodyContentType() {
        // Uses the same test as getBody, so the declared type matches the bytes sent.
        return (shouldUseGZip()) ? ("application/json-gzip") : ("application/json");

    }

    @Override
    public Request.Priority getPriority() {
        return mPriority;
    }

    /**
     * Example: base B with {q: "a b"} gives "B?q=a+b&". Keys are appended unencoded, each pair
     * ends with "&", and a null or empty map returns the base unchanged.
     */
    public static String constructURL(String baseUrl, Map<String, String> params) {

        StringBuilder builder = new StringBuilder(baseUrl);

        if ((params != null) && (params.size() > 0)) {
            builder.append("?");
            for (Map.Entry<String, String> pair : params.entrySet()) {
                String name = pair.getKey();
                String urlValue = pair.getValue();

                builder.append(name).append("=");
                try {
                    // A null value makes URLEncoder.encode throw NullPointerException, which this
                    // catch does not handle.
                    builder.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    PlacerLogger.e("PlacerObjectRequest: constructURL: exception - " + e.getMessage() + ", value - " +  pair.getValue());
                }
                builder.append("&");
            }
        }

        return builder.toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<String, String>();

        // Starts with a space, so it is never empty and P-APPINFO is always sent.
        String bundleId = " " + PlatformUtils.getHostingAppBundleId() + "/" +  PlatformUtils.getHostingAppVersion();

        String agent = "User-Agent";
        // Appends the SDK name and version to the JVM's http.agent property.
        params.put(agent, System.getProperties().getProperty("http.agent") +" PlacerAndroidSDK/2.7.6.89");
        params.put("Accept", "application/json");

        if (!TextUtils.isEmpty(ACCESS_TOKEN))
            params.put("access_token", ACCESS_TOKEN);

        if (!TextUtils.isEmpty(bundleId))
            params.put("P-APPINFO", bundleId);

        if (!TextUtils.isEmpty(APPKEY))
            params.put("P-APPKEY", APPKEY);

        if (!TextUtils.isEmpty(UDID))
            params.put("P-UDID", UDID);

        // Monitor reports are sent without a Keep-Alive header, and every other request asks for
        // one.
        if (!getUrl().startsWith(Endpoints.MONITOR_REPORT))
            params.put("Connection", "Keep-Alive");

        return params;
    }
}
