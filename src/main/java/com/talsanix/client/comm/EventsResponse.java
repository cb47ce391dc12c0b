package com.talsanix.client.comm;

import com.talsanix.client.entities.Event;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reply {"result", "error", "data": [...]}: each object of "data" becomes one Event. */
public class EventsResponse extends DataResponseBase<Event> implements JSONDeserializer<EventsResponse> {

    public EventsResponse() {}

    @Override
    public EventsResponse selfLoadFromJSON(JSONObject o) {
        loadResponseStatus(o);
        data = new ArrayList<Event>();
        JSONArray items = (o == null) ? null : o.optJSONArray("data");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    data.add(new Event(item));
                }
            }
        }
        return this;
    }
}
