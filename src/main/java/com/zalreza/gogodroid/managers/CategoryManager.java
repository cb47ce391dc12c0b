/*
 * Keeps one process-wide copy of the category data, downloaded when the instance is first
 * requested, and turns lists of category ids into readable names. getInstance creates the instance
 * through LazyHolder, whose constructor fires the asynchronous request; the callback fills
 * mCategoryData and signals the base class. Until that callback succeeds, getCategoryData returns
 * null and getCategories returns an empty string.
 */
package com.zalreza.gogodroid.managers;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.categories.CategoryData;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.app.GogoManager;

import java.util.List;

import org.json.JSONObject;

/**
 * Manages the one-off call for category information
 */
public class CategoryManager extends GogoManager
{
	static final String TAG = "CategoryManager";

	/**
	 * Written only by the request callback; a pending or failed download leaves it null.
	 */
	CategoryData mCategoryData = null;
	
	public static CategoryManager getInstance()
	{
		return LazyHolder.INSTANCE;
	}

	CategoryManager()
	{
		// Because the download starts here, the first getInstance call, wherever it happens,
		// begins the network request.
		loadData();
	}
	
	@Override
	protected void loadData()
	{
	    AQuery aq = GogoDroidApplication.getApp().getAQuery();
	    ZalrezaAPI.getInstance().getAllCategories(aq, new AjaxCallback<JSONObject>()
	    {
	        @Override
	        public void callback(String url, JSONObject object, AjaxStatus status)
	        {
	            // Any status other than 200 counts as failure; on success only the "result" object
	            // of the response reaches CategoryData.
	            if (status.getCode() == 200)
	            {
	                JSONObject jsonCategoryData = JsonUtils.getJSONObject(object, "result");
	                mCategoryData = new CategoryData(jsonCategoryData);
	                dataLoaded();
	            }
	            else
	            {
	                Log.e(TAG, "Couldn't download category information");
	                errorLoading();
	            }
	        }
	    });
	}
	
	public CategoryData getCategoryData()
	{
		return mCategoryData;
	}

    /**
     * Names are joined in list order with ", " between them, so ids whose names are Eat and Drink
     * give "Eat, Drink"; an empty id list gives the single all-category name.
     */
    public static String getCategories(int searchType, List<String> catIdList)
    {
        CategoryManager mgr = CategoryManager.getInstance();
        CategoryData categoryData = mgr.getCategoryData();
        String categories;
        if(categoryData == null)
        {
            categories = "";
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < catIdList.size(); i++)
            {
                if(sb.length() > 0)
                {
                    sb.append(", ");
                }
                String catName = categoryData.getCategory(searchType, catIdList.get(i)).getName();
                sb.append(catName);
            }
            // No specific categories selected: fall back to the "all" category of the search type
            if(sb.length() == 0)
            {
                // Any search type other than RESTAURANTS takes the play fallback id.
                String catName = categoryData.getCategory(searchType,
                        searchType == GogoGlobals.RESTAURANTS ? "ALL_EAT_CATEGORIES" : "ALL_PLAY_CATEGORIES").getName();
                sb.append(catName);
            }
            categories = sb.toString();
        }
        return categories;
    }
	
    /**
     * Holder idiom: the JVM creates INSTANCE once, on first access, without explicit locking.
     */
    private static class LazyHolder
    {
        static final CategoryManager INSTANCE = new CategoryManager();
    }
	

}
