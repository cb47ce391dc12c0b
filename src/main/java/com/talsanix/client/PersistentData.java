/*
 * Stores SDK settings, tokens, ids and monitor serial counters in two places at once. Every put
 * and remove goes first to TrayDataStore, a device-scoped preference store, and then to the
 * "ServicePreferences" SharedPreferences file. Every typed get tries TrayDataStore first; on a
 * miss or an error it reads SharedPreferences and copies that result back into TrayDataStore.
 * Per-key static helpers sit on top of these primitives. The singleton, built once through
 * getInstance, sets up endpoints, pushes the stored app key into the request layer, loads serial
 * counters into static maps and stamps the SDK version when it changed.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.client.entities.SDK_STATE;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PersistentData {
    /**
     * In-memory serial counters keyed by monitor handler name. loadSerialNumbers and getSerialNum
     * fill it, and increaseRunningMonitorSerialNum increments it. Being public and static, it is
     * shared process-wide, not per instance.
     */
    public static Map<String, Integer> serialNumbers = new HashMap<String, Integer>();

    /**
     * Counters keyed by MonitorType. Only loadSerialNumbers writes this map, so it holds the
     * values read when the singleton was built.
     */
    private static Map<MonitorType, Integer> serialsByType = new HashMap<MonitorType, Integer>();
    private static PersistentData instance = null;
    /**
     * Holds the application context rather than the caller's, so the long-lived singleton does not
     * pin an Activity or Service.
     */
    private Context context;

    /**
     * Lazy, synchronized creation. Only the first caller's context is used; later calls return the
     * same object and ignore their argument.
     */
    public static synchronized PersistentData getInstance(Context context) {

        if(instance == null) {
            PlacerLogger.d("PersistentData: getPersistentData: Creating persistent data object");
            instance = new PersistentData(context);
        }

        return instance;
    }

    private PersistentData(Context context) {
        this.context = context.getApplicationContext();
        // Loading endpoints, the app key and serials comes before the version check. The stamp
        // only records the current SDK version and does not affect what was loaded.
        loadValuesFromPrefs();

        // With no stamp stored, the lookup returns "0", which never matches the built-in version,
        // so a first launch always stamps.
        final String lastInstalledSdkVersion = getLastInstalledSdkVersion();
        if(!"2.7.6.89".equals(lastInstalledSdkVersion)) {
            stampVersion();
        }
    }


    /**
     * Returns -1 when no successful report has been recorded yet.
     */
    public static long getLastSuccessfulReportTime(Context context) {
        long ret = -1;
        ret = getLong(context, "last_success_report_time", -1);
        return ret;
    }


    public static void setLastSuccessfulReportTime(Context context, long timeStamp) {
        PlacerLogger.d("PersistentData: setLastSuccessfulReportTimeToServer: reportTimeInMillis: "
            + timeStamp);
        putLong(context, "last_success_report_time", timeStamp);
    }

    public static void setSdkState(Context context, SDK_STATE state) {

        // Only the ordinal is persisted, so reordering or inserting SDK_STATE constants would
        // change what previously stored numbers decode to.
        putInt(context, "sdk_state", state.ordinal());
    }


    public static void setApiServerBaseUrl(Context context, String url) {

        putString(context, "server_base_url", url);
        PlacerLogger.d("PersistentData: setApiServerBaseUrl: serverBaseUrl - " + url);
    }


    /**
     * Dual write. A missing TrayDataStore, an exception or a false result is only logged, and
     * SharedPreferences is written regardless. The method returns nothing, so callers cannot tell
     * whether either store succeeded.
     */
    public static void putInt(Context context, String key, int value) {
        boolean res = false;
        TrayDataStore trayData = TrayDataStore.getInstance(context);
        if(null != trayData) {
            try {
                res = trayData.put(key, value);
            }
            catch(Exception e) {
                PlacerLogger.e("PersistentData: putPref(int) in tray data: commit failed. key - " + key
                    + ", error -  " + e);
            }
        }
        // res is still false when the store was null or threw, so this logs in those cases as well
        // as on an explicit failure.
        if(!res) {
            PlacerLogger.e("PersistentData: putPref(int) in tray data: commit failed. key - " + key + ", value - " + value);
        }

        final SharedPreferences prefs = context.getSharedPreferences(
            "ServicePreferences", PlacerConstants.SHARED_PREF_OPEN_MODE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // commit writes synchronously and reports success, unlike apply, which is why its result
        // can be checked here.
        res = editor.commit();
        if(!res) {
            PlacerLogger.e("PersistentData: putPref(int) in shared preferences: commit failed. key - " + key + ", value - " + value);
        }
    }


    /**
     * Same two-store write as putInt, for long values such as timestamps.
     */
    public static void putLong(Context context, String key, long value) {
        boolean res = false;
        TrayDataStore trayData = TrayDataStore.getInstance(context);
        if(null != trayData) {
            try {
                res = trayData.put(key, value);
            }
            catch(Exception e) {
                PlacerLogger.e("PersistentData: putPref(long) in tray data: commit failed. key - " + key
                    + ", error -  " + e);
            }
        }
        if(!res) {
            PlacerLogger.e("PersistentData: putPref(long) in tray data: commit failed. key - " + key + ", value - " + value);
        }

        final SharedPreferences prefs = context.getSharedPreferences(
            "ServicePreferences", PlacerConstants.SHARED_PREF_OPEN_MODE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        res = editor.commit();
        if(!res) {
            PlacerLogger.e("PersistentData: putPref(long) in shared preferences: commit failed. key - " + key + ", value - " + value);
        }
    }

    /**
     * Same two-store write as putInt, for strings. A null value is passed through to both stores
     * unchanged.
     */
    public static void putString(Context context, String key, String value) {
        boolean res = false;
        TrayDataStore trayData = TrayDataStore.getInstance(context);
        if(null != trayData) {
            try {
                res = trayData.put(key, value);
            }
            catch(Exception e) {
                PlacerLogger.e("PersistentData:  putPref(String) in tray data: commit failed. key - " + key
                    + ", error -  " + e);
            }
        }
        if(!res) {
            PlacerLogger.e("PersistentData: putPref(String) in tray data: commit failed. key - " + key + ", value - " + value);
        }

        final SharedPreferences prefs = context.getSharedPreferences(
            "ServicePreferences", PlacerConstants.SHARED_PREF_OPEN_MODE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        res = editor.commit();
        if(!res) {
            PlacerLogger.e("PersistentData: putPref(String) in shared preferences: commit failed. key - " + key + ", value - " + value);
        }
    }

    /**
     * Same two-store write as putInt, for boolean flags.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        boolean res = false;
        TrayDataStore trayData = TrayDataStore.getInstance(context);
        if(null != trayData) {
            try {
                res = trayData.put(key, value);
            }
            catch(Exception e) {
                PlacerLogger.e("PersistentData: putPref(boolean) in tray data: commit failed. key - " + key
                    + ", error -  " + e);
            }
        }
        if(!res) {
            PlacerLogger.e("PersistentData: putPref(boolean) in tray data: commit failed. key - " + key + ", value - " + value);
        }

        final SharedPreferences prefs = context.getSharedPreferences(
            "ServicePreferences", PlacerConstants.SHARED_PREF_OPEN_MODE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        res = editor.commit();
        if(!res) {
            PlacerLogger.e("PersistentData: putPref(boolean) in shared preferences: commit failed. key - " + key + ", value - " + value);
        }
    }

    /**
     * Merges rather than replaces. It reads the stored map, overlays the incoming entries that
     * have a non-null key and value, and writes the whole map back as one JSON string. For
     * example, stored {"a":"1"} plus incoming {"a":"2","b":null,"app_user_id":"u7"} becomes
     * {"a":"2","app_user_id":"u7"}, and user_id becomes "u7". A null map returns at once; an empty
     * map only logs and writes nothing.
     */
    public static void setUserInfo(Context context, Map<String, String> userInfoMap) {
        if(userInfoMap == null) {
            PlacerLogger.w("PersistentData: setUserInfo: userInfoMap is null");
            return;
        }

        Set<Map.Entry<String, String>> incomingValues = userInfoMap.entrySet();
        if(incomingValues.isEmpty()) {
            PlacerLogger.w("PersistentData: setUserInfo: userInfoMap is empty");
        }
        else {
            // Null here means nothing stored yet or unparseable JSON; either way the merge starts
            // from an empty map.
            Map<String, String> currentUserInfoMap = PersistentData.getUserInfo(context);
            if(currentUserInfoMap == null) {
                PlacerLogger.i("PersistentData: setUserInfo: currentUserInfoMap is null");
                currentUserInfoMap = new HashMap<String, String>();
            }

            for(Map.Entry<String, String> entry: incomingValues) {
                final String key = entry.getKey();
                if(key == null) {
                    PlacerLogger.w("PersistentData: setUserInfo: userInfoMap contained null key");
                    continue;
                }
                final String value = entry.getValue();
                if(value == null) {
                    PlacerLogger.w("PersistentData: setUserInfo: userInfoMap contained null value");
                    continue;
                }

                currentUserInfoMap.put(key, value);
                // The match ignores case, so "APP_USER_ID" also updates user_id, while the map
                // keeps the key's original spelling.
                if(key.equalsIgnoreCase("app_user_id")) {
                    //mirror the app user id on the user id key as well
                    if(!value.equals(PersistentData.getUserId(context))) {
                        PersistentData.setUserId(context, value);
                    }
                }
            }

            final JSONObject json = new JSONObject(currentUserInfoMap);
            if(json != null) {
                String jsonString = json.toString();
                putString(context, "user_info_map", jsonString);
                PlacerLogger.d("PersistentData: setUserInfo: successfully updated user info. New values are - "
                    + jsonString);
            }
        }
    }

    public static void setPrintLogs(Context context, boolean flag) {
        putBoolean(context, "print_logs", flag);
    }

    /**
     * ItemNotFoundException means TrayDataStore lacks the key and is silently ignored; any other
     * exception is logged. Both cases fall back to SharedPreferences. If TrayDataStore holds the
     * key, SharedPreferences is never consulted.
     */
    public static int getInt(Context context, String key, int defValue) {
        boolean found = false;
        int ret = defValue;

        final TrayDataStore trayData = TrayDataStore.getInstance(context);
        if(null != trayData) {
            try {
                ret = trayData.getInt(key);
                // found is set only when getInt returned without throwing, so any exception leaves
                // ret at defValue for the fallback.
                found = true;
            } catch (com.talsanix.library.tray.core.ItemNotFoundException notFoundException) {
                //do nothing
            }
            catch(Exception e) {
                PlacerLogger.e("PersistentData: getInt: TrayData failed. key - " + key + ", error -  " + e);
            }
        }

        if(!found) {
            //try with service prefs
            final SharedPreferences prefs = context.getSharedPreferences(
                    "ServicePreferences", PlacerConstants.SHARED_PREF_OPEN_MODE);
            // Returns defValue when SharedPreferences also lacks the key. That value, default
            // included, is then copied into TrayDataStore, so later calls find the key there and
            // skip this branch.
            ret = prefs.getInt(key, defValue);
            PlacerLogger.d("PersistentData: getInt: TrayData Missed key - " + key + " with ret value - " + ret);

            //store the value to Tray if the tray data store is available
            if(null != trayData) {
                try {
                    trayData.put(key, ret);
                }
                catch(Exception e) {
                    PlacerLogger.e("PersistentData: getInt: TrayData failed to persist the value. key - " + key
                        + ", error -  " + e);
                }
            }
        }

        return ret;
    }


    /**
     * Same tray-first lookup with SharedPreferences fallback and write-back as getInt, for long
     * values.
     */
    public static long getLong(Context context, String key, long defValue) {
        boolean found = false;
        long ret = defValue;

        final TrayDataStore trayData = TrayDataStore.getInstance(context);
        if(null != trayData) {
            try {
                ret = trayData.getLong(key);
                found = true;
            } catch (com.talsanix.library.tray.core.ItemNotFoundException notFoundException) {
                //do nothing
            }
            catch(Exception e) {
                PlacerLogger.e("PersistentData: getLong: TrayData failed. key - " + key + ", error -  " + e);
            }
        }

        if(!found) {
            //try with service prefs
            final SharedPreferences prefs = context.getSharedPreferences(
                    "ServicePreferences", PlacerConstants.SHARED_PREF_OPEN_MODE);
            ret = prefs.getLong(key, defValue);
            PlacerLogger.d("PersistentData: getLong: TrayData Missed key - " + key + " with ret value - " + ret);

            //store the value to Tray if the tray data store is available
            if(null != trayData) {
                try {
                    trayData.put(key, ret);
                }
                catch(Exception e) {
                    PlacerLogger.e("PersistentData: getLong: TrayData failed to persist the value. key - " + key
                        + ", error -  " + e);
                }
            }
        }

        return ret;
    }


    /**
     * Same tray-first lookup with SharedPreferences fallback and write-back as getInt, for
     * strings. Callers often pass null as the default to detect an unset key.
     */
    public static String getString(Context context, String key, String defValue) {
        boolean found = false;
        String ret = defValue;

        final TrayDataStore trayData = TrayDataStore.getInstance(context);
        if(null != trayData) {
            try {
                ret = trayData.getString(key);
                found = true;
            } catch (com.talsanix.library.tray.core.ItemNotFoundException notFoundException) {
                //do nothing
            }
            catch(Exception e) {
                PlacerLogger.e("PersistentData: getPrefString: TrayData failed. key - " + key + ", error -  " + e);
            }
        }

        if(!found) {
            //try with service prefs
            final SharedPreferences prefs = context.getSharedPreferences(
                    "ServicePreferences", PlacerConstants.SHARED_PREF_OPEN_MODE);
            ret = prefs.getString(key, defValue);
            PlacerLogger.d("PersistentData: getPrefString: TrayData Missed key - " + key + " with ret value - " + ret);

            //store the value to Tray if the tray data store is available
            if(null != trayData) {
                try {
                    trayData.put(key, ret);
                }
                catch(Exception e) {
                    PlacerLogger.e("PersistentData: getPrefString: TrayData failed to persist the value. key - " + key
                        + ", error - " + e);
                }
            }
        }

        return ret;
    }

    // Load all serial numbers of monitors and save their current value in the memory 
    private void loadSerialNumbers() {
        // Types without a handler are skipped. Each counter is stored under "serial_for_" plus the
        // handler name and defaults to 0, so a fresh install starts every monitor at 0.
        for (MonitorType type : MonitorType.values()) {
            if (type.getHandler() == null)
                continue;

            int retSerialNumbers = (int) getInt(context, "serial_for_" + type.getHandler().getName(), 0);
            // Both maps receive the same value: one keyed by name for the increment path, one
            // keyed by type for getCurrentSerial.
            serialNumbers.put(type.getHandler().getName(), retSerialNumbers);
            serialsByType.put(type, retSerialNumbers);
        }
    }

    public static void setLastFlushLogsToServer(Context context, long timeInMillis) {
        PlacerLogger.d("PersistentData: setLastFlushLogsToServer: reportTimeInMillis - " + timeInMillis);
        // Read back by getLastFlushLogsToServer, which returns -1 until this has been called.
        putLong(context, "last_flush_logs_to_server", timeInMillis);
    }


    /**
     * Null keys are rejected before any write. Otherwise the key is persisted and pushed into
     * PlacerObjectRequest, so the request layer uses it right away instead of waiting for the next
     * loadValuesFromPrefs.
     */
    public static void setApplicationKey(Context context, String appKey) {
        if(appKey == null) {
            PlacerLogger.e("PersistentData: setApplicationKey: trying to set to null!");
            return;
        }
        PlacerLogger.d("PlacerSDK", "PersistentData: setApplicationKey: mApplicationKey - "
            + appKey);

        putString(context, "application_key", appKey);
        PlacerObjectRequest.setAppkey(appKey);
    }



    public static void setFirstRun(Context context, boolean flag) {
        putBoolean(context, "is_first_run", flag);
    }


    /**
     * Same tray-first lookup with SharedPreferences fallback and write-back as getInt, for
     * booleans.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        boolean found = false;
        boolean ret = defValue;

        final TrayDataStore trayData = TrayDataStore.getInstance(context);
        if(null != trayData) {
            try {
                ret = trayData.getBoolean(key);
                found = true;
            } catch (com.talsanix.library.tray.core.ItemNotFoundException notFoundException) {
                //do nothing
            }
            catch(Exception e) {
                PlacerLogger.e("PersistentData: getBoolean: TrayData failed. key - " + key + ", error -  " + e);
            }
        }

        if(!found) {
            //try with service prefs
            final SharedPreferences prefs = context.getSharedPreferences(
                    "ServicePreferences", PlacerConstants.SHARED_PREF_OPEN_MODE);
            ret = prefs.getBoolean(key, defValue);
            PlacerLogger.d("PersistentData: getBoolean: TrayData Missed key - " + key + " with ret value - " + ret);

            //store the value to Tray if the tray data store is available
            if(null != trayData) {
                try {
                    trayData.put(key, ret);
                }
                catch(Exception e) {
                    PlacerLogger.e("PersistentData: getBoolean: TrayData failed to persist the value. key - " + key
                        + ", error -  " + e);
                }
            }
        }

        return ret;
    }

    public static long getLastFlushLogsToServer(Context context) {
        long ret = -1;
        // -1 signals that logs were never flushed.
        ret = getLong(context, "last_flush_logs_to_server", -1);
        return ret;
    }

    private String getLastInstalledSdkVersion() {
        // "0" is the default for a store that was never stamped; see the constructor check.
        return getString(context, "last_installed_sdk_version", "0");
    }


    /**
     * Synchronized on the class together with getLastNonReportedStaticModeEntry, so a read and a
     * write through these two methods do not interleave.
     */
    public static synchronized void setLastNonReportedStaticModeEntry(Context context, long value) {

        PlacerLogger.d("PersistentData: setLastNonReportedStaticModeEntry: value - " + value);
        putLong(context, "last_not_reported_enter_static", value);
    }

    public static void setAccessToken(Context context, String token) {
        // The log shows only whether a token is present, never the token itself.
        PlacerLogger.d("PersistentData: setAccessToken: token - " + (token == null ? "null" : "<set>"));
        // The in-memory request token is updated before storage, so requests made during the
        // writes already use the new value.
        PlacerObjectRequest.setAccessToken(token);

        // A null token clears both the token and its timestamp from both stores. After that,
        // getAccessToken returns null and getAccessTokenTimestamp returns 0.
        if(token == null) {
            removePref(context, "access_token");
            removePref(context, "access_token_ts");
        } else {
            putString(context, "access_token", token);
            // The timestamp is wall-clock milliseconds at the moment of saving, for callers that
            // judge the token's age.
            putLong(context, "access_token_ts", System.currentTimeMillis());
        }
    }


    public static void setLocationDiscarded(Context context, boolean flag) {
        putBoolean(context, "last_location_discarded", flag);
    }

    @Nullable
    public static String getServerBaseUrl(Context context) {
        // Returns null when no base URL has been set.
        return getString(context, "server_base_url", null);
    }


    /**
     * Records the built-in SDK version, so the constructor check passes on later launches until
     * the SDK version changes.
     */
    private void stampVersion() {
        PlacerLogger.d("PersistentData: stampVersion: new SDK version - 2.7.6.89");
        putString(context, "last_installed_sdk_version", "2.7.6.89");
    }

    public static void setPrivateKey(Context context, String key) {
        // The log masks the key's value and shows only whether one was given.
        PlacerLogger.d("PersistentData: setPrivateKey: key - " + (key == null ? "null" : "<set>"));
        putString(context, "private_key", key);
    }

    @Nullable
    public static String getApplicationKey(Context context) {
        // Returns null when no key was set. setApplicationKey refuses null, so this is the only
        // way to observe "unset".
        return getString(context, "application_key", null);
    }

    public static void setUserId(Context context, String userId) {
        putString(context, "user_id", userId);
    }

    @Nullable
    public static String getAccessToken(Context context) {
        return getString(context, "access_token", null);
    }


    public static void saveUdid(Context context, String udid) {
        PlacerLogger.d("PersistentData: saveUDID: device udid - " + udid);
        // The request layer gets the id before it is persisted, so it applies to the current
        // process even if the writes fail.
        PlacerObjectRequest.setUdid(udid);
        putString(context, "device_id", udid);
    }

    public static long getAccessTokenTimestamp(Context context) {
        // Returns 0 when no token was saved or after setAccessToken(null) removed the stamp.
        return getLong(context, "access_token_ts", 0);
    }

    /**
     * Removes the key from both stores in the same order as the put methods. A tray failure is
     * logged and the SharedPreferences removal still runs.
     */
    public static void removePref(Context context, String key) {
        boolean res = false;
        TrayDataStore trayData = TrayDataStore.getInstance(context);
        if(null != trayData) {
            try {
                res = trayData.remove(key);
            }
            catch(Exception e) {
                PlacerLogger.e("PersistentData:  removePref from tray data: commit failed. key - " + key
                    + ", error -  " + e);
            }
        }
        if(!res) {
            PlacerLogger.e("PersistentData: removePref from tray data: commit failed. key - " + key );
        }
        final SharedPreferences prefs = context.getSharedPreferences(
            "ServicePreferences", PlacerConstants.SHARED_PREF_OPEN_MODE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        res = editor.commit();
        if(!res) {
            PlacerLogger.e("PersistentData: removePref from shared preferences: commit failed. key - " + key);
        }
    }


    @Nullable
    public static String getPrivateKey(Context context) {
        return getString(context, "private_key", null);
    }


    public static void setRemoteConfigBaseUrl(Context context, String serverUrl) {
        PlacerLogger.d("PersistentData: setRemoteConfigBaseUrl: serverUrl - " + serverUrl);
        putString(context, "config_server_base_url", serverUrl);
    }

    @Nullable
    public static String getUserId(Context context) {
        return getString(context, "user_id", null);
    }

    public static void setLoggerHostname(Context context, String loggerServerHostname) {
        PlacerLogger.d("PersistentData: setLoggerHostname: hostname - " + loggerServerHostname);
        putString(context, "logger_server_hostname", loggerServerHostname);
    }

    /**
     * Returns null when nothing is stored or the stored text is not valid JSON; otherwise returns
     * a new map with each readable key. Keys whose value cannot be fetched as a string are logged
     * and skipped, so the result can be smaller than the stored object.
     */
    @Nullable
    public static Map<String, String> getUserInfo(Context context) {
        Map<String, String> ret = null;
        String jsonStr = getString(context, "user_info_map", null);
        if(jsonStr == null) {
            PlacerLogger.w("PersistentData: getUserInfo: stored value was null");
        }
        else {
            JSONObject json = null;
            try {
                json = new JSONObject(jsonStr);
            } catch (JSONException e) {
                PlacerLogger.w("PersistentData: getUserInfo: failed to create JSONObject - "
                    + e.getMessage());
            }
            if(json != null) {

                ret = new HashMap<String, String>();
                // json.keys() iterates over the top-level names only, so nested objects come back
                // as their string form, if at all.
                Iterator<String> iter = json.keys();
                while(iter.hasNext()) {
                    String key = iter.next();
                    try {
                        String value = json.getString(key);
                        if(key == null || value == null) {
                            PlacerLogger.w("PersistentData: getUserInfo: failed to add value - " + value +
                                ", for key - " + key);
                        }
                        else {
                            ret.put(key, value);
                        }
                    } catch (JSONException e) {
                        PlacerLogger.w("PersistentData: getUserInfo: failed to fetch value for key - "
                            + key + ". exception - " + e.getMessage());
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Builds an id by SHA-1 hashing the Android id joined with the current time in milliseconds.
     * For example, "abc" + "12345" hashes "abc12345" to 40 hex characters. It is saved only when
     * hashing succeeds. If the algorithm or encoding is unavailable, the raw concatenation is
     * returned unsaved.
     */
    public static String generateUdid(Context context) {
        final String concat = PlatformUtils.getAndroidId(context) + Long.toString(System.currentTimeMillis());
        String udid = concat;
        try {
            udid = Sha1Hasher.sha1Hex(concat);
            saveUdid(context, udid);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return udid;
    }

    public static String getOrCreateDeviceId(Context context) {
        // readDeviceId also pushes a found id into PlacerObjectRequest, so an existing id reaches
        // the request layer on this path too.
        String deviceId = PersistentData.readDeviceId(context);

        // Both null and "" count as missing and trigger a new id.
        if(TextUtils.isEmpty(deviceId)) {
            deviceId = PersistentData.generateUdid(context);
            // Saves again after generateUdid. This also persists the raw fallback string when
            // hashing failed inside generateUdid, which does not save in that case.
            PersistentData.saveUdid(context, deviceId);
        }
        return deviceId;
    }

    public static String readDeviceId(Context context) {
        // A null context yields null without touching storage, so a null return means either no
        // context or no stored id.
        String deviceId = (null == context) ? null : PersistentData.getString(context, "device_id", null);
        if(null != deviceId) {
            PlacerObjectRequest.setUdid(deviceId);
        }
        PlacerLogger.d("PersistentData: readDeviceId: ret - " + deviceId);
        return deviceId;
    }

    public static void clearDeviceId(Context context) {
        // After this, getOrCreateDeviceId will generate and store a new id on its next call.
        PersistentData.removePref(context, "device_id");
    }

    public static boolean getPrintLogs(Context context) {

        // Logging is off unless enabled explicitly.
        return getBoolean(context, "print_logs", false);
    }

    public static synchronized long getLastNonReportedStaticModeEntry(Context context) {
        // -1 means no pending static-mode entry is recorded.
        return getLong(context, "last_not_reported_enter_static", -1);
    }


    public static boolean isFirstRun(Context context) {

        // Defaults to true, so every run counts as first until setFirstRun(false) is stored.
        return getBoolean(context, "is_first_run", true);
    }


    public static boolean isLocationDiscarded(Context context) {
        // Defaults to true when nothing has been recorded.
        return getBoolean(context, "last_location_discarded", true);
    }

    /**
     * Method that changes the current state of the SDK to PAUSED.
     *
     * @param context application context
     */
    public static void setPaused(Context context) {
        setSdkState(context, SDK_STATE.PAUSED);
    }

    @Nullable
    public static String getLoggerHostname(Context context) {

        // Returns null when no logger host was stored.
        return getString(context, "logger_server_hostname", null);
    }

    /**
     * Public, so it can be called again to re-apply stored values. Endpoints.Init runs first,
     * ahead of the app key and serial reads.
     */
    public void loadValuesFromPrefs() {

        PlacerLogger.d("PersistentData: loadValuesFromPrefs: SDK_VERSION - 2.7.6.89");
        Endpoints.Init(context);

        String appKey = PersistentData.getString(context, "application_key", null);
        // Only a stored key is pushed, so an existing in-memory key is not overwritten with null.
        if(appKey != null) {
             PlacerObjectRequest.setAppkey(appKey);
        }

        loadSerialNumbers();
    }

    /**
     * Reads the type-keyed map filled at load time. The unboxing needs an entry for monitorType,
     * and only types with a handler receive one.
     */
    public synchronized int getCurrentSerial(MonitorType monitorType) {
        return serialsByType.get(monitorType);
    }

    /**
     * A cache hit returns the counter held for this handler name. On a miss, the value is read
     * from storage under "serial_for_<name>" (0 if absent) and cached in serialNumbers only.
     */
    public synchronized int getSerialNum(MonitorType monitorType) {
        int retSerial = 0;

        if (serialNumbers.containsKey(monitorType.getHandler().getName())) {
            retSerial = serialNumbers.get(monitorType.getHandler().getName());
        } else {
            retSerial = (int) getInt(context, "serial_for_" + monitorType.getHandler().getName(), 0);
            serialNumbers.put(monitorType.getHandler().getName(), retSerial);
        }

        return retSerial;
    }

    /**
     * Precondition: serialNumbers must already hold this handler's name, through loadSerialNumbers
     * or getSerialNum, because the value is unboxed. The counter is incremented in memory and
     * persisted; for example, a cached 4 becomes 5 in the map and in "serial_for_<name>".
     */
    public synchronized void increaseRunningMonitorSerialNum(MonitorType monitorType) {
        int retSerialNumbers = (int) serialNumbers.get(monitorType.getHandler().getName());
        retSerialNumbers++;
        serialNumbers.put(monitorType.getHandler().getName(), retSerialNumbers);
        putInt(context, "serial_for_" + monitorType.getHandler().getName(), retSerialNumbers);
        PlacerLogger.d("PlacerSDK", "PersistentData: increaseRunningMonitorSerialNum: Setting running (next) serial number for " + monitorType.getHandler().getName() + " - " + retSerialNumbers);
    }

    /**
     * Preference store named "ServicePreferences", version 1, kept in device storage. Its name
     * matches the SharedPreferences file that the fallbacks and onCreate read.
     */
    private static final class TrayDataStore extends com.talsanix.library.tray.TrayPreferences {

        private static volatile TrayDataStore instance = null;

        private TrayDataStore(@NonNull Context context) {

            super(context, "ServicePreferences", 1, com.talsanix.library.tray.core.TrayStorage.Type.DEVICE);
        }

        /**
         * Double-checked locking over the volatile field, so at most one store is built. If
         * construction throws, the error is logged, null is returned and the next call tries
         * again. Every caller treats null as "use SharedPreferences only".
         */
        @Nullable
        public static TrayDataStore getInstance(@NonNull Context context) {
            if(instance == null) {

                synchronized(TrayDataStore.class) {
                    if(instance == null) {
                        try {
                            PlacerLogger.d("PersistentData: getTrayData: Creating TrayData singleton object");
                            instance = new TrayDataStore(context);
                        } catch (Exception e) {
                            PlacerLogger.e("PersistentData: getTrayData: exception - " + e.getMessage());
                        }
                    }
                }
            }
            return instance;
        }


        /**
         * Populates the prefs store with the data kept in the service shared preferences.
         * @param oldVersion - int, initial version of the store
         */
        @Override
        protected void onCreate(int oldVersion) {
            super.onCreate(oldVersion);

            final SharedPreferences prefs =
                getContext().getSharedPreferences("ServicePreferences", PlacerConstants.SHARED_PREF_OPEN_MODE);
            Map<String, ?> allPrefs = prefs.getAll();

            //copy prefs into new array
            final ArrayList<PrefEntry> templist = new ArrayList<PrefEntry>(allPrefs.size());
            for(Map.Entry<String, ?> entry: allPrefs.entrySet()) {
                final Object value = entry.getValue();

                final String key = entry.getKey();

                // The same string serves as the source key and the target name, so imported items
                // keep their keys and the tray-first getters find them under the names callers
                // already use.
                PrefEntry newPref = new PrefEntry(getContext(), "ServicePreferences", key, key);
                templist.add(newPref);
            }
            // Every key found in ServicePreferences at this point is handed to migrate.
            PrefEntry[] newPrefs = templist.toArray(new PrefEntry[templist.size()]);

            migrate(newPrefs); //at the end, migrate the pref entries we got from SharedPrefs to TrayData
        }

        /**
         * Import descriptor for one SharedPreferences key. onPostMigrate is left empty, so this
         * class adds no step after an item is imported.
         */
        private final class PrefEntry extends com.talsanix.library.tray.core.SharedPreferencesImport {

            public PrefEntry(Context context, @NonNull String partitionName, @NonNull String key, @NonNull String name) {

                super(context, partitionName, key, name);
            }

            @Override
            public void onPostMigrate(com.talsanix.library.tray.core.TrayItem latestVersion) {
                // intentionally left empty
            }
        }
    }


}
