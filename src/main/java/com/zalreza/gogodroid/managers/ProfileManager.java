/*
 * Keeps the signed-in user's profile in static fields and mirrors parts of it in app preferences,
 * so the hometown, display name and tribe choices are available without a loaded profile.
 * sUserItem is parsed from server JSON in saveUserInfo, or lazily from the app's userInfo in
 * secureUserItem, and the hometown getters fall back to preferences when the profile field is
 * blank. Choices made while logged out go to preferences and are pushed to the server later:
 * saveUserInfo uploads a pending hometown, and checkFtueTribes compares saved tribe prefs with
 * server membership and sends the difference through saveUserTribes.
 */
package com.zalreza.gogodroid.managers;

import android.location.Location;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ProfileManager {

    private static final String TAG = "ProfileManager";
    /**
     * Null until saveUserInfo, secureUserItem or logOut runs. After logOut it holds an empty
     * UserItem rather than null.
     */
    static UserItem sUserItem = null;
    /**
     * True only when sUserItem was parsed from profile JSON. An empty placeholder UserItem leaves
     * it false.
     */
    static boolean sUserDataLoaded = false;

    public static void logOut() {
        sUserDataLoaded = false;
        sUserItem = new UserItem();

        GogoDroidApplication app = GogoDroidApplication.getApp();
        // Only the hometown id and name are cleared. The lat/lng prefs stay, but
        // getHomeTownLocation ignores them while no hometown id is stored.
        app.setStringPreference(PREF_HOMETOWN_ID, null);
        app.setStringPreference(PREF_HOMETOWN_NAME, null);
    }

    public static void saveUserInfo(String userInfoJson, AQuery aquery) {
        // The parsed profile replaces any previous one, including a placeholder left by logOut or
        // secureUserItem.
        sUserItem = GsonManager.getGson().fromJson(userInfoJson, UserItem.class);
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setStringPreference(PREF_DISPLAY_NAME, sUserItem.getDisplayName());

        String strLocalHomeCityId = app.getStringPreference(PREF_HOMETOWN_ID);
        String strLocalHomeCityName = app.getStringPreference(PREF_HOMETOWN_NAME);
        double dLocalHomeCityLat = app.getFloatPreference(PREF_HOMETOWN_LAT);
        double dLocalHomeCityLng = app.getFloatPreference(PREF_HOMETOWN_LNG);

        // if user input home town, but profile is empty, store value on server
        if (StringUtils.isNullOrBlank(sUserItem.getHometownName()) && !StringUtils.isNullOrBlank
                (strLocalHomeCityId)) {
            ZalrezaAPI.getInstance().updateUserHomeTown(aquery, strLocalHomeCityId, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    if (status.getCode() == 200) {
                        // Once the server holds the hometown, the local id and name are dropped,
                        // so getHomeTownId and getHomeTownName read it from the profile instead.
                        app.setStringPreference(PREF_HOMETOWN_ID, null);
                        app.setStringPreference(PREF_HOMETOWN_NAME, null);
                    } else {
                        Log.e(TAG, status.getMessage());
                    }
                }
            });
            // The in-memory profile gets the local hometown at once, without waiting for the
            // upload, so the hometown getters see it immediately.
            sUserItem.setHometownInfo(strLocalHomeCityId, strLocalHomeCityName, dLocalHomeCityLat, dLocalHomeCityLng);
        }

        sUserDataLoaded = true;
    }

    public static UserItem getUserItem() {
        secureUserItem();
        return sUserItem;
    }

    public static boolean isLoggedIn() {
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        return api.isTokenOk();
    }

    // is true if the user is logged in and we've loaded the user data from the json
    public static boolean isUserLoaded() {
        return isLoggedIn() && sUserDataLoaded;
    }

    public static String getDisplayName() {
        // Unlike getUserItem, this does not install a placeholder UserItem. Before a profile
        // exists, it returns the name cached in preferences by an earlier saveUserInfo.
        return sUserItem == null ? GogoDroidApplication.getApp()
                             .getStringPreference(PREF_DISPLAY_NAME) : sUserItem.getDisplayName();
    }

    /**
     * Is this user the current logged-in user
     */
    public static boolean isCurrentUser(String userId) {
        boolean result = false;
        // A null id on either side gives false rather than a comparison.
        if (userId != null) {
            String strCurrentUserId = GogoDroidApplication.getApp().getUserId_2();
            if (strCurrentUserId != null) {
                result = userId.equals(strCurrentUserId);
            }
        }
        return result;
    }

    /**
     * Check the is_admin flag for the user
     */
    public static boolean isAdminUser() {
        return getUserItem().isAdmin();
    }

    /**
     * Reconciles tribe choices saved while logged out with the server's membership. It runs only
     * when the saved prefs list is non-empty, and it waits for TribesManager data before
     * comparing.
     */
    public static void checkFtueTribes() {
        getTribePrefs();

        if (sTribePrefs != null && sTribePrefs.size() > 0) {
            TribesManager tribesMgr = TribesManager.getInstance();
            tribesMgr.getData(new GogoManager.DataLoadedListener() {
                @Override
                public void onDataLoaded(GogoManager mgr) {
                    List<Tribe> allTribes = ((TribesManager)mgr).getAllTribes();

                    // first. get the user's current tribe membership from the server and
                    // save off its "isMember" status
                    HashMap<String, Boolean> serverTribes = new HashMap<String, Boolean>();
                    List<String> userTribes = sUserItem.getUserTribes();
                    for (Tribe tribe : allTribes) {
                        // serverTribes records, for each tribe id, whether the server profile
                        // lists that tribe's short name. The tribe's own member flag is then
                        // overwritten from the saved prefs, so saveUserTribes sends exactly the
                        // tribes where the two disagree. These are the Tribe objects TribesManager
                        // hands out, so the new flags are visible to its other callers.
                        serverTribes.put(tribe.getId(), userTribes.contains(tribe.getShortName()));
                        tribe.setMember(sTribePrefs.contains(tribe.getShortName()));
                    }

                    saveUserTribes(allTribes, serverTribes);
                }

                @Override
                public void onError(GogoManager mgr) {

                }
            });
        }
    }

    public static List<String> getUserTribes() {
        List<String> tribes = null;
        if (isLoggedIn() && sUserItem != null) {
            tribes = sUserItem.getUserTribes();
        }
        if (tribes == null || tribes.size() == 0) {
            tribes = getTribePrefs();
        }
        return tribes;
    }

    /**
     * When logged in, sends only the ids whose member flag differs from origList. When logged out,
     * stores current memberships in preferences instead. origList needs an entry for every tribe
     * id, because its Boolean is unboxed in the comparison.
     */
    public static void saveUserTribes(final List<Tribe> tribes, HashMap<String, Boolean> origList) {
        if (isLoggedIn()) {
            // Create comma delim list of IDs whose membership changed
            StringBuilder builder = new StringBuilder();
            ArrayList<String> changedTribes = new ArrayList<String>();
            for (Tribe tribe : tribes) {
                if (tribe.isMember() != origList.get(tribe.getId())) {
                    changedTribes.add(tribe.getId());
                }
            }

            // Only submit if there are truly changes
            if (changedTribes.size() > 0) {
                // Joins ids with the separator and none after the last, so ids 5, 7 and 9 give
                // "5,7,9".
                for (int i = 0; i < changedTribes.size(); i++) {
                    String strTribeId = changedTribes.get(i);
                    builder.append(strTribeId);
                    if (i != changedTribes.size() - 1) {
                        builder.append(TRIBE_SEPARATOR);
                    }
                }
                String strTribeList = builder.toString();

                AQuery aq = new AQuery(GogoDroidApplication.getApp());
                ZalrezaAPI.getInstance().updateTribeMembership(aq, strTribeList, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        if (status.getCode() == 200) {
                            // On success the profile takes the new list, and the saved prefs are
                            // removed both in memory and in storage, so a later checkFtueTribes
                            // finds nothing to reconcile.
                            sUserItem.setTribes(tribes);

                            // if this was the first saving of the ftue tribes, delete the prefs
                            sTribePrefs = null;
                            GogoDroidApplication.getApp().removeSharedPreference(USER_TRIBE_LIST);
                        } else {
                            // Any other status goes to AjaxCallback's default handling.
                            super.callback(url, object, status);
                        }
                    }
                });
            }
        } else {
            saveTribePrefs(tribes);
        }

    }

    public static String getHomeTownId() {
        // Prefers the profile's hometown and falls back to the pref stored while logged out or
        // while waiting for the upload.
        String strHomeTownId = getUserItem().getHometownId();
        if (StringUtils.isNullOrBlank(strHomeTownId)) {
            strHomeTownId = GogoDroidApplication.getApp().getStringPreference(PREF_HOMETOWN_ID);
        }
        return strHomeTownId;
    }

    public static String getHomeTownName() {
        String strHomeTownName = getUserItem().getHometownName();
        if (StringUtils.isNullOrBlank(strHomeTownName)) {
            strHomeTownName = GogoDroidApplication.getApp().getStringPreference(PREF_HOMETOWN_NAME);
        }
        return strHomeTownName;
    }

    /**
     * Returns a Location object built from the hometown lat/lng
     *
     * @return a filled-in Loc object, or null if the hometown hasn't been cached yet
     */
    public static Location getHomeTownLocation() {
        Location hometownLocation = null;
        String strHomeTownId = getHomeTownId();
        // With no hometown id, the result is null even if coordinates are stored.
        if (!StringUtils.isNullOrBlank(strHomeTownId)) {
            UserItem user = getUserItem();
            double lat = user.getHometownLat();
            double lng = user.getHometownLng();

            GogoDroidApplication app = GogoDroidApplication.getApp();
            // Zero for both coordinates is treated as unset in the profile, so the values stored
            // in preferences are used instead.
            if (lat == 0 && lng == 0) {
                lat = app.getFloatPreference(PREF_HOMETOWN_LAT);
                lng = app.getFloatPreference(PREF_HOMETOWN_LNG);
            }

            hometownLocation = new Location("oprah");
            hometownLocation.setLatitude(lat);
            hometownLocation.setLongitude(lng);
        }
        return hometownLocation;
    }

    /**
     * Logged in, the hometown goes into the in-memory profile and the app's userInfo JSON, not to
     * preferences or the server. Logged out, it goes to preferences, where saveUserInfo later
     * finds it and uploads it.
     */
    public static void saveHomeTownInfo(String strHomeTownId, String strHomeTownName, double
            dHomeCityLat, double dHomeCityLng) {
        final GogoDroidApplication app = GogoDroidApplication.getApp();

        if (isLoggedIn()) {
            UserItem userItem = getUserItem();
            if (userItem != null) {
                userItem.setHometownInfo(strHomeTownId, strHomeTownName, dHomeCityLat, dHomeCityLng);
            }
            if (app.userInfo != null) {
                JsonUtils.putJSONString(app.userInfo, "hometown_id", strHomeTownId);
                JsonUtils.putJSONString(app.userInfo, "hometown_name", strHomeTownName);
                JsonUtils.putJSONDouble(app.userInfo, "hometown_lat", dHomeCityLat);
                JsonUtils.putJSONDouble(app.userInfo, "hometown_lng", dHomeCityLng);
            }
        } else {
            app.setStringPreference(PREF_HOMETOWN_ID, strHomeTownId);
            app.setStringPreference(PREF_HOMETOWN_NAME, strHomeTownName);
            // Coordinates are narrowed to float for storage, so they are read back with float
            // precision.
            app.setFloatPreference(PREF_HOMETOWN_LAT, (float) dHomeCityLat);
            app.setFloatPreference(PREF_HOMETOWN_LNG, (float) dHomeCityLng);
        }
    }


    ///// PRIVATE METHODS

    // used to cache User info from the server
    private static final String PREF_DISPLAY_NAME = "displayName";
    private static final String PREF_HOMETOWN_ID = "hometown_id";
    private static final String PREF_HOMETOWN_NAME = "hometown_name";
    private static final String PREF_HOMETOWN_LAT = "hometown_lat";
    private static final String PREF_HOMETOWN_LNG = "hometown_lng";

    private static final String TRIBE_SEPARATOR = ",";

    /**
     * Preference key for the comma-joined short names of tribes chosen while logged out.
     */
    static final String USER_TRIBE_LIST = "user_tribes";
    /**
     * Lazily filled cache of that preference as a list. Null means the next getTribePrefs call
     * re-reads preferences.
     */
    static List<String> sTribePrefs = null;

    private static List<String> getTribePrefs() {
        if (sTribePrefs == null) {
            String tribes = GogoDroidApplication.getApp().getStringPreference(USER_TRIBE_LIST);
            if (tribes == null) {
                sTribePrefs = new ArrayList<String>();
            } else {
                // split drops trailing empty strings, so a stored "a,b," written by saveTribePrefs
                // yields two entries.
                sTribePrefs = new ArrayList<String>(Arrays.asList(tribes.split(TRIBE_SEPARATOR)));
            }
        }
        return sTribePrefs;
    }

    private static void saveTribePrefs(final List<Tribe> tribes) {
        StringBuilder sb = new StringBuilder();
        for (Tribe tribe : tribes) {
            if (tribe.isMember()) {
                sb.append(tribe.getShortName()).append(TRIBE_SEPARATOR);
            }
        }
        GogoDroidApplication.getApp().setStringPreference(USER_TRIBE_LIST, sb.toString());
        // Clearing the cache makes the next getTribePrefs call re-read the string just written.
        sTribePrefs = null;
    }

    // Avoid null pointers. Generate an empty UserItem if somehow the server didn't send
    // back any info
    private static void secureUserItem() {
        // Parses userInfo when it is present. Otherwise it installs an empty UserItem, so callers
        // such as isAdminUser and getHomeTownId can dereference the result without a null check.
        if (sUserItem == null) {
            if (GogoDroidApplication.getApp().userInfo != null) {
                sUserItem = GsonManager.getGson().fromJson(GogoDroidApplication.getApp().userInfo
                                                                                .toString(), UserItem.class);
                sUserDataLoaded = true;
            } else {
                sUserDataLoaded = false;
                sUserItem = new UserItem();
            }
        }
    }
}
