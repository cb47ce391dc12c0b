package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import com.google.gson.JsonObject;
import com.talsanix.client.entities.LocationJson;
import com.talsanix.monitor.store.SqliteMonitorStore;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    static Location fix(String provider, double lat, double lng, float accuracy, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1000000L);
        return l;
    }

    void simulate(Location location) {
        LocationManager lm = (LocationManager) sdk.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location.getProvider(), location);
        sdk.deliverToSdk();
    }

    @Test
    public void aFixIsStoredAndReported() {
        sdk.activateAndLogIn();

        simulate(fix(LocationManager.NETWORK_PROVIDER, 40.7580, -73.9855, 25f, System.currentTimeMillis()));
        assertEquals(1, SqliteMonitorStore.getInstance(sdk.app).getStoredCount());
        sdk.runJob("com.talsanix.action.MONITOR_REPORT");

        SdkHarness.await(() -> !sdk.server.monitors("location").isEmpty());
        JsonObject value = sdk.server.monitors("location").get(0).getAsJsonObject("value");
        assertEquals(40.7580, value.getAsJsonObject("loc").get("lat").getAsDouble(), 1e-9);
        assertEquals(-73.9855, value.getAsJsonObject("loc").get("long").getAsDouble(), 1e-9);
        assertEquals(LocationManager.NETWORK_PROVIDER, value.get("provider").getAsString());
        SdkHarness.await(() -> SqliteMonitorStore.getInstance(sdk.app).getStoredCount() == 0);
    }

    /** A fix handed on in a Parcel comes back as the same place instead of as nothing. */
    @Test
    public void aFixSurvivesAParcel() {
        LocationJson sent = new LocationJson(fix(LocationManager.NETWORK_PROVIDER, 40.7580, -73.9855, 25f, System.currentTimeMillis()));

        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LocationJson copy = LocationJson.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertNotNull(copy);
        assertEquals(40.7580, copy.getLatitude(), 1e-9);
        assertEquals(-73.9855, copy.getLongitude(), 1e-9);
    }

    @Test
    public void aGeofenceHitIsBroadcastToTheApp() {
        sdk.server.addGeofence("g1", "museum", "Welcome to the museum", 40.7794, -73.9632, 150);
        sdk.activateAndLogIn();

        simulate(fix(LocationManager.NETWORK_PROVIDER, 40.7800, -73.9630, 30f, System.currentTimeMillis()));

        SdkHarness.await(() -> !sdk.sentToApp(Placer.PLACER_ACTION_NAME_GEOFENCE_TRIGGER).isEmpty());
        List<Intent> hits = sdk.sentToApp(Placer.PLACER_ACTION_NAME_GEOFENCE_TRIGGER);
        assertEquals(1, hits.size());
        assertEquals("g1", hits.get(0).getStringExtra("id"));
        assertEquals("museum", hits.get(0).getStringExtra("tag"));
        assertEquals("Welcome to the museum", hits.get(0).getStringExtra("message"));
        assertEquals(sdk.app.getPackageName(), hits.get(0).getPackage());
    }
}
