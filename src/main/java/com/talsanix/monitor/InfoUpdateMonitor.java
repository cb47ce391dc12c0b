package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;

import com.talsanix.client.PersistentData;
import com.talsanix.client.PlacerConfiguration;
import com.talsanix.client.PlatformUtils;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * "info_update": the stored user info with the app user id, once there is any. SEND_USER_UPDATE
 * always sends it; the timer (null intent) only when it changed since the last one.
 */
public class InfoUpdateMonitor extends MonitorHandler {

    @Override
    public boolean isEnabled(Context context) {
        return PlacerConfiguration.getInstance().isInfoUpdateEnabled();
    }

    @Override
    public String getMonitorName() {
        return getClass().getSimpleName();
    }

    @Override
    protected List<MonitorJsonEnvelope> runMonitor(Context context, Intent intent) {
        JSONObject info = PlatformUtils.getUserInfo(context, PersistentData.getUserId(context), null);
        String text = info.toString();
        if (info.length() == 0 || intent == null && text.equals(PersistentData.getString(context, "pl_last_info_update", null))) {
            return null;
        }
        PersistentData.putString(context, "pl_last_info_update", text);
        List<MonitorJsonEnvelope> monitors = new ArrayList<MonitorJsonEnvelope>(1);
        monitors.add(new MonitorJsonEnvelope(System.currentTimeMillis(), MonitorType.InfoUpdate, info));
        return monitors;
    }
}
