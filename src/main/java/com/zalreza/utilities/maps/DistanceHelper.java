/*
 * Adds a formatted distance string to each JSON object of an array, measured from a given location
 * to the lat and lng under that object's address, and collects the objects into a new array.
 */
package com.zalreza.utilities.maps;

import android.content.Context;
import android.location.Location;

import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistanceHelper {

	public static final String DISTANCE = "distance";

	public static JSONArray calculateDistance(Context context, JSONArray arrayContainingAddress, Location myLocation){
	    
	    if(arrayContainingAddress == null){
	        // Null input gives null, not an empty array.
	        return null;
	    }
	    
        JSONArray result = new JSONArray();
        // One Location is reused for every entry; its coordinates are overwritten on each pass
        // before measuring.
        Location place = new Location("zalreza");
        for(int i = 0; i< arrayContainingAddress.length(); i++){
            String distance;
            float latitude = 0;
            float longitude = 0;
            JSONObject jsonObject = JsonUtils.getJSONObject(arrayContainingAddress, i);
            JSONObject address = JsonUtils.getJSONObject(jsonObject, "address");
            // Entries without an address keep latitude and longitude at 0, so their distance is
            // measured to the point 0,0.
            if(address!=null){
                latitude = (float) JsonUtils.getJSONDouble(address, "lat");
                longitude = (float) JsonUtils.getJSONDouble(address, "lng");
            }
            place.setLongitude(longitude);
            place.setLatitude(latitude);
            distance = StringUtils.getDistanceString(context, myLocation, place);
            JsonUtils.putJSONString(jsonObject, DISTANCE, distance);
            result.put(jsonObject);
        }
        
        return result;
	}
}
