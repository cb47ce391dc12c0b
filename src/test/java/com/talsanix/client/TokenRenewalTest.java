package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenRenewalTest {
    private static final long HOUR = 3600000L;
    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
        sdk.activateAndLogIn();
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    @Test
    public void aYoungTokenIsKeptAndRenewedAt23Hours() {
        String token = PersistentData.getAccessToken(sdk.app);
        PersistentData.putLong(sdk.app, "access_token_ts", System.currentTimeMillis() - 20 * HOUR);

        UserManager.getInstance(sdk.app).registerUserAtServer();
        SdkHarness.idle();

        assertEquals(1, sdk.server.users().get(0).logins);
        assertEquals(token, PersistentData.getAccessToken(sdk.app));
        assertEquals(3 * HOUR, sdk.pendingJob("com.talsanix.action.LOGIN").getMinLatencyMillis(), 1000);
    }

    @Test
    public void aTokenOlderThan23HoursIsRenewed() {
        String token = PersistentData.getAccessToken(sdk.app);
        PersistentData.putLong(sdk.app, "access_token_ts", System.currentTimeMillis() - 24 * HOUR);

        UserManager.getInstance(sdk.app).registerUserAtServer();

        SdkHarness.await(() -> sdk.server.users().get(0).logins == 2);
        SdkHarness.await(() -> !token.equals(PersistentData.getAccessToken(sdk.app)));
        assertTrue(System.currentTimeMillis() - PersistentData.getAccessTokenTimestamp(sdk.app) < HOUR);
    }

    @Test
    public void aRejectedTokenIsRenewedAndTheReportResent() {
        String token = PersistentData.getAccessToken(sdk.app);
        sdk.server.expireTokens();
        java.util.Map<String, String> info = new java.util.HashMap<>();
        info.put("gb_user_id", "7");
        Placer.sendUserInfo(info);
        sdk.runJob("com.talsanix.action.SEND_USER_UPDATE");

        SdkHarness.await(() -> !sdk.server.monitors("info_update").isEmpty());
        assertNotEquals(token, PersistentData.getAccessToken(sdk.app));
        assertEquals(2, sdk.server.users().get(0).logins);
    }
}
