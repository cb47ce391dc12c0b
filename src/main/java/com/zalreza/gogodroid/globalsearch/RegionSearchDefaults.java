/*
 * Supplies a fixed set of twenty city regions used as default search content when nothing else is
 * available. getRegionArray builds one JSON object per region through createRegionItem, using
 * localized names from the application's string resources and a drawable resource id for the cover
 * image. getRandomResults shuffles those objects into a JSONArray, and getTopDestinations turns
 * them into RegionItem values. getTopDestinations pairs each region with its tribe short names
 * from getRegionTribesMap, matched by region id. The REGIONID_ constants are the join key between
 * the region list, the tribe map and the New York exclusion, so the same string must appear in all
 * three places.
 */
package com.zalreza.gogodroid.globalsearch;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.TribesManager;
import com.zalreza.utilities.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder: every list and map it hands out is rebuilt on each call, so callers may
 * shuffle or alter results without affecting later calls, except where a shared Arrays.asList
 * tribe list is involved.
 */
public final class RegionSearchDefaults {

	/**
	 * Region ids are stored as strings and compared with equals, never parsed as numbers; each
	 * constant is used once in getRegionArray and once as a key in getRegionTribesMap.
	 */
	private static final String REGIONID_AMSTERDAM = "2000000000657";
	private static final String REGIONID_BANGKOK = "2000000000377";
	private static final String REGIONID_BEIJING = "2000000001511";
	private static final String REGIONID_CHICAGO = "2000000000012";
	private static final String REGIONID_HONGKONG = "2000000000006";
	private static final String REGIONID_LA = "2000000060681";
	private static final String REGIONID_LONDON = "2000000000103";
	private static final String REGIONID_NYC = "2000000061196";
	private static final String REGIONID_PARIS = "2000000000053";
	private static final String REGIONID_ROME = "2000000000165";
	private static final String REGIONID_SANDIEGO = "2000000060676";	
	private static final String REGIONID_SF = "2000000000084";
	private static final String REGIONID_SHANGHAI = "2000000000338";
	private static final String REGIONID_SINGAPORE = "2000000000044";
	private static final String REGIONID_ORLANDO = "2000000057041";
	private static final String REGIONID_BARCELONA = "2000000000065";
	private static final String REGIONID_BOSTON = "2000000000024";
	private static final String REGIONID_SEATTLE = "2000000057111";
	private static final String REGIONID_LASVEGAS = "2000000000142";
	private static final String REGIONID_KAUAI = "2000000057023";
	/**
	 * Package-visible key under which createRegionItem stores the drawable id and from which the
	 * two-argument RegionItem constructor reads it back; both sides depend on this one constant.
	 */
	static final String PHOTO = "photo";
	
    /**
     * Private constructor so the class cannot be instantiated; all entry points are static.
     */
    private RegionSearchDefaults(){};

    /**
     * Plain data holder for one region row; fields are public and set either by a constructor here
     * or directly by callers.
     */
    public static class RegionItem {        // Actually more like a struct
    	public String id;
    	public String name;
    	public String travelUnit;
    	public String photoUrl;
    	/**
    	 * Only one image source is filled per instance: the JSON-media constructor sets photoUrl
    	 * and leaves photoId at 0, while the tribes constructor sets photoId and leaves photoUrl
    	 * null.
    	 */
    	public int photoId;
    	/**
    	 * Ordered tribe short names; in the two-argument constructor this is the caller's list
    	 * itself, not a copy.
    	 */
    	public List<String> tribes;
    	/**
    	 * Neither flag is set by any constructor here, so both stay false unless a caller assigns
    	 * them after construction.
    	 */
    	public boolean currentLocationItem = false;
    	public boolean cityguideItem = false;
    	
    	/**
    	 * Leaves every field at its default (null strings, photoId 0, null tribes);
    	 * getTopDestinations uses two of these as leading placeholder rows.
    	 */
    	public RegionItem() {
    	}

    	/**
    	 * Builds an item from a region object that carries a nested "media" object and a
    	 * "top_tribes" array of objects, rather than from the flat objects produced by
    	 * createRegionItem.
    	 */
    	public RegionItem(JSONObject jsonRegion) {
    		id = 			JsonUtils.getJSONString(jsonRegion, "id");
    		name = 			JsonUtils.getJSONString(jsonRegion, "name");
    		travelUnit = 	JsonUtils.getJSONString(jsonRegion, "travel_unit");
    		
    		JSONObject joMedia = JsonUtils.getJSONObject(jsonRegion, "media");
			// The image URL is taken from the "ipad" entry inside "media"; photoId is not touched
			// and keeps its default of 0.
			photoUrl = JsonUtils.getJSONString(joMedia, "ipad");
			
			// A new list is created here, so its order follows the "top_tribes" array index order,
			// and it can be modified freely by the item's owner.
			tribes = new ArrayList<String>();
    		JSONArray jaTribes = JsonUtils.getJSONArray(jsonRegion, "top_tribes");
    		int iNumTribes = jaTribes.length();
    		
    		for( int i=0; i<iNumTribes; i++ ) {
    			// Each array element is expected to be an object whose "short_name" is appended,
    			// so an array of three tribe objects yields a three-element list in the same
    			// order.
    			JSONObject joTribe = JsonUtils.getJSONObject(jaTribes, i);
    			String strShortTribeName = JsonUtils.getJSONString(joTribe, "short_name");
    			tribes.add(strShortTribeName);
    		}
    	}
    	
    	/**
    	 * Used for the hard-coded regions: the flat object from createRegionItem supplies id, name
    	 * and travel unit, and the tribe names come from getRegionTribesMap instead of the JSON.
    	 */
    	public RegionItem(JSONObject jsonRegion, List<String> tribes) {
    		id = 			JsonUtils.getJSONString(jsonRegion, "id");
    		name = 			JsonUtils.getJSONString(jsonRegion, "name");
    		travelUnit = 	JsonUtils.getJSONString(jsonRegion, "travel_unit");
			// Reads back the drawable resource id written by createRegionItem under the PHOTO key;
			// no "media" object is read, so photoUrl stays null.
			photoId = 		JsonUtils.getJSONInt(jsonRegion, PHOTO);
			
			// Stores the reference as given; lists from getRegionTribesMap come from Arrays.asList
			// and are fixed-size, so add or remove on them throws UnsupportedOperationException,
			// though set works.
			this.tribes = tribes;
   		}
    	
    }

	/*
	 * 	Return random regions from the hard coded regions
	 */
	public static JSONArray getRandomResults() {
        // The result has the same twenty flat region objects as getRegionArray, just in random
        // order, including lat, lng and type fields that RegionItem never reads.
        JSONArray results = new JSONArray();
        ArrayList<JSONObject> randomList = getRegionArray();
        // Shuffling in place is harmless because getRegionArray returns a freshly built list on
        // every call.
        Collections.shuffle(randomList);
        int size = randomList.size();
        for (int i = 0; i < size; i++) {
            // Writes by explicit index 0..size-1, so the array order is exactly the shuffled
            // order.
            JsonUtils.addToJSONArray(results, i, randomList.get(i));
        }
        return results;
    }

	 /*
	 * 	Return random regions from the hard coded regions, after two empty items; New York is left out
	 */
	public static ArrayList<RegionItem> getTopDestinations() {
        // The result starts with two empty rows, so real regions begin at index 2.
        ArrayList<RegionItem> items = new ArrayList<RegionItem>();
        
        // Placeholders are added before the region loop so they stay at positions 0 and 1
        // regardless of the shuffle; code reading the list must treat their null id, name and
        // tribes specially.
        items.add(new RegionItem());
        items.add(new RegionItem());
        
        // Shuffling happens before the New York filter, so the remaining nineteen regions appear
        // in random relative order.
        ArrayList<JSONObject> randomList = getRegionArray();
        Collections.shuffle(randomList);

        // The whole tribe map, including calls into TribesManager for every entry, is rebuilt on
        // each invocation of this method.
        HashMap<String, List<String>> tribes = getRegionTribesMap();
        int size = randomList.size();
        for (int i = 0; i < size; i++) {
        	JSONObject jsonRegion = randomList.get(i);
        	// The id read back from the JSON is the same REGIONID_ string that createRegionItem
        	// stored, which is what makes the map lookup match.
        	String strRegionId = JsonUtils.getJSONString(jsonRegion, "id");
            // Each of the twenty ids produced by getRegionArray has an entry in the map, so
            // lTribes is non-null for every hard-coded region; a region added to one list but not
            // the other would get null tribes here.
            List<String> lTribes = tribes.get(strRegionId);
            // The item is built before the exclusion check because the check compares item.id;
            // building the New York item costs nothing beyond a discarded object.
            RegionItem item = new RegionItem(jsonRegion, lTribes);
            
            // Only New York is dropped, so the list ends with 2 placeholders plus 19 regions, 21
            // items in total.
            if( !(item.id.equals(REGIONID_NYC)) )
            	items.add(item);
        }
        
        return items;
    }
	
    /**
     * Returns a new mutable list of twenty flat region objects in a fixed order; callers shuffle
     * it themselves.
     */
    private static ArrayList<JSONObject> getRegionArray() {
    	// Names and travel units come from string resources of the running application, so they
    	// follow the device locale and this method needs the application instance to exist.
    	GogoDroidApplication app = GogoDroidApplication.getApp();
        ArrayList<JSONObject> objList = new ArrayList<JSONObject>();
        // Argument order is id, display name, travel unit, latitude, longitude, cover drawable;
        // every entry passes "City" type implicitly through createRegionItem.
        objList.add(createRegionItem(REGIONID_SF, app.getString(R.string.san_franciso), app.getString(R.string.california), 37.79185, -122.43778, R.drawable.sf_cover));
        objList.add(createRegionItem(REGIONID_BANGKOK, app.getString(R.string.bangkok), app.getString(R.string.thailand), 13.7522222, 100.4938889, R.drawable.bangkok_cover));
        objList.add(createRegionItem(REGIONID_LA, app.getString(R.string.los_angeles), app.getString(R.string.california), 34.0596149, -118.1122679, R.drawable.la_cover));
        objList.add(createRegionItem(REGIONID_BEIJING, app.getString(R.string.beijing), app.getString(R.string.china), 39.9042100, 116.4074130, R.drawable.beijing_cover));
        objList.add(createRegionItem(REGIONID_CHICAGO, app.getString(R.string.chicago), app.getString(R.string.illinois), 41.8781136, -87.6297982, R.drawable.chicago_cover));
        objList.add(createRegionItem(REGIONID_AMSTERDAM, app.getString(R.string.amsterdam), app.getString(R.string.netherlands), 52.3702157, 4.8951679, R.drawable.amsterdam_cover));
        objList.add(createRegionItem(REGIONID_BARCELONA, app.getString(R.string.barcelona), app.getString(R.string.spain), 41.3879170, 2.1699187, R.drawable.barcelona_cover));
        objList.add(createRegionItem(REGIONID_BOSTON, app.getString(R.string.boston), app.getString(R.string.massachusetts), 42.3584308, -71.0597732, R.drawable.boston_cover));
        objList.add(createRegionItem(REGIONID_HONGKONG, app.getString(R.string.hong_kong), app.getString(R.string.china), 22.3964280, 114.1094970, R.drawable.hongkong_cover));
        objList.add(createRegionItem(REGIONID_LONDON, app.getString(R.string.london), app.getString(R.string.uk), 51.5081289, -0.1280050, R.drawable.london_cover));
        objList.add(createRegionItem(REGIONID_KAUAI, app.getString(R.string.kauai), app.getString(R.string.hawaii), 22.0369444, -159.3897917, R.drawable.kauai_cover));
        objList.add(createRegionItem(REGIONID_LASVEGAS, app.getString(R.string.las_vegas), app.getString(R.string.nevada), 36.1146460, -115.1728160, R.drawable.lv_cover));        
        // New York is included here, so getRandomResults returns it even though getTopDestinations
        // filters it out.
        objList.add(createRegionItem(REGIONID_NYC, app.getString(R.string.new_york), app.getString(R.string.new_york_state), 40.7143528, -74.0059731, R.drawable.ny_cover));
        objList.add(createRegionItem(REGIONID_ORLANDO, app.getString(R.string.orlando), app.getString(R.string.florida), 28.4659771, -81.4589604, R.drawable.orlando_cover));
        objList.add(createRegionItem(REGIONID_PARIS, app.getString(R.string.paris), app.getString(R.string.france), 48.8579400, 2.3422300, R.drawable.paris_cover));
        objList.add(createRegionItem(REGIONID_ROME, app.getString(R.string.rome), app.getString(R.string.italy), 41.8905198, 12.4942486, R.drawable.rome_cover));
        objList.add(createRegionItem(REGIONID_SHANGHAI, app.getString(R.string.shanghai), app.getString(R.string.china), 31.2303930, 121.4737040, R.drawable.shanghai_cover));
        objList.add(createRegionItem(REGIONID_SEATTLE, app.getString(R.string.seattle), app.getString(R.string.washington), 47.6163470, -122.3329930, R.drawable.seattle_cover));
        objList.add(createRegionItem(REGIONID_SANDIEGO, app.getString(R.string.san_diego), app.getString(R.string.california), 32.7153290, -117.1572550, R.drawable.sd_cover));
        // The same string resource fills both name and travel unit for this region.
        objList.add(createRegionItem(REGIONID_SINGAPORE, app.getString(R.string.singapore), app.getString(R.string.singapore), 1.2894365, 103.8499802, R.drawable.singapore_cover));
        return objList;
    }


	/**
	 * Maps each region id to a fixed-order list of tribe short names; list order is kept as
	 * written and is the order shown to whoever reads RegionItem.tribes.
	 */
	private static HashMap<String, List<String>> getRegionTribesMap() {
		// Short names are resolved through TribesManager at build time, so the strings returned
		// reflect whatever that manager holds when this method runs.
		TribesManager tribeMgr = TribesManager.getInstance();

		// Tribe ids
		// 1000000000001	Culture
		// 1000000000002	Thrills
		// 1000000000003	Chill
		// 1000000000004	Unique
		// 1000000000005	Local Color
		// 1000000000006	Urban
		// 1000000000007	Chow
		// 1000000000008	Social
		// 1000000000009	Budget
		// 1000000000010	Green
		// 1000000000011	Treats
		// 1000000000012	Luxe
		// 1000000000013	Adventure
		// 1000000000014	Tradition
		// 1000000000015	Sport
		// 1000000000016	Nightlife
		// 1000000000017	Cozy
		// 1000000000018	Kauai
		// 1000000000019	Family
		// 1000000000020	All
		// 1000000000021	Brewing
		HashMap<String, List<String>> regionTribeList = new HashMap<String, List<String>>();

		// Arrays.asList wraps the varargs array directly, so every value in this map is a
		// fixed-size list; the id strings passed in are the tribe keys listed in the block above.
		regionTribeList.put(REGIONID_AMSTERDAM, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000014"), 	// Tradition
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000012"), 	// Luxe
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000020"), 	// All
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000019"), 	// Family
				tribeMgr.getTribeShortName("1000000000002"),	// Thrills
				tribeMgr.getTribeShortName("1000000000011"),	// Treats
				tribeMgr.getTribeShortName("1000000000003"),	// Chill
				tribeMgr.getTribeShortName("1000000000008"),	// Social
				tribeMgr.getTribeShortName("1000000000005"),	// Local Color
				tribeMgr.getTribeShortName("1000000000013"),	// Adventure
				tribeMgr.getTribeShortName("1000000000004"),	// Unique
				tribeMgr.getTribeShortName("1000000000010") )); // Green

		// Each region's list has its own length and ordering; nothing requires all regions to
		// share the same tribes or count.
		regionTribeList.put(REGIONID_BANGKOK, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000001"),    // Culture 
				tribeMgr.getTribeShortName("1000000000012"),	// Luxe
				tribeMgr.getTribeShortName("1000000000003"),    // Chill
				tribeMgr.getTribeShortName("1000000000006"),    // Urban 
				tribeMgr.getTribeShortName("1000000000015"),    // Sport 
				tribeMgr.getTribeShortName("1000000000016"),    // Nightlife 
				tribeMgr.getTribeShortName("1000000000020"),    // All 
				tribeMgr.getTribeShortName("1000000000005"),    // Local Color 
				tribeMgr.getTribeShortName("1000000000014"),    // Tradition 
				tribeMgr.getTribeShortName("1000000000004"),    // Unique 
				tribeMgr.getTribeShortName("1000000000002"),    // Thrills
				tribeMgr.getTribeShortName("1000000000017"),    // Cozy 
				tribeMgr.getTribeShortName("1000000000013"),    // Adventure 
				tribeMgr.getTribeShortName("1000000000019") ));	// Family 

		regionTribeList.put(REGIONID_LA, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000001"),  	// Culture
				tribeMgr.getTribeShortName("1000000000006"),  	// Urban
				tribeMgr.getTribeShortName("1000000000016"),  	// Nightlife
				tribeMgr.getTribeShortName("1000000000005"),  	// Local Color
				tribeMgr.getTribeShortName("1000000000020"),  	// All
				tribeMgr.getTribeShortName("1000000000019"),  	// Family
				tribeMgr.getTribeShortName("1000000000015"),  	// Sport
				tribeMgr.getTribeShortName("1000000000004"),  	// Unique
				tribeMgr.getTribeShortName("1000000000003"),  	// Chill
				tribeMgr.getTribeShortName("1000000000002"),	// Thrills
				tribeMgr.getTribeShortName("1000000000012"),  	// Luxe
				tribeMgr.getTribeShortName("1000000000014"),  	// Tradition
				tribeMgr.getTribeShortName("1000000000013"),	// Adventure
				tribeMgr.getTribeShortName("1000000000009"),	// Budget
				tribeMgr.getTribeShortName("1000000000008")));	// Social

		regionTribeList.put(REGIONID_BEIJING, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000020"), 	// All
				tribeMgr.getTribeShortName("1000000000014"), 	// Tradition
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000005"), 	// Local Color
				tribeMgr.getTribeShortName("1000000000004"), 	// Unique
				tribeMgr.getTribeShortName("1000000000012"), 	// Luxe
				tribeMgr.getTribeShortName("1000000000002"), 	// Thrills
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000017"), 	// Cozy
				tribeMgr.getTribeShortName("1000000000011"), 	// Treats
				tribeMgr.getTribeShortName("1000000000003"), 	// Chill
				tribeMgr.getTribeShortName("1000000000009"), 	// Budget
				tribeMgr.getTribeShortName("1000000000010"), 	// Green
				tribeMgr.getTribeShortName("1000000000007"), 	// Chow
				tribeMgr.getTribeShortName("1000000000008"))); 	// Social

		regionTribeList.put(REGIONID_CHICAGO, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000020"), 	// All
				tribeMgr.getTribeShortName("1000000000005"), 	// Local Color
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000014"), 	// Tradition
				tribeMgr.getTribeShortName("1000000000004"), 	// Unique
				tribeMgr.getTribeShortName("1000000000013"), 	// Adventure
				tribeMgr.getTribeShortName("1000000000002"), 	// Thrills
				tribeMgr.getTribeShortName("1000000000019"), 	// Family
				tribeMgr.getTribeShortName("1000000000003"), 	// Chill
				tribeMgr.getTribeShortName("1000000000012"), 	// Luxe
				tribeMgr.getTribeShortName("1000000000011"))); 	// Treats

		regionTribeList.put(REGIONID_SF, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000006"),     // Urban
				tribeMgr.getTribeShortName("1000000000015"),   	// Sport
				tribeMgr.getTribeShortName("1000000000005"),     // Local Color
				tribeMgr.getTribeShortName("1000000000002"),     // Thrills
				tribeMgr.getTribeShortName("1000000000020"),     // All
				tribeMgr.getTribeShortName("1000000000016"),     // Nightlife
				tribeMgr.getTribeShortName("1000000000019"),     // Family
				tribeMgr.getTribeShortName("1000000000001"),     // Culture
				tribeMgr.getTribeShortName("1000000000014"),     // Tradition
				tribeMgr.getTribeShortName("1000000000008"), 	// Social
				tribeMgr.getTribeShortName("1000000000004"),     // Unique
				tribeMgr.getTribeShortName("1000000000017"),     // Cozy
				tribeMgr.getTribeShortName("1000000000012"),     // Luxe
				tribeMgr.getTribeShortName("1000000000013"),     // Adventure
				tribeMgr.getTribeShortName("1000000000010"))); 	// Green

		regionTribeList.put(REGIONID_BARCELONA, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000020"), 	// All
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000014"), 	// Tradition
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000019"), 	// Family
				tribeMgr.getTribeShortName("1000000000002"), 	// Thrills
				tribeMgr.getTribeShortName("1000000000011"), 	// Treats
				tribeMgr.getTribeShortName("1000000000012"), 	// Luxe
				tribeMgr.getTribeShortName("1000000000013"), 	// Adventure
				tribeMgr.getTribeShortName("1000000000017"), 	// Cozy
				tribeMgr.getTribeShortName("1000000000005"), 	// Local Color
				tribeMgr.getTribeShortName("1000000000003"))); 	// Chill

		regionTribeList.put(REGIONID_BOSTON, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000014"), 	// Tradition
				tribeMgr.getTribeShortName("1000000000005"), 	// Local Color
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000011"), 	// Treats
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000002"), 	// Thrills
				tribeMgr.getTribeShortName("1000000000003"), 	// Chill
				tribeMgr.getTribeShortName("1000000000004"), 	// Unique
				tribeMgr.getTribeShortName("1000000000012"), 	// Luxe
				tribeMgr.getTribeShortName("1000000000013"), 	// Adventure
				tribeMgr.getTribeShortName("1000000000019"), 	// Family
				tribeMgr.getTribeShortName("1000000000007"), 	// Chow
				tribeMgr.getTribeShortName("1000000000008"))); 	// Social

		regionTribeList.put(REGIONID_HONGKONG, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000004"), 	// Unique
				tribeMgr.getTribeShortName("1000000000020"), 	// All
				tribeMgr.getTribeShortName("1000000000013"), 	// Adventure
				tribeMgr.getTribeShortName("1000000000002"), 	// Thrills
				tribeMgr.getTribeShortName("1000000000005"), 	// Local Color 
				tribeMgr.getTribeShortName("1000000000012"), 	// Luxe
				tribeMgr.getTribeShortName("1000000000014"), 	// Tradition
				tribeMgr.getTribeShortName("1000000000003"), 	// Chill
				tribeMgr.getTribeShortName("1000000000019"), 	// Family
				tribeMgr.getTribeShortName("1000000000011"))); 	// Treats

		regionTribeList.put(REGIONID_LONDON, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000014"), 	// Tradition
				tribeMgr.getTribeShortName("1000000000020"), 	// All
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000005"), 	// Local Color
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000013"), 	// Adventure
				tribeMgr.getTribeShortName("1000000000004"),    // Unique
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000019"), 	// Family
				tribeMgr.getTribeShortName("1000000000012"), 	// Luxe
				tribeMgr.getTribeShortName("1000000000003"), 	// Chill
				tribeMgr.getTribeShortName("1000000000011"), 	// Treats
				tribeMgr.getTribeShortName("1000000000002")));	// Thrills

		// This list has twelve names, fewer than most cities, and is the only list here containing
		// the Budget, Green and Chow tribes together.
		regionTribeList.put(REGIONID_KAUAI, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000002"),     // Thrills
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000005"),     // Local Color
				tribeMgr.getTribeShortName("1000000000001"),	// Culture
				tribeMgr.getTribeShortName("1000000000013"),     // Adventure
				tribeMgr.getTribeShortName("1000000000010"),     // Green
				tribeMgr.getTribeShortName("1000000000007"), 	// Chow
				tribeMgr.getTribeShortName("1000000000012"),     // Luxe
				tribeMgr.getTribeShortName("1000000000003"),     // Chill
				tribeMgr.getTribeShortName("1000000000017"),     // Cozy
				tribeMgr.getTribeShortName("1000000000006"),     // Urban
				tribeMgr.getTribeShortName("1000000000009"))); 	// Budget

		regionTribeList.put(REGIONID_LASVEGAS, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000016"),     // Nightlife
				tribeMgr.getTribeShortName("1000000000013"), 	// Adventure
				tribeMgr.getTribeShortName("1000000000006"),     // Urban
				tribeMgr.getTribeShortName("1000000000015"),     // Sport
				tribeMgr.getTribeShortName("1000000000019"),     // Family
				tribeMgr.getTribeShortName("1000000000001"),     // Culture
				tribeMgr.getTribeShortName("1000000000005"),     // Local Color
				tribeMgr.getTribeShortName("1000000000004"), 	// Unique
				tribeMgr.getTribeShortName("1000000000003"),     // Chill
				tribeMgr.getTribeShortName("1000000000020"))); 	// All

		// The New York entry is kept so the map still has a value for every region id, even though
		// getTopDestinations discards the New York item after building it.
		regionTribeList.put(REGIONID_NYC, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000020"), 	// All
				tribeMgr.getTribeShortName("1000000000019"), 	// Family
				tribeMgr.getTribeShortName("1000000000013"), 	// Adventure
				tribeMgr.getTribeShortName("1000000000004"), 	// Unique
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000014"), 	// Tradition
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000008"), 	// Social
				tribeMgr.getTribeShortName("1000000000005"))); 	// Local Color

		// At nine names this is the shortest list in the map.
		regionTribeList.put(REGIONID_ORLANDO, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000005"), 	// Local Color
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000013"), 	// Adventure
				tribeMgr.getTribeShortName("1000000000002"), 	// Thrills
				tribeMgr.getTribeShortName("1000000000011"), 	// Treats
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000003"))); 	// Chill

		regionTribeList.put(REGIONID_PARIS, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000020"), 	// All
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000014"), 	// Tradition
				tribeMgr.getTribeShortName("1000000000013"), 	// Adventure
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000005"), 	// Local Color
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000019"), 	// Family
				tribeMgr.getTribeShortName("1000000000002"), 	// Thrills
				tribeMgr.getTribeShortName("1000000000012"), 	// Luxe
				tribeMgr.getTribeShortName("1000000000011"), 	// Treats
				tribeMgr.getTribeShortName("1000000000003"))); 	// Chill

		regionTribeList.put(REGIONID_ROME, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000014"), 	// Tradition
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000020"), 	// All
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000005"), 	// Local Color
				tribeMgr.getTribeShortName("1000000000013"), 	// Adventure
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000002"), 	// Thrills
				tribeMgr.getTribeShortName("1000000000019"), 	// Family
				tribeMgr.getTribeShortName("1000000000017"), 	// Cozy
				tribeMgr.getTribeShortName("1000000000012"))); 	// Luxe

		regionTribeList.put(REGIONID_SHANGHAI, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000020"), 	// All
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000004"), 	// Unique
				tribeMgr.getTribeShortName("1000000000013"), 	// Adventure
				tribeMgr.getTribeShortName("1000000000014"), 	// Tradition
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000012"), 	// Luxe
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000005"), 	// Local Color
				tribeMgr.getTribeShortName("1000000000010"), 	// Green
				tribeMgr.getTribeShortName("1000000000019"), 	// Family
				tribeMgr.getTribeShortName("1000000000011"), 	// Treats
				tribeMgr.getTribeShortName("1000000000003"), 	// Chill
				tribeMgr.getTribeShortName("1000000000002"), 	// Thrills
				tribeMgr.getTribeShortName("1000000000008"))); // Social

		regionTribeList.put(REGIONID_SEATTLE, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000015"),   	// Sport
				tribeMgr.getTribeShortName("1000000000001"),     // Culture
				tribeMgr.getTribeShortName("1000000000005"),     // Local Color
				tribeMgr.getTribeShortName("1000000000006"),     // Urban
				tribeMgr.getTribeShortName("1000000000002"),     // Thrills
				tribeMgr.getTribeShortName("1000000000010"),     // Green
				tribeMgr.getTribeShortName("1000000000020"),     // All
				tribeMgr.getTribeShortName("1000000000003"),     // Chill
				tribeMgr.getTribeShortName("1000000000011"),     // Treats
				tribeMgr.getTribeShortName("1000000000016"),     // Nightlife
				tribeMgr.getTribeShortName("1000000000012"),     // Luxe
				tribeMgr.getTribeShortName("1000000000017"),     // Cozy
				tribeMgr.getTribeShortName("1000000000004"), 	// Unique
				tribeMgr.getTribeShortName("1000000000014"))); 	// Tradition

		regionTribeList.put(REGIONID_SANDIEGO, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000002"),     // Thrills
				tribeMgr.getTribeShortName("1000000000015"),   	// Sport
				tribeMgr.getTribeShortName("1000000000005"),     // Local Color
				tribeMgr.getTribeShortName("1000000000006"),     // Urban
				tribeMgr.getTribeShortName("1000000000020"),     // All
				tribeMgr.getTribeShortName("1000000000016"),     // Nightlife
				tribeMgr.getTribeShortName("1000000000007"),     // Chow
				tribeMgr.getTribeShortName("1000000000012"),     // Luxe
				tribeMgr.getTribeShortName("1000000000019"),     // Family
				tribeMgr.getTribeShortName("1000000000013"),     // Adventure
				tribeMgr.getTribeShortName("1000000000003"),     // Chill
				tribeMgr.getTribeShortName("1000000000004"),     // Unique
				tribeMgr.getTribeShortName("1000000000001"),     // Culture
				tribeMgr.getTribeShortName("1000000000010"),     // Green
				tribeMgr.getTribeShortName("1000000000009"))); 	// Budget

		regionTribeList.put(REGIONID_SINGAPORE, Arrays.asList(
				tribeMgr.getTribeShortName("1000000000001"), 	// Culture
				tribeMgr.getTribeShortName("1000000000005"), 	// Local Color
				tribeMgr.getTribeShortName("1000000000006"), 	// Urban
				tribeMgr.getTribeShortName("1000000000004"), 	// Unique
				tribeMgr.getTribeShortName("1000000000015"), 	// Sport
				tribeMgr.getTribeShortName("1000000000013"), 	// Adventure
				tribeMgr.getTribeShortName("1000000000012"), 	// Luxe
				tribeMgr.getTribeShortName("1000000000020"), 	// All
				tribeMgr.getTribeShortName("1000000000016"), 	// Nightlife
				tribeMgr.getTribeShortName("1000000000003"), 	// Chill
				tribeMgr.getTribeShortName("1000000000014"), 	// Tradition
				tribeMgr.getTribeShortName("1000000000019"), 	// Family
				tribeMgr.getTribeShortName("1000000000010"), 	// Green
				tribeMgr.getTribeShortName("1000000000011"))); 	// Treats



		// Twenty entries, one per REGIONID_ constant, keyed by the same strings that
		// getRegionArray writes into each object's "id".
		return regionTribeList;
	}

	/**
	 * Builds the flat region object that both getRandomResults and the two-argument RegionItem
	 * constructor consume; it has no nested "media" or "top_tribes", so it does not fit the
	 * single-argument RegionItem constructor.
	 */
	private static JSONObject createRegionItem(String id, String name, String travelUnit, double lat, double lng, int drawableId) {
    	JSONObject obj = new JSONObject();
    	JsonUtils.putJSONString(obj, "id", id);
    	JsonUtils.putJSONString(obj, "name", name);
    	JsonUtils.putJSONString(obj, "travel_unit", travelUnit);
    	// Every hard-coded entry gets the same "City" type value, independent of the arguments.
    	JsonUtils.putJSONString(obj, "type", "City");
    	// Coordinates are stored as doubles under "lat" and "lng"; neither RegionItem constructor
    	// reads them, so they only reach callers that use the raw objects from getRandomResults.
    	JsonUtils.putJSONDouble(obj, "lat", lat);
    	JsonUtils.putJSONDouble(obj, "lng", lng);
    	// Stores the drawable resource id as an int under the shared PHOTO key, for example
    	// sf_cover for the first region, which RegionItem later reads into photoId.
    	JsonUtils.putJSONInt(obj, PHOTO, drawableId);
    	return obj;
    }
    
    
}
