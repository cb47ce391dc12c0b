/*
 * Wraps one monitor reading with its type, timestamp and two serial numbers. toJson renders it as
 * a JSON object with type, time, serial, session_serial and value. If the session serial is still
 * UNDEFINED_SERIAL, toJson logs an error but builds the object anyway.
 */
package com.talsanix.client.entities;

import com.talsanix.client.PlacerException;
import com.talsanix.client.PlacerLogger;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorJsonEnvelope {

    private static SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    /**
     * Marks a serial not yet assigned. The short constructor sets both serials to it and leaves
     * the key null.
     */
    public static final int UNDEFINED_SERIAL = -1;

    private String mKey;

    private int mSessionSerial;
    private int mSerial;

    private long mTimestamp;
    private MonitorType mType;

    private JSONObject mValue;

    public MonitorJsonEnvelope(long timestamp, MonitorType type, JSONObject value) {
        this(timestamp, type, value, UNDEFINED_SERIAL, UNDEFINED_SERIAL, null);
    }

    /**
     * A null type throws PlacerException at once, since toJson reads the type name.
     */
    public MonitorJsonEnvelope(long timestamp, MonitorType type, JSONObject value, int sessionSerial, int serial, String mKey) {
        if (type == null) {
            throw new PlacerException("Cannot add a monitor without a type");
        }
        mTimestamp = timestamp;
        mType = type;
        mValue = value;
        mSessionSerial = sessionSerial;
        mSerial = serial;
        this.mKey = mKey;

        if (mType.getHandler() != null) {
            mType.getHandler().getName();
        }
    }

    /**
     * Returns the key passed to the full constructor, or null when the short constructor was used.
     */
    public String getInternalId() {
        return mKey;
    }

    public MonitorType getMonitorType() {
        return mType;
    }

    public int getSerialNumber() {
        return mSerial;
    }

    public int getSessionSerialNumber() {
        return mSessionSerial;
    }

    public long getTime() {
        return mTimestamp;
    }

    public JSONObject getValue() {
        return mValue;
    }

    public void setSerialNumber(int serialNumber) {
        mSerial = serialNumber;
    }

    public void setSessionSerialNumber(int sessionSerialNumber) {
        mSessionSerial = sessionSerialNumber;
    }

    public void setTime(long timestamp) {
        mTimestamp = timestamp;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        if(this.mSessionSerial == UNDEFINED_SERIAL) {
            PlacerLogger.e("ERROR ERROR ERROR ERROR ERROR - empty serial");
        }
        try {
            jo.put("type", mType.getName());
            // The millisecond timestamp is formatted with the shared pattern, giving text in the
            // default time zone with a numeric offset.
            jo.put("time", mDateFormatter.format(mTimestamp));
            jo.put("serial", mSerial);
            jo.put("session_serial", mSessionSerial);
            // In org.json, putting a null value removes the key, so a null value leaves the value
            // key absent.
            jo.put("value", mValue);
        } catch (JSONException e) {
            PlacerLogger.e("PlacerSDK", "Failed to create JSON envelope for monitor object");
            e.printStackTrace();
            // Any JSON error returns null instead of a partial envelope.
            jo = null;
        }
        return jo;
    }
}
