package com.zalreza.gogodroid.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zalreza.gogodroid.BuildConfig;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's client of its own server. Every call builds a request under getApiPath() and sends it
 * through AQuery with the caller's AjaxCallback. Replies carry {status, result} or {status,
 * results}. The OAuth tokens live in the default SharedPreferences, and the access token goes out
 * as a bearer header while it has not expired.
 */
public final class ZalrezaAPI
{
    /**
     * Settings that point the app at its servers; tests and local runs set them to this machine.
     */
    public static final String API_ROOT_PROPERTY = "zalreza.api.root";
    public static final String WEB_ROOT_PROPERTY = "zalreza.web.root";
    private static final String DEFAULT_API_ROOT = "https://api.zalreza.com/";
    private static final String DEFAULT_WEB_ROOT = "https://www.zalreza.com/";
    private static final String API = "api/v5/";

    // Keys handed to outside services: placeholders, like the tree's other keys.
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private static final String ADJUST_TOKEN = "YOUR_ADJUST_TOKEN";
    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    // The licence key of the Nanovisor SDK: a placeholder that its licence server refuses.
    private static final String KWICR_LICENSE_KEY = "YOUR_KWICR_LICENSE_KEY";
    private static final String MIXPANEL_ID_PLACEHOLDER = "MIXPANEL_TOKEN_PLACEHOLDER";

    // Site paths, opened through getLocalizedPath.
    public static final String ABOUT_APP = "/about";
    public static final String PRIVACY_POLICY_PATH = "/privacy";
    public static final String ABOUT_LEVELS_PATH = "/about/levels";
    public static final String ABOUT_BADGES_PATH = "/about/badges";
    public static final String ABOUT_TROPHIES_PATH = "/about/trophies";
    public static final String ABOUT_LEADERBOARD_PATH = "/about/leaderboard";
    public static final String WHAT_IS_PRO_PATH = getWebPath() + "pro";

    // Default SharedPreferences keys.
    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_REFRESH_TOKEN = "refresh_token";
    private static final String PREF_TOKEN_EXPIRES_AT = "token_expires_at";
    private static final String PREF_DEVICE_ID = "device_id";
    private static final String PREF_MIXPANEL_ID = "mixpanel_id";

    private String mAccessToken = null;
    private String mRefreshToken = null;
    private long mExpiresAt = 0;

    private ZalrezaAPI()
    {

    }

    public static ZalrezaAPI getInstance()
    {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder
    {
        static final ZalrezaAPI INSTANCE = new ZalrezaAPI();
    }

    // _______________________________________________________________________________________
    // configuration, URLs, parsing
    // _______________________________________________________________________________________

    public static String getApiPath()
    {
        return withSlash(System.getProperty(API_ROOT_PROPERTY, DEFAULT_API_ROOT));
    }

    public static String getWebPath()
    {
        return withSlash(System.getProperty(WEB_ROOT_PROPERTY, DEFAULT_WEB_ROOT));
    }

    private static String withSlash(String root)
    {
        return root.endsWith("/") ? root : root + "/";
    }

    /**
     * A site page in the user's language, e.g. "/about" gives "<web root>about?locale=en".
     */
    public static String getLocalizedPath(String path)
    {
        String strPath = path.startsWith("/") ? path.substring(1) : path;
        return getWebPath() + strPath + "?locale=" + encode(Locale.getDefault().getLanguage());
    }

    /**
     * A site path gets the web root, and a link without a scheme gets "http://".
     */
    public static String getGoodUrl(String link)
    {
        String strLink = link.trim();
        if (strLink.startsWith("//"))
        {
            strLink = "http:" + strLink;
        }
        else if (strLink.startsWith("/"))
        {
            strLink = getWebPath() + strLink.substring(1);
        }
        else if (Uri.parse(strLink).getScheme() == null)
        {
            strLink = "http://" + strLink;
        }
        return strLink;
    }

    /**
     * The query parameters common to module, upsell and booking requests: app version, platform,
     * language and country. Each call returns a new map that the caller may add to.
     */
    public static Map<String, String> getVersionRegionStringMap()
    {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("app_version", BuildConfig.VERSION_NAME);
        params.put("platform", "android");
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("region", Locale.getDefault().getCountry());
        return params;
    }

    public static String getQueryStringFromMap(Map<String, ?> params)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet())
        {
            if (entry.getValue() == null)
            {
                continue;
            }
            if (sb.length() > 0)
            {
                sb.append('&');
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
        }
        return sb.toString();
    }

    public static Map<String, String> getMapFromQueryString(String query)
    {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int iEquals = pair.indexOf('=');
                if (iEquals > 0)
                {
                    map.put(decode(pair.substring(0, iEquals)), decode(pair.substring(iEquals + 1)));
                }
                else if (pair.length() > 0)
                {
                    map.put(decode(pair), "");
                }
            }
        }
        return map;
    }

    /**
     * The query parameters of a request URL.
     */
    public static Map<String, String> createParamHashMap(String url)
    {
        int iQuery = (url == null) ? -1 : url.indexOf('?');
        return getMapFromQueryString(iQuery < 0 ? null : url.substring(iQuery + 1));
    }

    public static JSONObject getResult(JSONObject json)
    {
        return JsonUtils.getJSONObject(json, "result");
    }

    public static JSONArray getResults(JSONObject json)
    {
        return JsonUtils.getJSONArray(json, "results");
    }

    /**
     * The status inside the body; 202 means the server is still computing and the call is
     * repeated.
     */
    public static int getStatus(JSONObject json)
    {
        return JsonUtils.getJSONInt(json, "status");
    }

    private static String encode(String s)
    {
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // _______________________________________________________________________________________
    // keys and ids
    // _______________________________________________________________________________________

    public static String getMixpanelToken()
    {
        return MIXPANEL_TOKEN;
    }

    public static String getAdjustToken()
    {
        return ADJUST_TOKEN;
    }

    public static String getKwicrToken()
    {
        return KWICR_LICENSE_KEY;
    }

    public static String getFacebookId(Context context)
    {
        return FACEBOOK_APP_ID;
    }

    private static SharedPreferences getPrefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(GogoDroidApplication.getApp());
    }

    /**
     * A random id made on first use and kept in the preferences.
     */
    public static synchronized String getDeviceId()
    {
        SharedPreferences prefs = getPrefs();
        String strDeviceId = prefs.getString(PREF_DEVICE_ID, null);
        if (strDeviceId == null)
        {
            strDeviceId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, strDeviceId).apply();
        }
        return strDeviceId;
    }

    /**
     * The analytics id: the one the server gave at login, or the device id once it is set, or the
     * placeholder before either.
     */
    public static String getMixpanelId()
    {
        SharedPreferences prefs = getPrefs();
        return prefs.getString(PREF_MIXPANEL_ID, prefs.getString(PREF_DEVICE_ID, MIXPANEL_ID_PLACEHOLDER));
    }

    public static void setMixpanelId(String strMixpanelId)
    {
        if (strMixpanelId != null)
        {
            getPrefs().edit().putString(PREF_MIXPANEL_ID, strMixpanelId).apply();
        }
    }

    /**
     * True for the preference that holds the login (access) token, so a listener sees each login
     * and logout once.
     */
    public static boolean isTokenKey(String prefKey)
    {
        return PREF_ACCESS_TOKEN.equals(prefKey);
    }

    // _______________________________________________________________________________________
    // login tokens
    // _______________________________________________________________________________________

    /**
     * @param expiresIn lifetime of the access token in seconds
     */
    public synchronized void setTokens(String accessToken, String refreshToken, long expiresIn)
    {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mExpiresAt = System.currentTimeMillis() + expiresIn * 1000L;
    }

    public synchronized void saveTokens()
    {
        getPrefs().edit()
                .putString(PREF_ACCESS_TOKEN, mAccessToken)
                .putString(PREF_REFRESH_TOKEN, mRefreshToken)
                .putLong(PREF_TOKEN_EXPIRES_AT, mExpiresAt)
                .apply();
    }

    public synchronized void loadTokens()
    {
        SharedPreferences prefs = getPrefs();
        mAccessToken = prefs.getString(PREF_ACCESS_TOKEN, null);
        mRefreshToken = prefs.getString(PREF_REFRESH_TOKEN, null);
        mExpiresAt = prefs.getLong(PREF_TOKEN_EXPIRES_AT, 0);
    }

    public synchronized void removeTokens()
    {
        mAccessToken = null;
        mRefreshToken = null;
        mExpiresAt = 0;
        getPrefs().edit()
                .remove(PREF_ACCESS_TOKEN)
                .remove(PREF_REFRESH_TOKEN)
                .remove(PREF_TOKEN_EXPIRES_AT)
                .apply();
    }

    /**
     * Logged in: an access token that has not expired.
     */
    public synchronized boolean isTokenOk()
    {
        return mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
    }

    // _______________________________________________________________________________________
    // transport
    // _______________________________________________________________________________________

    private static Map<String, Object> params(Object... keysAndValues)
    {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
        {
            if (keysAndValues[i + 1] != null)
            {
                params.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return params;
    }

    private AjaxCallback<JSONObject> prepare(AjaxCallback<JSONObject> cb)
    {
        AjaxCallback<JSONObject> callback = (cb == null) ? new AjaxCallback<JSONObject>() : cb;
        String strToken = null;
        synchronized (this)
        {
            if (isTokenOk())
            {
                strToken = mAccessToken;
            }
        }
        if (strToken != null)
        {
            callback.header("Authorization", "Bearer " + strToken);
        }
        callback.header("Accept", "application/json");
        return callback;
    }

    private static String url(String path, Map<String, ?> query)
    {
        String strUrl = getApiPath() + API + path;
        if (query != null && !query.isEmpty())
        {
            strUrl += "?" + getQueryStringFromMap(query);
        }
        return strUrl;
    }

    private void get(AQuery aq, String path, Map<String, ?> query, AjaxCallback<JSONObject> cb)
    {
        AjaxCallback<JSONObject> callback = prepare(cb);
        aq.ajax(url(path, query), JSONObject.class, callback);
        awaitOffMainThread(callback);
    }

    /**
     * Off the main thread a call is synchronous, as the endless adapters' load() reads the reply
     * right after the call.
     */
    private static void awaitOffMainThread(AjaxCallback<JSONObject> callback)
    {
        if (!AQUtility.isUIThread())
        {
            callback.block();
        }
    }

    /**
     * A POST; a byte[] value makes it multipart.
     */
    private void post(AQuery aq, String path, Map<String, ?> body, AjaxCallback<JSONObject> cb)
    {
        AjaxCallback<JSONObject> callback = prepare(cb);
        aq.ajax(url(path, null), body, JSONObject.class, callback);
        awaitOffMainThread(callback);
    }

    private void put(AQuery aq, String path, Map<String, ?> body, AjaxCallback<JSONObject> cb)
    {
        AjaxCallback<JSONObject> callback = prepare(cb);
        callback.url(url(path, null)).type(JSONObject.class).method(AQuery.METHOD_PUT)
                .params(body == null ? params() : body);
        aq.ajax(callback);
        awaitOffMainThread(callback);
    }

    private void delete(AQuery aq, String path, Map<String, ?> query, AjaxCallback<JSONObject> cb)
    {
        AjaxCallback<JSONObject> callback = prepare(cb);
        aq.delete(url(path, query), JSONObject.class, callback);
        awaitOffMainThread(callback);
    }

    private static String tripPath(String strTripId)
    {
        return "trips/" + (strTripId == null ? "default" : encode(strTripId));
    }

    // _______________________________________________________________________________________
    // account, sign-in, settings
    // _______________________________________________________________________________________

    public void loginWithEmail(AQuery aq, String email, String password, AjaxCallback<JSONObject> cb)
    {
        post(aq, "oauth/token.json", params("grant_type", "password", "email", email,
                "password", password, "device_id", getDeviceId()), cb);
    }

    public void signupWithEmail(AQuery aq, String firstName, String lastName, String email, String password,
                                AjaxCallback<JSONObject> cb)
    {
        post(aq, "users.json", params("first_name", firstName, "last_name", lastName, "email", email,
                "password", password), cb);
    }

    public void loginWithFacebook(AQuery aq, String fbUserId, String fbAccessToken, AjaxCallback<JSONObject> cb)
    {
        post(aq, "oauth/token.json", params("grant_type", "facebook", "fb_uid", fbUserId,
                "fb_access_token", fbAccessToken, "device_id", getDeviceId()), cb);
    }

    public void loginWithGoogle(AQuery aq, String personId, String givenName, String familyName, String displayName,
                                String email, String googleOAuthToken, AjaxCallback<JSONObject> cb)
    {
        post(aq, "oauth/token.json", params("grant_type", "google", "google_uid", personId,
                "first_name", givenName, "last_name", familyName, "display_name", displayName, "email", email,
                "google_access_token", googleOAuthToken, "device_id", getDeviceId()), cb);
    }

    public void forgotPasswordForEmail(AQuery aq, String email, AjaxCallback<JSONObject> cb)
    {
        post(aq, "users/password.json", params("email", email), cb);
    }

    public void unlinkProvider(AQuery aq, String provider, AjaxCallback<JSONObject> cb)
    {
        delete(aq, "me/providers/" + encode(provider) + ".json", null, cb);
    }

    public void updateUserPassword(AQuery aq, String newPassword, AjaxCallback<JSONObject> cb)
    {
        put(aq, "me/password.json", params("password", newPassword), cb);
    }

    /**
     * Revokes the token on the server; the caller removes it locally.
     */
    public void logout(Context context)
    {
        String strToken;
        synchronized (this)
        {
            strToken = mAccessToken;
        }
        if (strToken != null)
        {
            post(new AQuery(context), "oauth/revoke.json", params("token", strToken), null);
        }
    }

    public void getCurrentUserDetails(AQuery aq, AjaxCallback<JSONObject> cb)
    {
        get(aq, "me.json", null, cb);
    }

    public void getCurrentUserPrivateData(AQuery aq, AjaxCallback<JSONObject> cb)
    {
        get(aq, "me/private.json", null, cb);
    }

    public void updateUserData(AQuery aq, byte[] picture, String fullName, String displayName, String email,
                               AjaxCallback<JSONObject> cb)
    {
        post(aq, "me.json", params("picture", picture, "full_name", fullName, "display_name", displayName,
                "email", email), cb);
    }

    public void getUserDetails(AQuery aq, String userId, AjaxCallback<JSONObject> cb)
    {
        get(aq, "users/" + encode(userId) + ".json", null, cb);
    }

    public void updateUserHomeTown(AQuery aq, String placeId, AjaxCallback<JSONObject> cb)
    {
        put(aq, "me/hometown.json", params("place_id", placeId), cb);
    }

    public void getCity(AQuery aq, double lat, double lng, AjaxCallback<JSONObject> cb)
    {
        get(aq, "cities/nearest.json", params("lat", lat, "lng", lng), cb);
    }

    public void searchForCity(AQuery aq, String text, AjaxCallback<JSONObject> cb)
    {
        get(aq, "cities/search.json", params("term", text), cb);
    }

    public void updateTribeMembership(AQuery aq, String tribeIds, AjaxCallback<JSONObject> cb)
    {
        put(aq, "me/tribes.json", params("tribe_ids", tribeIds), cb);
    }

    public void getEmailPrefs(AQuery aq, AjaxCallback<JSONObject> cb)
    {
        get(aq, "me/email_prefs.json", null, cb);
    }

    public void toggleEmailPref(AQuery aq, String pref, AjaxCallback<JSONObject> cb)
    {
        put(aq, "me/email_prefs/" + encode(pref) + ".json", null, cb);
    }

    public void updatePushNotificationPrefs(AQuery aq, HashMap<String, Object> prefs, AjaxCallback<JSONObject> cb)
    {
        put(aq, "me/mobile_prefs.json", prefs, cb);
    }

    // _______________________________________________________________________________________
    // device, telemetry, app version
    // _______________________________________________________________________________________

    public void updateDeviceMetaData(Context context)
    {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        put(new AQuery(context), "devices/" + encode(getDeviceId()) + ".json", params(
                "gcm_registration_id", app.getGCMRegistrationId(),
                "platform", "android",
                "app_version", BuildConfig.VERSION_NAME,
                "app_version_code", BuildConfig.VERSION_CODE,
                "os_version", Build.VERSION.RELEASE,
                "model", Build.MODEL,
                "language", Locale.getDefault().toString()), null);
    }

    public void reportLocation(AQuery aq, Location location, boolean bBackground, AjaxCallback<JSONObject> cb)
    {
        post(aq, "me/locations.json", params("lat", location.getLatitude(), "lng", location.getLongitude(),
                "accuracy", location.getAccuracy(), "background", bBackground), cb);
    }

    public void activeUserTracking(Context context, String mixpanelId, String deviceInfo, String platform,
                                   String source, AjaxCallback<JSONObject> cb)
    {
        post(new AQuery(context), "active_users.json", params("mixpanel_id", mixpanelId,
                "device_id", getDeviceId(), "device_info", deviceInfo, "platform", platform, "source", source), cb);
    }

    public void getLatestAppVersion(AQuery aq, int lastDismissedVersion, AjaxCallback<JSONObject> cb)
    {
        get(aq, "app_versions/latest.json", params("platform", "android",
                "version", BuildConfig.VERSION_CODE, "last_dismissed", lastDismissedVersion), cb);
    }

    public void setDismiss(Context context, String modalName)
    {
        post(new AQuery(context), "me/dismisses.json", params("event", modalName), null);
    }

    // _______________________________________________________________________________________
    // For You, dashboard, recos, rate-it
    // _______________________________________________________________________________________

    public void getCurrentModules(AQuery aq, String placeId, double lat, double lng, String checkin,
                                  String checkout, boolean isVisitor, boolean getawayMode, String sharedRecoTime,
                                  AjaxCallback<JSONObject> cb, String upsellTest)
    {
        get(aq, "for_you.json", params("place_id", placeId, "lat", lat, "lng", lng, "checkin", checkin,
                "checkout", checkout, "visitor", isVisitor, "getaway", getawayMode,
                "shared_reco_time", sharedRecoTime, "upsell_test", upsellTest), cb);
    }

    /**
     * @param endpointPath a root-relative path such as "/api/v5/search.json?"
     */
    public void getModuleData(AQuery aq, String endpointPath, Map<String, String> params, AjaxCallback<JSONObject> cb)
    {
        String strPath = endpointPath.startsWith("/") ? endpointPath.substring(1) : endpointPath;
        String strUrl = getApiPath() + strPath;
        String strQuery = (params == null) ? "" : getQueryStringFromMap(params);
        if (strQuery.length() > 0)
        {
            strUrl += (strUrl.endsWith("?") || strUrl.endsWith("&")) ? strQuery
                    : (strUrl.contains("?") ? "&" : "?") + strQuery;
        }
        AjaxCallback<JSONObject> callback = prepare(cb);
        aq.ajax(strUrl, JSONObject.class, callback);
        awaitOffMainThread(callback);
    }

    public void getCurrentWeather(AQuery aq, String placeId, double lat, double lng, AjaxCallback<JSONObject> cb)
    {
        get(aq, "weather.json", params("place_id", placeId, "lat", lat, "lng", lng), cb);
    }

    public void getDashboard(AQuery aq, String placeId, double lat, double lng, AjaxCallback<JSONObject> cb)
    {
        get(aq, "dashboard.json", params("place_id", placeId, "lat", lat, "lng", lng), cb);
    }

    public void getRecos(AQuery aq, String regionId, double lat, double lng, String recoTime,
                         AjaxCallback<JSONObject> cb)
    {
        get(aq, "recos.json", params("region_id", regionId, "lat", lat, "lng", lng, "reco_time", recoTime), cb);
    }

    public void dismissUpsell(AQuery aq, String submoduleId, AjaxCallback<JSONObject> cb)
    {
        post(aq, "upsells/dismiss.json", params("submodule_id", submoduleId), cb);
    }

    public void ratePlaceRateIt(AQuery aq, String placeId, String placeType, String rating,
                                AjaxCallback<JSONObject> cb)
    {
        post(aq, "rate_it.json", params("place_id", placeId, "place_type", placeType, "rating", rating), cb);
    }

    public void rejectRateIt(AQuery aq, String placeId, String placeType, String source, String placerDeviceId,
                             String placerVisitId, AjaxCallback<JSONObject> cb)
    {
        post(aq, "rate_it/reject.json", params("place_id", placeId, "place_type", placeType, "source", source,
                "placer_device_id", placerDeviceId, "placer_visit_id", placerVisitId), cb);
    }

    public void dismissRateIt(AQuery aq, String placeId, String placeType, AjaxCallback<JSONObject> cb)
    {
        post(aq, "rate_it/dismiss.json", params("place_id", placeId, "place_type", placeType), cb);
    }

    // _______________________________________________________________________________________
    // places, reviews, search, catalogues, metasearch
    // _______________________________________________________________________________________

    public void getPlaceInformation(AQuery aq, String placeId, String placeType, AjaxCallback<JSONObject> cb)
    {
        get(aq, "places/" + encode(placeId) + ".json", params("type", placeType), cb);
    }

    public void getPlaceExtendedInformation(AQuery aq, String placeId, String placeType, AjaxCallback<JSONObject> cb)
    {
        getPlaceExtendedInformation(aq, placeId, placeType, null, cb);
    }

    public void getPlaceExtendedInformation(AQuery aq, String placeId, String placeType, String tribeFilter,
                                            AjaxCallback<JSONObject> cb)
    {
        get(aq, "places/" + encode(placeId) + "/extended.json", params("type", placeType, "tribe", tribeFilter), cb);
    }

    public void getPlaceReviewsAsync(AQuery aq, String placeId, String placeType, int page, int pageSize,
                                     String tribeFilter, AjaxCallback<JSONObject> cb)
    {
        get(aq, "places/" + encode(placeId) + "/reviews.json", params("type", placeType, "page", page,
                "per_page", pageSize, "tribe", tribeFilter), cb);
    }

    public void getMyPlaceReview(AQuery aq, String placeId, String placeType, AjaxCallback<JSONObject> cb)
    {
        get(aq, "places/" + encode(placeId) + "/my_review.json", params("type", placeType), cb);
    }

    public void getReview(AQuery aq, String reviewId, String placeId, String placeType, AjaxCallback<JSONObject> cb)
    {
        get(aq, "reviews/" + encode(reviewId) + ".json", params("place_id", placeId, "place_type", placeType), cb);
    }

    public void getReviewByUser(AQuery aq, String userId, int pageSize, int page, AjaxCallback<JSONObject> cb)
    {
        get(aq, "users/" + encode(userId) + "/reviews.json", params("per_page", pageSize, "page", page), cb);
    }

    public void createMoment(AQuery aq, String placeId, String placeType, String rating, String text,
                             boolean shareFacebook, String tribeIds, int postcardCount, AjaxCallback<JSONObject> cb)
    {
        post(aq, "reviews.json", params("place_id", placeId, "place_type", placeType, "rating", rating,
                "text", text, "share_facebook", shareFacebook, "tribe_ids", tribeIds,
                "postcard_count", postcardCount), cb);
    }

    public void deleteReview(AQuery aq, String reviewId, AjaxCallback<JSONObject> cb)
    {
        delete(aq, "reviews/" + encode(reviewId) + ".json", null, cb);
    }

    public void flagReview(Context context, String reviewId, AjaxCallback<JSONObject> cb)
    {
        post(new AQuery(context), "reviews/" + encode(reviewId) + "/flag.json", params(), cb);
    }

    public void markAsHelpful(AQuery aq, String itemId, String itemType, int state, AjaxCallback<JSONObject> cb)
    {
        post(aq, "helpful_votes.json", params("item_id", itemId, "item_type", itemType, "state", state), cb);
    }

    public void createNewPlace(AQuery aq, String name, String categoryIds, String placeType, String address,
                               String zip, String phone, String lat, String lng, String city, String state,
                               String country, AjaxCallback<JSONObject> cb)
    {
        post(aq, "places.json", params("name", name, "category_ids", categoryIds, "type", placeType,
                "address", address, "zip", zip, "phone", phone, "lat", lat, "lng", lng, "city", city,
                "state", state, "country", country), cb);
    }

    public void searchGlobal(AQuery aq, String searchType, String term, boolean includeCategories, String placeId,
                             double lat, double lng, AjaxCallback<JSONObject> cb)
    {
        get(aq, "search/global.json", params("search_type", searchType, "term", term,
                "include_categories", includeCategories, "place_id", placeId, "lat", lat, "lng", lng), cb);
    }

    public void shouldShowLocalToggle(AQuery aq, String regionId, int searchType, AjaxCallback<JSONObject> cb)
    {
        get(aq, "search/local_toggle.json", params("region_id", regionId,
                "poi_type", GogoGlobals.getCategoryStringForId(searchType)), cb);
    }

    public void getAllCategories(AQuery aq, AjaxCallback<JSONObject> cb)
    {
        get(aq, "categories.json", params("lang", Locale.getDefault().getLanguage()), cb);
    }

    public void getAllTribes(AQuery aq, AjaxCallback<JSONObject> cb)
    {
        get(aq, "tribes.json", params("lang", Locale.getDefault().getLanguage()), cb);
    }

    public void getCurrencies(AQuery aq, AjaxCallback<JSONObject> cb)
    {
        get(aq, "currencies.json", null, cb);
    }

    /**
     * Map/list search. The query carries poi_type and, with bounds, sw_lat, sw_lng, ne_lat and
     * ne_lng, which callers read back from the URL; the search itself goes as MetasearchAPI
     * filters.
     */
    public void metaSearchList(AQuery aq, Location center, LatLngBounds bounds, ExploreSearchInternalData search,
                               int page, boolean bookable, JSONArray extraFilters, AjaxCallback<JSONObject> cb)
    {
        JSONArray filters = new JSONArray();
        filters.put(MetasearchAPI.buildPaginateFilter(page, MetasearchAPI.PAGE_SIZE));
        if (bounds != null)
        {
            filters.put(MetasearchAPI.buildLocationFilter(bounds, center));
        }
        else if (center != null)
        {
            filters.put(MetasearchAPI.buildLocationFilter(center, search.getDistance()));
        }
        if (search.getPlaceId() != null && search.getPlaceType() != null)
        {
            filters.put(MetasearchAPI.buildNearbyFilter(search.getPlaceId(), search.getPlaceType()));
        }
        if (search.averageRating != null)
        {
            filters.put(MetasearchAPI.buildAvgRatingFilter(search.averageRating));
        }
        if (search.hotelClass != null && !search.hotelClass.isEmpty())
        {
            filters.put(MetasearchAPI.buildHotelClassFilter(search.hotelClass));
        }
        if (search.tribeIdList != null && !search.tribeIdList.isEmpty())
        {
            filters.put(MetasearchAPI.buildTribeFilter(search.tribeIdList));
        }
        if (search.getType() == GogoGlobals.HOTELS && search.hotelCheckin != null && search.hotelCheckout != null)
        {
            filters.put(MetasearchAPI.buildHotelFilter(search.hotelCheckin, search.hotelCheckout, search.currency,
                    bookable));
        }
        if (search.userPrice != null)
        {
            filters.put(MetasearchAPI.buildPriceRangeFilter(Arrays.asList(search.userPrice.split(","))));
        }
        if (search.openNow)
        {
            filters.put(MetasearchAPI.buildOpenNowFilter());
        }
        if (search.localFavorite)
        {
            filters.put(MetasearchAPI.buildLocalFavoriteFilter());
        }
        if (search.catIdList != null && !search.catIdList.isEmpty())
        {
            filters.put(search.getType() == GogoGlobals.RESTAURANTS
                    ? MetasearchAPI.buildCuisinesFilter(search.catIdList)
                    : MetasearchAPI.buildCategoriesFilter(search.catIdList));
        }
        if (search.sortType != null)
        {
            filters.put(MetasearchAPI.buildSortFilter(search.sortType, center, search.tribeIdList, null));
        }
        if (search.customTerm != null)
        {
            filters.put(MetasearchAPI.buildCustomTermFilter(search.customTerm));
        }
        if (extraFilters != null)
        {
            for (int i = 0; i < extraFilters.length(); i++)
            {
                filters.put(JsonUtils.getJSONObject(extraFilters, i));
            }
        }

        Map<String, Object> query = params("poi_type", GogoGlobals.getCategoryStringForId(search.getType()),
                "page", page, "bookable", bookable, "currency", search.currency);
        if (bounds != null)
        {
            query.put("sw_lat", bounds.southwest.latitude);
            query.put("sw_lng", bounds.southwest.longitude);
            query.put("ne_lat", bounds.northeast.latitude);
            query.put("ne_lng", bounds.northeast.longitude);
        }
        query.put(MetasearchAPI.FILTERS, filters.toString());
        query.put(MetasearchAPI.FEATURE_FLAGS, MetasearchAPI.buildFeaturesArray().toString());
        get(aq, "metasearch/list.json", query, cb);
    }

    public void metaSearchHotelPrices(AQuery aq, String checkin, String checkout, String currency,
                                      List<String> hotelIds, int page, boolean backfill, AjaxCallback<JSONObject> cb)
    {
        get(aq, "metasearch/hotel_prices.json", params("checkin", checkin, "checkout", checkout,
                "currency", currency, "hotel_ids", join(hotelIds), "page", page, "backfill", backfill), cb);
    }

    public void metaSearchMoreHotels(AQuery aq, String checkin, String checkout, String currency, Location location,
                                     String count, String hotelClass, AjaxCallback<JSONObject> cb, boolean backfill)
    {
        get(aq, "metasearch/more_hotels.json", params("checkin", checkin, "checkout", checkout,
                "currency", currency, "lat", location.getLatitude(), "lng", location.getLongitude(),
                "count", count, "hotel_class", hotelClass, "backfill", backfill), cb);
    }

    private static String join(List<String> ids)
    {
        StringBuilder sb = new StringBuilder();
        if (ids != null)
        {
            for (String id : ids)
            {
                if (sb.length() > 0)
                {
                    sb.append(',');
                }
                sb.append(id);
            }
        }
        return sb.toString();
    }

    // _______________________________________________________________________________________
    // social, notifications, feed, postcards
    // _______________________________________________________________________________________

    public void toggleFollow(AQuery aq, String userId, boolean follow, AjaxCallback<JSONObject> cb)
    {
        if (follow)
        {
            post(aq, "users/" + encode(userId) + "/follow.json", params(), cb);
        }
        else
        {
            delete(aq, "users/" + encode(userId) + "/follow.json", null, cb);
        }
    }

    public void getFollowStatus(AQuery aq, String userId, AjaxCallback<JSONObject> cb)
    {
        get(aq, "users/" + encode(userId) + "/follow.json", null, cb);
    }

    public void getFollowers(AQuery aq, String userId, int page, AjaxCallback<JSONObject> cb)
    {
        get(aq, "users/" + encode(userId) + "/followers.json", params("page", page), cb);
    }

    public void getFollowing(AQuery aq, String userId, int page, AjaxCallback<JSONObject> cb)
    {
        get(aq, "users/" + encode(userId) + "/following.json", params("page", page), cb);
    }

    public void searchFriends(AQuery aq, String term, boolean autocomplete, AjaxCallback<JSONObject> cb)
    {
        get(aq, "users/search.json", params("term", term, "autocomplete", autocomplete), cb);
    }

    public void getLikers(AQuery aq, String itemId, String itemType, AjaxCallback<JSONObject> cb)
    {
        get(aq, "likes.json", params("item_id", itemId, "item_type", itemType), cb);
    }

    public void getLikersForUser(AQuery aq, String userId, AjaxCallback<JSONObject> cb)
    {
        get(aq, "users/" + encode(userId) + "/likers.json", null, cb);
    }

    public void toggleLikeForAPostcard(AQuery aq, String itemId, String itemType, AjaxCallback<JSONObject> cb)
    {
        post(aq, "likes/toggle.json", params("item_id", itemId, "item_type", itemType), cb);
    }

    public void sendPoke(AQuery aq, int leaderboardType, boolean monthly, int pokeType, String userId,
                         String regionId)
    {
        post(aq, "pokes.json", params("leaderboard", leaderboardType, "monthly", monthly, "poke_type", pokeType,
                "user_id", userId, "region_id", regionId), null);
    }

    public void getNotifications(Activity activity, AjaxCallback<JSONObject> cb)
    {
        get(new AQuery(activity), "me/notifications.json", null, cb);
    }

    /**
     * Marks the notifications up to and including topId read.
     */
    public void clearNotifications(Activity activity, String topId)
    {
        post(new AQuery(activity), "me/notifications/clear.json", params("top_id", topId), null);
    }

    public void getCurrentUserNetworkFeed(AQuery aq, int page, AjaxCallback<JSONObject> cb)
    {
        get(aq, "feed/network.json", params("page", page), cb);
    }

    public void getFeaturedPassportFeed(AQuery aq, int page, String regionId, String userId,
                                        AjaxCallback<JSONObject> cb)
    {
        get(aq, "feed/featured.json", params("page", page, "region_id", regionId, "user_id", userId), cb);
    }

    public void getIndividualPostcardFeed(AQuery aq, String postcardId, AjaxCallback<JSONObject> cb)
    {
        get(aq, "postcards/" + encode(postcardId) + ".json", null, cb);
    }

    public void deletePostcard(AQuery aq, String postcardId, AjaxCallback<JSONObject> cb)
    {
        delete(aq, "postcards/" + encode(postcardId) + ".json", null, cb);
    }

    public void uploadPostcard(AQuery aq, String placeId, String placeType, byte[] picture, String itemType,
                               String postcardId, boolean shareFacebook, boolean featureGallery,
                               boolean deletePicture, AjaxCallback<JSONObject> cb)
    {
        post(aq, "postcards.json", params("place_id", placeId, "place_type", placeType, "picture", picture,
                "item_type", itemType, "postcard_id", postcardId, "share_facebook", shareFacebook,
                "feature_gallery", featureGallery, "delete_picture", deletePicture), cb);
    }

    // _______________________________________________________________________________________
    // guides, achievements, leaderboards
    // _______________________________________________________________________________________

    public void getGuidesFromUser(AQuery aq, String userId, int page, AjaxCallback<JSONObject> cb)
    {
        get(aq, "users/" + encode(userId) + "/guides.json", params("page", page), cb);
    }

    public void getUserGuide(AQuery aq, String userId, String guideId, AjaxCallback<JSONObject> cb)
    {
        get(aq, "users/" + encode(userId) + "/guides/" + encode(guideId) + ".json", null, cb);
    }

    public void getMomentsForGuideId(AQuery aq, String passportId, int page, AjaxCallback<JSONObject> cb)
    {
        get(aq, "guides/" + encode(passportId) + "/moments.json", params("page", page), cb);
    }

    public void getPlacesFromPassport(AQuery aq, String passportId, String userId, int page,
                                      AjaxCallback<JSONObject> cb)
    {
        get(aq, "guides/" + encode(passportId) + "/places.json", params("user_id", userId, "page", page), cb);
    }

    public void getBadges(AQuery aq, String userId, AjaxCallback<JSONObject> cb)
    {
        get(aq, "users/" + encode(userId) + "/badges.json", null, cb);
    }

    public void getTrophies(AQuery aq, String userId, AjaxCallback<JSONObject> cb)
    {
        get(aq, "users/" + encode(userId) + "/trophies.json", null, cb);
    }

    public void getUserExpertise(AQuery aq, String userId, AjaxCallback<JSONObject> cb)
    {
        get(aq, "users/" + encode(userId) + "/expertise.json", null, cb);
    }

    private void leaderboard(AQuery aq, String board, boolean monthly, String regionId, String userId, int pageSize,
                             String pageKey, int page, AjaxCallback<JSONObject> cb)
    {
        get(aq, "leaderboards/" + board + ".json", params("period", monthly ? "monthly" : "all_time",
                "region_id", regionId, "user_id", userId, "per_page", pageSize, pageKey, page), cb);
    }

    /**
     * The first page around the user; threshold is how far down the user may be before the page
     * centres on them.
     */
    public void getInitialGlobalLeaderboard(AQuery aq, boolean monthly, String userId, int pageSize, int threshold,
                                            AjaxCallback<JSONObject> cb)
    {
        leaderboard(aq, "global", monthly, null, userId, pageSize, "threshold", threshold, cb);
    }

    public void getInitialNetworkLeaderboard(AQuery aq, boolean monthly, String userId, int pageSize, int threshold,
                                             AjaxCallback<JSONObject> cb)
    {
        leaderboard(aq, "network", monthly, null, userId, pageSize, "threshold", threshold, cb);
    }

    public void getInitialRegionLeaderboard(AQuery aq, boolean monthly, String regionId, String userId, int pageSize,
                                            int threshold, AjaxCallback<JSONObject> cb)
    {
        leaderboard(aq, "region", monthly, regionId, userId, pageSize, "threshold", threshold, cb);
    }

    public void getGlobalLeaderboard(AQuery aq, boolean monthly, String userId, int pageSize, int page,
                                     AjaxCallback<JSONObject> cb)
    {
        leaderboard(aq, "global", monthly, null, userId, pageSize, "page", page, cb);
    }

    public void getNetworkLeaderboard(AQuery aq, boolean monthly, String userId, int pageSize, int page,
                                      AjaxCallback<JSONObject> cb)
    {
        leaderboard(aq, "network", monthly, null, userId, pageSize, "page", page, cb);
    }

    public void getRegionLeaderboard(AQuery aq, boolean monthly, String regionId, String userId, int pageSize,
                                     int page, AjaxCallback<JSONObject> cb)
    {
        leaderboard(aq, "region", monthly, regionId, userId, pageSize, "page", page, cb);
    }

    public void getGlobalLeaderboardWinners(AQuery aq, AjaxCallback<JSONObject> cb)
    {
        get(aq, "leaderboards/winners.json", null, cb);
    }

    public void getRegionLeaderboardWinners(AQuery aq, String regionId, AjaxCallback<JSONObject> cb)
    {
        get(aq, "leaderboards/winners.json", params("region_id", regionId), cb);
    }

    // _______________________________________________________________________________________
    // trips / lists; a null trip id is the user's default list
    // _______________________________________________________________________________________

    public void getListScreen(Context context, AjaxCallback<JSONObject> cb)
    {
        get(new AQuery(context), "me/list_screen.json", null, cb);
    }

    public void getAllTripsForCurrentUser(AQuery aq, int page, int pageSize, AjaxCallback<JSONObject> cb)
    {
        get(aq, "me/trips.json", params("page", page, "per_page", pageSize), cb);
    }

    public void getTrip(Context context, long tripId, AjaxCallback<JSONObject> cb)
    {
        get(new AQuery(context), tripPath(String.valueOf(tripId)) + ".json", null, cb);
    }

    public void createTrip(AQuery aq, String name, String start, String end, String placeId, String placeType,
                           String editorIds, AjaxCallback<JSONObject> cb)
    {
        post(aq, "trips.json", params("name", name, "start_date", start, "end_date", end, "place_id", placeId,
                "place_type", placeType, "editor_ids", editorIds), cb);
    }

    public void updateTrip(AQuery aq, String tripId, String name, String start, String end, String placeId,
                           String placeType, String editorIds, AjaxCallback<JSONObject> cb)
    {
        put(aq, tripPath(tripId) + ".json", params("name", name, "start_date", start, "end_date", end,
                "place_id", placeId, "place_type", placeType, "editor_ids", editorIds), cb);
    }

    public void deleteTrip(Context context, String tripId, AjaxCallback<JSONObject> cb)
    {
        delete(new AQuery(context), tripPath(tripId) + ".json", null, cb);
    }

    public void addPlaceToTrip(Context context, String tripId, String placeId, String placeType,
                               AjaxCallback<JSONObject> cb)
    {
        post(new AQuery(context), tripPath(tripId) + "/places.json", params("place_id", placeId,
                "place_type", placeType), cb);
    }

    public void removePlaceFromTrip(Context context, String tripId, String placeId, AjaxCallback<JSONObject> cb)
    {
        delete(new AQuery(context), tripPath(tripId) + "/places/" + encode(placeId) + ".json", null, cb);
    }

    public void addToTripByToken(Activity activity, String inviteToken, AjaxCallback<JSONObject> cb)
    {
        post(new AQuery(activity), "trips/join.json", params("token", inviteToken), cb);
    }

    public void getTripInviteToken(AQuery aq, String tripId, AjaxCallback<JSONObject> cb)
    {
        get(aq, tripPath(tripId) + "/invite_token.json", null, cb);
    }

    public void reorderTrip(AQuery aq, String tripId, String itemId, String prevId, AjaxCallback<JSONObject> cb)
    {
        put(aq, tripPath(tripId) + "/order.json", params("item_id", itemId, "prev_id", prevId), cb);
    }

    public void addTripHeader(AQuery aq, String tripId, String prevId, String label, AjaxCallback<JSONObject> cb)
    {
        post(aq, tripPath(tripId) + "/headers.json", params("prev_id", prevId, "label", label), cb);
    }

    public void updateTripHeader(AQuery aq, String tripId, String labelId, String text, AjaxCallback<JSONObject> cb)
    {
        put(aq, tripPath(tripId) + "/headers/" + encode(labelId) + ".json", params("label", text), cb);
    }
}
