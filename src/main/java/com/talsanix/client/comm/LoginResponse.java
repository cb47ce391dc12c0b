/*
 * Holds the access token from a login reply, either given directly or read from the reply's "data"
 * object, where a missing key yields an empty string.
 */
package com.talsanix.client.comm;

import org.json.JSONObject;

/**
 * login response
 */
public class LoginResponse {

    public static class InternalData
    {
        public String access_token;
    }

    public InternalData data;

    public LoginResponse(String access_token)
    {
        this.data = new InternalData();
        this.data.access_token = access_token;
    }

    public LoginResponse(JSONObject o)
    {
        if (o != null)
        {
            JSONObject obj = o.optJSONObject("data");

            if (obj != null)
            {
                data = new InternalData();
                data.access_token = obj.optString("access_token");
            }
        }
    }

    /**
     * Throws NullPointerException when the JSON constructor found no "data" object, because data
     * then stays null.
     */
    public String getAccessToken() { return data.access_token; }

}
