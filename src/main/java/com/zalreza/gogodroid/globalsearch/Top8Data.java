/*
 * Builds quick-search category entries: three fixed ones for play, eat and stay, followed by five
 * chosen by the hour of day. Each call to getCategories first rebuilds every entry into the static
 * fields with the given travel unit and region, then picks from them, so the fields hold values
 * only after that first call. Each entry pairs string and drawable resource ids with a searchData
 * object whose type decides how RecentSearchList detects duplicates. Filter-based entries get
 * their filter objects from MetasearchAPI.
 */
package com.zalreza.gogodroid.globalsearch;

import android.content.res.Resources;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.MetasearchAPI;
import com.zalreza.utilities.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Top8Data {
	public static final String NAME = "name";
	public static final String ICON = "icon";
	public static final String SEARCH_DATA = "searchData";
	public static final String CAT_IDS = "catIds";
	public static final String FILTERS = "filters";

	/**
	 * Hours use a 24-hour clock; each band includes its start hour and excludes its end hour.
	 */
	private static final int HOUR_NOON = 12;
	private static final int HOUR_2_PM = 14;
	private static final int HOUR_5_PM = 17;
	private static final int HOUR_10_PM = 22;
	private static final int HOUR_5_AM = 5;
	
	/**
	 * Replaced on every getCategories call; a list returned earlier keeps the older objects.
	 */
	private static JSONObject EAT;
	private static JSONObject PLAY;
	private static JSONObject STAY;

	private static JSONObject BREAKFAST;
	private static JSONObject COFFEE;
	private static JSONObject OUTDOORS;

	private static JSONObject BRUNCH;
	private static JSONObject LUNCH;
	private static JSONObject MUSEUMS;

	private static JSONObject DESSERT;
	private static JSONObject ENTERTAINMENT;

	private static JSONObject DRINK;
	private static JSONObject DINNER;
	private static JSONObject LATE_BITES;

	/**
	 * Always returns eight entries. The else-if chain covers every int, since any hour outside 5
	 * to 21 falls to the last branch, including negatives and values above 23. Example: hour 13
	 * gives PLAY, EAT, STAY, BRUNCH, LUNCH, COFFEE, OUTDOORS, ENTERTAINMENT.
	 */
	public static ArrayList<JSONObject> getCategories(int hourOfDay, String travelUnitName, String regionId) {
		createCategories(travelUnitName, regionId);
		
		ArrayList<JSONObject> categories = new ArrayList<JSONObject>();
		categories.add(PLAY);
		categories.add(EAT);
		categories.add(STAY);
		
		if (hourOfDay >= HOUR_5_AM && hourOfDay < HOUR_NOON) {
			categories.add(BREAKFAST);
			categories.add(COFFEE);
			categories.add(OUTDOORS);
			categories.add(ENTERTAINMENT);
			categories.add(MUSEUMS);
		} else if (hourOfDay >= HOUR_NOON && hourOfDay < HOUR_2_PM) {
			categories.add(BRUNCH);
			categories.add(LUNCH);
			categories.add(COFFEE);
			categories.add(OUTDOORS);
			categories.add(ENTERTAINMENT);
		} else if (hourOfDay >= HOUR_2_PM && hourOfDay < HOUR_5_PM) {
			categories.add(COFFEE);
			categories.add(DESSERT);
			categories.add(OUTDOORS);
			categories.add(MUSEUMS);
			categories.add(ENTERTAINMENT);
		} else if (hourOfDay >= HOUR_5_PM && hourOfDay < HOUR_10_PM) {
			categories.add(DRINK);
			categories.add(DINNER);
			categories.add(DESSERT);
			categories.add(COFFEE);
			categories.add(ENTERTAINMENT);
		} else if ((hourOfDay >= HOUR_10_PM || hourOfDay < HOUR_5_AM)) {
			categories.add(DRINK);
			categories.add(LATE_BITES);
			categories.add(DESSERT);
			categories.add(COFFEE);
			categories.add(ENTERTAINMENT);
		}
		
		return categories;
	}

	
	/**
	 * Rebuilds all fourteen category objects with the current travel unit and region. Names inside
	 * searchData are resolved strings, while each entry's own name and icon stay resource ids.
	 */
	private static void createCategories(String travelUnitName, String regionId) {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		Resources res = app.getResources();
		
		PLAY = createCategory(R.string.play, R.drawable.s_attractions_category,
				createTypeSearch(res.getString(R.string.play_attractions), 
						"category_play", travelUnitName, regionId));
		EAT = createCategory(R.string.eat, R.drawable.s_restaurants_category, 
				createTypeSearch(res.getString(R.string.eat_restaurants), 
						"category_eat", travelUnitName, regionId));
		STAY = createCategory(R.string.stay, R.drawable.s_hotels_category, 
				createTypeSearch(res.getString(R.string.stay_hotels), 
						"category_stay", travelUnitName, regionId));

		BREAKFAST = createCategory(R.string.breakfast, R.drawable.s_breakfast_category, 
				createCategorySearch(res.getString(R.string.breakfast), "Category",
						travelUnitName, regionId, "Restaurant",
						"10000000000048"));
		COFFEE = createCategory(R.string.coffee, R.drawable.s_coffee_category, 
				createCategorySearch(res.getString(R.string.coffee), "Category", travelUnitName, regionId, 
						"Restaurant", "10000000000117"));
		OUTDOORS = createCategory(R.string.outdoors, R.drawable.s_outdoor_category, 
				createCategorySearch(res.getString(R.string.outdoors), "Category", travelUnitName, regionId,
						"Attraction", "5000000000000000012"));

		// Brunch reuses the breakfast category id and icon. A brunch search and a breakfast search
		// with the same location name therefore count as duplicates under RecentSearchList's
		// Category rule.
		BRUNCH = createCategory(R.string.brunch, R.drawable.s_breakfast_category, 
				createCategorySearch(res.getString(R.string.brunch), 
						"Category", travelUnitName, regionId, 
						"Restaurant", "10000000000048"));
		// Lunch, dinner and late bites share one exclusion list and differ only in name, plus the
		// open-now filter for late bites. As Top8 entries, they are told apart by name.
		LUNCH = createCategory(R.string.lunch, R.drawable.s_restaurants_category, 
				createFilterSearch(res.getString(R.string.lunch), 
						"Top8", travelUnitName, regionId, 
						"Restaurant", Arrays.asList(new String[]{"10000000000117", "10000000000016", "10000000000001"}), false));
		MUSEUMS = createCategory(R.string.museums, R.drawable.s_museum_category, 
				createCategorySearch(res.getString(R.string.museums), "Category", 
						travelUnitName, regionId, 
						"Attraction", "5000000000000000006"));

		DESSERT = createCategory(R.string.dessert, R.drawable.s_desserts_category, 
				createCategorySearch(res.getString(R.string.dessert), "Category", 
						travelUnitName, regionId, 
						"Restaurant", "10000000000016"));
		// Entertainment is the only multi-id entry; its ids are stored as a catIds array in the
		// given order, and RecentSearchList compares that order.
		ENTERTAINMENT = createCategory(R.string.entertainment, R.drawable.s_entertainment_category, 
				createCategoriesSearch(res.getString(R.string.entertainment), "Categories", 
						travelUnitName, regionId, 
						"Attraction", new String[]{"5000000000000000021", "5000000000000000011"}));

		DRINK = createCategory(R.string.drink, R.drawable.s_bars_category, 
				createCategorySearch(res.getString(R.string.drink), "Category", 
						travelUnitName, regionId, 
						"Attraction", "5000000000000000007"));
		DINNER = createCategory(R.string.dinner, R.drawable.s_restaurants_category, 
				createFilterSearch(res.getString(R.string.dinner), "Top8", travelUnitName, regionId, 
						"Restaurant", Arrays.asList(new String[]{"10000000000117", "10000000000016", "10000000000001"}), false));
		LATE_BITES = createCategory(R.string.late_bites, R.drawable.s_restaurants_category, 
				createFilterSearch(res.getString(R.string.late_bites), "Top8", travelUnitName, regionId, 
						"Restaurant", Arrays.asList(new String[]{"10000000000117", "10000000000016", "10000000000001"}), true));
	}

	/**
	 * Name and icon are stored as int resource ids, which callers must resolve.
	 */
	private static JSONObject createCategory(int name, int icon, JSONObject searchData) {
		JSONObject obj = new JSONObject();
		JsonUtils.putJSONInt(obj, NAME, name);
		JsonUtils.putJSONInt(obj, ICON, icon);
		JsonUtils.putJSONObject(obj, SEARCH_DATA, searchData);
	    return obj;
	}
	
	/**
	 * Base shape shared by every search object; the other builders add fields on top of it.
	 */
	private static JSONObject createTypeSearch(String name, 
			String type, String travelUnitName, String regionId) {
		JSONObject search = new JSONObject();
		JsonUtils.putJSONString(search, "type", type);
		JsonUtils.putJSONString(search, "name", name);
		JsonUtils.putJSONString(search, "travel_unit", travelUnitName);
		JsonUtils.putJSONString(search, "region_id", regionId);
		return search;
	}

	private static JSONObject createCategorySearch(String name, 
			String type, String travelUnitName, String regionId,
			String placeType, String categoryId) {
		JSONObject search = createTypeSearch(name, type, travelUnitName, regionId);
		JsonUtils.putJSONString(search, "place_type", placeType);
		JsonUtils.putJSONString(search, "category_id", categoryId);
		return search;
	}
	
	private static JSONObject createCategoriesSearch(String name, 
			String type, String travelUnitName, String regionId,
			String placeType, String[] categoryIds) {
		JSONObject search = createTypeSearch(name, type, travelUnitName, regionId);
		JsonUtils.putJSONString(search, "place_type", placeType);
		JSONArray categories = new JSONArray();
		// Puts each id at its own index, keeping the array in the same order as categoryIds.
		for (int ii = 0; ii < categoryIds.length; ii++) {
			JsonUtils.addToJSONArray(categories, ii, categoryIds[ii]);
		}
		JsonUtils.putJSONArray(search, CAT_IDS, categories);
		return search;
	}

	private static JSONObject createFilterSearch(String name, 
			String type, String travelUnitName, String regionId,
			String placeType, List<String> excludes, boolean addIsOpen) {
		JSONObject search = createTypeSearch(name, type, travelUnitName, regionId);
		JsonUtils.putJSONString(search, "place_type", placeType);
		JsonUtils.putJSONArray(search, FILTERS, createFilter(placeType, excludes, addIsOpen));
		return search;
	}
	
	/**
	 * Restaurant gets an exclude-cuisines filter and Attraction an exclude-categories filter. Any
	 * other place type gets none, so the array is empty unless addIsOpen is set.
	 */
	private static JSONArray createFilter(String placeType, List<String> excludes, boolean addIsOpen) {
		JSONArray jsonSearchFilters = new JSONArray();
		JSONObject jsonExcludeFilter;

		switch(placeType) {
	    	case "Restaurant":
	    		jsonExcludeFilter = MetasearchAPI.buildExcludeCuisinesFilter(excludes);
				jsonSearchFilters.put(jsonExcludeFilter);
	    		break;

	    	case "Attraction":
	    		jsonExcludeFilter = MetasearchAPI.buildExcludeCategoriesFilter(excludes);
				jsonSearchFilters.put(jsonExcludeFilter);
	    		break;
		}
		
		// The open-now filter is appended after any exclude filter.
		if (addIsOpen) {
			JSONObject jsonOpenNowFilter = MetasearchAPI.buildOpenNowFilter();
			jsonSearchFilters.put(jsonOpenNowFilter);
		}

		return jsonSearchFilters;
	}
}
