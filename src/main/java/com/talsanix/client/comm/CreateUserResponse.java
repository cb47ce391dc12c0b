/*
 * Reads the private key and access token from the "data" object of a user-create reply. data stays
 * null when the reply or its "data" object is absent, and a missing key becomes an empty string.
 */
package com.talsanix.client.comm;

import org.json.JSONObject;

public class CreateUserResponse
{
    public static class InternalData
    {
        public String private_key;
        public String access_token;
    }

    public InternalData data;

    public CreateUserResponse(JSONObject o)
    {
        if (o != null)
        {
            JSONObject obj = o.optJSONObject("data");

            if (obj != null)
            {
                data = new InternalData();
                data.private_key = obj.optString("private_key");
                data.access_token = obj.optString("access_token");

            }
        }
    }

    /**
     * Both getters throw NullPointerException when data is null.
     */
    public String getPrivateKey() { return data.private_key; }
    public String getAcessToken() { return data.access_token; }
}
