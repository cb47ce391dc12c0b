/*
 * Turns search state into one scrolling list. It shows leading extra rows (a photo strip, current
 * location, a city guide, an 8-cell top-8 grid and recent searches), then the JSON search results,
 * an optional second copy of the top category result, and a trailing add-a-place row. Callers set
 * the mode and flags, then call setContext, setupExtraItems and setData. setContext must come
 * before setupExtraItems and getView, which read strings through mContext. setData computes the
 * extra category copy from the current mode and location flag, so those setters must run first.
 * getCount, getItem and getItemId share the same position arithmetic, and getView picks one of
 * three row layouts by position or by the row's "type" field.
 */
package com.zalreza.gogodroid.globalsearch;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.categories.CategoryData;
import com.zalreza.gogodroid.managers.MultiPostcardManager;
import com.zalreza.gogodroid.permissions.PermissionUtils;
import com.zalreza.gogodroid.topic.TopicUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.photos.PhotoItem;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//==================================================================================================
public class GlobalSearchAdapter extends BaseAdapter
{
	/**
	 * String constants for this screen; those used here are matched against each row's "type"
	 * field, and LIST_TYPE is the key read for custom pages.
	 */
	public static final String USER = "User";
	public static final String CITY_GUIDE = "cityguide";
	public static final String CATEGORIES = "Categories";
	public static final String CATEGORY = "Category";
	public static final String LIST_TYPE = "list_type";
	public static final String CATEGORY_STAY = "category_stay";
	public static final String CATEGORY_EAT = "category_eat";
	public static final String CATEGORY_PLAY = "category_play";
	public static final String CUSTOM_PAGE = "CustomPage";
	public static final String SEARCH_TERM = "SearchTerm";
	public static final String TOP_8_FILTER = "Top8";
	public static final String CURRENT_LOCATION = "currentlocation";
	public static final String PHOTO_SELECT = "PhotoSelect";

	public static final String ADD_A_PLACE = "addaplace";
	public static final String RECENT = "Recent";
	
	/**
	 * Tags set on the top-8 and photo rows so getView can tell that a recycled view has a
	 * different layout and must not be reused as a result row.
	 */
	private static final String TOP8_TAG = "top8";
	private static final String PHOTO_SELECT_TAG = "photo_select";
	
	/**
	 * Receives the "searchData" object of the top-8 cell that was tapped.
	 */
	public interface Top8Listener
	{
		void onItemSelected(JSONObject jsonData);
	}
	
	private String mSearchTerm = null;
	private JSONArray mSearchResults = null;
	/**
	 * Rows placed before the results; rebuilt by setupExtraItems and shown only as counted by
	 * getNumStartingItems.
	 */
	private ArrayList<JSONObject> mStartingItems = new ArrayList<JSONObject>();
	private JSONObject mAddAPlaceItem = null;
	/**
	 * Number of trailing rows after the results (0 or 1 for add-a-place); getCount adds it only
	 * when results exist and region mode is off.
	 */
	private int iEndingExtras = 0;
	private boolean bHasAddAPlace = false;
	private Context mContext = null;
	private Location mPhotoLocation = null;		// location used for distances in the photo modes
	private boolean mCurrentLocation = false;
	/**
	 * Picks which extra rows, line-2 text, distance origin and bottom padding apply; the code
	 * branches on 1, 2, 3, 5, 6, 7 and 8.
	 */
	private int mMode = 1;
	private boolean mIsRegion = false;
	/**
	 * Either 0 or 1, set by setData; when 1, the first result appears twice in the list.
	 */
	private int mFakeCategories = 0;
	/**
	 * Index in mStartingItems of the empty placeholder that getView draws as the top-8 grid; stays
	 * -1 until setupExtraItems runs in mode 1 or 7.
	 */
	private int mTop8Pos = -1;
	ArrayList<JSONObject> mTop8Items = null;
	Top8Listener mTop8Listener = null;
	List<Uri> mPhotoUris = new ArrayList<Uri>();
	private String mNearbyString = null;
	
	public	void	setMode(int iMode)
	{
		mMode = iMode;
	}
	
	public	void	setRegionMode(boolean regionMode)
	{
		mIsRegion = regionMode;
	}
	
	public	void	setPhotoLocation(Location location)
	{
		mPhotoLocation = location;
	}
	
	public	void	setCurrentLocation(boolean bCurrentLocation)
	{
		mCurrentLocation = bCurrentLocation;
	}
	
	/**
	 * Recomputes the extra category copy, so setMode and setCurrentLocation must be called before
	 * this for their values to count.
	 */
	public	void 	setData(JSONArray searchResults, String searchTerm)
	{
		mSearchTerm = searchTerm;
		mSearchResults = searchResults;
		mFakeCategories = getFakeCategories();
	}
	
	/**
	 * Only a null array counts as empty; an empty array still makes getCount include the trailing
	 * rows.
	 */
	public boolean isDataEmpty()
	{
		return mSearchResults == null;
	}
	
	/**
	 * Caches the "nearby" label that getView uses as fallback line-2 text.
	 */
	public void setContext(Context context)
	{
		mContext = context;
		mNearbyString = mContext.getString(R.string.nearby);
	}
	
	public	void	setTop8Listener(Top8Listener listener)
	{
		mTop8Listener = listener;
	}
	
	/**
	 * Scans the first three list positions, starting rows included, and returns the first one
	 * whose type is a category, custom page or region; -1 if none. Positions beyond the list give
	 * null from getItem and are skipped.
	 */
	int		getDirectSearchPosition()
	{
		for (int i = 0; i < 3; i++)
		{
			JSONObject jsonObj = (JSONObject)getItem(i);
			if (jsonObj != null)
			{
				String type = JsonUtils.getJSONString(jsonObj, "type", "");
				switch (type)
				{
				case CATEGORY:
				case CUSTOM_PAGE:
					return i;
				}
				
				if (TopicUtils.isRegion(type))
				{
					return i;
				}
			}
		}
		
		return -1;
	}
	
	String	getSearchTerm()
	{ return mSearchTerm; }
	
	/**
	 * Rebuilds the leading and trailing rows for the current mode. For example, mode 1 with two
	 * recent searches gives current location at 0, city guide at 1, the top-8 placeholder at 2
	 * (mTop8Pos = 2), then the two recents. Mode 7 puts the placeholder at 0, with a blank region
	 * name and id. Mode 8 gets no add-a-place row.
	 */
	void	setupExtraItems()
	{
		String strCurrentLocationLabel = mContext.getString(R.string.explore_current_location);
		String strCantFindPlace = mContext.getString(R.string.cant_find_place);
		String strAddNewPlace = mContext.getString(R.string.add_new_place);
		
		// Clearing first lets this run again without duplicating rows or photos.
		mStartingItems.clear();
		mPhotoUris.clear();
		iEndingExtras = 0;
		
		// photo gallery for when from postcard
		if (mMode == 3)
		{
			JSONObject photoSelectItem = new JSONObject();
			JsonUtils.putJSONString(photoSelectItem, "type", PHOTO_SELECT);
			mStartingItems.add(photoSelectItem);
			
			// These URIs feed the photo-select row in getView; postcards without a photo item or
			// image URI are skipped.
			MultiPostcardManager postcardMgr = MultiPostcardManager.getInstance();
			List<MultiPostcardManager.PostcardData> postcardList = postcardMgr.getPhotos();
			for (MultiPostcardManager.PostcardData postcardData : postcardList)
			{
				PhotoItem photoItem = postcardData.getPhotoItem();
				if (photoItem != null)
				{
					Uri photoUri = photoItem.getFullImageUri();
					if (photoUri != null)
					{
						mPhotoUris.add(photoUri);
					}
				}
			}
		}
		
		// current location only for explore
		if (mMode == 1)
		{
			if (!PermissionUtils.haveLocationPermission(mContext) ||
					!PermissionUtils.locationServicesEnabled(mContext))
			{
			}
			
			JSONObject currentLocationItem = new JSONObject();
			JsonUtils.putJSONString(currentLocationItem, "type", CURRENT_LOCATION);
			JsonUtils.putJSONString(currentLocationItem, "name", strCurrentLocationLabel);
			mStartingItems.add(currentLocationItem);
			
			// CITY GUIDE
			String strCityGuideLabel = mContext.getString(R.string.cityguide, "New York City");
			JSONObject cityGuideItem = new JSONObject();
			JsonUtils.putJSONString(cityGuideItem, "type", CITY_GUIDE);
			JsonUtils.putJSONString(cityGuideItem, "name", strCityGuideLabel);
			mStartingItems.add(cityGuideItem);
		}
		
		if (mMode == 1 || mMode == 7)
		{
			// TOP 8
			String strRegionName;
			String	strRegionId;
			if (mMode == 1)
			{
				GogoDroidApplication app = GogoDroidApplication.getApp();
				strRegionName = app.getSplashRegionName();
				strRegionId = app.getSplashRegionId();
			}
			else
			{
				strRegionName = "";
				strRegionId = "";
			}
			
			GregorianCalendar calToday = new GregorianCalendar();
			// The current hour of day (0 to 23) and the region are passed to choose the eight
			// categories.
			mTop8Items = Top8Data.getCategories(calToday.get(GregorianCalendar.HOUR_OF_DAY),
												strRegionName, strRegionId);
			// Read before the add, so it equals the placeholder's index.
			mTop8Pos = mStartingItems.size();
			// The placeholder has no fields; isTop8 recognises it by position, not content.
			JSONObject top8Placeholder = new JSONObject();
			mStartingItems.add(top8Placeholder);
			
			ArrayList<JSONObject> recentSearches = RecentSearchList.getRecentSearches();
			mStartingItems.addAll(recentSearches);
		}
		
		if (mMode != 8)
		{
			// Kept outside mStartingItems because it is placed after the results, at the last
			// position.
			mAddAPlaceItem = new JSONObject();
			JsonUtils.putJSONString(mAddAPlaceItem, "type", ADD_A_PLACE);
			JsonUtils.putJSONString(mAddAPlaceItem, "name", strCantFindPlace);
			JsonUtils.putJSONString(mAddAPlaceItem, "address", strAddNewPlace);
			bHasAddAPlace = true;
			++iEndingExtras;
		}
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	public int getCount()
	{
		// Example: mode 1 with 4 results and one extra category copy gives 4 + 0 starting rows + 1
		// + 1 add-a-place = 6. Before any results, only the starting rows count, because the extra
		// copy needs results.
		int iCount = 0;
		if (mSearchResults != null)
		{
			iCount = mSearchResults.length();
		}
		iCount += getNumStartingItems();
		iCount += mFakeCategories;
		if (mSearchResults != null && !mIsRegion)
		{
			iCount += iEndingExtras;
		}
		return iCount;
	}
	
	/**
	 * Starting rows are shown while there are no results, and in modes 6 and 3 even with results;
	 * otherwise the results replace them.
	 */
	private int getNumStartingItems()
	{
		int iNumStartingItems = 0;
		if (mSearchResults == null || mMode == 6)
		{
			iNumStartingItems = mStartingItems.size();
		}
		else if (mMode == 3)
		{
			iNumStartingItems = mStartingItems.size();
		}
		
		return iNumStartingItems;
	}
	
	private int getFakeCategories()
	{
		// when not searching at the current location, the top category gets an extra copy
		// tied to the splash region
		
		if (!mCurrentLocation && mMode == 1)
		{
			// Returns 1 only when all of these hold: mode 1, not at the current location, at least
			// one result, a known app location, and a first result of type "Category" with blank
			// address and travel_unit.
			if (mSearchResults != null && mSearchResults.length() > 0)
			{
				Location currentLoc = GogoDroidApplication.getApp().mCurrentLocation;
				if (currentLoc != null)
				{
					JSONObject jsonItem = JsonUtils.getJSONObject(mSearchResults, 0);
					String strType = JsonUtils.getJSONString(jsonItem, "type", "");
					if (strType.equals("Category"))
					{
						String strAddress = JsonUtils.getJSONString(jsonItem, "address", "");
						String strTravelUnit = JsonUtils.getJSONString(jsonItem, "travel_unit", "");
						if (StringUtils.isNullOrBlank(strAddress) && StringUtils.isNullOrBlank(strTravelUnit))
						{
							return 1;
						}
					}
				}
			}
		}
		
		return 0;
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	public Object getItem(int position)
	{
		// Maps a position to its row object, or null outside 0..getCount()-1.
		JSONObject jsonItem = null;
		
		final int iNumItems = getCount();
		if (position < iNumItems && position >= 0)
		{
			final int iNumStartItems = getNumStartingItems();
			if (position < iNumStartItems)
			{
				// Starting rows come first when they are shown.
				jsonItem = mStartingItems.get(position);
			}
			else if (mFakeCategories > 0 && position <= mFakeCategories)
			{
				// there will be two copies of the top category
				// both same data except one has changed travel unit and region
				if (position < mFakeCategories)
				{
					jsonItem = JsonUtils.getJSONObject(mSearchResults, position);
				}
				else
				{
					GogoDroidApplication app = GogoDroidApplication.getApp();
					JSONObject jsonItem1 = JsonUtils.getJSONObject(mSearchResults, position - mFakeCategories);
					jsonItem = JsonUtils.createJSONObject(jsonItem1.toString());
					JsonUtils.putJSONString(jsonItem, "travel_unit", app.getSplashRegionName());
					JsonUtils.putJSONString(jsonItem, "region_id", app.getSplashRegionId());
				}
			}
			else if (mSearchResults != null && position == iNumItems-1 && bHasAddAPlace && !mIsRegion)
			{
				jsonItem = mAddAPlaceItem;
			}
			else
			{
				// Results are offset by the shown starting rows and by the extra copy.
				jsonItem = JsonUtils.getJSONObject(mSearchResults, position - iNumStartItems - mFakeCategories);
			}
		}
		
		return jsonItem;
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	public long getItemId(int position)
	{
		// Result rows and the extra copy use their JSON "id" (0 if missing), so the copy shares
		// its original's id; starting and trailing rows use the position, and out-of-range
		// positions give -1.
		final int iNumItems = getCount();
		long iId = position;
		
		int iNumSearchItems = mSearchResults == null ? 0 : mSearchResults.length();
		if (position < iNumItems && position >= 0)
		{
			final int iNumStartItems = getNumStartingItems();
			if (position >= iNumStartItems && position < iNumStartItems+iNumSearchItems+mFakeCategories)
			{
				JSONObject jsonItem = (JSONObject)getItem(position);
				iId = JsonUtils.getJSONInt(jsonItem, "id", 0);
			}
		}
		else
		{
			iId = -1;
		}
		
		return iId;
	}
	
	private boolean isTop8(int position)
	{
		// The placeholder counts only while starting rows are visible, so the grid disappears once
		// results replace them.
		return (position == mTop8Pos) && getNumStartingItems() > 0;
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = null;
		
		JSONObject jsonResultItem = (JSONObject)getItem(position);
		String strType = JsonUtils.getJSONString(jsonResultItem, "type", "");
		if (isTop8(position))
		{
			// The grid is inflated fresh on every call and never reuses convertView.
			rowView = inflater.inflate(R.layout.search_top_8, parent, false);
			ArrayList<TextView> top8Views = new ArrayList<TextView>();
			top8Views.add((TextView)rowView.findViewById(R.id.top8_category1));
			top8Views.add((TextView)rowView.findViewById(R.id.top8_category2));
			top8Views.add((TextView)rowView.findViewById(R.id.top8_category3));
			top8Views.add((TextView)rowView.findViewById(R.id.top8_category4));
			top8Views.add((TextView)rowView.findViewById(R.id.top8_category5));
			top8Views.add((TextView)rowView.findViewById(R.id.top8_category6));
			top8Views.add((TextView)rowView.findViewById(R.id.top8_category7));
			top8Views.add((TextView)rowView.findViewById(R.id.top8_category8));
			// Fills up to eight cells; cells beyond the available items become INVISIBLE, which
			// keeps the grid spacing.
			for (int i = 0; i < 8; i++)
			{
				TextView tv = top8Views.get(i);
				if (i < mTop8Items.size())
				{
					final int	itemNum = i;
					JSONObject obj = mTop8Items.get(i);
					// The stored "name" and "icon" are resource ids, so the int overloads resolve
					// them to text and a drawable.
					tv.setText(JsonUtils.getJSONInt(obj, "name"));
					tv.setCompoundDrawablesWithIntrinsicBounds(0, JsonUtils.getJSONInt(obj, "icon"), 0, 0);
					tv.setVisibility(View.VISIBLE);
					tv.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (mTop8Listener != null)
							{
								// itemNum is captured per cell, so each tap reports its own item's
								// searchData.
								mTop8Listener.onItemSelected(JsonUtils.getJSONObject(mTop8Items.get(itemNum), "searchData"));
							}
						}
					});
				}
				else
				{
					tv.setVisibility(View.INVISIBLE);
				}
			}
			
			rowView.setTag(TOP8_TAG);
		}
		else if (strType.equals(PHOTO_SELECT))
		{
			// Inflated fresh each time so the holder never collects photo cells from an earlier
			// bind.
			rowView = inflater.inflate(R.layout.search_photo_select, parent, false);
			LinearLayout llPhotoHolder = rowView.findViewById(R.id.search_photo_select_holder);
			GogoDroidApplication app = GogoDroidApplication.getApp();
			
			int i;
			int iNumPhotos = mPhotoUris.size();
			for (i = 0; i < iNumPhotos; ++i)
			{
				View vPhotoCell = inflater.inflate(R.layout.search_photo_select_image, parent, false);
				ImageView ivPhotocell = vPhotoCell.findViewById(R.id.search_photo_image);
				Glide.with(app)
						.load(mPhotoUris.get(i))
						.crossFade()
						.into(ivPhotocell);
				llPhotoHolder.addView(vPhotoCell);
			}
			
			// fill the remaining of the 5 slots with add cells
			int iNumEmptySlots = 5 - iNumPhotos;
			for (i = 0; i < iNumEmptySlots; ++i)
			{
				View vEmptyCell = inflater.inflate(R.layout.search_photo_select_add, parent, false);
				llPhotoHolder.addView(vEmptyCell);
			}
			
			rowView.setTag(PHOTO_SELECT_TAG);
		}
		else
		{
			// A recycled view is reused only if it is not one of the tagged top-8 or photo rows,
			// which use other layouts.
			boolean bInflate = false;
			if (convertView == null)
			{
				bInflate = true;
			}
			else
			{
				Object tag = convertView.getTag();
				if (tag != null)
				{
					String strTag = tag.toString();
					if (TOP8_TAG.equals(strTag) || PHOTO_SELECT_TAG.equals(strTag))
					{
						bInflate = true;
					}
				}
			}
			
			if (bInflate)
			{
				rowView = inflater.inflate(R.layout.search_result_row, parent, false);
			}
			else
			{
				rowView = convertView;
			}
			
			String strName = JsonUtils.getJSONString(jsonResultItem, "name", "");
			String strAddress = JsonUtils.getJSONString(jsonResultItem, "address", "");
			String strTravelUnit = JsonUtils.getJSONString(jsonResultItem, "travel_unit", "");
			// Recent items switch to the RECENT type whatever their stored type, so they get the
			// recent icon, header and "near" text.
			if (RecentSearchList.isRecent(jsonResultItem))
			{
				strType = RECENT;
			}
			
			String strLine2 = null;
			if (mMode == 8)
			{
				// get from long_name
				String strLongName = JsonUtils.getJSONString(jsonResultItem, "long_name", "");
				if (!StringUtils.isNullOrBlank(strLongName) && strLongName.indexOf(strName) == 0)
				{
					int iNameLength = strName.length();
					int iLongNameLength = strLongName.length();
					if (iLongNameLength > iNameLength + 2)
					{
						// extra 2 is for the comma and space after the name
						strLine2 = strLongName.substring(iNameLength + 2, iLongNameLength);
					}
				}
				
				if (strLine2 == null)
				{
					strLine2 = strTravelUnit;
				}
			}
			else
			{
				strLine2 = strAddress;
				if (StringUtils.isNullOrBlank(strLine2))
				{
					strLine2 = strTravelUnit;
				}
			}
			
			ImageView ivSearchIcon = rowView.findViewById(R.id.search_result_photo);
			TextView tvSearchName = rowView.findViewById(R.id.search_result_name);
			View vLine2Wrapper = rowView.findViewById(R.id.search_result_line2_wrapper);
			TextView tvLine2 = rowView.findViewById(R.id.search_result_line2);
			TextView tvDistance = rowView.findViewById(R.id.search_result_distance);
			TextView tvHeader = rowView.findViewById(R.id.search_header);
			// Visibility is reset on every bind, because a recycled row may still carry the state
			// set for a different type.
			tvHeader.setVisibility(View.GONE);
			vLine2Wrapper.setVisibility(View.VISIBLE);
			tvLine2.setVisibility(View.VISIBLE);

			// set the image
			int iResourceId = R.drawable.se_region_ic;
			// Any type not matched keeps the region icon.
			switch (strType)
			{
				case CURRENT_LOCATION:
					iResourceId = R.drawable.typeahead_current_location;
					vLine2Wrapper.setVisibility(View.GONE);
					tvLine2.setVisibility(View.GONE);
					break;
				case CITY_GUIDE:
					iResourceId = R.drawable.typeahead_region;
					vLine2Wrapper.setVisibility(View.GONE);
					tvLine2.setVisibility(View.GONE);
					break;
				case ADD_A_PLACE:
					iResourceId = R.drawable.se_add_ic;
					break;
				case USER:
					iResourceId = R.drawable.default_avatar_color;
					vLine2Wrapper.setVisibility(View.GONE);
					tvLine2.setVisibility(View.GONE);
					break;
				case "Hotel":
					iResourceId = R.drawable.se_hotel_ic;
					break;
				case "Restaurant":
				{
					final String strEatCategoryId = JsonUtils.getJSONString(jsonResultItem, "category_id");
					iResourceId = CategoryData.getSearchItemResourceId(strType, strEatCategoryId);
				}
					break;
				case "Attraction":
				{
					final String strPlayCategoryId = JsonUtils.getJSONString(jsonResultItem, "category_id");
					iResourceId = CategoryData.getSearchItemResourceId(strType, strPlayCategoryId);
				}
					break;
				// Category-style rows with no address or travel unit show the "nearby" label.
				case CATEGORY_STAY:
					iResourceId = R.drawable.s_hotels_category;
					if (StringUtils.isNullOrBlank(strLine2))
					{
						strLine2 = mNearbyString;
					}
					break;
				case CATEGORY_EAT:
					iResourceId = R.drawable.s_restaurants_category;
					if (StringUtils.isNullOrBlank(strLine2))
					{
						strLine2 = mNearbyString;
					}
					break;
				case CATEGORY_PLAY:
					iResourceId = R.drawable.s_attractions_category;
					if (StringUtils.isNullOrBlank(strLine2))
					{
						strLine2 = mNearbyString;
					}
					break;
				case CATEGORY:
				{
					final String strCategoryType = JsonUtils.getJSONString(jsonResultItem, "place_type");
					final String strCategoryId = JsonUtils.getJSONString(jsonResultItem, "category_id");
					iResourceId = CategoryData.getSearchItemResourceId(strCategoryType, strCategoryId);
					if (StringUtils.isNullOrBlank(strLine2))
					{
						strLine2 = mNearbyString;
					}
				}
					break;
				case CUSTOM_PAGE:
				{
					String strListType = JsonUtils.getJSONString(jsonResultItem, LIST_TYPE);
					final String strCategoryId = JsonUtils.getJSONString(jsonResultItem, "category_id");
					// List types not listed here keep the default region icon.
					switch (strListType)
					{
						case "Hotel":
							iResourceId = R.drawable.se_hotel_ic;
							break;
						case "Restaurant":
							iResourceId = R.drawable.se_eat_default_ic;
							break;
						case "Attraction":
							iResourceId = R.drawable.se_play_default_ic;
							break;
						case "Category":
							iResourceId = CategoryData.getSearchItemResourceId(
									"Attraction", strCategoryId);
							break;
						case "Cuisine":
							iResourceId = CategoryData.getSearchItemResourceId(
									"Restaurant", strCategoryId);
							break;
					}
					if (StringUtils.isNullOrBlank(strLine2))
					{
						strLine2 = mNearbyString;
					}
				}
					break;
				// Only the first recent item shows the section header.
				case "Recent":
					if (RecentSearchList.isFirst(jsonResultItem))
					{
						tvHeader.setVisibility(View.VISIBLE);
					}
					iResourceId = R.drawable.s_recent_ic;
					break;
				default:
					iResourceId = R.drawable.se_region_ic;
					break;
			}
			
			ivSearchIcon.setImageResource(iResourceId);
			tvSearchName.setText(strName);
			
			// A recent item with no other line-2 text shows "near" plus its stored location name.
			if (strType.equals(RECENT) && StringUtils.isNullOrBlank(strLine2))
			{
				// set as near xxx
				strLine2 = mContext.getString(R.string.near_place, RecentSearchList.getLocationName(jsonResultItem));
			}
			
			tvLine2.setText(strLine2);
			// INVISIBLE rather than GONE keeps the row height steady.
			if (StringUtils.isNullOrBlank(strLine2))
			{
				tvLine2.setVisibility(View.INVISIBLE);
			}

			// distance
			String strDistance;
			double lat = JsonUtils.getJSONDouble(jsonResultItem, "lat");
			double lng = JsonUtils.getJSONDouble(jsonResultItem, "lng");
			// A place whose lat and lng are both 0 shows no distance.
			if (lat == 0 && lng == 0)
			{
				tvDistance.setVisibility(View.GONE);
			}
			else
			{
				Location placeLocation = new Location("oprah");
				placeLocation.setLatitude(lat);
				placeLocation.setLongitude(lng);
				final GogoDroidApplication app = GogoDroidApplication.getApp();
				Location distanceLocation = null;
				// Modes 1, 2 and 6 measure from the app's location only when the current-location
				// flag is set. Modes 3 and 5 prefer the photo location and fall back to the app's
				// location. Other modes show no distance.
				switch (mMode)
				{
					case 1:
					case 2:
					case 6:
						if (mCurrentLocation)
						{
							if (app.mCurrentLocation != null)
							{
								distanceLocation = app.mCurrentLocation;
							}
						}
						break;
					case 3:
					case 5:
						if (mPhotoLocation != null)
						{
							distanceLocation = mPhotoLocation;
						}
						else
						{
							distanceLocation = app.mCurrentLocation;
						}
						break;
				}
				
				if (distanceLocation != null)
				{
					tvDistance.setVisibility(View.VISIBLE);
					strDistance = StringUtils.getDistanceString(tvDistance.getContext(), distanceLocation, placeLocation);
					tvDistance.setText(strDistance);
				}
				else
				{
					tvDistance.setVisibility(View.GONE);
				}
			}
			
			// for education dock, add a tall padding at the bottom
			if (mMode == 2 || mMode == 3 || mMode == 5)
			{
				// Only the last row gets the tall bottom padding; the others are reset to 0
				// because rows are recycled.
				if (position == getCount() - 1)
				{
					// add a padding at the bottom for the bottom education
					Resources res = mContext.getResources();
					int iEducationHeight = res.getDimensionPixelSize(R.dimen.search_education_height);
					rowView.setPadding(0, 0, 0, iEducationHeight);
				}
				else
				{
					rowView.setPadding(0, 0, 0, 0);
				}
			}
		}
		
		return rowView;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// The grid row as a whole is not selectable; its cells handle their own clicks.
		return !isTop8(position);
	}
}
