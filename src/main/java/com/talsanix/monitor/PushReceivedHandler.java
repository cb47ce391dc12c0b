/*
 * Records that a push notification was received or consumed. Each instance is built with a
 * PushStatus, reads the notification id from the triggering intent, and emits one envelope whose
 * monitor type comes from that status.
 */
package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceivedHandler extends MonitorHandler {

    /**
     * Each status carries the MonitorType that runMonitor puts on its envelope, so a new push
     * state needs a constant here paired with its type.
     */
    public enum PushStatus {

        PUSH_RECIVED(MonitorType.PushRecived),
        PUSH_CONSUMED(MonitorType.PushConsumed);

        private MonitorType monitorType;

        private PushStatus(MonitorType monitorType) {
            this.monitorType = monitorType;
        }

        public MonitorType getMonitorType() {
            return monitorType;
        }
    }

    private PushStatus status;

    public PushReceivedHandler(PushStatus status) {
        this.status = status;
    }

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

        // The intent must be non-null because the extra is read from it directly.
        String notificationId = intent.getStringExtra("notification_id");

        JSONObject json = new JSONObject();
        try {
            // TextUtils.isEmpty treats null and "" alike, so both fall back to "unknownId" and the
            // JSON always holds a notification_id key.
            if (!TextUtils.isEmpty(notificationId)) {
                json.put("notification_id", notificationId);
            } else {
                json.put("notification_id", "unknownId");
            }

        } catch (JSONException e) {
            PlacerLogger.e("PlacerSDK", "Failed to create JSON from PushRecivedHandler object");
            e.printStackTrace();

            return null;
        }
        List<MonitorJsonEnvelope> monitors = new ArrayList<MonitorJsonEnvelope>(1);
        MonitorJsonEnvelope monitor = new MonitorJsonEnvelope(System.currentTimeMillis(), status.getMonitorType(), json);
        monitors.add(monitor);
        return monitors;
    }

}
