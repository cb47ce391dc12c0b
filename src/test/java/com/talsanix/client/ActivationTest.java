package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.talsanix.server.PlacerApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    @Test
    public void activateCreatesTheUserAndLogsIn() {
        sdk.activateAndLogIn();

        assertTrue(Placer.isActive(sdk.app));
        PlacerApiServer.User user = sdk.server.users().get(0);
        assertEquals(PersistentData.readDeviceId(sdk.app), user.deviceId);
        assertEquals("YOUR_PLACER_APP_KEY", user.appKey);
        assertEquals(user.privateKey, PersistentData.getPrivateKey(sdk.app));
        assertEquals(1, user.logins);
        assertEquals("Android", user.deviceInfo.get("platform").getAsString());
        assertEquals("GogoDroid", user.deviceInfo.get("app_display_name").getAsString());
        // first login: heartbeat 30 s later, next login 23 h later
        assertEquals(30000L, sdk.pendingJob("com.talsanix.action.TIMER_TRIGGER").getMinLatencyMillis());
        assertEquals(82800000L, sdk.pendingJob("com.talsanix.action.LOGIN").getMinLatencyMillis());

        // The first creation fetched the advertising id; a user created again carries it.
        SdkHarness.await(() -> PersistentData.getString(sdk.app, "user_advertising_id", null) != null);
        UserManager.getInstance(sdk.app).recreateUser(true);
        SdkHarness.await(() -> sdk.server.users().size() == 2);
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(sdk.app).getId(),
                sdk.server.users().get(1).deviceInfo.get("advertising_id").getAsString());
    }

    @Test
    public void deactivateStopsEverything() {
        sdk.activateAndLogIn();

        Placer.deactivate(sdk.app);
        assertFalse(Placer.isActive(sdk.app));
        sdk.runJob("com.talsanix.action.DISABLE_PLACER");

        assertTrue(sdk.jobScheduler().getAllPendingJobs().isEmpty());
        assertNull(sdk.pendingJob("com.talsanix.action.LOGIN"));
        android.location.LocationManager lm = (android.location.LocationManager) sdk.app.getSystemService(android.content.Context.LOCATION_SERVICE);
        assertTrue(org.robolectric.Shadows.shadowOf(lm).getLocationRequests(android.location.LocationManager.PASSIVE_PROVIDER).isEmpty());
    }

    @Test
    public void userInfoIsSentAsInfoUpdate() {
        sdk.activateAndLogIn();
        java.util.Map<String, String> info = new java.util.HashMap<>();
        info.put("gb_user_id", "42");
        Placer.sendUserInfo(info);
        sdk.runJob("com.talsanix.action.SEND_USER_UPDATE");

        SdkHarness.await(() -> {
            for (com.google.gson.JsonObject m : sdk.server.monitors("info_update")) {
                if (m.getAsJsonObject("value").has("gb_user_id")) {
                    return true;
                }
            }
            return false;
        });
        assertNotNull(PersistentData.getUserInfo(sdk.app).get("gb_user_id"));
    }
}
