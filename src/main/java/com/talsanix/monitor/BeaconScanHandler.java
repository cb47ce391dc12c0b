package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.talsanix.client.LocationToggler;
import com.talsanix.client.PlacerConfiguration;
import com.talsanix.client.PlacerConstants;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BEACON_DETECTED: one "beacon_scan" reading per reported beacon, with the scan location when
 * known. The beacons_enter_static flag of a scan puts the SDK in static mode.
 */
public class BeaconScanHandler extends MonitorHandler {

    private static final String[] ARRAYS = {
            PlacerConstants.EXTRA_KEY_ARRAY_OF_IBEACONS, PlacerConstants.EXTRA_KEY_ARRAY_OF_EDDYSTONE_UID_BEACONS,
            PlacerConstants.EXTRA_KEY_ARRAY_OF_EDDYSTONE_URL_BEACONS, PlacerConstants.EXTRA_KEY_ARRAY_OF_EDDYSTONE_TLM_BEACONS};

    @Override
    public boolean isEnabled(Context context) {
        return PlacerConfiguration.getInstance().isBeaconsEnabled();
    }

    @Override
    public String getMonitorName() {
        return getClass().getSimpleName();
    }

    @Override
    protected List<MonitorJsonEnvelope> runMonitor(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }
        Location location = intent.getParcelableExtra(PlacerConstants.EXTRA_KEY_BEACONS_LOCATION);
        long now = System.currentTimeMillis();
        List<MonitorJsonEnvelope> monitors = new ArrayList<MonitorJsonEnvelope>();
        for (String key : ARRAYS) {
            String text = intent.getStringExtra(key);
            if (text == null) {
                continue;
            }
            try {
                JSONArray beacons = new JSONArray(text);
                for (int i = 0; i < beacons.length(); i++) {
                    JSONObject value = beacons.getJSONObject(i);
                    if (location != null) {
                        value.put("loc", new JSONObject().put("lat", location.getLatitude())
                                .put("long", location.getLongitude()).put("accuracy", location.getAccuracy()));
                    }
                    monitors.add(new MonitorJsonEnvelope(now, MonitorType.Beacons, value));
                }
            } catch (JSONException e) {
                PlacerLogger.e("BeaconScanHandler: runMonitor: bad " + key + " - " + e.getMessage());
            }
        }
        if (intent.getBooleanExtra(PlacerConstants.EXTRA_KEY_BEACONS_ENTER_STATIC, false)) {
            LocationToggler.enterStatic(context, location, "beacons");
        }
        return monitors;
    }
}
