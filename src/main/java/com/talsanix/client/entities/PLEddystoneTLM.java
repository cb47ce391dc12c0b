/*
 * Holds one Eddystone telemetry reading (advertisement count, battery voltage, temperature,
 * elapsed time, version, rssi and mac) and converts it to and from the JSON layout used by
 * PLBeaconAbstract. For masking, its identity is the mac address, while equality compares the
 * telemetry values themselves. It builds no scan filter.
 */
package com.talsanix.client.entities;

import android.bluetooth.le.ScanFilter;
import android.os.Parcel;

import com.talsanix.utils.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PLEddystoneTLM extends PLBeaconAbstract {

    public static final String beaconType = TYPE_NAME_EDDYSTONE_TLM;

    public long advertisement_count;
    public int battery_voltage;
    public float temperature;
    public long elapsed_time;
    public int tlm_version;
    public int rssi;

    public PLEddystoneTLM(long advertisement_count, int battery_voltage, float temperature, long elapsed_time, int tlm_version, int rssi, String macaddress) {
        this.advertisement_count = advertisement_count;
        this.battery_voltage = battery_voltage;
        this.temperature = temperature;
        this.elapsed_time = elapsed_time;
        this.tlm_version = tlm_version;
        this.rssi = rssi;
        this.macaddress = macaddress;
    }

    /**
     * Reads the fields in a fixed order: long, int, float, long, int, int, String. Whatever wrote
     * the Parcel must have written them in exactly this order.
     */
    protected PLEddystoneTLM(Parcel in) {
        advertisement_count = in.readLong();
        battery_voltage = in.readInt();
        temperature = in.readFloat();
        elapsed_time = in.readLong();
        tlm_version = in.readInt();
        rssi = in.readInt();
        macaddress = in.readString();
    }

    public PLEddystoneTLM(JSONObject jsonObject) {

        // All fields come from the nested "beacon" object. If that key is missing, optJSONObject
        // returns null and the reads below throw NullPointerException.
        JSONObject innerObj = jsonObject.optJSONObject(FIELD_NAME_BEACON_INNER_JSON);

        this.advertisement_count = innerObj.optLong("advertisement_count");
        this.battery_voltage = innerObj.optInt("battery_voltage");
        // JsonHelper.getFloat is passed 0.0f as its default argument.
        this.temperature = JsonHelper.getFloat(innerObj, "temperature", Float.valueOf(0.0f));
        this.elapsed_time = innerObj.optLong("elapsed_time");
        this.tlm_version = innerObj.optInt("tlm_version");
        this.rssi = innerObj.optInt("rssi");
        this.macaddress = innerObj.optString("macaddress");
    }

    /**
     * rssi and mac address are not compared, so two readings with the same telemetry values count
     * as equal even when they come from different devices.
     */
    public boolean equals(PLEddystoneTLM other) {
        return this.advertisement_count == other.advertisement_count &&
                this.battery_voltage == other.battery_voltage &&
                this.temperature == other.temperature &&
                this.elapsed_time == other.elapsed_time &&
                this.tlm_version == other.tlm_version;
    }

    @Override
    public boolean equalsByType(PLBeaconAbstract other) {
        return equals((PLEddystoneTLM) other);
    }

    @Override
    public String getBeaconType() {
        return TYPE_NAME_EDDYSTONE_TLM;
    }

    @Override
    public String getId() {
        // This type has no namespace or uuid field, so the mac address serves as the id and
        // masking compares mac addresses.
        return getMacaddress();
    }

    @Override
    public JSONObject getJSONObjCompact() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("advertisement_count", advertisement_count);
        jsonObj.put("battery_voltage", battery_voltage);
        jsonObj.put("temperature", temperature);
        jsonObj.put("elapsed_time", elapsed_time);
        jsonObj.put("tlm_version", tlm_version);
        jsonObj.put("rssi", rssi);
        jsonObj.put("macaddress", macaddress);
        return jsonObj;
    }

    @Override
    public boolean maskedByWithType(PLBeaconAbstract other) {
        return getId().equals(other.getId());
    }

    @Override
    public ScanFilter getScanFilter() {
        // Returns null, so no hardware scan filter is built for this type.
        return null;
    }

}
