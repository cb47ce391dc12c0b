package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.monitor.store.MonitorStorage;
import com.talsanix.monitor.store.SqliteMonitorStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorStoreTest {
    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    private static List<MonitorJsonEnvelope> readings(int count) throws Exception {
        List<MonitorJsonEnvelope> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(new MonitorJsonEnvelope(1000L + i, MonitorType.Power, new JSONObject().put("n", i), 1, i, null));
        }
        return list;
    }

    @Test
    public void earmarkedReadingsAreSkippedUntilReleased() throws Exception {
        MonitorStorage store = SqliteMonitorStore.getInstance(sdk.app);
        store.storeMonitors(readings(3));

        List<MonitorJsonEnvelope> first = store.loadMonitors(true, 2);
        assertEquals(2, first.size());
        assertEquals(1, store.loadMonitors(true, 10).size());
        assertNull(store.loadMonitors(true, 10));

        store.clearAllEarmarks();
        store.clearMonitorSet(first);
        assertEquals(1, store.getStoredCount());
        assertNotNull(store.loadMonitors(true, 10));
    }

    @Test
    public void aReportSendsAtMost500AndTheRestFollows() throws Exception {
        sdk.activateAndLogIn();
        SqliteMonitorStore.getInstance(sdk.app).storeMonitors(readings(501));

        Placer.sendMonitorsNow();
        sdk.deliverToSdk();

        SdkHarness.await(() -> sdk.server.monitors("power_info").size() == 500);
        SdkHarness.await(() -> sdk.pendingJob("com.talsanix.action.MONITOR_REPORT") != null);
        sdk.runJob("com.talsanix.action.MONITOR_REPORT");
        SdkHarness.await(() -> sdk.server.monitors("power_info").size() == 501);
        SdkHarness.await(() -> SqliteMonitorStore.getInstance(sdk.app).getStoredCount() == 0);
    }
}
