package com.zalreza.gogodroid.models;

/**
 * The server's login answer, read with GsonManager's Gson, whose naming strategy maps these
 * fields to "access_token", "refresh_token", "expires_in" and "mixpanel_token".
 */
public class GogoLoginItem {

    private String accessToken;
    private String refreshToken;
    private long expiresIn;
    private String mixpanelToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getMixpanelToken() {
        return mixpanelToken;
    }
}
