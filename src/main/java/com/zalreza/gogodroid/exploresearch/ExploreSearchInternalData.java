/*
 * Serializable, cloneable bag of search parameters: free text, distance, place, sort, source,
 * hotel and restaurant filters, tribes, categories, currency and trip fields, mostly public and
 * mutable. clone gives each copy its own lists. applySearchFilterData copies filter fields, list
 * references included, from another instance, and resetSearchFilterData returns part of the
 * filters to their defaults. equals compares only filter-related fields, and counts hotel and
 * restaurant fields only for the matching type.
 */
package com.zalreza.gogodroid.exploresearch;

import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExploreSearchInternalData implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	public static final String DISTANCE_HALF = "0.5";
	public static final String DISTANCE_ONE = "1";
	public static final String DISTANCE_FIVE = "5";
	public static final String DISTANCE_TWENTY = "20";
	public static final String DISTANCE_AUTO = "auto";
	
	public String searchString = null;
	/**
	 * Defaults to the "auto" option; the other DISTANCE constants are the fixed radii it may hold
	 * as strings.
	 */
	public String distance = DISTANCE_AUTO;
	public int type = 0;
	public String locationName = null;
	public String placeId = null;
	public String placeType = null;
	public String sortType = null;
	public String source = null;
	public String averageRating = null;
	public ArrayList<String> hotelClass = null;
	public String hotelCheckin = null;
	public String hotelCheckout = null;
	public String averagePrice = null;
	public String maxHotelValue = null; 
	public String minHotelValue = null;
	public String customTerm = null;
	public boolean openNow = false;
	public String userPrice = null;
	public boolean localFavorite = false;
	public boolean bookable = true;
	public boolean isTripSearch = false;
	/**
	 * Read once at construction, so each instance keeps the currency code that was current when it
	 * was created until resetSearchFilterData reads it again.
	 */
	public String currency = MeasureUnitsManager.getCurrencyCode();
	String tripId = null;
	public String mTripPlaceIds = null;
	/**
	 * Parallel lists: the name at each index belongs to the id at the same index.
	 */
	public List<String> tribeIdList = new ArrayList<String>();
	public List<String> tribeNameList = new ArrayList<String>();
	public ArrayList<String> catIdList = new ArrayList<>();
	public String moduleTitle = null;


    public static final String SOURCE_EXPLORE = "explore";
	public static final String SOURCE_EXPLORE_HOTELS = "explore_hotels";
	public static final String SEARCH_DATA = "searchData";
	public final static String SEARCH_TYPE = "type";
	public static final String CURRENT_LOCATION_FLAG = "current_location_flag";
	public static final String FILTER_TRIBES_LIST = "filter_tribe_list";

	public ExploreSearchInternalData(){

	}
	
	public String getSearchString() {
		return searchString;
	}
	
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getPlaceId() {
		return placeId;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public String getPlaceType() {
		return placeType;
	}

	public void setPlaceType(String placeType) {
		this.placeType = placeType;
	}

	/**
	 * Counts as a category search as soon as one category id is present.
	 */
	public boolean isCategorySearch() {
		return (catIdList.size() > 0);
	}

	public void clearCategories() {
		catIdList.clear();
	}
	
	public String getSource(){
		return source;
	}
	
	public void setSource(String srcStr){
		source = srcStr;
	}
	
	public void setHotelCheckin(String date){
		hotelCheckin = date;
	}
	
	public void setHotelCheckout(String date){
		hotelCheckout = date;
	}
	
	public String getTripId() {
		return tripId;
	}

	public void setTripId(String tripId){
		this.tripId = tripId;
	}
	
	public List<String> getTribeIdList () {
		return tribeIdList; 
	}
	
	public List<Tribe> getTribes () {
		
		List<Tribe> tribes = new ArrayList<Tribe>();
		// Pairs ids and names by index; a name list shorter than the id list throws
		// IndexOutOfBoundsException, e.g. two ids with one name fail on the second.
		for (int i=0; i<tribeIdList.size(); i++) {
			tribes.add(new Tribe(tribeIdList.get(i), tribeNameList.get(i), false, null));
		}
		
		return tribes;
	}

	/**
	 * A null argument leaves this object unchanged.
	 */
	public void applySearchFilterData(ExploreSearchInternalData searchInternalData) {
		if(searchInternalData != null) {
			// The lists are shared, not copied, so a later change to either instance's tribe lists
			// shows in both.
			tribeIdList = searchInternalData.tribeIdList;
			tribeNameList = searchInternalData.tribeNameList;
			averageRating = searchInternalData.averageRating;
			averagePrice = searchInternalData.averagePrice;
			hotelClass = searchInternalData.hotelClass;
			hotelCheckin = searchInternalData.hotelCheckin;
			hotelCheckout = searchInternalData.hotelCheckout;
            maxHotelValue = searchInternalData.maxHotelValue;
            minHotelValue = searchInternalData.minHotelValue;
			currency = searchInternalData.currency;
		}
	}
	
	/**
	 * Resets only tribes, rating, price, categories, currency and module title; hotel class, hotel
	 * dates and the min and max hotel values keep their values.
	 */
	public void resetSearchFilterData() {
	    
	    // Assigns new lists rather than calling clear(), so an instance that shares the old lists
	    // through applySearchFilterData is not emptied.
	    tribeIdList = new ArrayList<String>();
	    tribeNameList = new ArrayList<String>();
	    averageRating = null;
	    averagePrice = null;
	    // Unlike the tribe lists, categories are cleared in place, so any instance sharing this
	    // catIdList object loses its categories too.
	    clearCategories();

	    currency = MeasureUnitsManager.getCurrencyCode();
	    moduleTitle = null;
	}

	@Override
	public ExploreSearchInternalData clone() {
        ExploreSearchInternalData cloned = null;
		try {
			// super.clone copies fields shallowly; strings are immutable and can be shared, but
			// each list is copied so that edits to the clone's lists leave this instance alone.
			cloned = (ExploreSearchInternalData) super.clone();
            // hotelClass may be null, and then stays null in the clone.
            if (hotelClass != null){
                cloned.hotelClass = new ArrayList<>(hotelClass);
            }
            cloned.tribeIdList = new  ArrayList<>(tribeIdList);
            cloned.tribeNameList = new  ArrayList<>(tribeNameList);
            cloned.catIdList = new  ArrayList<>(catIdList);
        } catch (CloneNotSupportedException e){
            // Leave cloned as null if this failed.
        }

        return cloned;
	}

	@Override
	public boolean equals(Object o) {
		// If the object is compared with itself then return true 
        if (this == o) return true;

        // Only objects of exactly the same class can be equal
        if (o == null || getClass() != o.getClass()) return false;

        ExploreSearchInternalData s = (ExploreSearchInternalData) o;

        // Compare the data members and return accordingly
        return  (type != GogoGlobals.HOTELS || ((StringUtils.stringsEqual(averagePrice, s.averagePrice)) &&
                (StringUtils.stringsEqual(hotelCheckin, s.hotelCheckin)) &&
                (StringUtils.stringsEqual(hotelCheckout,  s.hotelCheckout)) &&
                (StringUtils.equalLists(hotelClass, s.hotelClass)))) &&
                bookable == s.bookable && (
                type != GogoGlobals.RESTAURANTS || ((StringUtils.stringsEqual(userPrice, s.userPrice)) &&
                        openNow == s.openNow)) &&
                localFavorite == s.localFavorite &&
                ((StringUtils.stringsEqual(averageRating, s.averageRating)) &&
                (StringUtils.stringsEqual(distance, s.distance)) &&
                (StringUtils.stringsEqual(sortType, s.sortType)) &&
                (StringUtils.equalLists(tribeIdList, s.tribeIdList)) &&
                (StringUtils.equalLists(tribeNameList, s.tribeNameList)) &&
                (StringUtils.equalLists(catIdList, s.catIdList)) &&
                (StringUtils.stringsEqual(currency, s.currency)) &&
                (StringUtils.stringsEqual(moduleTitle, s.moduleTitle)));
	}

	public static String getDefaultSort(ExploreSearchInternalData data, boolean isCurrentLocation) {

        String sort;
        if (isCurrentLocation) {
            sort = "popular_near_me_sort";
        } else {
            sort = "relevance_score_sort";
        }

        // Hotels override the location-based choice, so a hotel search near the current location
        // still sorts by best value.
        if (data.type == GogoGlobals.HOTELS) {
            sort = "best_value_sort";
        }

        return sort;
    }

	@Override
	public String toString() {
		// Lists, boolean flags, currency and module title are left out of the text.
		return String.format("ExploreSearchInternalData ----> searchString: %s, distance: %s, type: %d, locationName: %s, placeId: %s, placeType: %s, sortType: %s, " +
				"source: %s, averageRating: %s, hotelChecking: %s, hotelCheckout: %s, averagePrice: %s, maxHotelValue: %s, minHotelValue: %s, tripId: %s, " +
				"mTripPlaceIds: %s", 
				searchString, distance, type, locationName, placeId, placeType, sortType, source, averageRating, hotelCheckin, 
				hotelCheckout, averagePrice, maxHotelValue, minHotelValue, tripId, mTripPlaceIds);
	}
}
