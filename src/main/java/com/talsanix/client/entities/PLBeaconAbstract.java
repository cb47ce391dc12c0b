/*
 * Base class for the beacon value types. Each subclass holds the fields of one beacon format, and
 * this class keeps the shared mac address, priority, first and last seen timestamps, and notify
 * and report flags. equalsTo and maskedBy first require both objects to have the same runtime
 * class and only then call the subclass hook, so subclasses can cast the argument without
 * checking. getJSONObj wraps the subclass's compact JSON under a "beacon" key next to the shared
 * fields, and fromJson reads that shape back, choosing the subclass from the "beacon_type" value.
 */
package com.talsanix.client.entities;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsanix.client.PlacerLogger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PLBeaconAbstract {

    public static final String VALUE_MONITORED_FOR_FIELD_SOURCE = "monitored";
    public static final String VALUE_RANGED_FOR_FIELD_SOURCE = "ranged";

    public static final String FIELD_NAME_REPORT_TO_SERVER = "report_to_server";
    public static final String FIELD_NAME_NOTIFY_CLIENT = "notify_client";
    public static final String FIELD_NAME_FIRST_SEEN_TS = "first_seen_ts";
    public static final String FIELD_NAME_LAST_SEEN_TS = "last_seen_ts";
    public static final String FIELD_NAME_BEACON_TYPE = "beacon_type";
    public static final String FIELD_NAME_BEACON_PURPOSE = "purpose";
    public static final String FIELD_NAME_PRIORITY = "priority";
    public static final String FIELD_NAME_SOURCE = "source";
    public static final String FIELD_NAME_MAC_ADDRESS = "macaddress";

    public static final String FIELD_NAME_BEACON_INNER_JSON = "beacon";

    public static final String TYPE_NAME_IBEACON = "ibeacon";
    public static final String TYPE_NAME_EDDYSTONE_URL = "eddystoneurl";
    public static final String TYPE_NAME_EDDYSTONE_UID = "eddystoneuid";
    public static final String TYPE_NAME_EDDYSTONE_TLM = "eddystonetlm";

    public String macaddress;
    /**
     * Stays -1 until setPriority is called; fromJson instead sets 999 when the JSON has no
     * priority.
     */
    private int mPriority = -1;
    private long mFirstSeen = 0;
    private long mLastSeen = 0;
    private boolean mNotifyClient;
    private boolean mReportToServer;

    public abstract boolean equalsByType(PLBeaconAbstract other);

    /**
     * The class check must come first, because each equalsByType casts its argument to its own
     * type and would throw ClassCastException on a different beacon kind.
     */
    public boolean equalsTo(@NonNull PLBeaconAbstract other) {
        if (!getClass().equals(other.getClass()))
            return false;
        else
            return equalsByType(other);
    }

    public abstract boolean maskedByWithType(PLBeaconAbstract other);
    public abstract JSONObject getJSONObjCompact() throws JSONException;
    public abstract String getId();
    public abstract String getBeaconType();

    @TargetApi(21)
    public abstract ScanFilter getScanFilter();

    /**
     * Uses the same class gate as equalsTo; maskedByWithType then decides whether other covers
     * this beacon, which for iBeacons allows a wildcard major or minor.
     */
    public boolean maskedBy(@NonNull PLBeaconAbstract other) {
        if (!getClass().equals(other.getClass()))
            return false;
        else
            return maskedByWithType(other);
    }

    /**
     * Puts the mac address into the inner object, so it is present even when a subclass's compact
     * form leaves it out. Priority is not written, so this JSON read back through fromJson gets
     * priority 999.
     */
    public JSONObject getJSONObj() throws JSONException {

        JSONObject jsonObjInner = getJSONObjCompact();
        jsonObjInner.put(FIELD_NAME_MAC_ADDRESS, macaddress);

        JSONObject jsonObj = new JSONObject();
        jsonObj.put(FIELD_NAME_BEACON_INNER_JSON, jsonObjInner);
        jsonObj.put(FIELD_NAME_REPORT_TO_SERVER, mReportToServer);
        jsonObj.put(FIELD_NAME_NOTIFY_CLIENT, mNotifyClient);
        jsonObj.put(FIELD_NAME_FIRST_SEEN_TS, mFirstSeen);
        jsonObj.put(FIELD_NAME_LAST_SEEN_TS, mLastSeen);

        jsonObj.put(FIELD_NAME_BEACON_TYPE, getBeaconType());
        return jsonObj;
    }

    public int getPriority() {
        return mPriority;
    }

    public String getMacaddress() {
        return macaddress;
    }

    /**
     * Splits val into two big-endian bytes: 300 gives 300/256 = 1 and 300 % 256 = 44, so the
     * result is {1, 44}. Only values from 0 to 65535 fit in the two bytes.
     */
    public static byte[] integerToByteArray(int val) {
        byte[] buffer = new byte[2];
        buffer[0] = (byte) (val/256);
        buffer[1] = (byte) (val % 256);
        return buffer;
    }

    /**
     * Drops the dashes, then turns each pair of hex digits into one byte, with the first digit
     * shifted left by 4; for example "1a" gives (1 << 4) + 10 = 26. A dashed 36-character UUID has
     * 32 hex digits and yields 16 bytes. After the dashes are removed the length must be even, or
     * charAt(i+1) runs past the end and throws.
     */
    public static byte[] StringUuidToByteArray(@NonNull String strUuid) {
        strUuid = strUuid.replace("-", "");
        int len = strUuid.length();
        byte[] data = new byte[len / 2];
        for(int i = 0; i < len; i+=2){
            data[i / 2] = (byte) ((Character.digit(strUuid.charAt(i), 16) << 4)
                    + Character.digit(strUuid.charAt(i+1), 16));
        }
        return data;
    }

    @Nullable
    public static PLBeaconAbstract fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            // optString returns an empty string for a missing key, and the isEmpty check treats
            // that the same as no type.
            String type = jsonObject.optString(FIELD_NAME_BEACON_TYPE);
            if (TextUtils.isEmpty(type)) {
                PlacerLogger.e("PLBeaconAbstract: fromJson: beacon type is missing");
                return null;
            } else {

                PLBeaconAbstract result = null;

                switch (type) {

                    case TYPE_NAME_IBEACON:
                        result = new PLiBeacon(jsonObject);
                        break;
                    case TYPE_NAME_EDDYSTONE_URL:
                        result = new PLEddystoneURL(jsonObject);
                        break;
                    case TYPE_NAME_EDDYSTONE_UID:
                        result = new PLEddystoneUID(jsonObject);
                        break;
                    case TYPE_NAME_EDDYSTONE_TLM:
                        result = new PLEddystoneTLM(jsonObject);
                        break;
                    default:
                        PlacerLogger.e("PLBeaconAbstract: fromJson: bad type - " + type + ", return null");
                        return null;
                }

                // The shared fields are read from the outer object, beside "beacon". Missing
                // booleans read as false, and missing timestamps read as -1 rather than the field
                // default of 0.
                result.setReportToServer(jsonObject.optBoolean(FIELD_NAME_REPORT_TO_SERVER));
                result.setNotifyClient(jsonObject.optBoolean(FIELD_NAME_NOTIFY_CLIENT));
                result.setFirstSeen(jsonObject.optLong(FIELD_NAME_FIRST_SEEN_TS, -1));
                result.setLastSeen(jsonObject.optLong(FIELD_NAME_LAST_SEEN_TS, -1));
                result.setPriority(jsonObject.optInt(FIELD_NAME_PRIORITY, 999));

                return result;
            }
        } else {
            PlacerLogger.e("PLBeaconAbstract: fromJson: jsonObject is null");
            return null;
        }
    }

    public boolean shouldNotifyClient() {
        return mNotifyClient;
    }

    public void setNotifyClient(boolean mNotifyClient) {
        this.mNotifyClient = mNotifyClient;
    }

    public boolean shouldReportToServer() {
        return mReportToServer;
    }

    public void setReportToServer(boolean mReportToServer) {
        this.mReportToServer = mReportToServer;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public long getFirstSeen() {
        return mFirstSeen;
    }

    public long getLastSeen() {
        return mLastSeen;
    }

    public void setFirstSeen(long firstSeen) {
        this.mFirstSeen = firstSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.mLastSeen = lastSeen;
    }

}
