package com.talsanix.client.entities;

import java.util.HashMap;
import java.util.Map;

/** Extra user attributes merged into an info update. */
public class UserData {
    private final Map<String, String> data;

    public UserData(Map<String, String> data) {
        this.data = (data == null) ? new HashMap<String, String>() : data;
    }

    public Map<String, String> getData() { return data; }
}
