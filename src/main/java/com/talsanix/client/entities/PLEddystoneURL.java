/*
 * Holds one Eddystone URL beacon (URL, tx power, rssi and mac) and converts it to and from the
 * JSON layout used by PLBeaconAbstract; the URL itself serves as its id.
 */
package com.talsanix.client.entities;

import android.bluetooth.le.ScanFilter;
import android.os.Parcel;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class PLEddystoneURL extends PLBeaconAbstract{

    public static final String beaconType = TYPE_NAME_EDDYSTONE_URL;

    public String URL;
    public int txpower;
    public int rssi;

    /**
     * Reads String, int, int, String in this order, and whatever wrote the Parcel must match it.
     */
    protected PLEddystoneURL(Parcel in) {
        URL = in.readString();
        txpower = in.readInt();
        rssi = in.readInt();
        macaddress = in.readString();
    }

    public PLEddystoneURL(String URL, int txpower, int rssi, String macaddress) {
        this.URL = URL;
        this.txpower = txpower;
        this.rssi = rssi;
        this.macaddress = macaddress;
    }

    public PLEddystoneURL(JSONObject jsonObject) {
        JSONObject innerObj = jsonObject.optJSONObject(FIELD_NAME_BEACON_INNER_JSON);
        // The key is the upper-case "URL", which matches the key getJSONObjCompact writes.
        this.URL = innerObj.optString("URL");
        this.txpower = innerObj.optInt("txpower");
        this.rssi = innerObj.optInt("rssi");
        this.macaddress = innerObj.optString("macaddress");
    }

    public boolean equals(PLEddystoneURL other) {
        // tx power counts toward equality but rssi and mac do not; the call throws
        // NullPointerException if this URL is null.
        return this.URL.equals(other.URL) && this.txpower == other.txpower;
    }

    @Override
    public boolean equalsByType(PLBeaconAbstract other) {
        return equals((PLEddystoneURL) other);
    }

    @NonNull
    @Override
    public String getBeaconType() {
        return TYPE_NAME_EDDYSTONE_URL;
    }

    @Override
    public String getId() {
        return URL;
    }

    @Override
    public JSONObject getJSONObjCompact() throws JSONException {
        // The mac address is left out here; getJSONObj adds it to the inner object, where the JSON
        // constructor reads it back.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("URL",URL);
        jsonObj.put("txpower",txpower);
        jsonObj.put("rssi",rssi);
        return jsonObj;
    }

    @Override
    public boolean maskedByWithType(PLBeaconAbstract other) {
        return getId().equals(other.getId());
    }

    @Override
    public ScanFilter getScanFilter() {
        // Returns null, so no scan filter is built for this type.
        return null;
    }


}
