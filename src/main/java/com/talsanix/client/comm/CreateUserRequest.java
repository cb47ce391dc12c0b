package com.talsanix.client.comm;

import org.json.JSONException;
import org.json.JSONObject;

/** Body of /2/users/create. */
public class CreateUserRequest {
    private final String deviceId;
    private final String appKey;
    private final JSONObject deviceInfo;

    public CreateUserRequest(String deviceId, String appKey, JSONObject deviceInfo) {
        this.deviceId = deviceId;
        this.appKey = appKey;
        this.deviceInfo = deviceInfo;
    }

    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put("device_id", deviceId);
            o.put("app_key", appKey);
            o.put("device_info", deviceInfo);
        } catch (JSONException e) {
            // keys are literals; cannot happen
        }
        return o;
    }
}
