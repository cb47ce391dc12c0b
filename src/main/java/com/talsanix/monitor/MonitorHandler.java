package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;

import com.talsanix.client.entities.MonitorJsonEnvelope;

import java.util.Date;
import java.util.List;

public abstract class MonitorHandler {

    /**
     * Static, so it holds the time of the last execute call across all subclasses, not per
     * instance.
     */
    public static Date lastRunTime;


    /**
     * Records the run time and executes the monitor handler.
     *
     * @param context
     * @param intent
     * @return returns a list of MonitorJsonEnvelope
     */
    public List<MonitorJsonEnvelope> execute(Context context, Intent intent) {
        // Set before runMonitor, so it changes even when the run returns null.
        lastRunTime = new Date();
        return runMonitor(context, intent);
    }

    /**
     * Actual logic in MonitorHandler subclasses
     *
     * @param context
     * @param intent
     * @return
     */
    protected abstract List<MonitorJsonEnvelope> runMonitor(Context context, Intent intent);

    public abstract boolean isEnabled(Context context);

    public abstract String getMonitorName();
}
