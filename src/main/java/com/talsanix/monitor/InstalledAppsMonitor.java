package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talsanix.client.PersistentData;
import com.talsanix.client.PlacerConfiguration;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** "android_installed_apps": the user-installed packages, reported when the list changes. */
public class InstalledAppsMonitor extends MonitorHandler {

    @Override
    public boolean isEnabled(Context context) {
        return PlacerConfiguration.getInstance().isInstalledAppsEnabled();
    }

    @Override
    public String getMonitorName() {
        return getClass().getSimpleName();
    }

    @Override
    protected List<MonitorJsonEnvelope> runMonitor(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<String> packages = new ArrayList<String>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                packages.add(app.packageName);
            }
        }
        Collections.sort(packages);
        JSONArray apps = new JSONArray(packages);
        if (apps.toString().equals(PersistentData.getString(context, "pl_last_installed_apps", null))) {
            return null;
        }
        JSONObject value = new JSONObject();
        try {
            value.put("apps", apps);
        } catch (JSONException e) {
            PlacerLogger.e("InstalledAppsMonitor: runMonitor: exception - " + e.getMessage());
            return null;
        }
        PersistentData.putString(context, "pl_last_installed_apps", apps.toString());
        List<MonitorJsonEnvelope> monitors = new ArrayList<MonitorJsonEnvelope>(1);
        monitors.add(new MonitorJsonEnvelope(System.currentTimeMillis(), MonitorType.InstalledApps, value));
        return monitors;
    }
}
