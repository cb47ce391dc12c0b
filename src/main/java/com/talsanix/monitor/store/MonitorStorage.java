package com.talsanix.monitor.store;

import com.talsanix.client.entities.MonitorJsonEnvelope;

import java.util.Collection;
import java.util.List;

/** Local store of monitor readings waiting to be reported. */
public interface MonitorStorage {
    int getStoredCount();

    /** Loads up to limit readings and earmarks them; with earmark set, earmarked rows are skipped. */
    List<MonitorJsonEnvelope> loadMonitors(boolean earmark, int limit);

    void storeMonitors(Collection<MonitorJsonEnvelope> dataPoints);

    void clearMonitorSet(List<MonitorJsonEnvelope> monitorSet);

    void clearAllEarmarks();
}
