/*
 * Turns one JSON module description into a horizontal strip of cards, fills it from the server,
 * and routes taps to carousels, searches or getaway screens. The constructor parses the title,
 * type, icon and request, and builds the endpoint and query parameters. setContext must run before
 * addToLayout, because icons, colours and the AQuery used by every request need a Context.
 * displayContents then shows three placeholder cards and fires the request. moduleDataCallback
 * either swaps the placeholders for real cards or hides the module. Hotel modules then fetch
 * prices into their cards, and rate-it modules publish their adapter statically and page in more
 * data as cards are removed.
 */
package com.zalreza.gogodroid.foryou;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.crashlytics.android.Crashlytics;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.categories.Category;
import com.zalreza.gogodroid.categories.CategoryData;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.gogodroid.managers.ForYouRateItManager;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.gogodroid.recommendations.RecoFullListActivity;
import com.zalreza.gogodroid.recommendations.RecoFullListFragment;
import com.zalreza.gogodroid.recommendations.RecoOnboardingDialogFragment;
import com.zalreza.gogodroid.terminator.TerminatorRateItUpsellFragment;
import com.zalreza.gogodroid.topic.TopicListFragment;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.animation.ExpandAnim;
import com.zalreza.utilities.animation.SimpleAnimationListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance per module on the screen. It holds both the parsed module JSON and references to
 * the views it inflated, so a module can be displayed again with its existing adapter.
 */
public class ForYouModule {

	/**
	 * Keys read from the module JSON, from its "data" and "data.request" sections, and from the
	 * module-data response.
	 */
	public static final String MODULE_ID 					= "module_id";
	public static final String MODULE_TITLE 				= "title";
	public static final String MODULE_TYPE 					= "type";
	public static final String MODULE_SUBTYPE 				= "sub_type";
	public static final String MODULE_ICON 					= "icon";
	public static final String MODULE_SKINNY 				= "skinny";
	public static final String MODULE_DATA 					= "data";
	public static final String MODULE_OBJECT_TYPE 			= "object_type";
	public static final String MODULE_REQUEST 				= "request";
	public static final String MODULE_REQUEST_ENDPOINT 		= "endpoint";
	public static final String MODULE_REQUEST_URL 			= "url";
	public static final String MODULE_REQUEST_PARAMS 		= "params";
	public static final String MODULE_FILTERS 				= "filters";
	public static final String MODULE_MODULE_FILTERS		= "module_filters";

	/**
	 * Values of the module "type" key. createModuleCard, the click listeners, getModuleArrowIcon
	 * and setupModuleColors all switch on these.
	 */
	public static final String TYPE_RATE_IT 				= "rate_it";
	public static final String TYPE_UPSELL 					= "mobile_upsell";
	public static final String TYPE_LIST					= "list";
	public static final String TYPE_EVENTS					= "events";
	public static final String TYPE_DESTINATIONS			= "destinations";

	/**
	 * Values of "data.object_type". STAY makes the module fetch hotel prices, and MIXED hides the
	 * "see all" label and leaves the header unclickable.
	 */
	public static final String OBJECT_TYPE_STAY 			= "Hotel";
	public static final String OBJECT_TYPE_EAT 				= "Restaurant";
	public static final String OBJECT_TYPE_PLAY 			= "Attraction";
	public static final String OBJECT_TYPE_EVENTS 			= "Event";
	public static final String OBJECT_TYPE_MIXED 			= "Mixed";
	public static final String OBJECT_TYPE_REGION 			= "Region";
	public static final String OBJECT_TYPE_RATE_IT			= "Rating";

	public static final String SUBTYPE_NEW_IN_TOWN			= "new_in_town";

    /**
     * Icon ids matched by getModuleIcon to drawables. Any id not listed falls back to the
     * events_this_week drawable.
     */
    public static final String MODULE_ICON_WEEKLY_RECOS 		= "events_this_week";
    public static final String MODULE_ICON_BACKPACKERS 			= "backpacker_favorites";
    public static final String MODULE_ICON_OUTDOORSY 			= "outdoorsy_friendly";
    public static final String MODULE_ICON_BED 					= "go_to_bed";
    public static final String MODULE_ICON_HISTORY 				= "a_little_bit_of_history";
    public static final String MODULE_ICON_RELAX 				= "time_to_relax";
    public static final String MODULE_ICON_LUNCH 				= "lunch_spots";
    public static final String MODULE_ICON_DINNER 				= "grab_dinner";
    public static final String MODULE_ICON_HAPPY_HOUR 			= "happy_hour_oclock";
    public static final String MODULE_ICON_DRINK 				= "grab_a_drink";
    public static final String MODULE_ICON_DESSERT 				= "grab_some_dessert";
    public static final String MODULE_ICON_CAFFEINE 			= "get_caffeinated";
    public static final String MODULE_ICON_KIDS 				= "fun_with_kids";
    public static final String MODULE_ICON_DATE_NIGHT 			= "date_night_ideas";
    public static final String MODULE_ICON_SWEET_TOOTH 			= "satisfy_your_sweet_tooth";
    public static final String MODULE_ICON_LOCAL 				= "local_favorites";
    public static final String MODULE_ICON_BEAT_THE_HEAT 		= "beat_the_heat";
    public static final String MODULE_ICON_ESCAPE_GLOOM 		= "escape_gloom";
    public static final String MODULE_ICON_STAY_DRY 			= "stay_dry";
    public static final String MODULE_ICON_STAY_WARM 			= "stay_warm";
    public static final String MODULE_ICON_ADVENTURE 			= "get_your_adventure_on";
    public static final String MODULE_ICON_TIPSY 				= "get_tipsy";
    public static final String MODULE_ICON_COFFEE 				= "grab_coffee_relax";
    public static final String MODULE_ICON_OUTSIDE 				= "get_outside";
    public static final String MODULE_ICON_ARTSY 				= "get_artsy";
    public static final String MODULE_ICON_LGBT 				= "lgbt_friendly";
    public static final String MODULE_ICON_LATE_NIGHT_BITES		= "late_night_bites";
    public static final String MODULE_ICON_RATE_IT				= "rate_it";
    public static final String MODULE_ICON_THINGS_TO_DO			= "things_to_do";
    public static final String MODULE_ICON_RESTAURANTS			= "default_restaurants";
    public static final String MODULE_ICON_ATTRACTIONS			= "default_attractions";
    public static final String MODULE_ICON_BREAKFAST_BRUNCH		= "breakfast_brunch_spots";
    public static final String MODULE_ICON_DINNER_IDEAS			= "dinner_ideas";
    public static final String MODULE_ICON_TRENDY_DINING		= "trendy_dining";
    public static final String MODULE_ICON_DRINK_SPOTS			= "drink_spot_ideas";
    public static final String MODULE_ICON_LUXURY_DINING		= "luxury_dining_spots";
    public static final String MODULE_ICON_BUDGET_DINING		= "budget_friendly_dining";
    public static final String MODULE_ICON_VEGETARIAN			= "vegetarian_friendly_food";
	public static final String MODULE_ICON_STAYCATION			= "staycation";
	public static final String MODULE_ICON_NIGHTLIFE			= "default_nightlife";
	public static final String MODULE_ICON_HOTELS				= "default_hotels";
	public static final String MODULE_ICON_GET_AWAY				= "get_away_this_weekend";
	public static final String MODULE_ICON_NEW_IN_TOWN			= "new_in_town";

	/**
	 * moduleDataCallback hides the module when fewer results than this arrive. For example, 2
	 * results hide it and 3 show it.
	 */
	static final int MIN_CARDS_TO_SHOW							= 3;
	/**
	 * Page size used for rate-it modules when the request gives no per_page (mPerPage is 0).
	 */
	private static final int RATEIT_CARDS_PER_PAGE				= 10;
	/**
	 * Probability a rate-it card needs before getFirstUpsellCard picks it, applied only when the
	 * upsell fragment requires confidence.
	 */
	private static final float MIN_RATEIT_CONFIDENCE			= 0.9f;

	/**
	 * Written by the constructor of a rate-it module, so the most recently constructed rate-it
	 * module is the one exposed. createCards compares its own adapter against this to decide
	 * whether to notify the rate-it manager.
	 */
	public static ForYouCardAdapter sRateItModuleCards			= null;
	public static ForYouCard.CardListener sRateItCardListener	= null;
	/**
	 * Set to the destinations results just before exploreAllClicked is called.
	 */
	public static JSONArray sModulePlaces						= null;
	/**
	 * Replaced with a fresh map of hotel_id to price JSON on every successful price response, just
	 * before the carousel-update broadcast is sent.
	 */
	public static HashMap<String, JSONObject> sForYouHotelPrices= null;

	private JSONObject mModuleInfo							= null;
	String mModuleType										= null;
	String mObjectType										= null;
	String mSubType											= null;
    private String mIconId									= null;
	String mTitle											= null;
	String mModuleId										= null;
    boolean mSkinnyModule									= false;
    boolean mBannerModule									= false;
	/**
	 * Position of the module among visible modules. launchTopicCarousel reports it 1-based as
	 * "Module Position".
	 */
	private int mVisibleIndex								= 0;
	private boolean mVisible								= true;
	String mMPCategory										= null;

	/**
	 * Passed to every card constructor. launchTopicCarousel reports its inverse as "Current
	 * location splashboard".
	 */
	protected boolean mGetawayMode							= false;
	/**
	 * Upper bound on how many results become cards, fixed in the constructor from the module type
	 * and per_page.
	 */
	private int mMaxCardsToShow 							= 10;
    /**
     * Filled by getHotelPrices. The retry in hotelPricesCallback reuses the same values, and
     * launchTopicCarousel passes them on, where they are null if prices were never fetched.
     */
    String hotelCheckin 									= null;
	String hotelCheckout 									= null;
	String hotelCurrency 									= null;
	List<String> hotelIds 									= null;
	/**
	 * Maps a hotel id to its adapter position, so price results can be written back to the
	 * matching card and raw JSON item.
	 */
	HashMap<String, Integer> hotelIdHashMap					= new HashMap<>();
	private String mPlaceId									= null;
	private String mPlaceName								= null;
	private String mTravelUnitName							= null;
	boolean mIsCurrentLocation								= false;
	private boolean mIsHomeTown								= false;
	/**
	 * Query parameters for the module request. The rate-it paging methods change "page" in place
	 * before each refetch.
	 */
	Map<String, String> mRequestParams						= null;
	String mRequestEndpoint									= null;
	/**
	 * Overwritten in the constructor from the request's per_page value. For rate-it modules,
	 * buildRequestParams turns 0 into RATEIT_CARDS_PER_PAGE.
	 */
	int mPerPage											= MAX_CARDS_DEFAULT;
	/**
	 * A single counter used by all three response callbacks. getModuleCardData,
	 * getMoreModuleCardData and getHotelPrices each reset it to 0 before sending.
	 */
	int mNumRetries											= 0;
	/**
	 * Together with mGotEnoughCards, this decides what displayContents does. Neither set means
	 * load. Data but not enough means hide. Both set means reuse the existing cards without a new
	 * request.
	 */
	boolean mGotCardData									= false;
	boolean mGotEnoughCards									= false;
	/**
	 * Latest results array. The reco and topic launchers read it, and hotel prices are written
	 * into it by position. Rate-it modules drop it to null once their cards are built.
	 */
	JSONArray mRawCardData									= null;
	JSONArray mModuleFilters								= null;
	ForYouCardAdapter mCardAdapter							= null;

	/**
	 * Page number sent as "page" for rate-it modules. It starts at 1 and is incremented before
	 * each further page is requested.
	 */
	private int mCurrentRateItPage							= 1;

	/**
	 * Time in milliseconds when placeholders were last shown. hideModule compares against it to
	 * choose between an instant hide and an animated one.
	 */
	private long mLoadersStarted							= 0;
	/**
	 * Number of placeholder cards shown while the first request is pending. createCards overwrites
	 * them in place.
	 */
	private static final int INITIAL_LOADERS				= 3;

	private static final int MAX_CARDS_DEFAULT				= 10;
	/**
	 * Cap large enough that rate-it modules keep every result the server returns.
	 */
	private static final int MAX_CARDS_RATEIT				= 9999;

	// Card resources
	private int mIconResourceId								= 0;
	private int mArrowIconResourceId						= 0;
	private int mModuleColor								= 0;
	private ColorStateList mModuleCheckboxColors 			= null;

	Context mContext										= null;
	ForYouFragment mForYouFragment							= null;
	View vModule 											= null;
	private View vModuleInfo								= null;
	private TextView tvModuleTitle							= null;
	private TextView tvModuleSeeAll							= null;
	RecyclerView vCardRecyclerView							= null;

	AQuery mAq 												= null;

	String mSharedRecoId 									= null;
	String mSharedRecoRegionId 								= null;

    /**
     * Ends the collapse animation started in hideModule by removing the module from layout.
     */
    Animation.AnimationListener moduleCollapseListener 		= new SimpleAnimationListener() 
	{
        @Override
        public void onAnimationEnd(Animation animation) 
        {
            vModule.setVisibility(View.GONE);
        }
    };

    /**
     * Handles the first page of module data. A 200 HTTP response whose body status is 202 re-sends
     * the identical request straight from the callback. After 100 such re-sends the module is
     * hidden. A non-200 response hides it at once.
     */
    AjaxCallback<JSONObject> moduleDataCallback 		= new AjaxCallback<JSONObject>()
    {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status)
        {
            if (status.getCode() == 200)
            {
				int iStatus = ZalrezaAPI.getStatus(object);
				if (iStatus == 202)
				{
					// Wait and retry
					if (mNumRetries < 100)
					{
						ZalrezaAPI.getInstance().getModuleData(mAq, mRequestEndpoint, mRequestParams, moduleDataCallback);
						++mNumRetries;
					}
					else
					{
						hideModule();
					}
				}
				else
				{
					// An empty module_filters.filters array is normalised to null, so
					// getFilterCategory falls back to the general category rather than looping
					// over nothing.
					mRawCardData = ZalrezaAPI.getResults(object);
					JSONObject jsonModuleModuleFilters = JsonUtils.getJSONObject(object, MODULE_MODULE_FILTERS);
					if (jsonModuleModuleFilters != null)
					{
						mModuleFilters = JsonUtils.getJSONArray(jsonModuleModuleFilters, MODULE_FILTERS);
						if (mModuleFilters.length() == 0)
						{
							mModuleFilters = null;
						}
					}

					// Runs only after mModuleFilters is set, because getFilterCategory reads it.
					mMPCategory = getFilterCategory();

					// A null results array counts as zero cards and so hides the module.
					int iNumCards = (mRawCardData == null) ? 0 : mRawCardData.length();
					if (iNumCards >= MIN_CARDS_TO_SHOW)
					{
						// Make sure first card is displayed
						vCardRecyclerView.smoothScrollToPosition(0);
						createCards(mRawCardData);
						// Prices are requested only after createCards, because getHotelPrices
						// collects the hotel ids from the cards now in the adapter.
						if (mObjectType.equals(OBJECT_TYPE_STAY))
						{
							getHotelPrices();
						}
						// Shared-reco info is consumed once, on the first successful load of an
						// events module. A reco id opens the carousel at that reco, and only a
						// region id opens it at the first item. Both skip onboarding.
						if (mModuleType.equals(TYPE_EVENTS))
						{
							if (mSharedRecoId != null)
							{
								// Shared event
								launchRecoCarousel(mSharedRecoId);
							}
							else if (mSharedRecoRegionId != null)
							{
								// Upcoming events
								launchRecoCarousel(0, true);
							}
							clearSharedRecoInfo();	// clear regardless of whether we found it or not.
						}
					}
					else
					{
						// Records that the data arrived but was too small, so a later
						// displayContents hides the module without requesting again.
						mGotCardData = true;
						mGotEnoughCards = false;
						hideModule();
					}
				}
            }
            else
            {
				hideModule();
            }
        }
    };

	/**
	 * Handles extra rate-it pages requested by getMoreRateItData, appending to the strip instead
	 * of replacing it. It uses the same 202 retry rule, but after 100 retries, or on a non-200
	 * response, it leaves the module untouched.
	 */
	private AjaxCallback<JSONObject> moreModuleDataCallback 	= new AjaxCallback<JSONObject>()
	{
		@Override
		public void callback(String url, JSONObject object, AjaxStatus status)
		{
			if (status.getCode() == 200)
			{
				int iStatus = ZalrezaAPI.getStatus(object);
				if (iStatus == 202)
				{
					// Wait and retry
					if (mNumRetries < 100)
					{
						ZalrezaAPI.getInstance().getModuleData(mAq, mRequestEndpoint, mRequestParams, moreModuleDataCallback);
						++mNumRetries;
					}
				}
				else
				{
					mRawCardData = ZalrezaAPI.getResults(object);
					if (mRawCardData != null)
					{
						createMoreCards(mRawCardData);
					}
				}
			}
		}
	};
	
    /**
     * Applies a price search to the hotel cards. Each price object is keyed by its hotel_id. When
     * that id is in hotelIdHashMap, both the card and the raw JSON item at that position receive
     * the object, so carousels built later from mRawCardData also carry the price.
     */
    AjaxCallback<JSONObject> hotelPricesCallback 			= new AjaxCallback<JSONObject>()
    {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status)
        {
            if (status.getCode() == 200)
            {
				int iStatus = ZalrezaAPI.getStatus(object);
				if (iStatus == 202)
				{
					// Wait and retry
					if (mNumRetries < 100)
					{
						ZalrezaAPI.getInstance().metaSearchHotelPrices(mAq, hotelCheckin, hotelCheckout, hotelCurrency, hotelIds, 1, true, hotelPricesCallback);
						++mNumRetries;
					}
				}
				else
				{
					JSONArray hotelPrices = ZalrezaAPI.getResults(object);
					HashMap<String, JSONObject> mapHotelPriceData = new HashMap<>();
					if (hotelPrices != null)
					{
						int iNumHotelPrices = hotelPrices.length();
						for (int i=0; i < iNumHotelPrices; ++i)
						{
							JSONObject jsonHotelPrice = JsonUtils.getJSONObject(hotelPrices, i);
							if (jsonHotelPrice != null)
							{
								String strHotelId = JsonUtils.getJSONString(jsonHotelPrice, "hotel_id");
								mapHotelPriceData.put(strHotelId, jsonHotelPrice);
								Integer iPosition = hotelIdHashMap.get(strHotelId);
								if (iPosition != null)
								{
									// Save this hotel price data in the right card data
									ForYouListCard hotelCard = (ForYouListCard)mCardAdapter.getItem(iPosition);
									hotelCard.setHotelPriceData(jsonHotelPrice);
									JSONObject jsonItem = JsonUtils.getJSONObject(mRawCardData, iPosition);
									if (jsonItem != null)
									{
										JsonUtils.putJSONObject(jsonItem, "hotel_price_data", jsonHotelPrice);
									}
								}
							}
						}

						// Update the card adapter
						mCardAdapter.notifyDataSetChanged();

						// Update any associated topic carousel
						Intent intentHotelPrice = new Intent("com.zalreza.gogodroid.update_carousel_hotel_prices");
						// The prices themselves travel through the static map. The broadcast
						// carries only the dates they apply to.
						sForYouHotelPrices = mapHotelPriceData;
						intentHotelPrice.putExtra("hotel_checkin", hotelCheckin);
						intentHotelPrice.putExtra("hotel_checkout", hotelCheckout);
						mContext.sendBroadcast(intentHotelPrice);
					}
				}
            }
        }
    };

	/**
	 * Header tap handler. It does nothing until the first data has arrived, and it sends a
	 * cancel-search broadcast before acting on the module type.
	 */
	private View.OnClickListener seeMoreClickListener	= new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			if (mGotCardData)
			{
				Intent intentCancelSearch = new Intent("com.zalreza.gogodroid.cancel_search");
			    mContext.sendBroadcast(intentCancelSearch);
				switch (mModuleType)
				{
					case TYPE_EVENTS:
						// Opens the event carousel at the first item, allowing first-time
						// onboarding.
						launchRecoCarousel(0, false);
						break;
					case TYPE_RATE_IT:
						// "See more" on a rate-it module replaces the strip with the next page
						// instead of opening another screen.
						getNewRateItPage();
						break;
					case TYPE_DESTINATIONS:
						if (mRawCardData != null)
						{
							sModulePlaces = mRawCardData;
							MixPanelHelper.sendMixpanelAction("Mobile getaway tapped", "explore all");
							mForYouFragment.exploreAllClicked(mModuleId);
						}
						break;
					case TYPE_LIST:
						String strRegionId = mForYouFragment.getRegionId();
						String strFilterCategory = getFilterCategory();
						// Reports "nearby" instead of the region id when the module is for the
						// current location.
						MixPanelHelper.sendSearchEvent("for your see all", mObjectType, mTitle, mModuleId, TYPE_LIST, strFilterCategory, (mIsCurrentLocation) ? "nearby" : strRegionId);
						mForYouFragment.launchSeeMoreSearch(mModuleId);
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Card callbacks shared by every card this module creates. Placeholder cards are ignored, and
	 * a tap on a rate-it card does nothing here.
	 */
	ForYouCard.CardListener cardListener				= new ForYouCard.CardListener()
	{
		@Override
		public void cardClicked(ForYouCard forYouCard)
		{
			if (!forYouCard.isLoader())
			{
				int iCardIndex = -1;
				Intent intentCancelSearch = new Intent("com.zalreza.gogodroid.cancel_search");
				mContext.sendBroadcast(intentCancelSearch);
				switch (mModuleType)
				{
					case TYPE_EVENTS:
						// These are all Recos
						iCardIndex = mCardAdapter.indexOf(forYouCard);
						launchRecoCarousel(iCardIndex, false);
						break;

					case TYPE_LIST:
						iCardIndex = mCardAdapter.indexOf(forYouCard);
						launchTopicCarousel(iCardIndex);
						break;

					case TYPE_DESTINATIONS:
						launchGetaway(forYouCard);
						break;

					case TYPE_RATE_IT:
						break;
					default:
						break;
				}
			}
		}

		@Override
		public void cardRemoved(ForYouCard forYouCard)
		{
			mCardAdapter.removeItem(forYouCard);
			if (mModuleType.equals(TYPE_RATE_IT))
			{
				// Quickly grab more data if this module has less than some number of items and we'll get a whole new page of data
				getMoreRateItData();
			}
		}

		@Override
		public void cardRequestsLogin(ForYouCard card, ForYouCard.ForYouViewHolder viewHolder)
		{
			mForYouFragment.doLogin(card, viewHolder);
		}

		@Override
		public void cardRated(ForYouRateItCard forYouRateItCard)
		{

		}

		// Stores the rating on the card and redraws only that card's position.
		@Override
		public void modalOrUpsellCardRated(ForYouRateItCard forYouCard, float rating)
		{
			int iCardIndex = mCardAdapter.indexOf(forYouCard);
			forYouCard.setRating(rating);
			mCardAdapter.notifyItemChanged(iCardIndex);
		}
	};


    /**
     * Field order matters. mModuleType and mPerPage must be set before buildRequestParams, which
     * reads both, and mModuleId comes from the built request params rather than from the top-level
     * module JSON.
     */
    public ForYouModule(ForYouFragment forYouFragment, JSONObject jsonModuleInfo, int iModuleIndex, String strPlaceId, String strPlaceName, String strTravelUnitName, boolean bIsCurrentLocation, boolean bIsHomeTown, boolean bGetawayMode)
	{
	    mForYouFragment = forYouFragment;
	    mModuleInfo = jsonModuleInfo;
		mVisibleIndex = iModuleIndex;
	    mPlaceId = strPlaceId;
	    mPlaceName = strPlaceName;
		mTravelUnitName = strTravelUnitName;
	    mIsCurrentLocation = bIsCurrentLocation;
		mIsHomeTown = bIsHomeTown;
		mGetawayMode = bGetawayMode;

	    // Data from this JSON module
	    mTitle = JsonUtils.getJSONString(mModuleInfo, MODULE_TITLE);
	    mModuleType = JsonUtils.getJSONString(mModuleInfo, MODULE_TYPE);
		mSubType = JsonUtils.getJSONString(mModuleInfo, MODULE_SUBTYPE);
		mIconId = JsonUtils.getJSONString(mModuleInfo, MODULE_ICON);
	    mSkinnyModule = JsonUtils.getJSONBool(mModuleInfo, MODULE_SKINNY);

	    // Data from the request
	    JSONObject jsonData = JsonUtils.getJSONObject(mModuleInfo, MODULE_DATA);
	    mObjectType = JsonUtils.getJSONString(jsonData, MODULE_OBJECT_TYPE);

		JSONObject jsonRequest = JsonUtils.getJSONObject(jsonData, MODULE_REQUEST);
		mRequestEndpoint = buildRequestEndpoint(jsonRequest);
		// For example, with per_page 8 a list module pages 8 at a time and shows at most 8 cards.
		// With per_page absent or 0, rate-it pages 10 at a time and list modules fall back to 10
		// cards.
		mPerPage = JsonUtils.getJSONInt(jsonRequest, "per_page");
		mRequestParams = buildRequestParams(jsonRequest);
		mModuleId = mRequestParams.get(MODULE_ID);
	    // Only an events module in the first position becomes a banner, which hides the header in
	    // addToLayout and uses the banner card layout.
	    if (mModuleType.equals(TYPE_EVENTS) && (iModuleIndex == 0))
        {
            mBannerModule = true;
        }

		// mMaxCardsToShow caps how many results become cards. Rate-it is effectively unlimited;
		// every other type is capped at per_page, or the default when per_page is missing.
		if (mModuleType.equals(TYPE_RATE_IT))
		{
			mMaxCardsToShow = MAX_CARDS_RATEIT;
		}
		else
		{
			mMaxCardsToShow = (mPerPage > 0) ? mPerPage : MAX_CARDS_DEFAULT;
		}
	    // The adapter exists before any view does, so placeholders and cards can be added before
	    // and after the module is laid out.
	    mCardAdapter = new ForYouCardAdapter(mModuleType, mSkinnyModule, mBannerModule);

		if (mModuleType.equals(TYPE_RATE_IT))
		{
			sRateItModuleCards = mCardAdapter;
			sRateItCardListener = cardListener;
		}
	}

    /**
     * Picks the card for the rate-it upsell. It returns the first unrated card whose probability
     * meets the minimum, otherwise the first rated card, otherwise null. For example, with cards
     * [rated, unrated 0.5, unrated 0.95], confidence required gives the third card and not
     * required gives the second. The loop clears card at the end of each pass, so only a break
     * keeps it. Every item is cast to ForYouRateItCard.
     */
    public static ForYouRateItCard getFirstUpsellCard()
    {
        ForYouRateItCard card = null, firstRatedCard = null;
        if (sRateItModuleCards != null)
        {
            int iNumCards = sRateItModuleCards.getItemCount();
            if (iNumCards > 0)
            {
                float minConfidence = 0.0f;
                if (TerminatorRateItUpsellFragment.requireConfidence()) {
                    minConfidence = MIN_RATEIT_CONFIDENCE;
                }

                for (int i=0; i < iNumCards; ++i)
                {
                    card = (ForYouRateItCard)sRateItModuleCards.getItem(i);
                    if (!card.isRated() && (card.mProbability >= minConfidence))
                    {
                        break;
                    }
                    if (card.isRated() && (firstRatedCard == null))
                    {
                        firstRatedCard = card;
                    }
                    card = null;
                }
            }
        }
        if ((card==null) && (firstRatedCard != null))
        {
            // Just return first rated card
            card = firstRatedCard;
        }
        return card;
    }

	/**
	 * Wraps the raw endpoint into a versioned JSON path ready for appended parameters. For
	 * example, "foo" becomes "/api/v5/foo.json?".
	 */
	private String buildRequestEndpoint(JSONObject jsonRequest)
	{
        String strRawEndpoint = JsonUtils.getJSONString(jsonRequest, MODULE_REQUEST_ENDPOINT);
        return "/api/v5/" + strRawEndpoint + ".json?";
	}

    /**
     * Starts from the shared version/region map and copies every request param into it as a
     * string, so a param with the same name overrides the base value. It then adds paging. Rate-it
     * always sends per_page and the current page, also setting mPerPage to 10 when it was 0. Other
     * types send per_page and page 1 only when per_page is positive.
     */
    private Map<String, String> buildRequestParams(JSONObject jsonRequest)
	{
        JSONObject jsonParams = JsonUtils.getJSONObject(jsonRequest, MODULE_REQUEST_PARAMS);
		JSONArray jaNames = (jsonParams == null ? null : jsonParams.names());
		int iNumParams = (jaNames == null ? 0 : jaNames.length());

        // Build all the parameters
		Map<String, String> params = ZalrezaAPI.getVersionRegionStringMap();

        String strName, strValue;
		for (int i=0; i < iNumParams; ++i)
		{
			// Get the raw data
			strName = JsonUtils.getJSONString(jaNames, i);
			strValue = JsonUtils.getJSONString(jsonParams, strName);

            // Add it to the list of param
            params.put(strName, strValue);
		}
		if (mModuleType.equals(TYPE_RATE_IT))
		{
			if (mPerPage == 0)
			{
				mPerPage = RATEIT_CARDS_PER_PAGE;
			}
			params.put("per_page", String.valueOf(mPerPage));
			params.put("page", String.valueOf(mCurrentRateItPage));
        }
		else if (mPerPage > 0)
		{
			params.put("per_page", String.valueOf(mPerPage));
			params.put("page", "1");
		}
		return params;
    }

	/**
	 * Must run before addToLayout and before any request. It resolves the module icon, arrow and
	 * colours, which need the Context, and creates the AQuery all network calls use.
	 */
	public void setContext(Context context)
	{
		mContext = context;
		mIconResourceId = getModuleIcon();
		mArrowIconResourceId = getModuleArrowIcon();
		setupModuleColors();

		mAq = new AQuery(mContext);
	}

	public void setVisibleIndex(int iIndex)
	{
		mVisibleIndex = iIndex;
	}

	public boolean isVisible()
	{
	    return mVisible;
	}

	public String getModuleId()
	{
		return mModuleId;
	}

	public String getModuleTitle()
	{
		return mTitle;
	}

	public String getModuleType()
	{
		return mModuleType;
	}

	public String getModuleObjectType()
	{
	    return mObjectType;
	}

	public int getModuleIconId()
	{
	    return mIconResourceId;
	}

	public int getModuleColor()
	{
	    return mModuleColor;
	}

	public ColorStateList getModuleCheckboxColors()
	{
	    return mModuleCheckboxColors;
	}

	public JSONArray getModuleFilters()
	{
		return mModuleFilters;
	}
	
	public JSONArray getModuleRawData()
	{
		return mRawCardData;
	}

	public String getModuleSubType()
	{
		return mSubType;
	}

	public String getModuleCategory()
	{
        return mMPCategory;
	}

	public String getHotelCheckin()
	{
		return hotelCheckin;
	}

	public String getHotelCheckout()
	{
		return hotelCheckout;
	}

	public String getHotelCurrency()
	{
		return hotelCurrency;
	}

	/**
	 * Returns bounds around every list or destinations card with a location, skipping cards at
	 * exactly (0,0). For example, three cards with one at (0,0) give bounds around the other two.
	 * It returns null for other module types or an empty adapter. When no valid point exists, it
	 * logs the module to Crashlytics and returns null.
	 */
	public LatLngBounds getModuleMapBounds()
	{
		// Calculate map bounds for this module
		LatLngBounds llBounds = null;

		boolean bGotPoint;
		if (mModuleType.equals(TYPE_LIST) || mModuleType.equals(TYPE_DESTINATIONS))
		{
			if (mCardAdapter != null)
			{
				int iNumCards = mCardAdapter.getItemCount();
				if (iNumCards > 0)
				{
					bGotPoint = false;
					LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

					ForYouCard forYouCard;
					ForYouListCard forYouListCard;
					ForYouDestinationsCard forYouDestinationsCard;
					LatLng latlng;
					for (int i=0; i < iNumCards; ++i)
					{
						forYouCard = mCardAdapter.getItem(i);
						if (forYouCard instanceof ForYouListCard)
						{
							forYouListCard = (ForYouListCard)forYouCard;
							latlng = forYouListCard.getLatLng();
							// A point at latitude 0 and longitude 0 is taken as a card without a
							// location.
							if ((latlng.latitude != 0.0) || (latlng.longitude != 0.0))
							{
								boundsBuilder.include(latlng);
								bGotPoint = true;
							}
						}
						if (forYouCard instanceof ForYouDestinationsCard)
						{
							forYouDestinationsCard = (ForYouDestinationsCard)forYouCard;
							latlng = forYouDestinationsCard.getLatLng();
							if ((latlng.latitude != 0.0) || (latlng.longitude != 0.0))
							{
								boundsBuilder.include(latlng);
								bGotPoint = true;
							}
						}
					}
					if (bGotPoint)
					{
						llBounds = boundsBuilder.build();
					}
					else
					{
						Crashlytics.log("ModuleId:" + mModuleId + " ModuleType:" + mModuleType + " ModuleTitle:" + mTitle + " PlaceId:" + mPlaceId);
						Crashlytics.logException(new Throwable("getModuleMapBounds - no valid points"));
					}
				}
			}
		}
		return llBounds;
	}

	public void addToLayout(LinearLayout llModuleHolder)
	{
	    // Inflated without attaching, so the module is added at the end of the holder only after
	    // its views are set up.
	    vModule = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.foryou_module, llModuleHolder, false);
		vModuleInfo = vModule.findViewById(R.id.foryou_module_info);
	    tvModuleTitle = (TextView)vModule.findViewById(R.id.foryou_module_title);
        tvModuleSeeAll = (TextView)vModule.findViewById(R.id.foryou_module_see_all);
		vCardRecyclerView = (RecyclerView)vModule.findViewById(R.id.foryou_module_recyclerview);

		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        vCardRecyclerView.setLayoutManager(layoutManager);
        vCardRecyclerView.setAdapter(mCardAdapter);

        // Fill in the data
		if (mBannerModule)
		{
			vModuleInfo.setVisibility(View.GONE);
		}
		else
		{
			tvModuleTitle.setText(mTitle);
			tvModuleTitle.setTextColor(mModuleColor);
			tvModuleSeeAll.setTextColor(mModuleColor);
			tvModuleSeeAll.setCompoundDrawablesWithIntrinsicBounds(0, 0, mArrowIconResourceId, 0);
		}
        if (mObjectType.equals(OBJECT_TYPE_MIXED))
        {
            tvModuleSeeAll.setVisibility(View.GONE);
        }
        else
        {
	        // The whole header row, not just the label, opens "see all". Mixed modules get no
	        // listener at all.
	        vModuleInfo.setOnClickListener(seeMoreClickListener);
        }

        // Only destinations and rate-it modules override the label text. Other types keep the
        // layout's text.
        if (mModuleType.equals(TYPE_DESTINATIONS))
        {
            String strExploreAll = mContext.getString(R.string.explore_all);
            tvModuleSeeAll.setText(strExploreAll);
        }
        else if (mModuleType.equals(TYPE_RATE_IT))
        {
            String strSeeMore = mContext.getString(R.string.see_more);
            tvModuleSeeAll.setText(strSeeMore);

        }
        llModuleHolder.addView(vModule);

	}

    /**
     * Detaches the adapter from the strip, so the RecyclerView no longer holds the cards.
     */
    public void clearAdapter()
    {
        if (vCardRecyclerView != null)
        {
            vCardRecyclerView.setAdapter(null);
        }
    }

	/**
	 * Safe to call again for a module that has already loaded. It rebinds to a new Context and
	 * holder and then goes by the two data flags, so loaded modules reuse their cards and failed
	 * ones hide without refetching.
	 */
	public void displayContents(Context context, LinearLayout llModuleCardHolder)
	{
		setContext(context);
		addToLayout(llModuleCardHolder);

	    if (mGotCardData && !mGotEnoughCards)
	    {
	        hideModule();
	    }
	    else
	    {
	        if (!mGotCardData)
	        {
	            createLoaders();
				getModuleCardData();
	        }
	    }
	}

	/**
	 * Puts three placeholder cards in place of whatever the adapter held, but only before data
	 * arrives. The timestamp is refreshed either way.
	 */
	private void createLoaders()
	{
		if (!mGotCardData)
		{
			ArrayList<ForYouCard> cardList = new ArrayList<>();
			for (int i = 0; i < INITIAL_LOADERS; ++i)
			{
				// A null JSON object yields a placeholder card of the module's card class.
				ForYouCard forYouCard = createModuleCard(null);
				cardList.add(forYouCard);
			}
			mCardAdapter.setCardList(cardList);
			mCardAdapter.notifyDataSetChanged();
		}
		mLoadersStarted = new java.util.GregorianCalendar().getTimeInMillis();
	}

	/**
	 * Turns results into cards. It updates the cards already in the adapter in place for the first
	 * positions and appends the rest, up to the cap. For example, with 3 placeholders, 7 results
	 * and a cap of 10, positions 0-2 are updated and 4 cards are appended, giving 7 cards.
	 */
	void createCards(JSONArray jaCards)
	{
		ForYouCard forYouCard;
		ArrayList<ForYouCard> newCards = new ArrayList<>();
		JSONObject jsonCard = null;
		int iNumLoaders = mCardAdapter.getItemCount();
		int iNumCards = jaCards.length();
		for (int i = 0; ((i < iNumCards) && (i < mMaxCardsToShow)); ++i)
		{
			jsonCard = JsonUtils.getJSONObject(jaCards, i);
			if (jsonCard != null)
			{
				if (i < iNumLoaders)
				{
					mCardAdapter.updateCard(jsonCard, i);
				}
				else
				{

					forYouCard = createModuleCard(jsonCard);
					newCards.add(forYouCard);
				}
			}
		}
		if (newCards.size() > 0)
		{
			mCardAdapter.addCards(newCards);
		}
		mCardAdapter.notifyDataSetChanged();
		// Both flags are set, so a later displayContents shows these cards without a new request.
		mGotCardData = true;
		mGotEnoughCards = true;
		// Only the rate-it module published in the static field clears its raw data and tells the
		// rate-it manager that data is ready.
		if (mModuleType.equals(TYPE_RATE_IT) && (mCardAdapter == sRateItModuleCards))
		{
			mRawCardData = null;
			ForYouRateItManager mgr = ForYouRateItManager.getInstance();
			mgr.gotRateItData();
		}
	}

	/**
	 * Appends a further page of results without touching existing cards. For rate-it modules,
	 * results whose id is already on a card are skipped, since pages can overlap after cards are
	 * removed.
	 */
	void createMoreCards(JSONArray jaCards)
	{
		ForYouCard forYouCard;
		ArrayList<ForYouCard> newCards = new ArrayList<>();
		JSONObject jsonCard = null;
		int iNumCards = jaCards.length();
		for (int i = 0; ((i < iNumCards) && (i < mMaxCardsToShow)); ++i)
		{
			jsonCard = JsonUtils.getJSONObject(jaCards, i);
			if (jsonCard != null)
			{
				boolean bDuplicate = false;
				// Avoid duplicates. This check only matters for rateit modules.
				if (mModuleType.equals(TYPE_RATE_IT))
				{
					bDuplicate = duplicateCard(jsonCard);
				}
				if (!bDuplicate)
				{
					forYouCard = createModuleCard(jsonCard);
					newCards.add(forYouCard);
				}
			}
		}
		if (newCards.size() > 0)
		{
			mCardAdapter.addCards(newCards);
			mCardAdapter.notifyDataSetChanged();
		}
		if (mModuleType.equals(TYPE_RATE_IT))
		{
			mRawCardData = null;
		}
	}

	/**
	 * Marks the module hidden and asks the fragment to re-index visible modules. It needs vModule,
	 * so it must follow addToLayout. Within one second of the placeholders appearing, the module
	 * vanishes at once. Otherwise it collapses over 500 ms after a one-second delay. If no
	 * placeholders were ever shown, the elapsed time is measured from 0, so the module animates.
	 */
	void hideModule()
	{
		mVisible = false;
		if (mForYouFragment != null)
		{
			mForYouFragment.reIndexModules();
		}
		long lNow = new java.util.GregorianCalendar().getTimeInMillis();
		long lElapsedTime = lNow - mLoadersStarted;
		if (lElapsedTime < 1000)
		{
			// Just make it go away without animation
			vModule.setVisibility(View.GONE);
		}
		else
		{
			// Animate removal of this module
			int iModuleHeight = vModule.getHeight();
			ExpandAnim ea = new ExpandAnim(vModule, 0, iModuleHeight);
			ea.setAnimationListener(moduleCollapseListener);
			ea.setStartOffset(1000);
			ea.setDuration(500);
			vModule.startAnimation(ea);
		}
		// Rate-it modules notify the manager on this failure path too, so the manager hears back
		// whether or not cards arrived.
		if (mModuleType.equals(TYPE_RATE_IT))
		{
			// The loaders stood for cards that didn't come: the Create tab lists none of them.
			mCardAdapter.setCardList(new ArrayList<ForYouCard>());
			mCardAdapter.notifyDataSetChanged();
			ForYouRateItManager mgr = ForYouRateItManager.getInstance();
			mgr.gotRateItData();
		}
	}

	/**
	 * Builds the card class that matches the module type, passing the module colour and the shared
	 * card listener. Upsell and unknown types yield null.
	 */
	private ForYouCard createModuleCard(JSONObject jsonCardInfo)
	{
		ForYouCard forYouCard = null;
		switch(mModuleType)
		{
			case TYPE_EVENTS:
				forYouCard = new ForYouRecoCard(jsonCardInfo, mGetawayMode, mObjectType, mModuleColor, cardListener, mBannerModule);
				break;
			case TYPE_DESTINATIONS:
				forYouCard = new ForYouDestinationsCard(jsonCardInfo, mGetawayMode, mObjectType, mModuleColor, cardListener, mSkinnyModule);
				break;
			case TYPE_LIST:
				forYouCard = new ForYouListCard(jsonCardInfo, mGetawayMode, mObjectType, mModuleColor, cardListener);
				break;
			case TYPE_RATE_IT:
				forYouCard = new ForYouRateItCard(jsonCardInfo, mGetawayMode, mObjectType, mModuleColor, cardListener);
				break;
			case TYPE_UPSELL:
				break;
			default:
				break;
		}
		return forYouCard;
	}

	/**
	 * Starts a first-page load whose response goes to moduleDataCallback, with a fresh retry
	 * count.
	 */
	private void getModuleCardData()
	{
		mNumRetries = 0;
        ZalrezaAPI.getInstance().getModuleData(mAq, mRequestEndpoint, mRequestParams, moduleDataCallback);
	}

	/**
	 * Same request, but its response is appended by moreModuleDataCallback.
	 */
	private void getMoreModuleCardData()
	{
		mNumRetries = 0;
		ZalrezaAPI.getInstance().getModuleData(mAq, mRequestEndpoint, mRequestParams, moreModuleDataCallback);
	}

	/**
	 * Stores the dates under the place name for later lookups and re-prices the cards. It has an
	 * effect only for hotel modules.
	 */
	public void setHotelDates(String strHotelCheckin, String strHotelCheckout)
	{
		if (mObjectType.equals(OBJECT_TYPE_STAY))
		{
			HotelsDatesManager.setHotelDates(mPlaceName, strHotelCheckin, strHotelCheckout);
			getHotelPrices();
		}
	}

	public void updateHotelPrices()
	{
		if (mObjectType.equals(OBJECT_TYPE_STAY))
		{
			getHotelPrices();
		}
	}

    /**
     * Lets every card refresh its bookmark state, then redraws the whole strip once.
     */
    public void updateBookmarks()
    {
        int iNumCards = mCardAdapter.getItemCount();
        for (int i=0; i < iNumCards; ++i)
        {
            ForYouCard forYouCard = (ForYouCard)mCardAdapter.getItem(i);
            forYouCard.updateBookmark();
        }
        mCardAdapter.notifyDataSetChanged();
    }

    /**
     * Collects the ids of the current cards, remembering each one's position, and clears any old
     * price on those cards so stale prices are not shown while the search runs. Dates come from
     * the dates manager for this place or current location, and currency from the measure-units
     * manager. Every adapter item is cast to ForYouListCard.
     */
    void getHotelPrices()
	{
		// Build list of hotels to prices
		Pair<String, String> datesPair = HotelsDatesManager.getDatesByLocation(mPlaceName, mIsCurrentLocation);
		hotelCheckin = datesPair.first;
		hotelCheckout = datesPair.second;
		hotelCurrency = MeasureUnitsManager.getCurrencyCode();
		hotelIds = new ArrayList<>();
		hotelIdHashMap.clear();
		int iNumHotels = mCardAdapter.getItemCount();
		for (int i = 0; i < iNumHotels; ++i)
		{
			ForYouListCard card = (ForYouListCard)mCardAdapter.getItem(i);
			if (card.getId() != null)
			{
				hotelIds.add(card.getId());
				hotelIdHashMap.put(card.getId(), i);
				card.setHotelPriceData(null);
			}
		}
        mNumRetries = 0;

        ZalrezaAPI.getInstance().metaSearchHotelPrices(mAq, hotelCheckin, hotelCheckout, hotelCurrency, hotelIds, 1, true, hotelPricesCallback);
	}

    /**
     * Maps the icon id from the module JSON to a drawable. A String switch throws on null, so
     * mIconId must be present.
     */
    private int getModuleIcon()
    {
        int iIconResourceId;
        switch (mIconId)
        {
            case MODULE_ICON_BACKPACKERS:
                iIconResourceId = R.drawable.backpacker_favorites;
                break;
            case MODULE_ICON_OUTDOORSY:
                iIconResourceId = R.drawable.outdoorsy_friendly;
                break;
            case MODULE_ICON_BED:
                iIconResourceId = R.drawable.go_to_bed;
                break;
            case MODULE_ICON_HISTORY:
                iIconResourceId = R.drawable.a_little_bit_of_history;
                break;
            case MODULE_ICON_RELAX:
                iIconResourceId = R.drawable.time_to_relax;
                break;
            case MODULE_ICON_LUNCH:
                iIconResourceId = R.drawable.lunch_spots;
                break;
            case MODULE_ICON_DINNER:
                iIconResourceId = R.drawable.grab_dinner;
                break;
            case MODULE_ICON_HAPPY_HOUR:
                iIconResourceId = R.drawable.happy_hour_oclock;
                break;
            case MODULE_ICON_DRINK:
                iIconResourceId = R.drawable.grab_a_drink;
                break;
            case MODULE_ICON_DESSERT:
                iIconResourceId = R.drawable.grab_some_dessert;
                break;
            case MODULE_ICON_CAFFEINE:
                iIconResourceId = R.drawable.get_caffeinated;
                break;
            case MODULE_ICON_KIDS:
                iIconResourceId = R.drawable.fun_with_kids;
                break;
            case MODULE_ICON_DATE_NIGHT:
                iIconResourceId = R.drawable.date_night_ideas;
                break;
            case MODULE_ICON_SWEET_TOOTH:
                iIconResourceId = R.drawable.satisfy_your_sweet_tooth;
                break;
            case MODULE_ICON_LOCAL:
                iIconResourceId = R.drawable.local_favorites;
                break;
            case MODULE_ICON_BEAT_THE_HEAT:
                iIconResourceId = R.drawable.beat_the_heat;
                break;
            case MODULE_ICON_ESCAPE_GLOOM:
                iIconResourceId = R.drawable.escape_gloom;
                break;
            case MODULE_ICON_STAY_DRY:
                iIconResourceId = R.drawable.stay_dry;
                break;
            case MODULE_ICON_STAY_WARM:
                iIconResourceId = R.drawable.stay_warm;
                break;
            case MODULE_ICON_ADVENTURE:
                iIconResourceId = R.drawable.get_your_adventure_on;
                break;
            case MODULE_ICON_TIPSY:
                iIconResourceId = R.drawable.get_tipsy;
                break;
            case MODULE_ICON_COFFEE:
                iIconResourceId = R.drawable.grab_coffee_relax;
                break;
            case MODULE_ICON_OUTSIDE:
                iIconResourceId = R.drawable.get_outside;
                break;
            case MODULE_ICON_ARTSY:
                iIconResourceId = R.drawable.get_artsy;
                break;
            case MODULE_ICON_LGBT:
                iIconResourceId = R.drawable.lgbt_friendly;
                break;
			case MODULE_ICON_RATE_IT:
				iIconResourceId = R.drawable.rate_it;
				break;
			case MODULE_ICON_LATE_NIGHT_BITES:
				iIconResourceId = R.drawable.late_night_bites;
				break;
			case MODULE_ICON_THINGS_TO_DO:
				iIconResourceId = R.drawable.things_to_do;
				break;
			case MODULE_ICON_RESTAURANTS:
				iIconResourceId = R.drawable.default_restaurants;
				break;
			case MODULE_ICON_ATTRACTIONS:
				iIconResourceId = R.drawable.default_attractions;
				break;
			case MODULE_ICON_BREAKFAST_BRUNCH:
				iIconResourceId = R.drawable.breakfast_brunch_spots;
				break;
			case MODULE_ICON_WEEKLY_RECOS:
				iIconResourceId = R.drawable.events_this_week;
				break;
			case MODULE_ICON_DINNER_IDEAS:
				iIconResourceId = R.drawable.dinner_ideas;
				break;
			case MODULE_ICON_DRINK_SPOTS:
				iIconResourceId = R.drawable.drink_spot_ideas;
				break;
			case MODULE_ICON_BUDGET_DINING:
				iIconResourceId = R.drawable.budget_friendly_dining;
				break;
			case MODULE_ICON_LUXURY_DINING:
				iIconResourceId = R.drawable.luxury_dining_spots;
				break;
			case MODULE_ICON_TRENDY_DINING:
				iIconResourceId = R.drawable.trendy_dining;
				break;
			case MODULE_ICON_NIGHTLIFE:
				iIconResourceId = R.drawable.default_nightlife;
				break;
			case MODULE_ICON_VEGETARIAN:
				iIconResourceId = R.drawable.vegetarian_friendly_food;
				break;
			case MODULE_ICON_HOTELS:
				iIconResourceId = R.drawable.default_hotels;
				break;
			case MODULE_ICON_STAYCATION:
				iIconResourceId = R.drawable.staycation;
				break;
			case MODULE_ICON_GET_AWAY:
				iIconResourceId = R.drawable.get_away_this_weekend;
				break;
			case MODULE_ICON_NEW_IN_TOWN:
				iIconResourceId = R.drawable.fy_new_in_town_ic;
				break;
			default:
				iIconResourceId = R.drawable.events_this_week;
				break;
        }

        return iIconResourceId;
    }

	/**
	 * Arrow drawable for the "see all" label. Events modules get pink, list modules take their
	 * colour from the object type, and all other modules get grey.
	 */
	private int getModuleArrowIcon()
	{
		int iIconResourceId;
		switch (mModuleType)
		{
			case TYPE_EVENTS:
				iIconResourceId = R.drawable.fy_arrow_pink;
				break;
			case TYPE_RATE_IT:
				iIconResourceId = R.drawable.fy_arrow_grey;
				break;
			case TYPE_DESTINATIONS:
				iIconResourceId = R.drawable.fy_arrow_grey;
				break;

			case TYPE_LIST:
				switch (mObjectType)
				{
					case OBJECT_TYPE_PLAY:		// Play
						iIconResourceId = R.drawable.fy_arrow_blue;
						break;
					case OBJECT_TYPE_STAY:		// Stay
						iIconResourceId = R.drawable.fy_arrow_teal;
						break;
					case OBJECT_TYPE_EAT:		// Eat
						iIconResourceId = R.drawable.fy_arrow_red;
						break;
					case OBJECT_TYPE_MIXED:
						iIconResourceId = R.drawable.fy_arrow_pink;
						break;
					default:				// Anything else
						iIconResourceId = R.drawable.fy_arrow_grey;
						break;
				}
				break;

			default:		// Upsell
				iIconResourceId = R.drawable.fy_arrow_grey;
				break;
		}
		return iIconResourceId;
	}

	/**
	 * Sets the module colour used for the title, the label and every card, plus a selector colour
	 * list exposed through getModuleCheckboxColors. List modules take their colours from the
	 * object type, and the rest take them from the module type.
	 */
	private void setupModuleColors()
	{
		int iColorResourceId;
		int iColorStateListId;
		switch (mModuleType)
		{
			case TYPE_EVENTS:
				iColorResourceId = R.color.primary_pink;
				iColorStateListId = R.color.selector_grey_pink;
				break;
			case TYPE_RATE_IT:
				iColorResourceId = R.color.light_bluish_grey;
				iColorStateListId = R.color.selector_grey_pink;
				break;
			case TYPE_DESTINATIONS:
				iColorResourceId = R.color.light_bluish_grey;
				iColorStateListId = R.color.selector_grey_pink;
				break;

			case TYPE_LIST:
				switch (mObjectType)
				{
					case OBJECT_TYPE_PLAY:		// Play
						iColorResourceId = R.color.primary_blue;
						iColorStateListId = R.color.selector_grey_blue;
						break;
					case OBJECT_TYPE_STAY:		// Stay
						iColorResourceId = R.color.primary_teal;
						iColorStateListId = R.color.selector_grey_teal;
						break;
					case OBJECT_TYPE_EAT:		// Eat
						iColorResourceId = R.color.primary_red;
						iColorStateListId = R.color.selector_grey_red;
						break;
					case OBJECT_TYPE_MIXED:
						iColorResourceId = R.color.primary_pink;
						iColorStateListId = R.color.selector_grey_pink;
						break;
					default:				// Anything else
						iColorResourceId = R.color.default_black;
						iColorStateListId = R.color.selector_grey_pink;
						break;
				}
				break;

			default:
				iColorResourceId = R.color.default_black;
				iColorStateListId = R.color.selector_grey_pink;
				break;
		}
		mModuleColor = ContextCompat.getColor(mContext, iColorResourceId);
		mModuleCheckboxColors = ContextCompat.getColorStateList(mContext, iColorStateListId);
	}

	/**
	 * Only takes effect if set before an events module's first data arrives. moduleDataCallback
	 * then opens the carousel and clears both values.
	 */
	public void setSharedRecoInfo(String strSharedRecoId, String strSharedRecoRegionId)
	{
		mSharedRecoId = strSharedRecoId;
		mSharedRecoRegionId = strSharedRecoRegionId;
	}

	void clearSharedRecoInfo()
	{
		mSharedRecoId = null;
		mSharedRecoRegionId = null;
	}

	/**
	 * Opens the reco carousel at the first result whose "id" matches, ignoring case. When nothing
	 * matches, it opens at the first result. Onboarding is always skipped on this path.
	 */
	public void launchRecoCarousel(String strSelectedRecoId)
	{
		if (mRawCardData != null)
		{
			int iNumRecos = mRawCardData.length();
			boolean bFound = false;
			for (int i=0; i < iNumRecos; ++i)
			{
				JSONObject jsonCard = JsonUtils.getJSONObject(mRawCardData, i);
				String strRecoId = JsonUtils.getJSONString(jsonCard, "id");
				if (strRecoId.equalsIgnoreCase(strSelectedRecoId))
				{
					launchRecoCarousel(i, true);
					bFound = true;
					break;
				}
			}
			if (!bFound)
			{
				launchRecoCarousel(0, true);
			}
		}
	}

    /**
     * Passes the results as a JSON string, with the start index and place info. The first time
     * recos are viewed, and only when onboarding is allowed, it shows the onboarding dialog and
     * sets the preference so the dialog appears once. Otherwise it starts the carousel activity
     * for a result. The static module list is set first so the carousel can reach the other
     * modules.
     */
    public void launchRecoCarousel(int itemNumber, boolean bNoOnboarding)
    {
        if (mRawCardData != null)
        {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            boolean bRecosViewed = app.getBooleanPreference("recos_viewed");
            String strRecos = mRawCardData.toString();
            RecoFullListFragment.sForYouModules  = mForYouFragment.getModuleList();
            if (!bRecosViewed && !bNoOnboarding)
            {
                app.setBooleanPreference("recos_viewed", true);
                RecoOnboardingDialogFragment recoOnboardingFragment = RecoOnboardingDialogFragment.newInstance(strRecos, itemNumber, mPlaceId, mTravelUnitName, mPlaceName);
                recoOnboardingFragment.show(mForYouFragment.getFragmentManager(), "dialog");
            }
            else
            {
	            Intent intent = RecoFullListActivity.newIntent(mContext, strRecos, itemNumber, mPlaceId, mTravelUnitName, mPlaceName);
	            mForYouFragment.startActivityForResult(intent, GogoGlobals.RECO_CAROUSEL_REQUEST);
            }
        }
    }

	/**
	 * Pushes a topic list opened at the tapped card, clearing any previous static topic list and
	 * sharing the module list. The hotel dates passed along are whatever the last price fetch
	 * used. It then reports the tap with the module's 1-based position.
	 */
	void launchTopicCarousel(int iCardIndex)
	{
		if (mRawCardData != null)
		{
			TopicListFragment.sForYouTopics = null;
			TopicListFragment.sForYouModules = mForYouFragment.getModuleList();
			String strMPCategoryName = getFilterCategory();
			String regionId = mForYouFragment.getRegionId();
			String strMPRegionId = (mIsCurrentLocation) ? "nearby" : regionId;
			TopicListFragment frag = TopicListFragment.newInstance(iCardIndex, mTitle, mModuleId, mObjectType, mSubType, strMPCategoryName, strMPRegionId, hotelCheckin, hotelCheckout, hotelCurrency, mIsHomeTown, regionId);
			mForYouFragment.addChildFragmentToBackStack(R.id.foryou_main_layout, frag);

			// Send mixpanel
			JSONObject jsonProperties = new JSONObject();
			JsonUtils.putJSONString(jsonProperties, "Travel mode", (mIsHomeTown)?"local":"visitor");
			JsonUtils.putJSONInt(jsonProperties, "Module Position", (mVisibleIndex + 1));
			JsonUtils.putJSONString(jsonProperties, "Module name", mTitle);
			JsonUtils.putJSONString(jsonProperties, "Action", "tap on for you item");
			JsonUtils.putJSONBool(jsonProperties, "Current location splashboard", (!mGetawayMode));
			MixPanelHelper.sendMixpanelEvent("Mobile carousel view", jsonProperties);
		}
	}

	/**
	 * Opens a getaway version of the For You fragment for the tapped destination, using the card's
	 * id and image.
	 */
	void launchGetaway(ForYouCard forYouCard)
	{
		if (forYouCard != null)
		{
			ForYouFragment getawayFrag = ForYouFragment.newGetawayInstance(forYouCard.getId(), forYouCard.getImageUrl());
			mForYouFragment.addChildFragmentToBackStack(R.id.foryou_main_layout, getawayFrag);
		}
	}

	/**
	 * Resets both data flags so createLoaders replaces all current cards with placeholders. It
	 * then advances the page and loads through the first-page callback, so a page with fewer than
	 * three results hides the module.
	 */
	void getNewRateItPage()
	{
		mGotCardData = false;
		mGotEnoughCards = false;
		createLoaders();
		++mCurrentRateItPage;
		mRequestParams.put("page", String.valueOf(mCurrentRateItPage));
		getModuleCardData();
	}

	/**
	 * Requests the next page whenever fewer cards than one page remain. For example, with per_page
	 * 10 and 9 cards left after a removal, the next page is fetched and appended. Each later
	 * removal that leaves the count below 10 advances the page again.
	 */
	void getMoreRateItData()
	{
		int iNumCards = mCardAdapter.getItemCount();
		if (iNumCards < mPerPage)
		{
			// Fewer cards than a page left, get the next page
			++mCurrentRateItPage;
			mRequestParams.put("page", String.valueOf(mCurrentRateItPage));
			getMoreModuleCardData();
		}
	}
	
	/**
	 * Tells the matching card its review succeeded. Unlike reviewDeleted, this does not refresh
	 * the adapter position.
	 */
	public void reviewUpdated(String strTopicPlaceId)
	{
		ForYouCard foundCard = findCardById(strTopicPlaceId);
		if (foundCard != null)
		{
			foundCard.reviewSuccess();
		}
	}

	public void reviewDeleted(String strTopicPlaceId)
	{
		ForYouCard foundCard = findCardById(strTopicPlaceId);
		if (foundCard != null)
		{
			foundCard.reviewDeleted();
			int iCardIndex = mCardAdapter.indexOf(foundCard);
			mCardAdapter.notifyItemChanged(iCardIndex);
		}
	}

	/**
	 * Linear scan that returns the first card whose id equals strId. strId must be non-null
	 * because equals is called on it, and cards with a null id never match.
	 */
	private ForYouCard findCardById(String strId)
	{
		ForYouCard foundCard = null, forYouCard;
		String strCardId;
		if (mCardAdapter != null)
		{
			int count = mCardAdapter.getItemCount();
			for (int i=0; i < count; ++i)
			{
				forYouCard = mCardAdapter.getItem(i);
				strCardId = forYouCard.getId();
				if (strId.equals(strCardId))
				{
					foundCard = forYouCard;
					break;
				}
			}
		}
		return foundCard;
	}

	/**
	 * Treats a result as a duplicate when a card with the same "id" is already in the adapter.
	 */
	private boolean duplicateCard(JSONObject jsonCard)
	{
		boolean bDuplicate = false;

		String strPlaceId = JsonUtils.getJSONString(jsonCard, "id");
		ForYouCard dupeCard = findCardById(strPlaceId);
		if (dupeCard != null)
		{
			bDuplicate = true;
		}
		return bDuplicate;
	}

	/**
	 * Finds a category name for analytics from the module filters. For each filter, it looks up
	 * only the first value: in attractions for "category", in restaurants for "cuisines", and
	 * other filter types are skipped. The first category with a short name wins. For example,
	 * [{filter:"cuisines", filter_values:["a","b"]}] looks up "a" among restaurants. Without a
	 * match, it returns the general category for the object type.
	 */
	String getFilterCategory()
	{
		String strCategoryName = null;
		CategoryManager mgr = CategoryManager.getInstance();
		CategoryData categoryData = mgr.getCategoryData();
		if ((mModuleFilters != null) && (categoryData != null))
		{
			JSONObject jsonFilter;
			int iNumFilters = mModuleFilters.length();
			for (int i=0; i < iNumFilters; ++i)
			{
				jsonFilter = JsonUtils.getJSONObject(mModuleFilters, i);
				String strFilterType = JsonUtils.getJSONString(jsonFilter, "filter");
				JSONArray jaFilterValues = JsonUtils.getJSONArray(jsonFilter, "filter_values");
				if ((jaFilterValues != null) && (jaFilterValues.length() > 0))
				{
					// First category in this filter
					String strCategoryId = JsonUtils.getJSONString(jaFilterValues, 0);
					Category category = null;
					if (strFilterType.equals("category"))
					{
						category = categoryData.getCategory(GogoGlobals.ATTRACTIONS, strCategoryId);
					}
					else if (strFilterType.equals("cuisines"))
					{
						category = categoryData.getCategory(GogoGlobals.RESTAURANTS, strCategoryId);
					}
					if (category != null)
					{
						strCategoryName = category.getShortName();
						if (strCategoryName != null)
						{
							break;
						}
					}
				}
			}
		}

		// If we couldn't find a category in the filters, just return the "general" category
		if (strCategoryName == null)
		{
			strCategoryName = MixPanelHelper.getGeneralCategory(mObjectType);
		}
		return strCategoryName;
	}

	private class ShrinkListenerRemoved extends SimpleAnimationListener 
	{
		private View mShrinkingView = null;

		public ShrinkListenerRemoved(View v) 
		{
			mShrinkingView = v;
		}

		@Override
		public void onAnimationEnd(Animation animation) 
		{
		}
	}
}
