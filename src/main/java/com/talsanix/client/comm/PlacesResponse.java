package com.talsanix.client.comm;

import com.talsanix.client.entities.Place;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reply {"result", "error", "data": [...]}: each object of "data" becomes one Place. */
public class PlacesResponse extends DataResponseBase<Place> implements JSONDeserializer<PlacesResponse> {

    public PlacesResponse() {}

    @Override
    public PlacesResponse selfLoadFromJSON(JSONObject o) {
        loadResponseStatus(o);
        data = new ArrayList<Place>();
        JSONArray items = (o == null) ? null : o.optJSONArray("data");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    data.add(new Place(item));
                }
            }
        }
        return this;
    }
}
