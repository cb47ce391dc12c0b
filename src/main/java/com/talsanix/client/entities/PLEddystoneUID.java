/*
 * Holds one Eddystone UID beacon (namespace, instance id, tx power, rssi and mac) and converts it
 * to and from the JSON layout used by PLBeaconAbstract. Its id is the namespace and instance id
 * joined together.
 */
package com.talsanix.client.entities;

import android.bluetooth.le.ScanFilter;
import android.os.Parcel;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class PLEddystoneUID extends PLBeaconAbstract {

    public static final String beaconType = TYPE_NAME_EDDYSTONE_UID;

    public String namespace;
    public String instanceid;
    public int txpower;
    public int rssi;

    /**
     * Reads String, String, int, int, String in this order, and whatever wrote the Parcel must
     * match it.
     */
    protected PLEddystoneUID(Parcel in) {
        namespace = in.readString();
        instanceid = in.readString();
        txpower = in.readInt();
        rssi = in.readInt();
        macaddress = in.readString();
    }

    public PLEddystoneUID(String namespace, String instanceid, int txpower, int rssi, String macaddress) {
        this.namespace = namespace;
        this.instanceid = instanceid;
        this.txpower = txpower;
        this.rssi = rssi;
        this.macaddress = macaddress;
    }

    public PLEddystoneUID(JSONObject jsonObject) {

        // Requires the nested "beacon" object; without it innerObj is null and the reads below
        // throw.
        JSONObject innerObj = jsonObject.optJSONObject(FIELD_NAME_BEACON_INNER_JSON);

        this.namespace = innerObj.optString("namespace");
        this.instanceid = innerObj.optString("instanceid");
        this.txpower = innerObj.optInt("txpower");
        this.rssi = innerObj.optInt("rssi");
        this.macaddress = innerObj.optString("macaddress");
    }

    /**
     * tx power is part of equality, but rssi and mac are not. This namespace must be non-null, or
     * the call to equals throws.
     */
    public boolean equals(PLEddystoneUID other) {
        return this.namespace.equals(other.namespace) &&
            this.instanceid.equals(other.instanceid) &&
            this.txpower == other.txpower;
    }

    @Override
    public boolean equalsByType(PLBeaconAbstract other) {
        return equals((PLEddystoneUID) other);
    }

    @NonNull
    @Override
    public String getBeaconType() {
        return TYPE_NAME_EDDYSTONE_UID;
    }

    @Override
    public String getId() {
        // Joins the two strings with no separator: namespace "ab" and instance id "cd" give
        // "abcd".
        return namespace + instanceid;
    }

    @Override
    public JSONObject getJSONObjCompact() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("namespace", namespace);
        jsonObj.put("instanceid", instanceid);
        jsonObj.put("txpower", txpower);
        jsonObj.put("rssi", rssi);
        jsonObj.put("macaddress", macaddress);
        return jsonObj;
    }

    @Override
    public boolean maskedByWithType(PLBeaconAbstract other) {
        // Masking compares only the ids, so a difference in tx power does not matter here, unlike
        // in equals.
        return getId().equals(other.getId());
    }

    @Override
    public ScanFilter getScanFilter() {
        return null;
    }


}
