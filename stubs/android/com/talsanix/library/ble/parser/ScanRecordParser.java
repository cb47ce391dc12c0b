/*
 * Stand-in for the BLE advertising parser that the SDK carries relocated (no registry serves it):
 * it hands each scan record on to nv-bluetooth (com.neovisionaries:nv-bluetooth:1.8), which parses
 * the same iBeacon and Eddystone UID/URL/TLM records, under the names BeaconParser calls.
 */
package com.talsanix.library.ble.parser;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import java.util.ArrayList;
import java.util.List;

public final class ScanRecordParser {
    private static final ScanRecordParser INSTANCE = new ScanRecordParser();

    public static ScanRecordParser getInstance() {
        return INSTANCE;
    }

    /** One entry per AD structure of the record; beacons get their typed form. */
    public List<BeaconData> parse(byte[] scanRecord) {
        List<BeaconData> result = new ArrayList<BeaconData>();
        if (scanRecord == null) {
            return result;
        }
        for (ADStructure s : ADPayloadParser.getInstance().parse(scanRecord)) {
            if (s instanceof IBeacon) {
                result.add(new IBeaconData((IBeacon) s));
            } else if (s instanceof EddystoneUID) {
                result.add(new EddystoneUidData((EddystoneUID) s));
            } else if (s instanceof EddystoneURL) {
                result.add(new EddystoneUrlData((EddystoneURL) s));
            } else if (s instanceof EddystoneTLM) {
                result.add(new EddystoneTlmData((EddystoneTLM) s));
            } else {
                result.add(new BeaconData(s));
            }
        }
        return result;
    }
}
