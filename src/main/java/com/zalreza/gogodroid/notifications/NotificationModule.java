/*
 * Loads the card data of one module described by a JSON block and reports the outcome through
 * ModuleListener. The constructor reads the title, type, subtype and object type, builds the
 * request endpoint and parameters, and starts the request at once. The callback polls again while
 * the server answers 202, then stores the results and any non-empty filters. Getters expose the
 * stored data, a category name derived from the filters, and map bounds around list cards.
 */
package com.zalreza.gogodroid.notifications;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.categories.Category;
import com.zalreza.gogodroid.categories.CategoryData;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationModule {
	/**
	 * Exactly one of these is called per load: dataReceived when cards arrived, dataError
	 * otherwise.
	 */
	public interface ModuleListener {
		public void dataReceived();
		public void dataError();
	}
	
	protected ModuleListener mModuleListener = null;
	private JSONObject mModuleInfo = null;
	String mTitle = null;
	String mModuleType = null;
	String mSubType = null;
	String mObjectType = null;
	String mRequestEndpoint = null;
	Map<String, String> mRequestParams = null;
	/**
	 * Counts the repeat requests made after 202 answers; reset to 0 by getModuleData.
	 */
	int mNumRetries = 0;

	JSONArray mRawCardData = null;
	JSONArray mModuleFilters = null;

	/**
	 * Runs for each response, including the repeats it issues itself, so retries chain through
	 * this same callback.
	 */
	AjaxCallback<JSONObject> moduleDataCallback = new AjaxCallback<JSONObject>() {
		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			if (status.getCode() == 200) {
				// 202: data not ready yet
				if(ZalrezaAPI.getStatus(json) == 202) {
					// Up to 100 repeat requests are sent before giving up; the 101st "not ready"
					// answer reports an error.
					if(mNumRetries < 100) {
						// try again
						ZalrezaAPI.getInstance().getModuleData(mAq, mRequestEndpoint, mRequestParams, moduleDataCallback);
						mNumRetries++;
					}
					else {
						// error
						mModuleListener.dataError();
					}
				}
				else {
					// Stores the results before the filters are read, so getTopics is filled even
					// if filters are absent.
					mRawCardData = ZalrezaAPI.getResults(json);
					JSONObject jsonModuleModuleFilters = JsonUtils.getJSONObject(json, "module_filters");
					if(jsonModuleModuleFilters != null) {
						mModuleFilters = JsonUtils.getJSONArray(jsonModuleModuleFilters, "filters");
						// An empty filter array becomes null, so callers only need a null check.
						if(mModuleFilters != null && mModuleFilters.length() == 0) mModuleFilters = null;					
					}
					
					// An answer with zero cards counts as an error rather than as empty data.
					int iNumCards = (mRawCardData == null ? 0 : mRawCardData.length());
					if (iNumCards > 0) {
						mModuleListener.dataReceived();
					} else {
						mModuleListener.dataError();
					}
				}
			}
			else {
				mModuleListener.dataError();
			}
		}
	};

	AQuery mAq;
	
	/**
	 * The request is fired inside the constructor, so the listener must be ready to receive calls
	 * before the constructor returns.
	 */
	public NotificationModule(Context context, ModuleListener moduleListener, JSONObject jsonModuleInfo) {
		mAq = new AQuery(context);
		mModuleListener = moduleListener;
		mModuleInfo = jsonModuleInfo;
		mTitle = JsonUtils.getJSONString(mModuleInfo, "title");
		mModuleType = JsonUtils.getJSONString(mModuleInfo, "type");
		mSubType = JsonUtils.getJSONString(mModuleInfo, "sub_type");
		
		JSONObject jsonData = JsonUtils.getJSONObject(mModuleInfo, "data");
		mObjectType = JsonUtils.getJSONString(jsonData, "object_type");

		JSONObject jsonRequest = JsonUtils.getJSONObject(jsonData, "request");
		mRequestEndpoint = buildRequestEndpoint(jsonRequest);
		mRequestParams = buildRequestParams(jsonRequest);
		
		getModuleData();
	}
	
	private String buildRequestEndpoint(JSONObject jsonRequest) {
		String strRawEndpoint = JsonUtils.getJSONString(jsonRequest, "endpoint");
		// An endpoint value "modules/top" becomes "/api/v5/modules/top.json?".
		return "/api/v5/" + strRawEndpoint + ".json?";
	}
	
	/**
	 * Starts from the version and region map and then adds each key from "params", so a params key
	 * with the same name overrides the default.
	 */
	private Map<String, String> buildRequestParams(JSONObject jsonRequest) {
		JSONObject jsonParams = JsonUtils.getJSONObject(jsonRequest, "params");
		JSONArray jaNames = (jsonParams == null ? null : jsonParams.names());
		// names() is null for an empty params object
		int iNumParams = (jaNames == null ? 0 : jaNames.length());
		Map<String, String> params = ZalrezaAPI.getVersionRegionStringMap();
		for(int i = 0; i < iNumParams; i++) {
			String strName = JsonUtils.getJSONString(jaNames, i);
			String strValue = JsonUtils.getJSONString(jsonParams, strName);
			params.put(strName, strValue);
		}
		return params;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getObjectType() {
		return mObjectType;
	}
	
	public String getSubType() {
		return mSubType;
	}
	
	public JSONArray getTopics() {
		return mRawCardData;
	}
	
	public JSONArray getModuleFilters() {
		return mModuleFilters;
	}
	
	/**
	 * Returns the short name of the first filter whose first value maps to a known category, or
	 * else a general category for the object type.
	 */
	public String getFilterCategory() {
		String strCategoryName = null;
		CategoryManager mgr = CategoryManager.getInstance();
		CategoryData categoryData = mgr.getCategoryData();
		if(mModuleFilters != null && categoryData != null) {
			int iNumFilters = mModuleFilters.length();
			for(int i = 0; i < iNumFilters; i++) {
				JSONObject jsonFilter = JsonUtils.getJSONObject(mModuleFilters, i);
				String strFilterType = JsonUtils.getJSONString(jsonFilter, "filter");
				JSONArray jaFilterValues = JsonUtils.getJSONArray(jsonFilter, "filter_values");
				if(jaFilterValues != null && jaFilterValues.length() > 0) {
					String strCategoryId = JsonUtils.getJSONString(jaFilterValues, 0);
					Category category = null;
					
					// "category" filters are looked up among attractions and "cuisines" filters
					// among restaurants; other filter types are skipped.
					if(strFilterType.equals("category")) {
						category = categoryData.getCategory(GogoGlobals.ATTRACTIONS, strCategoryId);
					}
					else if(strFilterType.equals("cuisines")) {
						category = categoryData.getCategory(GogoGlobals.RESTAURANTS, strCategoryId);
					}
					
					if(category != null) {
						strCategoryName = category.getShortName();
						// Stops at the first match that has a short name; a category without one
						// lets the loop continue.
						if(strCategoryName != null) break;
					}
				}
			}
		}
		
		// Used when no filter matched or no category data is loaded yet.
		if(strCategoryName == null) {
			strCategoryName = MixPanelHelper.getGeneralCategory(mObjectType);
		}
		
		return strCategoryName;
	}
	
	/**
	 * Returns null for non-list modules, for missing data and for zero cards; otherwise the bounds
	 * cover the address of every card.
	 */
	public LatLngBounds getModuleMapBounds() {
		LatLngBounds llBounds = null;

		// Only do this for list modules
		if (mModuleType.equals("list") && mRawCardData != null) {
			int iNumCards = mRawCardData.length();
			if(iNumCards > 0) {
				LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
				for (int i = 0; i < iNumCards; i++) {
					JSONObject jsonCard = JsonUtils.getJSONObject(mRawCardData, i); 
					if(jsonCard != null) {
						JSONObject jsonAddress = JsonUtils.getJSONObject(jsonCard, "address");
						// Coordinates pass through float, so they keep only about seven
						// significant digits.
						float lat = (float) JsonUtils.getJSONDouble(jsonAddress, "lat");
						float lng = (float) JsonUtils.getJSONDouble(jsonAddress, "lng");
						LatLng latlng = new LatLng(lat, lng);
						boundsBuilder.include(latlng);
					}
				}
				// Builds the bounds only when there is at least one card, since the builder needs
				// at least one point.
				llBounds = boundsBuilder.build();
			}
		}
		return llBounds;
	}

	private void getModuleData() {
		// Resets the retry counter so each fresh load gets the full 100 retries.
		mNumRetries = 0;
		ZalrezaAPI.getInstance().getModuleData(mAq, mRequestEndpoint, mRequestParams, moduleDataCallback);
	}
}
