/*
 * Holds one iBeacon identity (uuid, major and minor) plus tx power, rssi and mac, and converts it
 * to and from the JSON layout used by PLBeaconAbstract. A major or minor of -1 or below acts as a
 * wildcard: maskedByWithType treats it as matching any value, and getScanFilter leaves its bytes
 * out of the filter mask. getScanFilter builds an Android BLE ScanFilter on manufacturer data, so
 * a scan reports only advertisements with this uuid and with the major and minor when they are
 * set.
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

public class PLiBeacon extends PLBeaconAbstract {

    /**
     * The manufacturer id passed to setManufacturerData in getScanFilter.
     */
    private static final int MANUFACTURER_ID = 76;

    public static final String FIELD_NAME_UUID = "uuid";
    public static final String FIELD_NAME_MAJOR = "major";
    public static final String FIELD_NAME_MINOR = "minor";
    public static final String FIELD_NAME_TXPOWER = "txpower";
    public static final String FIELD_NAME_RSSI = "rssi";

    public static final String beaconType = TYPE_NAME_IBEACON;

    public String uuid;
    public int major;
    public int minor;

    public int txpower;
    public int rssi;

    public PLiBeacon(String uuid, int major, int minor, int txpower, int rssi, String macaddress) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.txpower = txpower;
        this.macaddress = macaddress;
    }

    public PLiBeacon(JSONObject jsonObject) {

        JSONObject innerObj = jsonObject.optJSONObject(FIELD_NAME_BEACON_INNER_JSON);

        this.uuid = innerObj.optString(FIELD_NAME_UUID);
        // A missing major or minor becomes -1, which the rest of the class treats as matching any
        // value.
        this.major = innerObj.optInt(FIELD_NAME_MAJOR, -1);
        this.minor = innerObj.optInt(FIELD_NAME_MINOR, -1);
        this.txpower = innerObj.optInt(FIELD_NAME_TXPOWER);
        this.rssi = innerObj.optInt(FIELD_NAME_RSSI);
        this.macaddress = innerObj.optString(FIELD_NAME_MAC_ADDRESS);
    }

    public boolean equals(PLiBeacon other) {
        // Requires an exact match on uuid, major and minor, so a -1 only equals another -1; tx
        // power and rssi are ignored.
        return this.uuid.equals(other.uuid)
                && this.major == other.major
                && this.minor == other.minor;
    }

    @Override
    public boolean equalsByType(PLBeaconAbstract other) {
        return equals((PLiBeacon) other);
    }

    @NonNull
    @Override
    public String getBeaconType() {
        return TYPE_NAME_IBEACON;
    }

    @Override
    public String getId() {
        // Example: uuid U, major 5 and minor -1 give "U#5#-1".
        return uuid+"#"+major+"#"+minor;
    }

    @Override
    public JSONObject getJSONObjCompact() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(FIELD_NAME_UUID, uuid);
        jsonObj.put(FIELD_NAME_MAJOR, major);
        jsonObj.put(FIELD_NAME_MINOR, minor);
        jsonObj.put(FIELD_NAME_TXPOWER, txpower);
        jsonObj.put(FIELD_NAME_RSSI, rssi);
        jsonObj.put(FIELD_NAME_MAC_ADDRESS, macaddress);
        return jsonObj;
    }

    @Override
    public boolean maskedByWithType(PLBeaconAbstract other) {
        // The uuids must be equal, and for major and for minor a value of -1 or below on either
        // side matches anything. Example: this = U/5/-1 against other = U/5/7 gives true, while
        // U/5/7 against U/6/7 fails on major. The casts are valid only because maskedBy checks the
        // class first.
        return this.uuid.equals(((PLiBeacon) other).uuid) &&
                (this.minor<=-1 || ((PLiBeacon) other).minor<=-1 || ((PLiBeacon) other).minor == this.minor) &&
                (this.major<=-1 || ((PLiBeacon) other).major<=-1 || ((PLiBeacon) other).major == this.major);
    }

    @TargetApi(21)
    @Nullable
    @Override
    public ScanFilter getScanFilter() {

        ScanFilter result;

        // Logs and returns null when uuid is empty or the trimmed uuid is not 36 characters long,
        // so callers must handle a null filter.
        if(TextUtils.isEmpty(uuid)) {
            PlacerLogger.e("PLiBeacon: getScanFilter: uuid is null or empty, aborting");
            result = null;
        } else {

            String tmpUuid = uuid.trim();

            if(tmpUuid.length()!=36) {
                PlacerLogger.e("PLiBeacon: getScanFilter:  uuid length is not 36, uuid - " + tmpUuid);
                result = null;
            } else {

                PlacerLogger.d("PLiBeacon: getScanFilter: uuid - " + uuid);

                ScanFilter.Builder builder = new ScanFilter.Builder();

                // building data and data_mask
                byte[] data = new byte[23];
                for(int i=0; i<data.length; i++) data[i] = 0;

                byte[] data_mask = new byte[23];
                for(int i=0; i<data_mask.length; i++) data_mask[i] = 0;

                // In the 23-byte layout, indexes 2 to 17 hold the 16 uuid bytes, 18 and 19 hold
                // major, and 20 and 21 hold minor; bytes 0, 1 and 22 stay unmasked. A mask byte of
                // 0xFF means that data byte must match and 0 means it is ignored, so only the uuid
                // is required until the major or minor steps below set their mask slots.
                for(int i=2;i<18;i++) data_mask[i] = (byte) 0xFF;
                data_mask[18] = 0;
                data_mask[19] = 0;
                data_mask[20] = 0;
                data_mask[21] = 0;
                data_mask[22] = 0;

                byte[] bytesUuid = StringUuidToByteArray(uuid);
                // Copies exactly 16 bytes, so the uuid must convert to at least 16 bytes or
                // arraycopy throws.
                System.arraycopy(bytesUuid,0,data,2,16);

                // Example: major 513 gives integerToByteArray {2, 1} in data[18..19], and the mask
                // for those two bytes becomes 0xFF, so they must match.
                if(major>-1) {
                    PlacerLogger.d("PLiBeacon: getScanFilter: including Major value - " + major + ",  for uuid - "
                        + uuid);
                    byte[] bytesMajor = integerToByteArray(major);
                    System.arraycopy(bytesMajor,0,data,18,2);
                    byte[] bytesMem3 = new byte[2];
                    for(int i=0; i<bytesMem3.length; i++) bytesMem3[i] = (byte) 0xFF;
                    System.arraycopy(bytesMem3,0,data_mask,18,2);
                }

                // Works the same way for minor in indexes 20 and 21; with minor -1 those mask
                // bytes stay 0 and any minor passes.
                if(minor>-1) {
                    PlacerLogger.d("PLiBeacon: getScanFilter: including Minor value - " + minor + ", for uuid - " + uuid);
                    byte[] bytesMinor = integerToByteArray(minor);
                    System.arraycopy(bytesMinor,0,data,20,2);
                    byte[] bytesMem3 = new byte[2];
                    for(int i=0; i<bytesMem3.length; i++) bytesMem3[i] = (byte) 0xFF;
                    System.arraycopy(bytesMem3,0,data_mask,20,2);
                }

                // data and data_mask both have length 23, since ScanFilter.Builder requires the
                // mask to match the data length.
                builder.setManufacturerData(MANUFACTURER_ID,data,data_mask);
                result = builder.build();
            }
        }

        return result;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
