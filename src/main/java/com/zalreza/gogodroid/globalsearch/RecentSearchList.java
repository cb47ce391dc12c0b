/*
 * Keeps a short, most-recent-first list of search JSON objects, at most three of them, loaded
 * lazily from string preferences and written back after each addition. Callers record a search
 * through addNearbyCustomSearch or addNearbySearch, which attach a location name and map bounds
 * and then call addSearch. addSearch drops any older equivalent entry, trims the list, marks the
 * new entry as recent and puts it first. The static sList is the shared state: every reader first
 * calls getRecentSearches so the cache exists, and after that first load the preferences are not
 * read again.
 */
package com.zalreza.gogodroid.globalsearch;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentSearchList {
	/**
	 * Flag set by addSearch; removeDuplicateSearch uses it to tell an entry taken back out of this
	 * list from a freshly built search.
	 */
	private static final String IS_RECENT = "IsRecent";
	/**
	 * Preference key prefix; each entry is stored under this prefix plus its index, 0 to 2.
	 */
	private static final String PREF_RECENT = "RecentSearch";
	private static final String LOCATION_NAME = "locationName";
	private static final String MAP_BOUNDS = "mapBounds";
	private static final String NORTH_EAST = "northEast";
	private static final String SOUTH_WEST = "southWest";

	/**
	 * In-memory cache of the saved searches, newest at index 0; null until getRecentSearches first
	 * runs, then reused for the rest of the process.
	 */
	private static ArrayList<JSONObject> sList = null;
	
	public static boolean isRecent(JSONObject searchObject) {
		return JsonUtils.getJSONBool(searchObject, IS_RECENT);
	}
	
	public static boolean isFirst(JSONObject searchObject) {
		if (sList == null) {
			getRecentSearches();
		}
		// Compares by reference, so only the very instance at the head of the list counts, not an
		// equal copy; assumes at least one saved search exists.
		return searchObject == sList.get(0);
	}
	
	public static String getLocationName(JSONObject searchObject) {
		return JsonUtils.getJSONString(searchObject, LOCATION_NAME);
	}

	/**
	 * Stores both corners as lat/lng pairs under northEast and southWest, the layout that
	 * getMapBounds reads back.
	 */
	public static JSONObject createMapBoundsJson(LatLngBounds bounds) {
		JSONObject jsonBounds = new JSONObject();

		JSONObject northEast = new JSONObject();
		JSONObject southWest = new JSONObject();

		JsonUtils.putJSONDouble(northEast, "lat", bounds.northeast.latitude);
		JsonUtils.putJSONDouble(northEast, "lng", bounds.northeast.longitude);
		JsonUtils.putJSONDouble(southWest, "lat", bounds.southwest.latitude);
		JsonUtils.putJSONDouble(southWest, "lng", bounds.southwest.longitude);

		JsonUtils.putJSONObject(jsonBounds, NORTH_EAST, northEast);
		JsonUtils.putJSONObject(jsonBounds, SOUTH_WEST, southWest);
		return jsonBounds;
	}
	public static LatLngBounds getMapBounds(JSONObject searchObject) {
    	JSONObject jsonBounds = JsonUtils.getJSONObject(searchObject, MAP_BOUNDS);
		JSONObject northEast = JsonUtils.getJSONObject(jsonBounds, NORTH_EAST);
		JSONObject southWest = JsonUtils.getJSONObject(jsonBounds, SOUTH_WEST);
		
		double neLat = JsonUtils.getJSONDouble(northEast, "lat");
		double neLng = JsonUtils.getJSONDouble(northEast, "lng");
		double swLat = JsonUtils.getJSONDouble(southWest, "lat");
		double swLng = JsonUtils.getJSONDouble(southWest, "lng");
		
		// LatLngBounds takes the southwest corner first, so the corners are passed in that order
		// rather than the order they were read.
		LatLngBounds bounds = new LatLngBounds(new LatLng(swLat, swLng), new LatLng(neLat, neLng));
		return bounds;
	}
	
	/**
	 * Builds the cache once by reading keys RecentSearch0 to RecentSearch2. Missing keys are
	 * skipped, so the list can hold fewer than three entries and keeps the saved order.
	 */
	static ArrayList<JSONObject> getRecentSearches() {
		if (sList == null) {
			sList = new ArrayList<JSONObject>();
			GogoDroidApplication app = GogoDroidApplication.getApp();
			for (int ii = 0; ii < 3; ii++) {
				String savedJson = app.getStringPreference(PREF_RECENT + ii);
				if (savedJson != null) {
					sList.add(JsonUtils.createJSONObject(savedJson));
				}
			}
		}
		return sList;
	}

	/**
	 * Wraps a free-text term as a SearchTerm entry, which removeDuplicateSearch compares by name
	 * and location.
	 */
	public static void addNearbyCustomSearch(String searchTerm,
			String travelUnit, LatLngBounds bounds) {
		JSONObject customItem = new JSONObject();
		JsonUtils.putJSONString(customItem, "type", "SearchTerm");
		JsonUtils.putJSONString(customItem, "name", searchTerm);
		addNearbySearch(customItem, travelUnit, bounds);
	}
	
	public static void addNearbySearch(JSONObject searchObject, String travelUnit, LatLngBounds bounds) {
		// just in case the travel unit has not been set
		if (travelUnit != null) {
			// Reached only when travelUnit is non-null, so nothing is recorded otherwise. The
			// passed object itself is changed by adding the location name and serialized bounds
			// before it is stored.
			JsonUtils.putJSONString(searchObject, LOCATION_NAME, travelUnit);
			JsonUtils.putJSONObject(searchObject, MAP_BOUNDS, createMapBoundsJson(bounds));
			addSearch(searchObject);
		}
	}
	
	public static void addSearch(JSONObject searchObject) {
		if (sList == null) {
			getRecentSearches();
		}
		
		// Dropping the older equivalent first means a repeated search moves to the front instead
		// of appearing twice.
		removeDuplicateSearch(searchObject);
		
		// The list never holds more than three, so removing index 2 leaves room for the new entry
		// at the front. Example: [A, B, C] plus a new D becomes [A, B], then [D, A, B]. Re-adding
		// B from the list removes B first, leaving [A, C], and gives [B, A, C].
		if (sList.size() > 2) {
			sList.remove(2);
		}
		JsonUtils.putJSONBool(searchObject, IS_RECENT, true);
		sList.add(0, searchObject);
		
		GogoDroidApplication app = GogoDroidApplication.getApp();
		// Rewrites every slot from 0 up to the current size, so the preference keys match list
		// positions after the shift.
		for (int ii = 0; ii < sList.size(); ii++) {
			app.setStringPreference(PREF_RECENT + ii, sList.get(ii).toString());
		}
	}
	
	/**
	 * Removes at most one entry equivalent to searchObject; each case below compares the fields
	 * that identify that type of search.
	 */
	private static void removeDuplicateSearch(JSONObject searchObject) {
		// If its already being readded, skip the check
		if (isRecent(searchObject)) {
			// An entry marked recent came from this list, so it is removed as that object rather
			// than matched by fields.
			sList.remove(searchObject);
			return;
		}
		
		// A missing type reads as the empty string, so untyped searches compare only against other
		// untyped entries and fall to the id rule.
		String type = JsonUtils.getJSONString(searchObject, "type", "");
		String travelUnit = JsonUtils.getJSONString(searchObject, LOCATION_NAME);
		
	    // Each match returns right after removing, which also stops the for-each loop from
	    // continuing over a changed list and throwing ConcurrentModificationException.
	    for (JSONObject recentObj : sList) {
	        String recentType = JsonUtils.getJSONString(recentObj, "type", "");
	        if (type.equals(recentType)) {
	        	String recentTravelUnit = JsonUtils.getJSONString(recentObj, LOCATION_NAME);

	            switch (type) {
	                case "category_eat":
	                case "category_play":
	                case "category_stay":
	                	// Default searches match on location alone
	                	if (StringUtils.stringsEqual(travelUnit, recentTravelUnit)) {
	    	            	sList.remove(recentObj);
			                return;
	                	}
	                	break;

	                case "Category":
	                	String categoryId = JsonUtils.getJSONString(searchObject, "category_id");
		                String recentCatId = JsonUtils.getJSONString(recentObj, "category_id");
		                if (categoryId.equals(recentCatId)
		                		&& StringUtils.stringsEqual(travelUnit, recentTravelUnit)) {
		    	            sList.remove(recentObj);
		                	return;
		                }

		                break;
		                
	                case "CustomPage":
	                	String listType = JsonUtils.getJSONString(searchObject, "list_type");
		                String regionId = JsonUtils.getJSONString(searchObject, "region_id");
		                String recentListType = JsonUtils.getJSONString(recentObj, "list_type");
		                String recentRegionId = JsonUtils.getJSONString(recentObj, "region_id");
		                // CustomPage entries need the same list type and region; the location name
		                // is not compared here.
		                if (listType.equals(recentListType) && regionId.equals(recentRegionId)) {
		                	
		                    switch (listType) {
		                        case "Hotel":
		                        case "Restaurant":
		                        case "Attraction":
		                        	// Lists of a whole place type match on type and region alone
		        	            	sList.remove(recentObj);
		        	                return;

		                        // Cuisine and Category lists also need the same category_id; any
		                        // other list type never counts as a duplicate.
		                        case "Cuisine":
		                        case "Category":
		        	                String customCat = JsonUtils.getJSONString(searchObject, "category_id");
		        	                String recentCustomCat= JsonUtils.getJSONString(recentObj, "category_id");
		                        	if (customCat.equals(recentCustomCat)) {
		        	    	            sList.remove(recentObj);
		        	                	return;
		                        	}
		                            break;
		                    }
		                }
		                
		                break;
		                		                
	                case "Categories":
	                	JSONArray catIds = JsonUtils.getJSONArray(searchObject, "catIds");
		                JSONArray recentCatIds = JsonUtils.getJSONArray(recentObj, "catIds");
		                // Compare the array contents, not the instances
		                if (catIds.toString().equals(String.valueOf(recentCatIds))
		                		&& StringUtils.stringsEqual(travelUnit, recentTravelUnit)) {
		    	            sList.remove(recentObj);
		                	return;
		                }
		                break;
		                
	                // Top8 entries, such as the time-of-day filter searches, match by display name
	                // and location.
	                case "Top8":
	                	String filterName = JsonUtils.getJSONString(searchObject, "name");
		                String recentFilterName = JsonUtils.getJSONString(recentObj, "name");
		                if (filterName.equals(recentFilterName)
		                		&& StringUtils.stringsEqual(travelUnit, recentTravelUnit)) {
		    	            sList.remove(recentObj);
		                	return;
		                }
		                break;
		                
	                case "SearchTerm":
	                	String term = JsonUtils.getJSONString(searchObject, "name");
		                String recentTerm = JsonUtils.getJSONString(recentObj, "name");
		                if (term.equals(recentTerm)
		                		&& StringUtils.stringsEqual(travelUnit, recentTravelUnit)) {
		    	            sList.remove(recentObj);
		                	return;
		                }
		                break;
	                
	                case "Hotel":
	                case "Restaurant":
	                case "Attraction":
	                // Hotel, Restaurant, Attraction and any unlisted type match on id alone,
	                // regardless of location.
	                default:	
			            String id = JsonUtils.getJSONString(searchObject, "id");
			            String recentId = JsonUtils.getJSONString(recentObj, "id");
			            if (id.equals(recentId)) {
			            	sList.remove(recentObj);
			                return;
			            }
			            break;
		    		}
			}
	    }
	}
}
