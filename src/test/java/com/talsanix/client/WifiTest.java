package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    private static ScanResult ap(String bssid, String ssid, int level) {
        ScanResult r = new ScanResult();
        r.BSSID = bssid;
        r.SSID = ssid;
        r.level = level;
        r.frequency = 2437;
        return r;
    }

    @Test
    public void theHeartbeatReportsTheWifiScan() {
        shadowOf(sdk.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        WifiManager wifi = (WifiManager) sdk.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(ap("00:11:22:33:44:55", "lobby", -48), ap("66:77:88:99:aa:bb", "cafe", -71)));
        sdk.activateAndLogIn();

        sdk.runJob("com.talsanix.action.TIMER_TRIGGER");
        sdk.runJob("com.talsanix.action.MONITOR_REPORT");

        SdkHarness.await(() -> !sdk.server.monitors("wifi_info").isEmpty());
        JsonArray scan = sdk.server.monitors("wifi_info").get(0).getAsJsonObject("value").getAsJsonArray("wifi_networks_scan");
        assertEquals(2, scan.size());
        JsonObject first = scan.get(0).getAsJsonObject();
        assertEquals("00:11:22:33:44:55", first.get("bssid").getAsString());
        assertEquals("lobby", first.get("ssid").getAsString());
        assertEquals(-48, first.get("level").getAsInt());
        // the next beat is scheduled 4 to 7 minutes on
        assertEquals(240000L, sdk.pendingJob("com.talsanix.action.TIMER_TRIGGER").getMinLatencyMillis());
    }
}
