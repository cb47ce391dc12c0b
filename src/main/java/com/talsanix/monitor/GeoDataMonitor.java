package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.talsanix.client.BackgroundSettings;
import com.talsanix.client.LocationToggler;
import com.talsanix.client.PersistentData;
import com.talsanix.client.PlacerConfiguration;
import com.talsanix.client.PlacerConstants;
import com.talsanix.client.PlacerEngine;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlatformUtils;
import com.talsanix.client.entities.LocationJson;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a location update into a "location" reading with the Wi-Fi context and the mode flags. A
 * fix that comes within the minimum interval of the last stored one without being more accurate
 * is discarded (and the discard recorded for SmartTimer).
 */
public class GeoDataMonitor extends MonitorHandler {

    /** Speed above which a fix is taken as a flight, in m/s (about 250 km/h). */
    private static final float FLIGHT_SPEED_MPS = 70f;

    @Override
    public boolean isEnabled(Context context) {
        return PlacerConfiguration.getInstance().isGeoDataEnabled();
    }

    @Override
    public String getMonitorName() {
        return getClass().getSimpleName();
    }

    @Override
    protected List<MonitorJsonEnvelope> runMonitor(Context context, Intent intent) {
        Location location = intent == null ? null : intent.getParcelableExtra(android.location.LocationManager.KEY_LOCATION_CHANGED);
        if (location == null && intent != null) {
            location = intent.getParcelableExtra("com.google.android.location.LOCATION");
        }
        if (location == null) {
            PlacerLogger.w("GeoDataMonitor: runMonitor: no location in intent");
            return null;
        }
        Location last = PlacerEngine.getLastLocation(context);
        boolean ownGps = intent != null && PlacerConstants.INTENT_ACTION_LOCATION_GPS_REQUEST.equals(intent.getAction());
        if (!ownGps && last != null
                && Math.abs(location.getTime() - last.getTime()) < PlacerConfiguration.getInstance().getMinIntervalMs()
                && location.getAccuracy() >= last.getAccuracy()) {
            PlacerLogger.d("GeoDataMonitor: runMonitor: discarded, too close to the last fix");
            PersistentData.setLocationDiscarded(context, true);
            return null;
        }
        PersistentData.setLocationDiscarded(context, false);
        boolean leftStatic = LocationToggler.onLocation(context, location);

        LocationJson json = new LocationJson(location);
        Bundle extras = new Bundle();
        if (PlacerConfiguration.getInstance().isWifiDataEnabled()) {
            String ssid = PlatformUtils.getWifiSsid(context);
            if (!TextUtils.isEmpty(ssid)) {
                extras.putString("wifi_active_network", ssid);
            }
            extras.putString("wifi_networks_scan", WifiMonitorHandler.scanResultsJson(context).toString());
        }
        if (LocationToggler.isInStaticMode()) {
            extras.putBoolean(PlacerConstants.EXTRA_KEY_IS_STATIC, true);
        }
        if (PersistentData.getLastNonReportedStaticModeEntry(context) > 0) {
            extras.putBoolean(PlacerConstants.EXTRA_KEY_ENTER_STATIC, true);
            PersistentData.setLastNonReportedStaticModeEntry(context, -1);
        }
        if (leftStatic) {
            extras.putString(PlacerConstants.EXTRA_KEY_DEBUG_STRING, "exitStatic=true");
        }
        if (intent != null && intent.getBooleanExtra(PlacerConstants.EXTRA_KEY_IS_INTERACTIVE, false)) {
            extras.putBoolean(PlacerConstants.EXTRA_KEY_IS_INTERACTIVE, true);
        }
        if (BackgroundSettings.backgroundAllowed) {
            extras.putInt(PlacerConstants.EXTRA_KEY_FLIGHT_STATUS, location.hasSpeed() && location.getSpeed() > FLIGHT_SPEED_MPS ? 1 : 0);
        }
        json.setExtras(extras);
        PlacerEngine.setLastLocation(context, location);

        List<MonitorJsonEnvelope> monitors = new ArrayList<MonitorJsonEnvelope>(1);
        monitors.add(new MonitorJsonEnvelope(location.getTime(), MonitorType.GeoData, json.toJson()));
        return monitors;
    }
}
