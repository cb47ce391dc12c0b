/*
 * Reads the current battery state and reports it as one Power envelope holding the charge
 * fraction, the raw charging status, and whether the plug source is AC or USB. The handler runs
 * only when the shared configuration enables power monitoring.
 */
package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.talsanix.client.PlacerConfiguration;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerMonitorHandler extends MonitorHandler {

    @Override
    public boolean isEnabled(Context context) {
        return PlacerConfiguration.getInstance().isPowerEnabled();
    }

	@Override
	public String getMonitorName() {
		return getClass().getSimpleName();
	}

	@Override
	public List<MonitorJsonEnvelope> runMonitor(Context context, Intent intent) {
		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
		// last battery intent without subscribing to later updates.
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// Any other plug type, or -1 when the extra is absent, leaves both ac_charging and
		// usb_charging false.
		boolean ac_charging = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        boolean usb_charging = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Level is divided by scale to give a fraction, so level 45 with scale 100 gives 0.45
		// rather than a percentage.
		float battery_level = (float) level / (float) scale;

		JSONObject json = new JSONObject();
        try {
            json.put("battery_level", battery_level);
            // The BatteryManager status code is stored as is, or -1 when the extra is missing.
            json.put("device_charging_state", batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            json.put("ac_charging", ac_charging);
            json.put("usb_charging", usb_charging);
        } catch (JSONException e) {
            PlacerLogger.e("PlacerSDK", "Failed to create JSON from Power object");
            e.printStackTrace();

            return null;
        }
		List<MonitorJsonEnvelope> monitors = new ArrayList<MonitorJsonEnvelope>(1);
        MonitorJsonEnvelope monitor = new MonitorJsonEnvelope(System.currentTimeMillis(), MonitorType.Power, json);
        monitors.add(monitor);
		return monitors;
	}

}
