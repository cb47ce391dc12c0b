/*
 * Stand-in for the BLE advertising parser that the SDK carries relocated (no registry serves it):
 * it hands each scan record on to nv-bluetooth (com.neovisionaries:nv-bluetooth:1.8), which parses
 * the same iBeacon and Eddystone UID/URL/TLM records, under the names BeaconParser calls.
 */
package com.talsanix.library.ble.parser;

import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;

/** Telemetry frame; it carries no TX power, so getTxPower is 0. */
public class EddystoneTlmData extends EddystoneData {
    private final EddystoneTLM tlm;

    EddystoneTlmData(EddystoneTLM tlm) {
        super(tlm);
        this.tlm = tlm;
    }

    public int getVersion() { return tlm.getTLMVersion(); }
    public long getAdvertisementCount() { return tlm.getAdvertisementCount(); }
    public int getVoltage() { return tlm.getBatteryVoltage(); }
    public float getTemperature() { return tlm.getBeaconTemperature(); }
    public long getUptime() { return tlm.getElapsedTime(); }
    @Override public int getTxPower() { return 0; }
}
