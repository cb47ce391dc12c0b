package com.talsanix.client.comm;

import com.talsanix.client.entities.VenueInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reply {"result", "error", "data": [...]}: each object of "data" becomes one VenueInfo. */
public class VenuesResponse extends DataResponseBase<VenueInfo> implements JSONDeserializer<VenuesResponse> {

    public VenuesResponse() {}

    @Override
    public VenuesResponse selfLoadFromJSON(JSONObject o) {
        loadResponseStatus(o);
        data = new ArrayList<VenueInfo>();
        JSONArray items = (o == null) ? null : o.optJSONArray("data");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    data.add(new VenueInfo(item));
                }
            }
        }
        return this;
    }
}
