package com.zalreza.gogodroid.managers;

import static org.junit.Assert.assertEquals;

import com.zalreza.gogodroid.models.GogoLoginItem;

import org.junit.Test;

public class GsonManagerTest {

    @Test
    public void loginAnswerKeysMapToCamelCaseFields() {
        GogoLoginItem login = GsonManager.getGson().fromJson("{\"access_token\":\"a1\","
                + "\"refresh_token\":\"r1\",\"expires_in\":3600,\"mixpanel_token\":\"m1\"}",
                GogoLoginItem.class);
        assertEquals("a1", login.getAccessToken());
        assertEquals("r1", login.getRefreshToken());
        assertEquals(3600L, login.getExpiresIn());
        assertEquals("m1", login.getMixpanelToken());
    }
}
