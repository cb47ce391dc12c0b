/*
 * Parses one server JSON object into the category tree for attractions, restaurants and hotels,
 * and maps category ids to drawable resources for list icons, map pins and search rows. The
 * constructor first runs parseTopCategories once per place type, which fills a display-ordered
 * top-level id list and an id-to-Category map for that type. It then fills the synthetic "all"
 * entries from those structures and builds a name-sorted list per type, so the parse calls must
 * come first. Instance lookups go through getTopCategories, getAlphaSortedCategories and
 * getCategory, keyed by a GogoGlobals type constant. The static tables need no instance, except
 * getFirstCategoryPinId, which uses the shared CategoryData from CategoryManager when one is
 * loaded to prefer child categories that have their own pin.
 */
package com.zalreza.gogodroid.categories;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds three parallel sets of state, one per place type: a top-level id list, an id map covering
 * top-level and child categories, and a sorted list drawn from that map. The sets are filled only
 * by the constructor, and no method here replaces them afterwards. The static members below do not
 * touch this state, apart from getFirstCategoryPinId, which may read another instance through
 * CategoryManager.
 */
public class CategoryData
{
	//top level ids
	public static final String CATID_OUTDOORS = "5000000000000000012";
	/**
	 * The top-level ids that are public can be used by other classes, for example as case labels,
	 * because static final Strings set from literals are compile-time constants.
	 */
	public static final String CATID_ENTERTAINMENT = "5000000000000000021";
	public static final String CATID_PERFORMING_ARTS = "5000000000000000011";
	public static final String CATID_BARS_NIGHTCLUBS = "5000000000000000007";
	public static final String CATID_SIGHTS_MUSEUMS = "5000000000000000006";
	/**
	 * The hostel and campground ids have map pins and search icons below but no case in
	 * getIconResourceId, so that method returns 0 for them.
	 */
	private static final String CATID_CAMPGROUNDS = "5000000000000000005";
	private static final String CATID_HOSTELS = "5000000000000000004";
	
	private static final String CATID_WINTER_SPORTS = "5000000000000000015";
	private static final String CATID_BEACHES = "5000000000000000013";
	private static final String CATID_GOLF = "5000000000000000014";
	private static final String CATID_HIKING = "5000000000000000016";
	
	private static final String CATID_TOURS_CLASSES_RENTALS = "5000000000000000009";
	private static final String CATID_SHOPPING = "5000000000000000008";
	private static final String CATID_WELLNESS = "5000000000000000010";
	private static final String CATID_SPORTS = "5000000000000000022";
	private static final String CATID_ATTRACTION_OTHER = "5000000000000000017";
	
	/**
	 * These three values are not parsed from the server: parseTopCategories creates entries under
	 * the attraction and restaurant "all" ids, while nothing in this class creates an entry under
	 * the hotel one. Their text form differs from every digit-only id declared here.
	 */
	public static final String CATID_ATTRACTION_ALL = "ALL_PLAY_CATEGORIES";
	public static final String CATID_RESTAURANT_ALL = "ALL_EAT_CATEGORIES";
	public static final String CATID_HOTEL_ALL = "ALL_STAY_CATEGORIES";
	/**
	 * When any top-level entry carries this id, parseTopCategories inserts the all-cuisine entry
	 * right before it in the top list. setupEatAllCategory leaves this id out of the all-cuisine
	 * child list, along with the all-cuisine id itself.
	 */
	public static final String CATID_RESTAURANT_OTHER = "11111111111111";
	
	
	//other
	public static final String CUISINE = "Cuisine";
	public static final String CATEGORY = "Category";
	
	//category
	private static final String CATID_BAR_ATTRACTION = "5000000000000000058";
	private static final String CATID_BEER_GARDEN = "5000000000000000059";
	private static final String CATID_BREWERY_ATTRACTION = "5000000000000000060";
	private static final String CATID_COCKTAIL_BAR = "5000000000000000061";
	private static final String CATID_DIVE_BAR = "5000000000000000062";
	private static final String CATID_HOOKAH_BAR = "5000000000000000063";
	private static final String CATID_HOTEL_BAR = "5000000000000000064";
	private static final String CATID_KARAOKE_BAR = "5000000000000000065";
	private static final String CATID_LOUNGE = "5000000000000000066";
	private static final String CATID_MUSIC_VENUE = "5000000000000000067";
	private static final String CATID_NIGHTCLUB = "5000000000000000068";
	private static final String CATID_PUB_ATTRACTION = "5000000000000000069";
	private static final String CATID_SAKE_BAR = "5000000000000000070";
	private static final String CATID_SPEAKEASY = "5000000000000000071";
	private static final String CATID_SPORTS_BAR = "5000000000000000072";
	private static final String CATID_WHISKEY_BAR = "5000000000000000073";
	private static final String CATID_WINE_BAR_ATTRACTION = "5000000000000000074";
	private static final String CATID_APRES_SKI_BAR = "5000000000000000075";

	private static final String CATID_ART_GALLERY = "5000000000000000076";
	private static final String CATID_ANTIQUE_SHOP = "5000000000000000077";
	private static final String CATID_ARTS_CRAFTS = "5000000000000000078";
	private static final String CATID_BOOKSTORE = "5000000000000000079";
	private static final String CATID_BRIDAL = "5000000000000000080";
	private static final String CATID_CANDY_STORE = "5000000000000000081";
	private static final String CATID_CLOTHING_STORE = "5000000000000000082";
	private static final String CATID_ACCESSORIES_STORE = "5000000000000000083";
	private static final String CATID_BOTIQUE = "5000000000000000084";
	private static final String CATID_KIDS_STORE = "5000000000000000085";
	private static final String CATID_LINGERE_STORE = "5000000000000000086";
	private static final String CATID_MENS_STORE = "5000000000000000087";
	private static final String CATID_SHOE_STORE = "5000000000000000088";
	private static final String CATID_WOMENS_STORE = "5000000000000000089";
	private static final String CATID_CONVENIENCE_STORES = "5000000000000000090";
	private static final String CATID_COSMETICS = "5000000000000000091";
	private static final String CATID_DEPARTMENT_STORE = "5000000000000000092";
	private static final String CATID_DESIGN_STUDIO = "5000000000000000093";
	private static final String CATID_DRUGSTORE_PHARMACY = "5000000000000000094";
	private static final String CATID_FLEA_MARKET = "5000000000000000095";
	private static final String CATID_FLOWER_SHOP = "5000000000000000096";
	private static final String CATID_CHEESE_SHOP = "5000000000000000097";
	private static final String CATID_FARMERS_MARKET = "5000000000000000098";
	private static final String CATID_GOURMET_SHOP = "5000000000000000099";
	private static final String CATID_GROCERY_STORE = "5000000000000000100";
	private static final String CATID_LIQUOR_STORE = "5000000000000000101";
	private static final String CATID_WINE_SHOP = "5000000000000000102";
	private static final String CATID_FURNITURE_STORE = "5000000000000000103";
	private static final String CATID_GAMING_CAFE = "5000000000000000104";
	private static final String CATID_GAS_STATION_GARAGE = "5000000000000000105";
	private static final String CATID_GIFT_SHOP = "5000000000000000106";
	private static final String CATID_HARDWARE_STORE = "5000000000000000107";
	private static final String CATID_HIGH_TECH_OUTLET = "5000000000000000108";
	private static final String CATID_HOBBY_SHOP = "5000000000000000109";
	private static final String CATID_JEWELRY_STORE = "5000000000000000110";
	private static final String CATID_LAUNDOMAT_DRY_CLEAN = "5000000000000000111";
	private static final String CATID_MALL = "5000000000000000112";
	private static final String CATID_MISC_SHOP = "5000000000000000113";
	private static final String CATID_MUSIC_STORE = "5000000000000000114";
	private static final String CATID_PAPER_OFFICE_SUPPLIES = "5000000000000000115";
	private static final String CATID_PET_STORE = "5000000000000000116";
	private static final String CATID_RECORD_STORE = "5000000000000000117";
	private static final String CATID_SMOKE_SHOP = "5000000000000000118";
	private static final String CATID_SPORTING_GOODS = "5000000000000000119";
	private static final String CATID_THRIFT_VINTAGE = "5000000000000000120";
	private static final String CATID_TOY_GAME_STORE = "5000000000000000121";
	private static final String CATID_VIDEO_GAME_STORE = "5000000000000000122";
	private static final String CATID_VIDEO_STORE = "5000000000000000123";
	
	private static final String CATID_CAR_RENTAL = "5000000000000000124";
	private static final String CATID_BIKE_SHOP = "5000000000000000125";
	private static final String CATID_BOARD_SHOP = "5000000000000000126";
	private static final String CATID_BOAT_RENTAL = "5000000000000000127";
	private static final String CATID_CRUISE = "5000000000000000128";
	
	private static final String CATID_COOKING_CLASS = "5000000000000000130";
	private static final String CATID_SPA_MASSAGE = "5000000000000000131";
	private static final String CATID_TANNING_SALON = "5000000000000000132";
	private static final String CATID_YOGA = "5000000000000000133";
	
	private static final String CATID_CHILDRENS_ACTIVITIES = "5000000000000000018";
	private static final String CATID_ROCK_CLUB = "5000000000000000056";
	private static final String CATID_JAZZ_CLUB = "5000000000000000054";
	private static final String CATID_INDIE_OFF_BROADWAY = "5000000000000000137";
	private static final String CATID_COMEDY_CLUB = "5000000000000000052";
	private static final String CATID_CONCERT_HALL = "5000000000000000134";
	private static final String CATID_THEATER = "5000000000000000135";
	private static final String CATID_OPERA_HOUSE = "5000000000000000136";
	
	/**
	 * Unlike the other wine-bar constant, this one has the 14-digit form used by the cuisine ids;
	 * getPinResourceId maps it to map_pin_wine, while the 19-digit wine-bar id gets
	 * map_pin_wine_bar.
	 */
	private static final String CATID_WINE_BAR = "10000000000161";
	private static final String CATID_ZOO_AQUARIUM = "5000000000000000034";
	private static final String CATID_HISTORY_MUSEUM = "5000000000000000026";
	private static final String CATID_SCIENCE_MUSEUM = "5000000000000000028";
	private static final String CATID_ART_MUSEUM = "5000000000000000025";
	private static final String CATID_CHILDRENS_MUSEUM = "5000000000000000029";
	private static final String CATID_PLANETARIUM = "5000000000000000027";
	
	public static final String CATID_ICECREAM_DESSERTS = "10000000000016";
	public static final String CATID_BREAKFAST_BRUNCH = "10000000000048";

	private static final String CATID_WATERFALL = "5000000000000000210";
	
	private static final String CATID_ITALIAN = "10000000000020";

	public static final String CATID_FAST_FOOD = "10000000000001";
	private static final String CATID_PIZZA = "10000000000021";
	private static final String CATID_SEAFOOD = "10000000000010";
	private static final String CATID_SOUTHERN_SOUL = "10000000000013";
	private static final String CATID_THAI = "10000000000003";
	private static final String CATID_BBQ = "10000000000015";
	private static final String CATID_AMERICAN = "10000000000000";
	
	private static final String CATID_MOUNTAIN = "5000000000000000206";
	private static final String CATID_NEIGHBORHOOD = "5000000000000000208";
	private static final String CATID_ROAD_HIGHWAY = "5000000000000000209";
	private static final String CATID_TOUR_COMPANY = "5000000000000000207";
	private static final String CATID_LAKE = "5000000000000000145";
	private static final String CATID_HISTORIC_SITE = "5000000000000000033";
	private static final String CATID_LIGHTHOUSE = "5000000000000000037";
	private static final String CATID_BRIDGE = "5000000000000000035";
	private static final String CATID_MONUMENT = "5000000000000000039";
	private static final String CATID_LANDMARK = "5000000000000000044";
	private static final String CATID_CITY_HALL = "5000000000000000046";
	private static final String CATID_POLICE_STATION = "5000000000000000049";
	private static final String CATID_FIRE_STATION = "5000000000000000048";
	private static final String CATID_EMBASSY = "5000000000000000051";
	private static final String CATID_CHURCH = "5000000000000000041";
	private static final String CATID_TEMPLE = "5000000000000000043";
	private static final String CATID_SYNAGOGUE = "5000000000000000045";
	private static final String CATID_MOSQUE = "5000000000000000042";
	private static final String CATID_RELIGIOUS_CENTER = "5000000000000000040";
	private static final String CATID_CHINESE = "10000000000002";
	private static final String CATID_OTHER = "5000000000000000003";
	private static final String CATID_CAFE = "10000000000140";
	private static final String CATID_SNORKELING = "5000000000000000144";
	private static final String CATID_SCUBA_DIVING = "5000000000000000143";
	private static final String CATID_SOUTHEAST_ASIAN = "10000000000004";
	private static final String CATID_SKI_AREA = "5000000000000000148";
	private static final String CATID_TEX_MEX = "10000000000050";
	private static final String CATID_JAPANESE = "10000000000026";
	private static final String CATID_INDIAN = "10000000000027";
	private static final String CATID_MEXICAN = "10000000000024";
	private static final String CATID_AIRPORT = "5000000000000000024";
	private static final String CATID_LGBT = "5000000000000000019";
	private static final String CATID_DIM_SUM = "10000000000084";
	private static final String CATID_VIETNAMESE = "10000000000033";
	private static final String CATID_FISH_CHIPS = "10000000000143";
	private static final String CATID_WINERY = "5000000000000000020";
	private static final String CATID_VEGETARIAN = "10000000000035";
	private static final String CATID_WINDSURFING = "5000000000000000141";
	private static final String CATID_KITESURFING = "5000000000000000140";
	private static final String CATID_SURFING = "5000000000000000139";
	private static final String CATID_AUDITORIUM = "5000000000000000138";
	private static final String CATID_BUFFET = "10000000000142";
	private static final String CATID_HEALTHY = "10000000000034";
	private static final String CATID_JUICE_SMOOTHIES = "10000000000147";
	public static final String CATID_COFFEE_TEA = "10000000000117";
	private static final String CATID_DELI_SANDWICH = "10000000000118";
	private static final String CATID_NATURAL_ORGANIC = "10000000000071";
	private static final String CATID_FARM = "5000000000000000154";
	private static final String CATID_BAKERY = "10000000000115";
	private static final String CATID_FOOD_TRUCK = "10000000000126";
	private static final String CATID_INTERNET_CAFE = "5000000000000000023";
	private static final String CATID_UNIVERISTY = "5000000000000000031";
	private static final String CATID_SCHOOL = "5000000000000000032";
	private static final String CATID_LIBRARY = "5000000000000000050";
	private static final String CATID_GOVERNMENT_BUILDING = "5000000000000000030";
	private static final String CATID_COURTHOUSE = "5000000000000000047";

	private static final String CATID_PIANO_BAR = "5000000000000000055";
	private static final String CATID_STRIP_CLUB = "5000000000000000057";
	
	private static final String CATID_GARDEN = "5000000000000000156";
	
	private static final String CATID_GUIDED_TOUR = "5000000000000000129";

	private static final String CATID_BEACH = "5000000000000000196";
	private static final String CATID_TRAM_GONDOLA = "5000000000000000187";
	private static final String CATID_TRACK = "5000000000000000183";
	private static final String CATID_THEME_PARK = "5000000000000000174";
	private static final String CATID_GYM = "5000000000000000185";
	private static final String CATID_STADIUM = "5000000000000000176";
	private static final String CATID_SOCCER_STADIUM = "5000000000000000182";
	private static final String CATID_SLEDDING_TUBING = "5000000000000000149";
	private static final String CATID_SCENIC_OUTLOOK = "5000000000000000152";
	private static final String CATID_SKATE_PARK = "5000000000000000184";
	private static final String CATID_SKATING_RINK = "5000000000000000147";
	private static final String CATID_HOT_SPRING = "5000000000000000151";
	private static final String CATID_HOSPITAL = "5000000000000000198";
	private static final String CATID_HARBOR_MARINA = "5000000000000000142";
	private static final String CATID_HUNTING = "5000000000000000160";
	private static final String CATID_FOOTBALL_STADIUM = "5000000000000000180";
	private static final String CATID_FISHING = "5000000000000000159";
	private static final String CATID_FIELD = "5000000000000000155";
	private static final String CATID_FERRY = "5000000000000000200";
	private static final String CATID_DOG_PARK = "5000000000000000153";
	private static final String CATID_CRICKET_GROUND = "5000000000000000179";
	private static final String CATID_PARK = "5000000000000000157";
	private static final String CATID_BOWLING_ALLEY = "5000000000000000170";
	private static final String CATID_BASKETBALL_STADIUM = "5000000000000000178";
	private static final String CATID_BASEBALL_STADIUM = "5000000000000000177";
	
	private static final String CATID_PLAYGROUND = "5000000000000000167";
	private static final String CATID_POOL = "5000000000000000146";
	
	private static final String CATID_TRANSPORTATION = "5000000000000000197";
	private static final String CATID_COWORKING_SPACE = "5000000000000000162";
	private static final String CATID_COMPANY = "5000000000000000164";
	private static final String CATID_BUS_STATION = "5000000000000000165";
	private static final String CATID_TRAIN_STATION = "5000000000000000166";
	private static final String CATID_MOVIE_THEATER = "5000000000000000168";
	private static final String CATID_ARCADE = "5000000000000000169";
	private static final String CATID_CASINO = "5000000000000000171";
	private static final String CATID_POOL_HALL = "5000000000000000172";
	private static final String CATID_RACETRACK = "5000000000000000173";
	private static final String CATID_WATER_PARK = "5000000000000000175";
	private static final String CATID_HOCKEY_STADIUM = "5000000000000000181";
	private static final String CATID_CONVENTION_CENTER = "5000000000000000190";
	
	private static final String CATID_CASTLE_PALACE = "5000000000000000211";
	private static final String CATID_FORT = "5000000000000000212";
	
	private static final String CATID_TREKKING = "5000000000000000189";
	private static final String CATID_ARGENTINE = "10000000000087";
	private static final String CATID_GERMAN = "10000000000055";
	private static final String CATID_BRAZILIAN = "10000000000082";
	private static final String CATID_CAMBODIAN = "10000000000092";
	private static final String CATID_POLYNESIAN = "10000000000077";
	private static final String CATID_ASIAN_PACIFIC = "10000000000025";
	private static final String CATID_MONGOLIAN = "10000000000073";
	private static final String CATID_INDONESIAN = "10000000000062";
	private static final String CATID_TAIWANESE = "10000000000076";
	private static final String CATID_SINGAPOREAN = "10000000000109";
	private static final String CATID_DANCE_STUDIO = "5000000000000000213";
	
	private static final String CATID_BAR = "10000000000136";
	private static final String CATID_BREWERY = "10000000000151";
	private static final String CATID_BURGERS = "10000000000019";
	private static final String CATID_CREPE = "10000000000100";
	private static final String CATID_DOUGHNUTS = "10000000000148";
	private static final String CATID_HOT_DOG = "10000000000138";
	private static final String CATID_PUB = "10000000000125";
	private static final String CATID_RAMEN = "10000000000139";
	private static final String CATID_SALAD = "10000000000039";
	private static final String CATID_SOUP = "10000000000154";
	private static final String CATID_STEAK_HOUSE = "10000000000113";
	private static final String CATID_STREET_FOOD_STAND = "10000000000149";
	private static final String CATID_SUSHI = "10000000000032";
	private static final String CATID_VEGAN = "10000000000130";
	
	private static final String CATID_CAPITOL_BUILDING = "5000000000000000038";
	private static final String CATID_CEMETARY = "5000000000000000036";
	private static final String CATID_COUNTRY_CLUB = "5000000000000000205";
	private static final String CATID_EVENT_FESTIVAL = "5000000000000000193";
	private static final String CATID_HAIR_SALON = "5000000000000000202";
	private static final String CATID_HIKING_TRAIL = "5000000000000000150";
	private static final String CATID_MARIJUANA_DISPENSARY = "5000000000000000192";
	private static final String CATID_MARKET = "5000000000000000188";
	private static final String CATID_NAIL_SALON = "5000000000000000203";
	private static final String CATID_OUTLET = "5000000000000000201";
	private static final String CATID_PIER = "5000000000000000199";
	private static final String CATID_PLAZA = "5000000000000000158";
	private static final String CATID_RIDE = "5000000000000000194";
	private static final String CATID_SAILING = "5000000000000000161";
	private static final String CATID_SHOPPING_CENTER = "5000000000000000204";
	private static final String CATID_TECH_STARTUP = "5000000000000000163";
	private static final String CATID_VISITOR_CENTER = "5000000000000000191";
	private static final String CATID_YOGA_STUDIO = "5000000000000000186";

	/**
	 * Top-level attraction ids in display order: CATID_ATTRACTION_ALL always comes first, followed
	 * by the ids in the order of the JSON array. Child ids never appear in this list.
	 */
	private List<String> mTopPlayCategories = null;
	/**
	 * Every attraction category keyed by its id, covering the synthetic all entry, each top-level
	 * entry and each child. When an id appears twice in the JSON, the later Category object
	 * replaces the earlier one.
	 */
	private HashMap<String,Category> mAllPlayCategories = null;
	/**
	 * The values of mAllPlayCategories sorted by name. They are the same Category objects as in
	 * the map, so the all entry in this list carries the child ids that setupPlayAllCategory adds.
	 */
	private List<Category> mAllPlayAlphaSorted = null;

	/**
	 * Top-level restaurant ids in JSON order, with CATID_RESTAURANT_ALL inserted just before the
	 * CATID_RESTAURANT_OTHER entry when that entry exists.
	 */
	private List<String> mTopEatCategories = null;
	/**
	 * Every restaurant category keyed by id, including children and the all-cuisine entry when it
	 * was created.
	 */
	private HashMap<String,Category> mAllEatCategories = null;
	private List<Category> mAllEatAlphaSorted = null;

	/**
	 * Hotel state gets no synthetic all entry and no setup pass, so it holds only what the
	 * Hotel_categories array gives.
	 */
	private List<String> mTopStayCategories = null;
	private HashMap<String,Category> mAllStayCategories = null;
	private List<Category> mAllStayAlphaSorted = null;

	/**
	 * Expects all three arrays to be present in the JSON object, because parseTopCategories calls
	 * length() on the array it receives without checking it first.
	 */
	public CategoryData(JSONObject jsonCategoryData)
	{
		//setup top level with all attraction categories (type 5003)
		JSONArray jaPlayTopCategories = JsonUtils.getJSONArray(jsonCategoryData, "Attraction_categories");
		// The order of these three parses does not matter, because each one writes only its own
		// pair of fields. All three must finish before the setup calls below, which read those
		// fields.
		parseTopCategories(jaPlayTopCategories, GogoGlobals.ATTRACTIONS);

		//setup top level with all restaurant categories (type 5001)
		JSONArray jaEatTopCategories = JsonUtils.getJSONArray(jsonCategoryData, "Restaurant_categories");
		parseTopCategories(jaEatTopCategories, GogoGlobals.RESTAURANTS);

		//setup top level with all hotel categories (type 5002)
		JSONArray jaStayTopCategories = JsonUtils.getJSONArray(jsonCategoryData, "Hotel_categories");
		parseTopCategories(jaStayTopCategories, GogoGlobals.HOTELS);
		
		//setup all attractions category as all possible child categories from all attractions
		setupPlayAllCategory();
		// Only attractions and restaurants get a filled "all" entry; hotels have none. The
		// restaurant version relies on the all-cuisine entry, which exists only if the restaurant
		// array contained the CATID_RESTAURANT_OTHER id.
		setupEatAllCategory();
		
		// The sorted lists come last, but because they hold references, order relative to the
		// setup calls would not change their contents. Each list includes the synthetic entries,
		// so the attraction list contains the entry named by R.string.all_categories.
		mAllPlayAlphaSorted = buildSortedList(mAllPlayCategories);
		mAllEatAlphaSorted = buildSortedList(mAllEatCategories);
		mAllStayAlphaSorted = buildSortedList(mAllStayCategories);
	}
	
	/**
	 * Copies every map value into a new list and sorts it with categoryComparator, so the
	 * HashMap's unordered iteration has no effect on the result. Collections.sort is stable, but
	 * entries with equal names still come out in whatever order the map gave them, which is not
	 * fixed.
	 */
	private List<Category> buildSortedList(HashMap<String,Category> catHashMap)
	{
		List<Category> sortedList = new ArrayList<Category>();
		for (Map.Entry<String, Category> entry : catHashMap.entrySet())
		{
			Category category = entry.getValue();
			sortedList.add(category);
		}
		Collections.sort(sortedList, categoryComparator);
		return sortedList;
	}
	
	/**
	 * Field initializers run before the constructor body, so this comparator is already set when
	 * the constructor calls buildSortedList, even though it is declared below that method.
	 * String.compareTo orders by UTF-16 code unit, which makes case matter: "Zoo" sorts before
	 * "aquarium" because 'Z' is 90 and 'a' is 97.
	 */
	private Comparator<Category> categoryComparator = new Comparator<Category>()
	{
		@Override
		public int compare(Category lhs, Category rhs)
		{
			return lhs.getName().compareTo(rhs.getName());
		}
	};

	/**
	 * Fills the all-cuisine entry's child list with every other restaurant id in the map,
	 * top-level and child alike, ordered by name. Unlike setupPlayAllCategory, it does not use the
	 * top-level list and does not group children under their parents.
	 */
	private void setupEatAllCategory()
	{
		// Filtering here keeps the all-cuisine entry from listing itself and keeps the
		// CATID_RESTAURANT_OTHER entry out of its children.
		List<Category> allEatAlphaSorted = new ArrayList<Category>();
		for (Map.Entry<String, Category> entry : mAllEatCategories.entrySet())
		{
			Category category = entry.getValue();
			String strCatId = category.getId();
			if (!strCatId.equals(CATID_RESTAURANT_ALL) && !strCatId.equals(CATID_RESTAURANT_OTHER))
			{
				allEatAlphaSorted.add(category);
			}
		}
		// The sort is what puts the child ids in alphabetical order, since the map itself has no
		// order. For example, names Thai, Burgers and Pizza are added to the child list as
		// Burgers, Pizza, Thai.
		Collections.sort(allEatAlphaSorted, categoryComparator);
		// Fetched after sorting; it is the same object stored in mTopEatCategories' entry, so
		// callers of getCategory see the filled list.
		Category allEatCategory = mAllEatCategories.get(CATID_RESTAURANT_ALL);
		for (Category eatCategory : allEatAlphaSorted)
		{
			String strCatId = eatCategory.getId();
			if (!strCatId.equals(CATID_RESTAURANT_ALL) && !strCatId.equals(CATID_RESTAURANT_OTHER))
			{
				allEatCategory.addChildId(strCatId);
			}
		}
	}
	
	/**
	 * Gives the attraction all entry each top-level id, followed by that top's own children, in
	 * top-list order rather than name order. For example, top ids [ALL, A, B], where A has
	 * children [a1, a2] and B has none, give the child list [A, a1, a2, B]. The result is the all
	 * entry's own child list, not a copy.
	 */
	private void setupPlayAllCategory()
	{
		// getCategory reads mAllPlayCategories, so this must run after parseTopCategories has
		// stored the attraction map.
		Category allPlayCategory = getCategory(GogoGlobals.ATTRACTIONS, CATID_ATTRACTION_ALL);
		for (String strPlayCategory : mTopPlayCategories)
		{
			// CATID_ATTRACTION_ALL is the first top id, and skipping it keeps the all entry out of
			// its own child list.
			if (!strPlayCategory.equals(CATID_ATTRACTION_ALL))
			{
				allPlayCategory.addChildId(strPlayCategory);
				Category topPlayCategory = getCategory(GogoGlobals.ATTRACTIONS, strPlayCategory);
				List<String> playChildIds = topPlayCategory.getChildIds();
				// getChildIds may return null for a top that had no children, and this check skips
				// such tops so that they add only their own id.
				if (playChildIds != null)
				{
					for (String strPlayChildId : playChildIds)
					{
						// A child id that appears under two tops is passed to addChildId once for
						// each occurrence.
						allPlayCategory.addChildId(strPlayChildId);
					}
				}
			}
		}
	}
	
	/**
	 * Builds a new top-level list and id map for one place type from its JSON array, then stores
	 * both in the fields for iCategoryType. Each array element supplies id, name, short_name and
	 * an optional children array, whose elements supply id and name. For a type value other than
	 * the three handled, the default branch stores nothing, and the built structures are
	 * discarded.
	 */
	private void parseTopCategories(JSONArray jaTopCategories, int iCategoryType)
	{
		// The application object is used only to read localized strings for the synthetic entries.
		GogoDroidApplication app = GogoDroidApplication.getApp();

		List<String> topCategories = new ArrayList<String>();
		HashMap<String,Category> allCategories = new HashMap<String,Category>();

		// attractions get an extra "all categories" entry
		if (iCategoryType == GogoGlobals.ATTRACTIONS)
		{
			// The all entry gets a null short name and is added before the loop, so it always
			// heads the attraction top list.
			String strAllCategories = app.getString(R.string.all_categories);
			Category topCategory = new Category(CATID_ATTRACTION_ALL, strAllCategories, null);
			topCategories.add(CATID_ATTRACTION_ALL);
			allCategories.put(CATID_ATTRACTION_ALL, topCategory);
		}
		
		// Top-level entries are taken in array order, and that order becomes the display order of
		// the top list.
		int iNumTop = jaTopCategories.length();
		for (int i = 0; i < iNumTop; i++)
		{
			JSONObject jsonTopCategory = JsonUtils.getJSONObject(jaTopCategories, i);
			String strTopId = JsonUtils.getJSONString(jsonTopCategory, "id");
			String strTopName = JsonUtils.getJSONString(jsonTopCategory, "name");
			String strTopShortName = JsonUtils.getJSONString(jsonTopCategory, "short_name");
			JSONArray jaChildCategories = JsonUtils.getJSONArray(jsonTopCategory, "children");

			// The check is not limited to restaurants. The all-cuisine entry is added immediately
			// before the matching entry, so its position follows that entry's JSON position; for
			// example, tops [X, OTHER] become [X, ALL_EAT, OTHER]. When no entry matches, no
			// all-cuisine entry exists.
			if (strTopId.equals(CATID_RESTAURANT_OTHER))
			{
				String strAllCuisine = app.getString(R.string.all_cuisine);
				String strSeeAll = app.getString(R.string.see_all);
				// Its short name comes from R.string.see_all; its child ids are added later by
				// setupEatAllCategory.
				Category topCategory = new Category(CATID_RESTAURANT_ALL, strAllCuisine, strSeeAll);
				topCategories.add(CATID_RESTAURANT_ALL);
				allCategories.put(CATID_RESTAURANT_ALL, topCategory);
			}
			
			// put replaces any Category already stored under the same id, whether that one was a
			// top or a child, while the top list gets the id appended again.
			Category topCategory = new Category(strTopId, strTopName, strTopShortName);
			topCategories.add(strTopId);
			allCategories.put(strTopId, topCategory);

			// A top without a children array is stored with no child ids, which
			// setupPlayAllCategory and getFirstCategoryPinId handle through their null and
			// hasChildren checks.
			if (jaChildCategories != null)
			{
				int iNumChildren = jaChildCategories.length();
				for (int j = 0; j < iNumChildren; j++)
				{
					JSONObject jsonChildCategory = JsonUtils.getJSONObject(jaChildCategories, j);
					String strChildId = JsonUtils.getJSONString(jsonChildCategory, "id");
					String strChildName = JsonUtils.getJSONString(jsonChildCategory, "name");
					// Children have a null short name and are not added to the top list; they can
					// be reached only through the map.
					Category childCategory = new Category(strChildId, strChildName, null);
					
					String strTopCatId = topCategory.getId();
					// getId here returns strTopId, so children are linked to their top, with
					// parent id set both ways, unless the JSON top id itself equals
					// CATID_RESTAURANT_ALL.
					if (!strTopCatId.equals(CATID_RESTAURANT_ALL))
					{
						topCategory.addChildId(strChildId);
						childCategory.setParentId(strTopId);
					}
					// When one child id sits under two tops, both tops list it, but the map keeps
					// the second Category, whose parent id is the second top.
					allCategories.put(strChildId, childCategory);
				}
			}
		}

		// Each branch replaces the whole pair for its type, so a second call for the same type
		// would drop the earlier map rather than merge with it.
		switch (iCategoryType)
		{
			case GogoGlobals.ATTRACTIONS:
				mAllPlayCategories = allCategories;
				mTopPlayCategories = topCategories;
				break;

			case GogoGlobals.RESTAURANTS:
				mAllEatCategories = allCategories;
				mTopEatCategories = topCategories;
				break;

			case GogoGlobals.HOTELS:
				mAllStayCategories = allCategories;
				mTopStayCategories = topCategories;
				break;

			default:
				break;
		}
	}

	/**
	 * Returns the stored field itself, not a copy, so a caller that changes the list changes this
	 * object's state. Any type value other than the three handled gives null.
	 */
	public List<String> getTopCategories(int iCategoryType)
	{
		List<String> topCategories = null;
		switch (iCategoryType)
		{
			case GogoGlobals.ATTRACTIONS:
				topCategories = mTopPlayCategories;
				break;

			case GogoGlobals.RESTAURANTS:
				topCategories = mTopEatCategories;
				break;

			case GogoGlobals.HOTELS:
				topCategories = mTopStayCategories;
				break;

			default:
				break;
		}
		
		return topCategories;
	}

	/**
	 * Returns the shared sorted list for the type, or null for an unhandled type. The list
	 * includes synthetic entries such as the attraction all entry and, for restaurants, the
	 * all-cuisine and CATID_RESTAURANT_OTHER entries.
	 */
	public List<Category> getAlphaSortedCategories(int iCategoryType)
	{
		List<Category> alphaSortedCategories = null;
		switch (iCategoryType)
		{
			case GogoGlobals.ATTRACTIONS:
				alphaSortedCategories = mAllPlayAlphaSorted;
				break;
				
			case GogoGlobals.RESTAURANTS:
				alphaSortedCategories = mAllEatAlphaSorted;
				break;
		
			case GogoGlobals.HOTELS:
				alphaSortedCategories = mAllStayAlphaSorted;
				break;

			default:
				break;
		}
		
		return alphaSortedCategories;
	}

	/**
	 * Gives null both for an unhandled type and for an id that is not in that type's map, since
	 * HashMap.get returns null for a missing key. Lookups are per type, so a restaurant id asked
	 * for as an attraction gives null.
	 */
	public Category getCategory(int iCategoryType, String strCategoryId)
	{
		Category category = null;
		switch (iCategoryType)
		{
			case GogoGlobals.ATTRACTIONS:
				category = mAllPlayCategories.get(strCategoryId);
				break;

			case GogoGlobals.RESTAURANTS:
				category = mAllEatCategories.get(strCategoryId);
				break;

			case GogoGlobals.HOTELS:
				category = mAllStayCategories.get(strCategoryId);
				break;

			default:
				break;
		}
		
		return category;
	}
	
	/**
	 * Maps attraction top-level ids, a subset of the cuisine ids and the two synthetic all ids to
	 * list icons; any other id returns 0, because there is no default branch. The id must not be
	 * null, because a switch on a String calls hashCode on it and would throw
	 * NullPointerException.
	 */
	public static int getIconResourceId(String strCategoryId)
	{
		int catIconId = 0;

		switch (strCategoryId)
		{
			// Case labels can use the named constants because each one is a compile-time constant
			// String.
			case CATID_OUTDOORS:
				catIconId = R.drawable.cat_play_outdoor_ic;
				break;
			
			case CATID_ENTERTAINMENT:
				catIconId = R.drawable.cat_play_entertainment_ic;
				break;
			
			case CATID_PERFORMING_ARTS:
				catIconId = R.drawable.cat_play_performing_arts_ic;
				break;
			
			case CATID_BARS_NIGHTCLUBS:
				catIconId = R.drawable.cat_play_bar_ic;
				break;
			
			case CATID_SIGHTS_MUSEUMS:
				catIconId = R.drawable.cat_play_museums_ic;
				break;
			
			case CATID_SHOPPING:
				catIconId = R.drawable.cat_play_shopping_ic;
				break;
			
			case CATID_TOURS_CLASSES_RENTALS:
				catIconId = R.drawable.cat_play_tours_ic;
				break;
			
			case CATID_WELLNESS:
				catIconId = R.drawable.cat_play_spa_ic;
				break;
			
			case CATID_ATTRACTION_OTHER:
				catIconId = R.drawable.cat_play_other_ic;
				break;
			
			case CATID_CHILDRENS_ACTIVITIES:
				catIconId = R.drawable.cat_play_children_ic;
				break;
			
			// The transportation id used here is not in the "top level ids" group above, yet it
			// gets a top-level-style icon.
			case CATID_TRANSPORTATION:
				catIconId = R.drawable.cat_play_transportation_ic;
				break;
			
			case CATID_SPORTS:
				catIconId = R.drawable.cat_play_sports_ic;
				break;
			
			// Cuisine icons start here; about eighteen cuisine ids have an icon, and every other
			// cuisine id falls through to 0.
			case CATID_AMERICAN:
				catIconId = R.drawable.cat_eat_american_ic;
				break;
			
			case CATID_BREAKFAST_BRUNCH:
				catIconId = R.drawable.cat_eat_breakfast_ic;
				break;
			
			case CATID_BURGERS:
				catIconId = R.drawable.cat_eat_burger_ic;
				break;
			
			case CATID_CHINESE:
				catIconId = R.drawable.cat_eat_chinese_ic;
				break;
			
			case CATID_COFFEE_TEA:
				catIconId = R.drawable.cat_eat_coffee_ic;
				break;
			
			case CATID_ICECREAM_DESSERTS:
				catIconId = R.drawable.cat_eat_desserts_ic;
				break;
			
			case CATID_FAST_FOOD:
				catIconId = R.drawable.cat_eat_junkfood_ic;
				break;
			
			case CATID_ITALIAN:
				catIconId = R.drawable.cat_eat_italian_ic;
				break;
			
			case CATID_INDIAN:
				catIconId = R.drawable.cat_eat_indian_ic;
				break;
			
			case CATID_JAPANESE:
				catIconId = R.drawable.cat_eat_japanese_ic;
				break;
			
			case CATID_MEXICAN:
				catIconId = R.drawable.cat_eat_mexican_ic;
				break;
			
			case CATID_PIZZA:
				catIconId = R.drawable.cat_eat_pizza_ic;
				break;
			
			case CATID_SEAFOOD:
				catIconId = R.drawable.cat_eat_seafood_ic;
				break;
			
			case CATID_STEAK_HOUSE:
				catIconId = R.drawable.cat_eat_steakhouse_ic;
				break;
			
			case CATID_THAI:
				catIconId = R.drawable.cat_eat_thai_ic;
				break;
			
			// Both synthetic all ids map to cat_play_all_ic, so the all-cuisine entry reuses the
			// attraction drawable.
			case CATID_ATTRACTION_ALL:
				catIconId = R.drawable.cat_play_all_ic;
				break;
				
			case CATID_RESTAURANT_ALL:
				catIconId = R.drawable.cat_play_all_ic;
				break;
		}
		
		return catIconId;
	}
	
	/**
	 * Chooses which category id should supply a place's map pin. The ids are read from the
	 * "categories" array, or from "cuisines" when there is no "categories" key. When shared
	 * CategoryData is loaded, a parent that has children gives way to one of its children listed
	 * at or after the parent's position, provided that child has a pin. Returns null when neither
	 * key exists or no listed id has a pin.
	 */
	public static String getFirstCategoryPinId(JSONObject obj)
	{
		JSONArray categories = null;
		// "categories" wins when both keys are present, so "cuisines" is consulted only when
		// "categories" is absent.
		if (obj.has("categories"))
		{
			categories = JsonUtils.getJSONArray(obj, "categories");
		}
		else if (obj.has("cuisines"))
		{
			categories = JsonUtils.getJSONArray(obj, "cuisines");
		}
		if (categories != null)
		{
			String strCategoryType = JsonUtils.getJSONString(obj, "type");
			// The "type" string picks which per-type map getCategory searches below; the
			// conversion happens in GogoGlobals.
			int iCategoryType = GogoGlobals.getCategoryIdForString(strCategoryType);

			CategoryManager mgr = CategoryManager.getInstance();
			CategoryData categoryData = mgr.getCategoryData();
			// With no data loaded yet, parent and child relations are unknown, so the first listed
			// id that has a pin wins.
			if (categoryData == null)
			{
				for (int i = 0; i < categories.length(); i++)
				{
					String jsonString = JsonUtils.getJSONString(JsonUtils.getJSONObject(categories, i), "id");
					// getPinResourceId returns 0 for unknown ids, so > 0 means a pin exists. The
					// null check keeps the switch in getPinResourceId from receiving null.
					if (jsonString != null && CategoryData.getPinResourceId(jsonString) > 0)
					{
						return jsonString;
					}
				}
			}
			else
			{
				for (int i = 0; i < categories.length(); i++)
				{
					String jsonString = JsonUtils.getJSONString(JsonUtils.getJSONObject(categories, i), "id");
					if (jsonString != null)
					{
						// prefer a more specific child category that has its own pin
						Category category = categoryData.getCategory(iCategoryType, jsonString);
						// Example: a listing has ids [P, Q, C], where P's children include C, and
						// both P and C have pins. At i = 0, P has children, and the scan finds C
						// at position 2, so C is returned instead of P.
						if (category != null && category.hasChildren())
						{
							List<String> childIds = category.getChildIds();
							// The scan starts at i, so only ids at or after the parent's position
							// are considered. A child listed before its parent has already been
							// tested in its own turn of the outer loop.
							for (int j = i; j < categories.length(); j++)
							{
								String nextCatId = JsonUtils.getJSONString(JsonUtils.getJSONObject(categories, j), "id");
								// Both tests must pass: the id is one of this parent's children,
								// and it has its own pin. A child without a pin is passed over,
								// and the scan continues.
								if (childIds.contains(nextCatId) && getPinResourceId(nextCatId) > 0)
								{
									return nextCatId;
								}
							}
						}
						// When no qualifying child is found, the id itself is used if it has a
						// pin; otherwise the outer loop moves to the next listed id.
						if (CategoryData.getPinResourceId(jsonString) > 0)
						{
							return jsonString;
						}
						
					}
				}
			}
		}
		// Reached when neither key exists, when the array is empty, or when no listed id has a
		// pin.
		return null;
	}

	/**
	 * Maps a category or cuisine id to its unselected map pin drawable; many ids share one
	 * drawable. The default branch returns 0, which getFirstCategoryPinId reads as "no pin". The
	 * id must be non-null for the String switch. getSelectedPinResourceId uses the same id groups
	 * with _active drawables, so a change here needs the matching change there.
	 */
	public static int getPinResourceId(String categoryId)
	{
		int pinResourceId = R.drawable.map_pin_bar_nightlife;
		switch (categoryId)
		{
			// These two literals equal CATID_OTHER and CATID_ATTRACTION_OTHER, so both "other" ids
			// share one pin.
			case "5000000000000000003":
			case "5000000000000000017":
				pinResourceId = R.drawable.map_pin_other;
				break;
				
			case "5000000000000000004":
				pinResourceId = R.drawable.map_pin_hostel;
				break;
			
			case "5000000000000000005":
				pinResourceId = R.drawable.map_pin_camping;
				break;
				
			// The sights-and-museums top id shares the museum pin with the history museum,
			// children's museum and historic site ids.
			case "5000000000000000006":
			case "5000000000000000026":
			case "5000000000000000029":
			case "5000000000000000033":
				pinResourceId = R.drawable.map_pin_museum;
				break;
		
			// The bars-and-nightclubs top id shares this pin with the cocktail bar, dive bar and
			// speakeasy ids; other bar kinds have their own cases below.
			case "5000000000000000007":
			case "5000000000000000061":
			case "5000000000000000062":
			case "5000000000000000071":
				pinResourceId = R.drawable.map_pin_bar_nightlife;
				break;
				
			// Thirteen ids share the shopping pin: the shopping top id plus the men's store,
			// convenience store, department store, design studio, hobby shop, mall, misc shop,
			// sporting goods, plaza, market, outlet and shopping center ids.
			case "5000000000000000008":
			case "5000000000000000087":
			case "5000000000000000090":
			case "5000000000000000092":
			case "5000000000000000093":
			case "5000000000000000109":
			case "5000000000000000112":
			case "5000000000000000113":
			case "5000000000000000119":
			case "5000000000000000158":
			case "5000000000000000188":
			case "5000000000000000201":
			case "5000000000000000204":
				pinResourceId = R.drawable.map_pin_shopping;
				break;
				
			// The tours-classes-rentals top id, the guided tour id and the tour company id share
			// the tour pin.
			case "5000000000000000009":
			case "5000000000000000129":
			case "5000000000000000207":
				pinResourceId = R.drawable.map_pin_tour;
				break;
				
			case "5000000000000000010":
			case "5000000000000000131":
				pinResourceId = R.drawable.map_pin_spa;
				break;
				
			// The performing arts top id uses the comedy pin, as do the comedy club, theater and
			// indie off-Broadway ids.
			case "5000000000000000011":
			case "5000000000000000052":
			case "5000000000000000135":
			case "5000000000000000137":
				pinResourceId = R.drawable.map_pin_comedy;
				break;
				
			// The outdoors top id and the park id share the outdoors pin.
			case "5000000000000000012":
			case "5000000000000000157":
				pinResourceId = R.drawable.map_pin_outdoors;
				break;
				
			case "5000000000000000013":
				pinResourceId = R.drawable.map_pin_beach;
				break;
				
			// The golf top id and the country club id share one pin.
			case "5000000000000000014":
			case "5000000000000000205":
				pinResourceId = R.drawable.map_pin_country_club;
				break;
				
			// The winter sports top id and the ski area id share one pin.
			case "5000000000000000015":
			case "5000000000000000148":
				pinResourceId = R.drawable.map_pin_ski_area;
				break;
				
			// The hiking top id, hiking trail id and trekking id share the hiking pin.
			case "5000000000000000016":
			case "5000000000000000150":
			case "5000000000000000189":
				pinResourceId = R.drawable.map_pin_hiking;
				break;
				
			case "5000000000000000018":
			case "5000000000000000167":
				pinResourceId = R.drawable.map_pin_children;
				break;
				
			case "5000000000000000019":
				pinResourceId = R.drawable.map_pin_lgbt;
				break;
				
			// The winery id uses the wine bar drawable, which the hotel bar, wine bar and wine
			// shop ids also use further down.
			case "5000000000000000020":
				pinResourceId = R.drawable.map_pin_wine_bar;
				break;
				
			case "5000000000000000021":
				pinResourceId = R.drawable.map_pin_entertainment;
				break;
				
			case "5000000000000000022":
				pinResourceId = R.drawable.map_pin_sports;
				break;
				
			// The internet cafe, gaming cafe, high tech outlet and tech startup ids share the game
			// cafe pin.
			case "5000000000000000023":
			case "5000000000000000104":
			case "5000000000000000108":
			case "5000000000000000163":
				pinResourceId =R.drawable.map_pin_game_cafe;
				break;
				
			// The airport id and the transportation id share one pin.
			case "5000000000000000024":
			case "5000000000000000197":
				pinResourceId = R.drawable.map_pin_transportation;
				break;
				
			// The art museum id uses the art gallery drawable, the same one the art gallery id
			// gets further down.
			case "5000000000000000025":
				pinResourceId = R.drawable.map_pin_art_gallery;
				break;
				
			case "5000000000000000027":
				pinResourceId = R.drawable.map_pin_planetarium;
				break;
				
			case "5000000000000000028":
				pinResourceId = R.drawable.map_pin_science_museum;
				break;
				
			case "5000000000000000030":
				pinResourceId = R.drawable.map_pin_goverment_building;
				break;
				
			case "5000000000000000031":
				pinResourceId = R.drawable.map_pin_university;
				break;
				
			case "5000000000000000032":
				pinResourceId = R.drawable.map_pin_school;
				break;
				
			case "5000000000000000034":
				pinResourceId = R.drawable.map_pin_zoo;
				break;
				
			case "5000000000000000035":
				pinResourceId = R.drawable.map_pin_bridge;
				break;
				
			case "5000000000000000036":
				pinResourceId = R.drawable.map_pin_cemetary;
				break;
				
			case "5000000000000000037":
				pinResourceId = R.drawable.map_pin_lighthouse;
				break;
				
			case "5000000000000000038":
				pinResourceId = R.drawable.map_pin_capitol_building;
				break;
				
			case "5000000000000000039":
				pinResourceId = R.drawable.map_pin_monument;
				break;
				
			case "5000000000000000040":
			case "5000000000000000041":
				pinResourceId = R.drawable.map_pin_church;
				break;
				
			case "5000000000000000042":
				pinResourceId = R.drawable.map_pin_mosque;
				break;
				
			case "5000000000000000043":
				pinResourceId = R.drawable.map_pin_temple;
				break;
				
			case "5000000000000000044":
				pinResourceId = R.drawable.map_pin_landmark;
				break;
				
			case "5000000000000000045":
				pinResourceId = R.drawable.map_pin_synagogue;
				break;
				
			case "5000000000000000046":
				pinResourceId = R.drawable.map_pin_city_hall;
				break;
				
			case "5000000000000000047":
				pinResourceId = R.drawable.map_pin_courthouse;
				break;
				
			case "5000000000000000048":
				pinResourceId = R.drawable.map_pin_fire_station;
				break;	
				
			case "5000000000000000049":
				pinResourceId = R.drawable.map_pin_police_station;
				break;
				
			// The library id shares the bookstore pin with the bookstore id.
			case "5000000000000000050":	
			case "5000000000000000079":
				pinResourceId = R.drawable.map_pin_bookstore;
				break;
				
			case "5000000000000000051":	
				pinResourceId = R.drawable.map_pin_embassy;
				break;	
				
			case "5000000000000000054":
				pinResourceId = R.drawable.map_pin_jazz;
				break;
				
			case "5000000000000000055":
				pinResourceId = R.drawable.map_pin_piano_bar;
				break;
				
			case "5000000000000000056":
				pinResourceId = R.drawable.map_pin_rock_club;
				break;
				
			case "5000000000000000057":
				pinResourceId = R.drawable.map_pin_strip_club;
				break;
				
			// Six ids share the pub pin: the bar, beer garden, brewery and pub ids from the
			// attraction group, plus the sports bar and apres-ski bar ids.
			case "5000000000000000058":
			case "5000000000000000059":
			case "5000000000000000060":
			case "5000000000000000069":
			case "5000000000000000072":
			case "5000000000000000075":	
				pinResourceId = R.drawable.map_pin_pub;
				break;
				
			case "5000000000000000063":
				pinResourceId = R.drawable.map_pin_hookah;
				break;
				
			case "5000000000000000064":
			case "5000000000000000074":
			case "5000000000000000102":
				pinResourceId = R.drawable.map_pin_wine_bar;
				break;
				
			case "5000000000000000065":
				pinResourceId = R.drawable.map_pin_karaoke;
				break;
				
			case "5000000000000000066":
				pinResourceId = R.drawable.map_pin_lounge;
				break;
				
			// The music venue, music store and concert hall ids share the concert hall pin.
			case "5000000000000000067":
			case "5000000000000000114":
			case "5000000000000000134":
				pinResourceId = R.drawable.map_pin_concert_hall;
				break;
				
			case "5000000000000000068":
				pinResourceId = R.drawable.map_pin_nightclub;
				break;
				
			case "5000000000000000070":
				pinResourceId = R.drawable.map_pin_sake_bar;
				break;
				
			case "5000000000000000073":
				pinResourceId = R.drawable.map_pin_whisky_bar;
				break;
				
			case "5000000000000000076":
				pinResourceId = R.drawable.map_pin_art_gallery;
				break;
				
			// The antique shop id and the thrift-vintage id share one pin.
			case "5000000000000000077":
			case "5000000000000000120":
				pinResourceId = R.drawable.map_pin_antique;
				break;
				
			case "5000000000000000078":
				pinResourceId = R.drawable.map_pin_crafts;
				break;
				
			case "5000000000000000080":
				pinResourceId = R.drawable.map_pin_bridal_shop;
				break;
				
			case "5000000000000000081":
				pinResourceId = R.drawable.map_pin_candy;
				break;
				
			// The clothing store, boutique and flea market ids share the clothing pin.
			case "5000000000000000082":
			case "5000000000000000084":	
			case "5000000000000000095":	
				pinResourceId = R.drawable.map_pin_clothing;
				break;
				
			case "5000000000000000083":	
				pinResourceId = R.drawable.map_pin_accessories;
				break;
				
			case "5000000000000000085":	
				pinResourceId = R.drawable.map_pin_kids_shop;
				break;
				
			case "5000000000000000086":	
				pinResourceId = R.drawable.map_pin_lingerie;
				break;
				
			case "5000000000000000088":	
				pinResourceId = R.drawable.map_pin_shoe_store;
				break;
				
			case "5000000000000000089":	
				pinResourceId = R.drawable.map_pin_women_store;
				break;
				
			case "5000000000000000091":	
				pinResourceId = R.drawable.map_pin_cosmetics_shop;
				break;
				
			case "5000000000000000094":	
				pinResourceId = R.drawable.map_pin_pharmacy;
				break;
				
			// The flower shop id and the garden id share one pin.
			case "5000000000000000096":	
			case "5000000000000000156":	
				pinResourceId = R.drawable.map_pin_flower_shop;
				break;
				
			case "5000000000000000097":	
				pinResourceId = R.drawable.map_pin_cheese_shop;
				break;
				
			case "5000000000000000098":	
				pinResourceId = R.drawable.map_pin_farmers_market;
				break;
				
			// The gourmet shop id and the cooking class id share one pin.
			case "5000000000000000099":	
			case "5000000000000000130":	
				pinResourceId = R.drawable.map_pin_cooking_class;
				break;
				
			case "5000000000000000100":	
				pinResourceId = R.drawable.map_pin_grocery_store;
				break;
				
			case "5000000000000000101":	
				pinResourceId = R.drawable.map_pin_liquor_store;
				break;
				
			case "5000000000000000103":	
				pinResourceId = R.drawable.map_pin_furniture;
				break;
				
			case "5000000000000000105":	
				pinResourceId = R.drawable.map_pin_gas_station;
				break;
				
			case "5000000000000000106":	
				pinResourceId = R.drawable.map_pin_gift_shop;
				break;
				
			case "5000000000000000107":	
				pinResourceId = R.drawable.map_pin_hardware_store;
				break;
				
			case "5000000000000000110":	
				pinResourceId = R.drawable.map_pin_jewelery;
				break;
				
			case "5000000000000000111":	
				pinResourceId = R.drawable.map_pin_laundromat;
				break;
				
			case "5000000000000000115":	
				pinResourceId = R.drawable.map_pin_office_supplies;
				break;
				
			// The pet store id and the dog park id share the dog park pin.
			case "5000000000000000116":	
			case "5000000000000000153":	
				pinResourceId = R.drawable.map_pin_dog_park;
				break;
				
			case "5000000000000000117":	
				pinResourceId = R.drawable.map_pin_record_shop;
				break;
				
			case "5000000000000000118":	
				pinResourceId = R.drawable.map_pin_smoke_shop;
				break;
				
			case "5000000000000000121":	
				pinResourceId = R.drawable.map_pin_toy_store;
				break;
				
			case "5000000000000000122":	
				pinResourceId = R.drawable.map_pin_video_game_store;
				break;
				
			case "5000000000000000123":			
				pinResourceId = R.drawable.map_pin_video_store;
				break;
			
			case "5000000000000000124":
				pinResourceId = R.drawable.map_pin_rental_car;
				break;
				
			case "5000000000000000125":
				pinResourceId = R.drawable.map_pin_bike;
				break;
				
			// The board shop, surfing and kitesurfing ids share one pin, while windsurfing has its
			// own.
			case "5000000000000000126":
			case "5000000000000000139":
			case "5000000000000000140":
				pinResourceId = R.drawable.map_pin_board_shop;
				break;
				
			// The boat rental id and the sailing id share one pin.
			case "5000000000000000127":
			case "5000000000000000161":
				pinResourceId = R.drawable.map_pin_rental_boat;
				break;
				
			case "5000000000000000128":
				pinResourceId = R.drawable.map_pin_cruise;
				break;
			
			case "5000000000000000132":
				pinResourceId = R.drawable.map_pin_tanning;
				break;
				
			case "5000000000000000133":
			case "5000000000000000186":
				pinResourceId = R.drawable.map_pin_yoga;
				break;
				
			case "5000000000000000136":
				pinResourceId = R.drawable.map_pin_opera_house;
				break;
								
			case "5000000000000000138":
				pinResourceId = R.drawable.map_pin_auditorium;
				break;
							
			case "5000000000000000141":
				pinResourceId = R.drawable.map_pin_windsurfing;
				break;
				
			case "5000000000000000142":
				pinResourceId = R.drawable.map_pin_harbor_marina;
				break;
							
			// The scuba diving id and the snorkeling id share one pin.
			case "5000000000000000143":
			case "5000000000000000144":
				pinResourceId = R.drawable.map_pin_scuba_diving;
				break;
							
			case "5000000000000000145":
				pinResourceId = R.drawable.map_pin_lake;
				break;		
							
			case "5000000000000000146":
				pinResourceId = R.drawable.map_pin_pool;
				break;	
							
			case "5000000000000000147":
				pinResourceId = R.drawable.map_pin_skating_rink;
				break;	
							
			case "5000000000000000149":
				pinResourceId = R.drawable.map_pin_sledding;
				break;
							
			case "5000000000000000151":
				pinResourceId = R.drawable.map_pin_hot_spring;
				break;	
				
			case "5000000000000000152":
				pinResourceId = R.drawable.map_pin_scenic_lookout;
				break;
				
			case "5000000000000000154":
				pinResourceId = R.drawable.map_pin_farm;
				break;		
							
			case "5000000000000000155":
				pinResourceId = R.drawable.map_pin_field;
				break;		
				
			case "5000000000000000159":
				pinResourceId = R.drawable.map_pin_fishing;
				break;
			
			case "5000000000000000160":
				pinResourceId = R.drawable.map_pin_hunting;
				break;
				
			// The coworking space id and the company id share one pin.
			case "5000000000000000162":
			case "5000000000000000164":
				pinResourceId = R.drawable.map_pin_company;
				break;
				
			case "5000000000000000165":
				pinResourceId = R.drawable.map_pin_bus;
				break;
				
			case "5000000000000000166":
				pinResourceId = R.drawable.map_pin_train_station;
				break;
				
			case "5000000000000000168":
				pinResourceId = R.drawable.map_pin_movie_theater;
				break;
				
			case "5000000000000000169":
				pinResourceId = R.drawable.map_pin_arcade;
				break;
				
			case "5000000000000000170":
				pinResourceId = R.drawable.map_pin_bowling;
				break;
				
			case "5000000000000000171":
				pinResourceId = R.drawable.map_pin_casino;
				break;
				
			case "5000000000000000172":
				pinResourceId = R.drawable.map_pin_pool_hall;
				break;
				
			case "5000000000000000173":
				pinResourceId = R.drawable.map_pin_racetrack;
				break;
				
			// The theme park id and the water park id share one pin.
			case "5000000000000000174":
			case "5000000000000000175":
				pinResourceId = R.drawable.map_pin_theme_park;
				break;
				
			case "5000000000000000176":
				pinResourceId = R.drawable.map_pin_stadium;
				break;
				
			case "5000000000000000177":
				pinResourceId = R.drawable.map_pin_baseball;
				break;
				
			case "5000000000000000178":
				pinResourceId = R.drawable.map_pin_basketball;
				break;
				
			case "5000000000000000179":
				pinResourceId = R.drawable.map_pin_cricket_ground;
				break;
			
			case "5000000000000000180":
				pinResourceId = R.drawable.map_pin_football_stadium;
				break;
				
			case "5000000000000000181":
				pinResourceId = R.drawable.map_pin_hockey_stadium;
				break;
				
			case "5000000000000000182":
				pinResourceId = R.drawable.map_pin_soccer_stadium;
				break;
			
			case "5000000000000000183":
				pinResourceId = R.drawable.map_pin_track;
				break;
				
			case "5000000000000000184":
				pinResourceId = R.drawable.map_pin_skate_park;
				break;
				
			case "5000000000000000185":
				pinResourceId = R.drawable.map_pin_gym;
				break;
				
			case "5000000000000000187":
				pinResourceId = R.drawable.map_pin_tram_gondolas;
				break;
				
			case "5000000000000000190":
				pinResourceId = R.drawable.map_pin_convention_center;
				break;
				
			case "5000000000000000191":
				pinResourceId = R.drawable.map_pin_visitor_center;
				break;
				
			case "5000000000000000192":
				pinResourceId = R.drawable.map_pin_marijuana;
				break;
			
			case "5000000000000000193":
				pinResourceId = R.drawable.map_pin_events_festival;
				break;
				
			case "5000000000000000194":
				pinResourceId = R.drawable.map_pin_ride;
				break;
				
			// This beach id and the beaches top id have separate cases, but they map to the same
			// drawable.
			case "5000000000000000196":
				pinResourceId = R.drawable.map_pin_beach;
				break;
				
			case "5000000000000000198":
				pinResourceId = R.drawable.map_pin_hospital;
				break;
				
			case "5000000000000000199":
				pinResourceId = R.drawable.map_pin_pier;
				break;
				
			case "5000000000000000200":
				pinResourceId = R.drawable.map_pin_ferry;
				break;
				
			case "5000000000000000202":
				pinResourceId = R.drawable.map_pin_hair_salon;
				break;
				
			case "5000000000000000203":
				pinResourceId = R.drawable.map_pin_nail_salon;
				break;
				
			// The mountain id and the waterfall id share the mountain pin.
			case "5000000000000000206":
			case "5000000000000000210":
				pinResourceId = R.drawable.map_pin_mountain;
				break;
			
			case "5000000000000000208":
				pinResourceId = R.drawable.map_pin_neighboorhood;
				break;
				
			case "5000000000000000209":
				pinResourceId = R.drawable.map_pin_road_highway;
				break;
				
			case "5000000000000000211":
				pinResourceId = R.drawable.map_pin_castle;
				break;
			
			case "5000000000000000212":
				pinResourceId = R.drawable.map_pin_fort;
				break;
				
			case "5000000000000000213":
				pinResourceId = R.drawable.map_pin_dance_studio;
				break;
				
			// The 14-digit cuisine ids begin here and run to the end of the switch.
			case "10000000000000":
				pinResourceId = R.drawable.map_pin_american;
				break;
				
			case "10000000000001":
				pinResourceId = R.drawable.map_pin_fastfood;
				break;
				
			// Eleven cuisine ids share this pin: the Chinese, Southeast Asian, Asian Pacific,
			// Vietnamese, Indonesian, Mongolian, Taiwanese, Polynesian, Cambodian, Singaporean and
			// ramen ids.
			case "10000000000002":
			case "10000000000004":
			case "10000000000025":
			case "10000000000033":
			case "10000000000062":
			case "10000000000073":
			case "10000000000076":
			case "10000000000077":
			case "10000000000092":
			case "10000000000109":
			case "10000000000139":
				pinResourceId = R.drawable.map_pin_chinese;
				break;
				
			case "10000000000003":
				pinResourceId = R.drawable.map_pin_thai;
				break;
			
			case "10000000000010":
				pinResourceId = R.drawable.map_pin_seafood;
				break;
			
			case "10000000000013":
				pinResourceId = R.drawable.map_pin_southern_soul;
				break;
			
			case "10000000000015":
				pinResourceId = R.drawable.map_pin_bbq;
				break;
			
			case "10000000000016":
				pinResourceId = R.drawable.map_pin_dessert;
				break;
					
			case "10000000000019":
				pinResourceId = R.drawable.map_pin_burgers;
				break;
					
			case "10000000000020":
				pinResourceId = R.drawable.map_pin_italian;
				break;
			
			case "10000000000021":
				pinResourceId = R.drawable.map_pin_pizza;
				break;
				
			// The Mexican id and the Tex-Mex id share one pin.
			case "10000000000024":
			case "10000000000050":
				pinResourceId = R.drawable.map_pin_mexican;
				break;
			
			// The Japanese id and the sushi id share one pin.
			case "10000000000026":
			case "10000000000032":
				pinResourceId = R.drawable.map_pin_japanese;
				break;
				
			case "10000000000027":
				pinResourceId = R.drawable.map_pin_indian;
				break;
			
			case "10000000000034":
				pinResourceId = R.drawable.map_pin_healthy;
				break;
			
			// The vegetarian, salad, natural-organic and vegan ids share the vegetarian pin.
			case "10000000000035":
			case "10000000000039":
			case "10000000000071":
			case "10000000000130":
				pinResourceId = R.drawable.map_pin_vegetarian;
				break;
			
			case "10000000000048":
				pinResourceId = R.drawable.map_pin_breakfast;
				break;
			
			case "10000000000055":
				pinResourceId = R.drawable.map_pin_german;
				break;
				
			case "10000000000082":
				pinResourceId = R.drawable.map_pin_brazilian;
				break;
				
			case "10000000000084":
				pinResourceId = R.drawable.map_pin_dimsum;
				break;
				
			case "10000000000087":
				pinResourceId = R.drawable.map_pin_argentine;
				break;
			
			case "10000000000100":
				pinResourceId = R.drawable.map_pin_crepe;
				break;
			
			case "10000000000113":
				pinResourceId = R.drawable.map_pin_steakhouse;
				break;
			
			case "10000000000115":
				pinResourceId = R.drawable.map_pin_bakery;
				break;
			
			case "10000000000117":
				pinResourceId = R.drawable.map_pin_coffee;
				break;
				
			case "10000000000118":
				pinResourceId = R.drawable.map_pin_deli;
				break;
			
			// The pub cuisine id and the brewery cuisine id share the brewery pin, which is a
			// different drawable from the pub pin used by the attraction pub ids.
			case "10000000000125":
			case "10000000000151":
				pinResourceId = R.drawable.map_pin_brewery;
				break;
			
			// The food truck id and the street food stand id share one pin.
			case "10000000000126":
			case "10000000000149":
				pinResourceId = R.drawable.map_pin_truck;
				break;
				
			case "10000000000136":
				pinResourceId = R.drawable.map_pin_bar;
				break;
			
			case "10000000000138":
				pinResourceId = R.drawable.map_pin_hotdog;
				break;
			
			case "10000000000140":
				pinResourceId = R.drawable.map_pin_cafe;
				break;
			
			case "10000000000142":
				pinResourceId = R.drawable.map_pin_buffet;
				break;
			
			case "10000000000143":
				pinResourceId = R.drawable.map_pin_fish;
				break;
			
			case "10000000000147":
				pinResourceId = R.drawable.map_pin_smoothies;
				break;
			
			case "10000000000148":
				pinResourceId = R.drawable.map_pin_doughnuts;
				break;
			
			case "10000000000154":
				pinResourceId = R.drawable.map_pin_soup;
				break;
			
			case "10000000000161":
				pinResourceId = R.drawable.map_pin_wine;
				break;
		
			// Every id not listed gives 0, including the synthetic all ids and
			// CATID_RESTAURANT_OTHER.
			default:
				pinResourceId = 0;
				break;
		}
		
		return pinResourceId;
	}
	
	/**
	 * Selected-state version of getPinResourceId: the same case groups, each mapped to the _active
	 * form of the same drawable, and 0 for any unlisted id. The id must be non-null for the String
	 * switch. A caller that gets a non-zero result from one table can expect a non-zero result
	 * from the other, as long as the two tables stay in step.
	 */
	public static int getSelectedPinResourceId(String categoryId)
	{
		int pinResourceId = R.drawable.map_pin_bar_nightlife_active;
		switch (categoryId)
		{
			// As in the unselected table, the two "other" ids share one drawable.
			case "5000000000000000003":
			case "5000000000000000017":
				pinResourceId = R.drawable.map_pin_other_active;
				break;
				
			case "5000000000000000004":
				pinResourceId = R.drawable.map_pin_hostel_active;
				break;
			
			case "5000000000000000005":
				pinResourceId = R.drawable.map_pin_camping_active;
				break;
				
			case "5000000000000000006":
			case "5000000000000000026":
			case "5000000000000000029":
			case "5000000000000000033":
				pinResourceId = R.drawable.map_pin_museum_active;
				break;
		
			case "5000000000000000007":
			case "5000000000000000061":
			case "5000000000000000062":
			case "5000000000000000071":
				pinResourceId = R.drawable.map_pin_bar_nightlife_active;
				break;
				
			// The same thirteen shopping-related ids as in getPinResourceId share the active
			// shopping pin.
			case "5000000000000000008":
			case "5000000000000000087":
			case "5000000000000000090":
			case "5000000000000000092":
			case "5000000000000000093":
			case "5000000000000000109":
			case "5000000000000000112":
			case "5000000000000000113":
			case "5000000000000000119":
			case "5000000000000000158":
			case "5000000000000000188":
			case "5000000000000000201":
			case "5000000000000000204":
				pinResourceId = R.drawable.map_pin_shopping_active;
				break;
				
			case "5000000000000000009":
			case "5000000000000000129":
			case "5000000000000000207":
				pinResourceId = R.drawable.map_pin_tour_active;
				break;
				
			case "5000000000000000010":
			case "5000000000000000131":
				pinResourceId = R.drawable.map_pin_spa_active;
				break;
				
			case "5000000000000000011":
			case "5000000000000000052":
			case "5000000000000000135":
			case "5000000000000000137":
				pinResourceId = R.drawable.map_pin_comedy_active;
				break;
				
			case "5000000000000000012":
			case "5000000000000000157":
				pinResourceId = R.drawable.map_pin_outdoors_active;
				break;
				
			case "5000000000000000013":
				pinResourceId = R.drawable.map_pin_beach_active;
				break;
				
			case "5000000000000000014":
			case "5000000000000000205":
				pinResourceId = R.drawable.map_pin_country_club_active;
				break;
				
			case "5000000000000000015":
			case "5000000000000000148":
				pinResourceId = R.drawable.map_pin_ski_area_active;
				break;
				
			case "5000000000000000016":
			case "5000000000000000150":
			case "5000000000000000189":
				pinResourceId = R.drawable.map_pin_hiking_active;
				break;
				
			case "5000000000000000018":
			case "5000000000000000167":
				pinResourceId = R.drawable.map_pin_children_active;
				break;
				
			case "5000000000000000019":
				pinResourceId = R.drawable.map_pin_lgbt_active;
				break;
				
			case "5000000000000000020":
				pinResourceId = R.drawable.map_pin_wine_bar_active;
				break;
				
			case "5000000000000000021":
				pinResourceId = R.drawable.map_pin_entertainment_active;
				break;
				
			case "5000000000000000022":
				pinResourceId = R.drawable.map_pin_sports_active;
				break;
				
			// The internet cafe, gaming cafe, high tech outlet and tech startup ids again share
			// the game cafe drawable.
			case "5000000000000000023":
			case "5000000000000000104":
			case "5000000000000000108":
			case "5000000000000000163":
				pinResourceId =R.drawable.map_pin_game_cafe_active;
				break;
				
			case "5000000000000000024":
			case "5000000000000000197":
				pinResourceId = R.drawable.map_pin_transportation_active;
				break;
				
			case "5000000000000000025":
				pinResourceId = R.drawable.map_pin_art_gallery_active;
				break;
				
			case "5000000000000000027":
				pinResourceId = R.drawable.map_pin_planetarium_active;
				break;
				
			case "5000000000000000028":
				pinResourceId = R.drawable.map_pin_science_museum_active;
				break;
				
			case "5000000000000000030":
				pinResourceId = R.drawable.map_pin_goverment_building_active;
				break;
				
			case "5000000000000000031":
				pinResourceId = R.drawable.map_pin_university_active;
				break;
				
			case "5000000000000000032":
				pinResourceId = R.drawable.map_pin_school_active;
				break;
				
			case "5000000000000000034":
				pinResourceId = R.drawable.map_pin_zoo_active;
				break;
				
			case "5000000000000000035":
				pinResourceId = R.drawable.map_pin_bridge_active;
				break;
				
			case "5000000000000000036":
				pinResourceId = R.drawable.map_pin_cemetary_active;
				break;
				
			case "5000000000000000037":
				pinResourceId = R.drawable.map_pin_lighthouse_active;
				break;
				
			case "5000000000000000038":
				pinResourceId = R.drawable.map_pin_capitol_building_active;
				break;
				
			case "5000000000000000039":
				pinResourceId = R.drawable.map_pin_monument_active;
				break;
				
			case "5000000000000000040":
			case "5000000000000000041":
				pinResourceId = R.drawable.map_pin_church_active;
				break;
				
			case "5000000000000000042":
				pinResourceId = R.drawable.map_pin_mosque_active;
				break;
				
			case "5000000000000000043":
				pinResourceId = R.drawable.map_pin_temple_active;
				break;
				
			case "5000000000000000044":
				pinResourceId = R.drawable.map_pin_landmark_active;
				break;
				
			case "5000000000000000045":
				pinResourceId = R.drawable.map_pin_synagogue_active;
				break;
				
			case "5000000000000000046":
				pinResourceId = R.drawable.map_pin_city_hall_active;
				break;
				
			case "5000000000000000047":
				pinResourceId = R.drawable.map_pin_courthouse_active;
				break;
				
			case "5000000000000000048":
				pinResourceId = R.drawable.map_pin_fire_station_active;
				break;	
				
			case "5000000000000000049":
				pinResourceId = R.drawable.map_pin_police_station_active;
				break;
				
			case "5000000000000000050":	
			case "5000000000000000079":
				pinResourceId = R.drawable.map_pin_bookstore_active;
				break;
				
			case "5000000000000000051":	
				pinResourceId = R.drawable.map_pin_embassy_active;
				break;	
				
			case "5000000000000000054":
				pinResourceId = R.drawable.map_pin_jazz_active;
				break;
				
			case "5000000000000000055":
				pinResourceId = R.drawable.map_pin_piano_bar_active;
				break;
				
			case "5000000000000000056":
				pinResourceId = R.drawable.map_pin_rock_club_active;
				break;
				
			case "5000000000000000057":
				pinResourceId = R.drawable.map_pin_strip_club_active;
				break;
				
			// The same six pub-style ids as in the unselected table share the active pub pin.
			case "5000000000000000058":
			case "5000000000000000059":
			case "5000000000000000060":
			case "5000000000000000069":
			case "5000000000000000072":
			case "5000000000000000075":	
				pinResourceId = R.drawable.map_pin_pub_active;
				break;
				
			case "5000000000000000063":
				pinResourceId = R.drawable.map_pin_hookah_active;
				break;
				
			case "5000000000000000064":
			case "5000000000000000074":
			case "5000000000000000102":
				pinResourceId = R.drawable.map_pin_wine_bar_active;
				break;
				
			case "5000000000000000065":
				pinResourceId = R.drawable.map_pin_karaoke_active;
				break;
				
			case "5000000000000000066":
				pinResourceId = R.drawable.map_pin_lounge_active;
				break;
				
			case "5000000000000000067":
			case "5000000000000000114":
			case "5000000000000000134":
				pinResourceId = R.drawable.map_pin_concert_hall_active;
				break;
				
			case "5000000000000000068":
				pinResourceId = R.drawable.map_pin_nightclub_active;
				break;
				
			case "5000000000000000070":
				pinResourceId = R.drawable.map_pin_sake_bar_active;
				break;
				
			case "5000000000000000073":
				pinResourceId = R.drawable.map_pin_whisky_bar_active;
				break;
				
			case "5000000000000000076":
				pinResourceId = R.drawable.map_pin_art_gallery_active;
				break;
				
			case "5000000000000000077":
			case "5000000000000000120":
				pinResourceId = R.drawable.map_pin_antique_active;
				break;
				
			case "5000000000000000078":
				pinResourceId = R.drawable.map_pin_crafts_active;
				break;
				
			case "5000000000000000080":
				pinResourceId = R.drawable.map_pin_bridal_shop_active;
				break;
				
			case "5000000000000000081":
				pinResourceId = R.drawable.map_pin_candy_active;
				break;
				
			case "5000000000000000082":
			case "5000000000000000084":	
			case "5000000000000000095":	
				pinResourceId = R.drawable.map_pin_clothing_active;
				break;
				
			case "5000000000000000083":	
				pinResourceId = R.drawable.map_pin_accessories_active;
				break;
				
			case "5000000000000000085":	
				pinResourceId = R.drawable.map_pin_kids_shop_active;
				break;
				
			case "5000000000000000086":	
				pinResourceId = R.drawable.map_pin_lingerie_active;
				break;
				
			case "5000000000000000088":	
				pinResourceId = R.drawable.map_pin_shoe_store_active;
				break;
				
			case "5000000000000000089":	
				pinResourceId = R.drawable.map_pin_women_store_active;
				break;
				
			case "5000000000000000091":	
				pinResourceId = R.drawable.map_pin_cosmetics_shop_active;
				break;
				
			case "5000000000000000094":	
				pinResourceId = R.drawable.map_pin_pharmacy_active;
				break;
				
			case "5000000000000000096":	
			case "5000000000000000156":	
				pinResourceId = R.drawable.map_pin_flower_shop_active;
				break;
				
			case "5000000000000000097":	
				pinResourceId = R.drawable.map_pin_cheese_shop_active;
				break;
				
			case "5000000000000000098":	
				pinResourceId = R.drawable.map_pin_farmers_market_active;
				break;
				
			case "5000000000000000099":	
			case "5000000000000000130":	
				pinResourceId = R.drawable.map_pin_cooking_class_active;
				break;
				
			case "5000000000000000100":	
				pinResourceId = R.drawable.map_pin_grocery_store_active;
				break;
				
			case "5000000000000000101":	
				pinResourceId = R.drawable.map_pin_liquor_store_active;
				break;
				
			case "5000000000000000103":	
				pinResourceId = R.drawable.map_pin_furniture_active;
				break;
				
			case "5000000000000000105":	
				pinResourceId = R.drawable.map_pin_gas_station_active;
				break;
				
			case "5000000000000000106":	
				pinResourceId = R.drawable.map_pin_gift_shop_active;
				break;
				
			case "5000000000000000107":	
				pinResourceId = R.drawable.map_pin_hardware_store_active;
				break;
				
			case "5000000000000000110":	
				pinResourceId = R.drawable.map_pin_jewelery_active;
				break;
				
			case "5000000000000000111":	
				pinResourceId = R.drawable.map_pin_laundromat_active;
				break;
				
			case "5000000000000000115":	
				pinResourceId = R.drawable.map_pin_office_supplies_active;
				break;
				
			case "5000000000000000116":	
			case "5000000000000000153":	
				pinResourceId = R.drawable.map_pin_dog_park_active;
				break;
				
			case "5000000000000000117":	
				pinResourceId = R.drawable.map_pin_record_shop_active;
				break;
				
			case "5000000000000000118":	
				pinResourceId = R.drawable.map_pin_smoke_shop_active;
				break;
				
			case "5000000000000000121":	
				pinResourceId = R.drawable.map_pin_toy_store_active;
				break;
				
			case "5000000000000000122":	
				pinResourceId = R.drawable.map_pin_video_game_store_active;
				break;
				
			case "5000000000000000123":			
				pinResourceId = R.drawable.map_pin_video_store_active;
				break;
			
			case "5000000000000000124":
				pinResourceId = R.drawable.map_pin_rental_car_active;
				break;
				
			case "5000000000000000125":
				pinResourceId = R.drawable.map_pin_bike_active;
				break;
				
			case "5000000000000000126":
			case "5000000000000000139":
			case "5000000000000000140":
				pinResourceId = R.drawable.map_pin_board_shop_active;
				break;
				
			case "5000000000000000127":
			case "5000000000000000161":
				pinResourceId = R.drawable.map_pin_rental_boat_active;
				break;
				
			case "5000000000000000128":
				pinResourceId = R.drawable.map_pin_cruise_active;
				break;
			
			case "5000000000000000132":
				pinResourceId = R.drawable.map_pin_tanning_active;
				break;
				
			case "5000000000000000133":
			case "5000000000000000186":
				pinResourceId = R.drawable.map_pin_yoga_active;
				break;
				
			case "5000000000000000136":
				pinResourceId = R.drawable.map_pin_opera_house_active;
				break;
								
			case "5000000000000000138":
				pinResourceId = R.drawable.map_pin_auditorium_active;
				break;
							
			case "5000000000000000141":
				pinResourceId = R.drawable.map_pin_windsurfing_active;
				break;
				
			case "5000000000000000142":
				pinResourceId = R.drawable.map_pin_harbor_marina_active;
				break;
							
			case "5000000000000000143":
			case "5000000000000000144":
				pinResourceId = R.drawable.map_pin_scuba_diving_active;
				break;
							
			case "5000000000000000145":
				pinResourceId = R.drawable.map_pin_lake_active;
				break;		
							
			case "5000000000000000146":
				pinResourceId = R.drawable.map_pin_pool_active;
				break;	
							
			case "5000000000000000147":
				pinResourceId = R.drawable.map_pin_skating_rink_active;
				break;	
							
			case "5000000000000000149":
				pinResourceId = R.drawable.map_pin_sledding_active;
				break;
							
			case "5000000000000000151":
				pinResourceId = R.drawable.map_pin_hot_spring_active;
				break;	
				
			case "5000000000000000152":
				pinResourceId = R.drawable.map_pin_scenic_lookout_active;
				break;
				
			case "5000000000000000154":
				pinResourceId = R.drawable.map_pin_farm_active;
				break;		
							
			case "5000000000000000155":
				pinResourceId = R.drawable.map_pin_field_active;
				break;		
				
			case "5000000000000000159":
				pinResourceId = R.drawable.map_pin_fishing_active;
				break;
			
			case "5000000000000000160":
				pinResourceId = R.drawable.map_pin_hunting_active;
				break;
				
			case "5000000000000000162":
			case "5000000000000000164":
				pinResourceId = R.drawable.map_pin_company_active;
				break;
				
			case "5000000000000000165":
				pinResourceId = R.drawable.map_pin_bus_active;
				break;
				
			case "5000000000000000166":
				pinResourceId = R.drawable.map_pin_train_station_active;
				break;
				
			case "5000000000000000168":
				pinResourceId = R.drawable.map_pin_movie_theater_active;
				break;
				
			case "5000000000000000169":
				pinResourceId = R.drawable.map_pin_arcade_active;
				break;
				
			case "5000000000000000170":
				pinResourceId = R.drawable.map_pin_bowling_active;
				break;
				
			case "5000000000000000171":
				pinResourceId = R.drawable.map_pin_casino_active;
				break;
				
			case "5000000000000000172":
				pinResourceId = R.drawable.map_pin_pool_hall_active;
				break;
				
			case "5000000000000000173":
				pinResourceId = R.drawable.map_pin_racetrack_active;
				break;
				
			case "5000000000000000174":
			case "5000000000000000175":
				pinResourceId = R.drawable.map_pin_theme_park_active;
				break;
				
			case "5000000000000000176":
				pinResourceId = R.drawable.map_pin_stadium_active;
				break;
				
			case "5000000000000000177":
				pinResourceId = R.drawable.map_pin_baseball_active;
				break;
				
			case "5000000000000000178":
				pinResourceId = R.drawable.map_pin_basketball_active;
				break;
				
			case "5000000000000000179":
				pinResourceId = R.drawable.map_pin_cricket_ground_active;
				break;
			
			case "5000000000000000180":
				pinResourceId = R.drawable.map_pin_football_stadium_active;
				break;
				
			case "5000000000000000181":
				pinResourceId = R.drawable.map_pin_hockey_stadium_active;
				break;
				
			case "5000000000000000182":
				pinResourceId = R.drawable.map_pin_soccer_stadium_active;
				break;
			
			case "5000000000000000183":
				pinResourceId = R.drawable.map_pin_track_active;
				break;
				
			case "5000000000000000184":
				pinResourceId = R.drawable.map_pin_skate_park_active;
				break;
				
			case "5000000000000000185":
				pinResourceId = R.drawable.map_pin_gym_active;
				break;
				
			case "5000000000000000187":
				pinResourceId = R.drawable.map_pin_tram_gondolas_active;
				break;
				
			case "5000000000000000190":
				pinResourceId = R.drawable.map_pin_convention_center_active;
				break;
				
			case "5000000000000000191":
				pinResourceId = R.drawable.map_pin_visitor_center_active;
				break;
				
			case "5000000000000000192":
				pinResourceId = R.drawable.map_pin_marijuana_active;
				break;
			
			case "5000000000000000193":
				pinResourceId = R.drawable.map_pin_events_festival_active;
				break;
				
			case "5000000000000000194":
				pinResourceId = R.drawable.map_pin_ride_active;
				break;
				
			case "5000000000000000196":
				pinResourceId = R.drawable.map_pin_beach_active;
				break;
				
			case "5000000000000000198":
				pinResourceId = R.drawable.map_pin_hospital_active;
				break;
				
			case "5000000000000000199":
				pinResourceId = R.drawable.map_pin_pier_active;
				break;
				
			case "5000000000000000200":
				pinResourceId = R.drawable.map_pin_ferry_active;
				break;
				
			case "5000000000000000202":
				pinResourceId = R.drawable.map_pin_hair_salon_active;
				break;
				
			case "5000000000000000203":
				pinResourceId = R.drawable.map_pin_nail_salon_active;
				break;
				
			case "5000000000000000206":
			case "5000000000000000210":
				pinResourceId = R.drawable.map_pin_mountain_active;
				break;
			
			case "5000000000000000208":
				pinResourceId = R.drawable.map_pin_neighboorhood_active;
				break;
				
			case "5000000000000000209":
				pinResourceId = R.drawable.map_pin_road_highway_active;
				break;
				
			case "5000000000000000211":
				pinResourceId = R.drawable.map_pin_castle_active;
				break;
			
			case "5000000000000000212":
				pinResourceId = R.drawable.map_pin_fort_active;
				break;
				
			case "5000000000000000213":
				pinResourceId = R.drawable.map_pin_dance_studio_active;
				break;
				
			// The cuisine part of the table starts here, with the same groups as in
			// getPinResourceId.
			case "10000000000000":
				pinResourceId = R.drawable.map_pin_american_active;
				break;
				
			case "10000000000001":
				pinResourceId = R.drawable.map_pin_fastfood_active;
				break;
				
			// The same eleven Asian cuisine ids share the active Chinese pin.
			case "10000000000002":
			case "10000000000004":
			case "10000000000025":
			case "10000000000033":
			case "10000000000062":
			case "10000000000073":
			case "10000000000076":
			case "10000000000077":
			case "10000000000092":
			case "10000000000109":
			case "10000000000139":
				pinResourceId = R.drawable.map_pin_chinese_active;
				break;
				
			case "10000000000003":
				pinResourceId = R.drawable.map_pin_thai_active;
				break;
			
			case "10000000000010":
				pinResourceId = R.drawable.map_pin_seafood_active;
				break;
			
			case "10000000000013":
				pinResourceId = R.drawable.map_pin_southern_soul_active;
				break;
			
			case "10000000000015":
				pinResourceId = R.drawable.map_pin_bbq_active;
				break;
			
			case "10000000000016":
				pinResourceId = R.drawable.map_pin_dessert_active;
				break;
					
			case "10000000000019":
				pinResourceId = R.drawable.map_pin_burgers_active;
				break;
					
			case "10000000000020":
				pinResourceId = R.drawable.map_pin_italian_active;
				break;
			
			case "10000000000021":
				pinResourceId = R.drawable.map_pin_pizza_active;
				break;
				
			case "10000000000024":
			case "10000000000050":
				pinResourceId = R.drawable.map_pin_mexican_active;
				break;
			
			case "10000000000026":
			case "10000000000032":
				pinResourceId = R.drawable.map_pin_japanese_active;
				break;
				
			case "10000000000027":
				pinResourceId = R.drawable.map_pin_indian_active;
				break;
			
			case "10000000000034":
				pinResourceId = R.drawable.map_pin_healthy_active;
				break;
			
			case "10000000000035":
			case "10000000000039":
			case "10000000000071":
			case "10000000000130":
				pinResourceId = R.drawable.map_pin_vegetarian_active;
				break;
			
			case "10000000000048":
				pinResourceId = R.drawable.map_pin_breakfast_active;
				break;
			
			case "10000000000055":
				pinResourceId = R.drawable.map_pin_german_active;
				break;
				
			case "10000000000082":
				pinResourceId = R.drawable.map_pin_brazilian_active;
				break;
				
			case "10000000000084":
				pinResourceId = R.drawable.map_pin_dimsum_active;
				break;
				
			case "10000000000087":
				pinResourceId = R.drawable.map_pin_argentine_active;
				break;
			
			case "10000000000100":
				pinResourceId = R.drawable.map_pin_crepe_active;
				break;
			
			case "10000000000113":
				pinResourceId = R.drawable.map_pin_steakhouse_active;
				break;
			
			case "10000000000115":
				pinResourceId = R.drawable.map_pin_bakery_active;
				break;
			
			case "10000000000117":
				pinResourceId = R.drawable.map_pin_coffee_active;
				break;
				
			case "10000000000118":
				pinResourceId = R.drawable.map_pin_deli_active;
				break;
			
			case "10000000000125":
			case "10000000000151":
				pinResourceId = R.drawable.map_pin_brewery_active;
				break;
			
			case "10000000000126":
			case "10000000000149":
				pinResourceId = R.drawable.map_pin_truck_active;
				break;
				
			case "10000000000136":
				pinResourceId = R.drawable.map_pin_bar_active;
				break;
			
			case "10000000000138":
				pinResourceId = R.drawable.map_pin_hotdog_active;
				break;
			
			case "10000000000140":
				pinResourceId = R.drawable.map_pin_cafe_active;
				break;
			
			case "10000000000142":
				pinResourceId = R.drawable.map_pin_buffet_active;
				break;
			
			case "10000000000143":
				pinResourceId = R.drawable.map_pin_fish_active;
				break;
			
			case "10000000000147":
				pinResourceId = R.drawable.map_pin_smoothies_active;
				break;
			
			case "10000000000148":
				pinResourceId = R.drawable.map_pin_doughnuts_active;
				break;
			
			case "10000000000154":
				pinResourceId = R.drawable.map_pin_soup_active;
				break;
			
			// The 14-digit wine bar id gets the active wine drawable, not the active wine bar one.
			case "10000000000161":
				pinResourceId = R.drawable.map_pin_wine_active;
				break;
		
			// As in getPinResourceId, unlisted ids return 0 instead of falling back to a drawable.
			default:
				pinResourceId = 0;
				break;
		}
		
		return pinResourceId;
	}
	
	/**
	 * Picks the search-row icon from the place type string, which is compared case-sensitively.
	 * "Hotel" always gets the hotel icon whatever categoryId is. "Restaurant" and "Attraction"
	 * hand categoryId to the cuisine and category tables. A null or any other place type falls
	 * through to the region icon.
	 */
	public static int getSearchItemResourceId(String placeType, String categoryId)
	{
		if (placeType != null)
		{
			switch (placeType)
			{
				case "Hotel":
					return R.drawable.se_hotel_ic;
					
				case "Restaurant":
					return getSearchCuisineResourceId(categoryId);
					
				case "Attraction":
					return getSearchCategoryResourceId(categoryId);
			}
		}
		// Reached for a null placeType and for any value other than the three handled, since the
		// switch has no default branch.
		return R.drawable.se_region_ic;
	}
	
	/**
	 * Attraction counterpart of the search icons. It checks for null and has no default branch, so
	 * a null id or any unlisted id keeps se_play_default_ic rather than giving 0 as the pin tables
	 * do. No 14-digit cuisine id is listed, so those also give the default.
	 */
	public static int getSearchCategoryResourceId(String categoryId)
	{
		int iconResourceId = R.drawable.se_play_default_ic;
		if (categoryId != null)
		{
			switch (categoryId)
			{
				// The two "other" ids share one search icon here, as they do in the pin tables.
				case "5000000000000000003":
				case "5000000000000000017":
					iconResourceId = R.drawable.se_other_ic;
					break;
					
				case "5000000000000000004":
					iconResourceId = R.drawable.se_hostel_ic;
					break;
				
				case "5000000000000000005":
					iconResourceId = R.drawable.se_camping_ic;
					break;
					
				case "5000000000000000006":
				case "5000000000000000026":
				case "5000000000000000029":
				case "5000000000000000033":
					iconResourceId = R.drawable.se_museum_ic;
					break;
			
				// Unlike the pin tables, the bars top id is a case of its own here, and the
				// cocktail bar, dive bar and speakeasy ids get a separate case below; both cases
				// resolve to se_bar_nightlife_ic.
				case "5000000000000000007":
					iconResourceId = R.drawable.se_bar_nightlife_ic;
					break;
					
				// The same thirteen shopping-related ids as in the pin tables share the shopping
				// search icon.
				case "5000000000000000008":
				case "5000000000000000087":
				case "5000000000000000090":
				case "5000000000000000092":
				case "5000000000000000093":
				case "5000000000000000109":
				case "5000000000000000112":
				case "5000000000000000113":
				case "5000000000000000119":
				case "5000000000000000158":
				case "5000000000000000188":
				case "5000000000000000201":
				case "5000000000000000204":
					iconResourceId = R.drawable.se_shopping_ic;
					break;
					
				case "5000000000000000009":
				case "5000000000000000129":
				case "5000000000000000207":
					iconResourceId = R.drawable.se_tour_ic;
					break;
					
				case "5000000000000000010":
				case "5000000000000000131":
					iconResourceId = R.drawable.se_spa_ic;
					break;
					
				case "5000000000000000011":
				case "5000000000000000052":
				case "5000000000000000135":
				case "5000000000000000137":
					iconResourceId = R.drawable.se_comedy_ic;
					break;
					
				case "5000000000000000012":
				case "5000000000000000157":
					iconResourceId = R.drawable.se_outdoors_ic;
					break;
					
				case "5000000000000000013":
					iconResourceId = R.drawable.se_beach_ic;
					break;
					
				case "5000000000000000014":
				case "5000000000000000205":
					iconResourceId = R.drawable.se_country_club_ic;
					break;
					
				case "5000000000000000015":
				case "5000000000000000148":
					iconResourceId = R.drawable.se_ski_area_ic;
					break;
					
				case "5000000000000000016":
				case "5000000000000000150":
				case "5000000000000000189":
					iconResourceId = R.drawable.se_hiking_ic;
					break;
					
				case "5000000000000000018":
				case "5000000000000000167":
					iconResourceId = R.drawable.se_children_ic;
					break;
					
				case "5000000000000000019":
					iconResourceId = R.drawable.se_lgbt_ic;
					break;
					
				// The winery id uses the wine bar search icon, which the hotel bar, wine bar and
				// wine shop ids also use below.
				case "5000000000000000020":
					iconResourceId = R.drawable.se_wine_bar_ic;
					break;
					
				case "5000000000000000021":
					iconResourceId = R.drawable.se_entertainment_ic;
					break;
					
				case "5000000000000000022":
					iconResourceId = R.drawable.se_sports_ic;
					break;
					
				case "5000000000000000023":
				case "5000000000000000104":
				case "5000000000000000108":
				case "5000000000000000163":
					iconResourceId =R.drawable.se_game_cafe_ic;
					break;
					
				case "5000000000000000024":
				case "5000000000000000197":
					iconResourceId = R.drawable.se_transportation_ic;
					break;
					
				case "5000000000000000025":
					iconResourceId = R.drawable.se_art_gallery_ic;
					break;
					
				case "5000000000000000027":
					iconResourceId = R.drawable.se_planetarium_ic;
					break;
					
				case "5000000000000000028":
					iconResourceId = R.drawable.se_science_museum_ic;
					break;
					
				case "5000000000000000030":
					iconResourceId = R.drawable.se_goverment_building_ic;
					break;
					
				case "5000000000000000031":
					iconResourceId = R.drawable.se_university_ic;
					break;
					
				case "5000000000000000032":
					iconResourceId = R.drawable.se_school_ic;
					break;
					
				case "5000000000000000034":
					iconResourceId = R.drawable.se_zoo_ic;
					break;
					
				case "5000000000000000035":
					iconResourceId = R.drawable.se_bridge_ic;
					break;
					
				case "5000000000000000036":
					iconResourceId = R.drawable.se_cemetary_ic;
					break;
					
				case "5000000000000000037":
					iconResourceId = R.drawable.se_lighthouse_ic;
					break;
					
				case "5000000000000000038":
					iconResourceId = R.drawable.se_capitol_building_ic;
					break;
					
				case "5000000000000000039":
					iconResourceId = R.drawable.se_monument_ic;
					break;
					
				case "5000000000000000040":
				case "5000000000000000041":
					iconResourceId = R.drawable.se_church_ic;
					break;
					
				case "5000000000000000042":
					iconResourceId = R.drawable.se_mosque_ic;
					break;
					
				case "5000000000000000043":
					iconResourceId = R.drawable.se_temple_ic;
					break;
					
				case "5000000000000000044":
					iconResourceId = R.drawable.se_landmark_ic;
					break;
					
				case "5000000000000000045":
					iconResourceId = R.drawable.se_synagogue_ic;
					break;
					
				case "5000000000000000046":
					iconResourceId = R.drawable.se_city_hall_ic;
					break;
					
				case "5000000000000000047":
					iconResourceId = R.drawable.se_courthouse_ic;
					break;
					
				case "5000000000000000048":
					iconResourceId = R.drawable.se_fire_station_ic;
					break;	
					
				case "5000000000000000049":
					iconResourceId = R.drawable.se_police_station_ic;
					break;
					
				case "5000000000000000050":	
				case "5000000000000000079":
					iconResourceId = R.drawable.se_bookstore_ic;
					break;
					
				case "5000000000000000051":	
					iconResourceId = R.drawable.se_embassy_ic;
					break;	
					
				case "5000000000000000054":
					iconResourceId = R.drawable.se_jazz_ic;
					break;
					
				case "5000000000000000055":
					iconResourceId = R.drawable.se_piano_bar_ic;
					break;
					
				case "5000000000000000056":
					iconResourceId = R.drawable.se_rock_club_ic;
					break;
					
				case "5000000000000000057":
					iconResourceId = R.drawable.se_strip_club_ic;
					break;
					
				case "5000000000000000058":
				case "5000000000000000059":
				case "5000000000000000060":
				case "5000000000000000069":
				case "5000000000000000072":
				case "5000000000000000075":	
					iconResourceId = R.drawable.se_pub_ic;
					break;
					
				// The same three bar ids that share a case with the bars top id in the pin tables;
				// the result matches.
				case "5000000000000000061":
				case "5000000000000000062":
				case "5000000000000000071":
					iconResourceId = R.drawable.se_bar_nightlife_ic;
					break;
					
				case "5000000000000000063":
					iconResourceId = R.drawable.se_hookah_ic;
					break;
					
				case "5000000000000000064":
				case "5000000000000000074":
				case "5000000000000000102":
					iconResourceId = R.drawable.se_wine_bar_ic;
					break;
					
				case "5000000000000000065":
					iconResourceId = R.drawable.se_karaoke_ic;
					break;
					
				case "5000000000000000066":
					iconResourceId = R.drawable.se_lounge_ic;
					break;
					
				case "5000000000000000067":
				case "5000000000000000114":
				case "5000000000000000134":
					iconResourceId = R.drawable.se_concert_hall_ic;
					break;
					
				case "5000000000000000068":
					iconResourceId = R.drawable.se_nightclub_ic;
					break;
					
				case "5000000000000000070":
					iconResourceId = R.drawable.se_sake_bar_ic;
					break;
					
				case "5000000000000000073":
					iconResourceId = R.drawable.se_whisky_bar_ic;
					break;
					
				case "5000000000000000076":
					iconResourceId = R.drawable.se_art_gallery_ic;
					break;
					
				case "5000000000000000077":
				case "5000000000000000120":
					iconResourceId = R.drawable.se_antique_ic;
					break;
					
				case "5000000000000000078":
					iconResourceId = R.drawable.se_crafts_ic;
					break;
					
				case "5000000000000000080":
					iconResourceId = R.drawable.se_bridal_shop_ic;
					break;
					
				case "5000000000000000081":
					iconResourceId = R.drawable.se_candy_ic;
					break;
					
				case "5000000000000000082":
				case "5000000000000000084":	
				case "5000000000000000095":	
					iconResourceId = R.drawable.se_clothing_ic;
					break;
					
				case "5000000000000000083":	
					iconResourceId = R.drawable.se_accessories_ic;
					break;
					
				case "5000000000000000085":	
					iconResourceId = R.drawable.se_kids_shop_ic;
					break;
					
				case "5000000000000000086":	
					iconResourceId = R.drawable.se_lingerie_ic;
					break;
					
				case "5000000000000000088":	
					iconResourceId = R.drawable.se_shoe_store_ic;
					break;
					
				case "5000000000000000089":	
					iconResourceId = R.drawable.se_women_store_ic;
					break;
					
				case "5000000000000000091":	
					iconResourceId = R.drawable.se_cosmetics_shop_ic;
					break;
					
				case "5000000000000000094":	
					iconResourceId = R.drawable.se_pharmacy_ic;
					break;
					
				case "5000000000000000096":	
				case "5000000000000000156":	
					iconResourceId = R.drawable.se_flower_shop_ic;
					break;
					
				case "5000000000000000097":	
					iconResourceId = R.drawable.se_cheese_shop_ic;
					break;
					
				case "5000000000000000098":	
					iconResourceId = R.drawable.se_farmers_market_ic;
					break;
					
				case "5000000000000000099":	
				case "5000000000000000130":	
					iconResourceId = R.drawable.se_cooking_class_ic;
					break;
					
				case "5000000000000000100":	
					iconResourceId = R.drawable.se_grocery_store_ic;
					break;
					
				case "5000000000000000101":	
					iconResourceId = R.drawable.se_liquor_store_ic;
					break;
					
				case "5000000000000000103":	
					iconResourceId = R.drawable.se_furniture_ic;
					break;
					
				case "5000000000000000105":	
					iconResourceId = R.drawable.se_gas_station_ic;
					break;
					
				case "5000000000000000106":	
					iconResourceId = R.drawable.se_gift_shop_ic;
					break;
					
				case "5000000000000000107":	
					iconResourceId = R.drawable.se_hardware_store_ic;
					break;
					
				case "5000000000000000110":	
					iconResourceId = R.drawable.se_jewelery_ic;
					break;
					
				case "5000000000000000111":	
					iconResourceId = R.drawable.se_laundromat_ic;
					break;
					
				case "5000000000000000115":	
					iconResourceId = R.drawable.se_office_supplies_ic;
					break;
					
				case "5000000000000000116":	
				case "5000000000000000153":	
					iconResourceId = R.drawable.se_dog_park_ic;
					break;
					
				case "5000000000000000117":	
					iconResourceId = R.drawable.se_record_shop_ic;
					break;
					
				case "5000000000000000118":	
					iconResourceId = R.drawable.se_smoke_shop_ic;
					break;
					
				case "5000000000000000121":	
					iconResourceId = R.drawable.se_toy_store_ic;
					break;
					
				case "5000000000000000122":	
					iconResourceId = R.drawable.se_video_game_store_ic;
					break;
					
				case "5000000000000000123":			
					iconResourceId = R.drawable.se_video_store_ic;
					break;
				
				case "5000000000000000124":
					iconResourceId = R.drawable.se_rental_car_ic;
					break;
					
				case "5000000000000000125":
					iconResourceId = R.drawable.se_bike_ic;
					break;
					
				case "5000000000000000126":
				case "5000000000000000139":
				case "5000000000000000140":
					iconResourceId = R.drawable.se_board_shop_ic;
					break;
					
				case "5000000000000000127":
				case "5000000000000000161":
					iconResourceId = R.drawable.se_rental_boat_ic;
					break;
					
				case "5000000000000000128":
					iconResourceId = R.drawable.se_cruise_ic;
					break;
				
				case "5000000000000000132":
					iconResourceId = R.drawable.se_tanning_ic;
					break;
					
				case "5000000000000000133":
				case "5000000000000000186":
					iconResourceId = R.drawable.se_yoga_ic;
					break;
					
				case "5000000000000000136":
					iconResourceId = R.drawable.se_opera_house_ic;
					break;
									
				case "5000000000000000138":
					iconResourceId = R.drawable.se_auditorium_ic;
					break;
								
				case "5000000000000000141":
					iconResourceId = R.drawable.se_windsurfing_ic;
					break;
					
				case "5000000000000000142":
					iconResourceId = R.drawable.se_harbor_marina_ic;
					break;
								
				case "5000000000000000143":
				case "5000000000000000144":
					iconResourceId = R.drawable.se_scuba_diving_ic;
					break;
								
				case "5000000000000000145":
					iconResourceId = R.drawable.se_lake_ic;
					break;		
								
				case "5000000000000000146":
					iconResourceId = R.drawable.se_pool_ic;
					break;	
								
				case "5000000000000000147":
					iconResourceId = R.drawable.se_skating_rink_ic;
					break;	
								
				case "5000000000000000149":
					iconResourceId = R.drawable.se_sledding_ic;
					break;
								
				case "5000000000000000151":
					iconResourceId = R.drawable.se_hot_spring_ic;
					break;	
					
				case "5000000000000000152":
					iconResourceId = R.drawable.se_scenic_lookout_ic;
					break;
					
				case "5000000000000000154":
					iconResourceId = R.drawable.se_farm_ic;
					break;		
								
				case "5000000000000000155":
					iconResourceId = R.drawable.se_field_ic;
					break;		
					
				case "5000000000000000159":
					iconResourceId = R.drawable.se_fishing_ic;
					break;
				
				case "5000000000000000160":
					iconResourceId = R.drawable.se_hunting_ic;
					break;
					
				case "5000000000000000162":
				case "5000000000000000164":
					iconResourceId = R.drawable.se_company_ic;
					break;
					
				case "5000000000000000165":
					iconResourceId = R.drawable.se_bus_ic;
					break;
					
				case "5000000000000000166":
					iconResourceId = R.drawable.se_train_station_ic;
					break;
					
				case "5000000000000000168":
					iconResourceId = R.drawable.se_movie_theater_ic;
					break;
					
				case "5000000000000000169":
					iconResourceId = R.drawable.se_arcade_ic;
					break;
					
				case "5000000000000000170":
					iconResourceId = R.drawable.se_bowling_ic;
					break;
					
				case "5000000000000000171":
					iconResourceId = R.drawable.se_casino_ic;
					break;
					
				case "5000000000000000172":
					iconResourceId = R.drawable.se_pool_hall_ic;
					break;
					
				case "5000000000000000173":
					iconResourceId = R.drawable.se_racetrack_ic;
					break;
					
				// The theme park id and the water park id share one search icon.
				case "5000000000000000174":
				case "5000000000000000175":
					iconResourceId = R.drawable.se_theme_park_ic;
					break;
					
				case "5000000000000000176":
					iconResourceId = R.drawable.se_stadium_ic;
					break;
					
				case "5000000000000000177":
					iconResourceId = R.drawable.se_baseball_ic;
					break;
					
				case "5000000000000000178":
					iconResourceId = R.drawable.se_basketball_ic;
					break;
					
				case "5000000000000000179":
					iconResourceId = R.drawable.se_cricket_ground_ic;
					break;
				
				case "5000000000000000180":
					iconResourceId = R.drawable.se_football_stadium_ic;
					break;
					
				case "5000000000000000181":
					iconResourceId = R.drawable.se_hockey_stadium_ic;
					break;
					
				case "5000000000000000182":
					iconResourceId = R.drawable.se_soccer_stadium_ic;
					break;
				
				case "5000000000000000183":
					iconResourceId = R.drawable.se_track_ic;
					break;
					
				case "5000000000000000184":
					iconResourceId = R.drawable.se_skate_park_ic;
					break;
					
				case "5000000000000000185":
					iconResourceId = R.drawable.se_gym_ic;
					break;
					
				case "5000000000000000187":
					iconResourceId = R.drawable.se_tram_gondolas_ic;
					break;
					
				case "5000000000000000190":
					iconResourceId = R.drawable.se_convention_center_ic;
					break;
					
				case "5000000000000000191":
					iconResourceId = R.drawable.se_visitor_center_ic;
					break;
					
				case "5000000000000000192":
					iconResourceId = R.drawable.se_marijuana_ic;
					break;
				
				case "5000000000000000193":
					iconResourceId = R.drawable.se_events_festival_ic;
					break;
					
				case "5000000000000000194":
					iconResourceId = R.drawable.se_ride_ic;
					break;
					
				// As in the pin tables, this beach id and the beaches top id get the same drawable
				// through separate cases.
				case "5000000000000000196":
					iconResourceId = R.drawable.se_beach_ic;
					break;
					
				case "5000000000000000198":
					iconResourceId = R.drawable.se_hospital_ic;
					break;
					
				case "5000000000000000199":
					iconResourceId = R.drawable.se_pier_ic;
					break;
					
				case "5000000000000000200":
					iconResourceId = R.drawable.se_ferry_ic;
					break;
					
				case "5000000000000000202":
					iconResourceId = R.drawable.se_hair_salon_ic;
					break;
					
				case "5000000000000000203":
					iconResourceId = R.drawable.se_nail_salon_ic;
					break;
					
				case "5000000000000000206":
				case "5000000000000000210":
					iconResourceId = R.drawable.se_mountain_ic;
					break;
				
				case "5000000000000000208":
					iconResourceId = R.drawable.se_neighboorhood_ic;
					break;
					
				case "5000000000000000209":
					iconResourceId = R.drawable.se_road_highway_ic;
					break;
					
				case "5000000000000000211":
					iconResourceId = R.drawable.se_castle_ic;
					break;
				
				case "5000000000000000212":
					iconResourceId = R.drawable.se_fort_ic;
					break;
					
				// The last attraction case. Ids above this one, and the hostel-like ids without a
				// case, keep the play default icon.
				case "5000000000000000213":
					iconResourceId = R.drawable.se_dance_studio_ic;
					break;
					
			}
		}
		
		return iconResourceId;
	}

	/**
	 * Cuisine counterpart of getSearchCategoryResourceId. It returns se_eat_default_ic for a null
	 * id and for any unlisted id, which includes every 19-digit attraction id and the synthetic
	 * all-cuisine id. Its case groups match the cuisine part of getPinResourceId, so a new cuisine
	 * added here usually needs pins added in both pin tables.
	 */
	public static int getSearchCuisineResourceId(String cuisineId)
	{
		int iconResourceId = R.drawable.se_eat_default_ic;
		if (cuisineId != null)
		{
			switch (cuisineId)
			{
				case "10000000000000":
					iconResourceId = R.drawable.se_american_ic;
					break;
					
				case "10000000000001":
					iconResourceId = R.drawable.se_fastfood_ic;
					break;
					
				// The same eleven Asian cuisine ids as in the pin tables share the Chinese search
				// icon.
				case "10000000000002":
				case "10000000000004":
				case "10000000000025":
				case "10000000000033":
				case "10000000000062":
				case "10000000000073":
				case "10000000000076":
				case "10000000000077":
				case "10000000000092":
				case "10000000000109":
				case "10000000000139":
					iconResourceId = R.drawable.se_chinese_ic;
					break;
					
				case "10000000000003":
					iconResourceId = R.drawable.se_thai_ic;
					break;
				
				case "10000000000010":
					iconResourceId = R.drawable.se_seafood_ic;
					break;
				
				case "10000000000013":
					iconResourceId = R.drawable.se_southern_soul_ic;
					break;
				
				case "10000000000015":
					iconResourceId = R.drawable.se_bbq_ic;
					break;
				
				case "10000000000016":
					iconResourceId = R.drawable.se_dessert_ic;
					break;
						
				case "10000000000019":
					iconResourceId = R.drawable.se_burgers_ic;
					break;
						
				case "10000000000020":
					iconResourceId = R.drawable.se_italian_ic;
					break;
				
				case "10000000000021":
					iconResourceId = R.drawable.se_pizza_ic;
					break;
					
				// The Mexican id and the Tex-Mex id share one search icon.
				case "10000000000024":
				case "10000000000050":
					iconResourceId = R.drawable.se_mexican_ic;
					break;
				
				case "10000000000026":
				case "10000000000032":
					iconResourceId = R.drawable.se_japanese_ic;
					break;
					
				case "10000000000027":
					iconResourceId = R.drawable.se_indian_ic;
					break;
				
				case "10000000000034":
					iconResourceId = R.drawable.se_healthy_ic;
					break;
				
				// The vegetarian, salad, natural-organic and vegan ids share the vegetarian search
				// icon.
				case "10000000000035":
				case "10000000000039":
				case "10000000000071":
				case "10000000000130":
					iconResourceId = R.drawable.se_vegetarian_ic;
					break;
				
				case "10000000000048":
					iconResourceId = R.drawable.se_breakfast_ic;
					break;
				
				case "10000000000055":
					iconResourceId = R.drawable.se_german_ic;
					break;
					
				case "10000000000082":
					iconResourceId = R.drawable.se_brazilian_ic;
					break;
					
				case "10000000000084":
					iconResourceId = R.drawable.se_dimsum_ic;
					break;
					
				case "10000000000087":
					iconResourceId = R.drawable.se_argentine_ic;
					break;
				
				case "10000000000100":
					iconResourceId = R.drawable.se_crepe_ic;
					break;
				
				case "10000000000113":
					iconResourceId = R.drawable.se_steakhouse_ic;
					break;
				
				case "10000000000115":
					iconResourceId = R.drawable.se_bakery_ic;
					break;
				
				case "10000000000117":
					iconResourceId = R.drawable.se_coffee_ic;
					break;
					
				case "10000000000118":
					iconResourceId = R.drawable.se_deli_ic;
					break;
				
				// The pub id and the brewery id share the brewery search icon.
				case "10000000000125":
				case "10000000000151":
					iconResourceId = R.drawable.se_brewery_ic;
					break;
				
				// The food truck id and the street food stand id share the truck search icon.
				case "10000000000126":
				case "10000000000149":
					iconResourceId = R.drawable.se_truck_ic;
					break;
					
				case "10000000000136":
					iconResourceId = R.drawable.se_bar_ic;
					break;
				
				case "10000000000138":
					iconResourceId = R.drawable.se_hotdog_ic;
					break;
				
				case "10000000000140":
					iconResourceId = R.drawable.se_cafe_ic;
					break;
				
				case "10000000000142":
					iconResourceId = R.drawable.se_buffet_ic;
					break;
				
				case "10000000000143":
					iconResourceId = R.drawable.se_fish_ic;
					break;
				
				case "10000000000147":
					iconResourceId = R.drawable.se_smoothies_ic;
					break;
				
				case "10000000000148":
					iconResourceId = R.drawable.se_doughnuts_ic;
					break;
				
				case "10000000000154":
					iconResourceId = R.drawable.se_soup_ic;
					break;
				
				// The 14-digit wine bar id is the last cuisine case; any id not matched above
				// leaves the eat default in place.
				case "10000000000161":
					iconResourceId = R.drawable.se_wine_ic;
					break;
			}
		}
		
		return iconResourceId;
	}
}
