package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticModeTest {
    private SdkHarness sdk;
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
        sdk.activateAndLogIn();
        lm = (LocationManager) sdk.app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    private void simulate(Location location) {
        shadowOf(lm).simulateLocation(LocationManager.PASSIVE_PROVIDER, location);
        sdk.deliverToSdk();
    }

    private JsonObject lastReportedLocation(int count) {
        sdk.runJob("com.talsanix.action.MONITOR_REPORT");
        SdkHarness.await(() -> sdk.server.monitors("location").size() >= count);
        return sdk.server.monitors("location").get(count - 1).getAsJsonObject("value");
    }

    @Test
    public void beaconsEnterStaticAndAFarFixLeavesIt() {
        long now = System.currentTimeMillis();
        Location here = LocationTest.fix(LocationManager.NETWORK_PROVIDER, 40.7484, -73.9857, 20f, now);
        simulate(here);
        assertFalse(lastReportedLocation(1).has("is_static"));

        // a scan that saw the beacons of the previous scan, as BeaconParser reports it
        Intent scan = new Intent(PlacerConstants.INTENT_ACTION_BEACONS_DETECTED).setClass(sdk.app, PlacerReceiver.class);
        scan.putExtra(PlacerConstants.EXTRA_KEY_ARRAY_OF_IBEACONS, "[]");
        scan.putExtra(PlacerConstants.EXTRA_KEY_BEACONS_LOCATION, here);
        scan.putExtra(PlacerConstants.EXTRA_KEY_BEACONS_ENTER_STATIC, true);
        sdk.app.sendBroadcast(scan);
        sdk.deliverToSdk();
        assertTrue(LocationToggler.isInStaticMode());
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertTrue(sdk.pendingJob("com.talsanix.action.CANCEL_GPS") != null);

        // the next fix nearby is marked static, and carries the entry
        simulate(LocationTest.fix(LocationManager.GPS_PROVIDER, 40.7486, -73.9855, 8f, now + 200000));
        JsonObject stay = lastReportedLocation(2);
        assertTrue(stay.get("is_static").getAsBoolean());
        assertTrue(stay.getAsJsonObject("workspace").get("debug_info").getAsString().contains("enterStatic=true"));

        // two kilometres on: moving again
        simulate(LocationTest.fix(LocationManager.NETWORK_PROVIDER, 40.7661, -73.9776, 30f, now + 600000));
        assertFalse(LocationToggler.isInStaticMode());
        assertFalse(lastReportedLocation(3).has("is_static"));
    }

    @Test
    public void onlyAMovingHeartbeatAsksForANewFix() {
        sdk.runJob("com.talsanix.action.TIMER_TRIGGER");
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        shadowOf(lm).simulateLocation(LocationManager.NETWORK_PROVIDER, LocationTest.fix(LocationManager.NETWORK_PROVIDER, 40.7484, -73.9857, 20f, System.currentTimeMillis()));
        sdk.deliverToSdk();
        assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        LocationToggler.enterStatic(sdk.app, null, "test");
        sdk.runJob("com.talsanix.action.TIMER_TRIGGER");
        assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }
}
