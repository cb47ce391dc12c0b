package com.talsanix.client.comm;

import org.json.JSONException;
import org.json.JSONObject;

/** Body of /2/users/login. */
public class LoginRequest {
    private final String appKey;
    private final String deviceId;
    private final String privateKey;

    public LoginRequest(String appKey, String deviceId, String privateKey) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.privateKey = privateKey;
    }

    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put("app_key", appKey);
            o.put("device_id", deviceId);
            o.put("private_key", privateKey);
        } catch (JSONException e) {
            // keys are literals; cannot happen
        }
        return o;
    }
}
