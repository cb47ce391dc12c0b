/*
 * Builds one snapshot of location-provider status: every known provider is written as "On" or
 * "Off", network connectivity flags are added, and the JSON is wrapped in a single
 * MonitorJsonEnvelope stamped with the current time.
 */
package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlatformUtils;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationProvidersStatusHandler extends MonitorHandler {

    @Override
    public boolean isEnabled(Context context) {
		return true;
    }

	@Override
	public String getMonitorName() {
		return getClass().getSimpleName();
	}

	@Override
	public List<MonitorJsonEnvelope> runMonitor(Context context, Intent intent) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// create our json object
		JSONObject json = new JSONObject();
		// getProviders(true) returns only enabled providers and getProviders(false) returns all of
		// them, so a provider found only in the second list is reported "Off"; for example
		// providers [gps, network] with only network enabled give {"gps":"Off","network":"On"}.
		List<String> enabledProviders = locationManager.getProviders(true);
		List<String> providers = locationManager.getProviders(false);
		// put each provider name into the json object
		try {

			if (providers != null) {
				for (String provider : providers) {
					json.put(provider, enabledProviders.contains(provider) ? "On" : "Off");
				}
			}
            if (PlatformUtils.isNetworkConnected(context)) {
                json.put("internet_connection", true);
                // Roaming is checked only while a network is connected, so a disconnected snapshot
                // has no roaming key at all.
                json.put("roaming", PlatformUtils.isRoaming2(context));
            } else {
                json.put("internet_connection", false);
            }
			PlacerLogger.d("LocationProvidersStatusMonitorHandler: runMonitor: json - " + json);
		} catch (JSONException exception) {
			PlacerLogger.e("PlacerSDK", "LocationProvidersStatusMonitorHandler: runMonitor: Failed to create JSON");
			// A JSON failure yields null rather than an empty list, so callers must check for
			// null.
			return null;
		}
		List<MonitorJsonEnvelope> monitors = new ArrayList<>(1);
		monitors.add(new MonitorJsonEnvelope(System.currentTimeMillis(), MonitorType.LocationProviderStatus, json));
		return monitors;
	}
}
