package com.talsanix.client.comm;

import org.json.JSONObject;

/** A reply type that fills itself from the server's JSON and returns itself. */
public interface JSONDeserializer<T> {
    T selfLoadFromJSON(JSONObject o);
}
