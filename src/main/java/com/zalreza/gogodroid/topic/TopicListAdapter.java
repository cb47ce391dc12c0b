/*
 * Builds the pages of a swipeable topic carousel from a JSON array of preloaded topic cards,
 * adding one trailing "see more" page unless the object type is "Mixed". getItem creates a
 * TopicFragment per card from its JSON and any hotel price entry stored under the card's id, and
 * records it by position in mItemMap. setCurrentItem and getItem share mCurrentPosition, so
 * exactly the fragment at the selected position is flagged as current, even when it is created
 * after the selection. Returning POSITION_NONE from getItemPosition makes the pager treat every
 * page as changed on each data set refresh.
 */
package com.zalreza.gogodroid.topic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.app.GogoFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class TopicListAdapter extends FragmentPagerAdapter {
	static boolean sOneMapDrawn = false;
	static String sCurrentMapTopic = null;
	
	private String mModuleId, mTitle, mObjectType, mSubType, mMPCategory, mMPRegionId, mHotelCheckin, mHotelCheckout, mHotelCurrency;
	private JSONArray mTopicPreloads = null;
	private boolean mNotifModule = false, mShowWhyGogo = false, mNewInTown = false;
	private HashMap<String, JSONObject> mHotelPrices = null;
	private SparseArray<TopicFragment> mItemMap = new SparseArray<TopicFragment>();
	private TopicFragment mCurrentTopicFragment = null;
	private int mCurrentPosition = 0;
	
	TopicListAdapter(FragmentManager fm, String strModuleId,String strTitle, String strObjectType, String strSubType,
			JSONArray topicPreloads, String strMPCategory, String strMPRegionId, boolean notifModule, HashMap<String, JSONObject> hotelPrices,
			String strHotelCheckin, String strHotelCheckout, String strHotelCurrency) {
		super(fm);
		
		mModuleId = strModuleId;
		mTitle = strTitle;
		mObjectType = strObjectType;
		mSubType = strSubType;
		mTopicPreloads = topicPreloads;
		mMPCategory = strMPCategory;
		mMPRegionId = strMPRegionId;
		mNotifModule = notifModule;
		mHotelPrices = hotelPrices;
		mHotelCheckin = strHotelCheckin;
		mHotelCheckout = strHotelCheckout;
		mHotelCurrency = strHotelCurrency;
		
		if ((mSubType != null) && mSubType.equals("new_in_town")) {
			mShowWhyGogo = true;	mNewInTown = true;
		}
		
		// Static flags are shared by every adapter instance, so each new carousel starts with no
		// map drawn and no map topic.
		sCurrentMapTopic = null;
		sOneMapDrawn = false;					
	}
	
	@Override
    public int getCount() {
		int count = 0;
		if (mTopicPreloads != null) {
			count = mTopicPreloads.length();
			// For example, 5 topic cards with a non-Mixed type give 6 pages, where index 5 is the
			// see-more page.
			if (hasSeeMorePage()) count++;
		}
		
        return count;
    }

	private boolean isSeeMoreItem(int position) {
        return (hasSeeMorePage() && (position == getCount() - 1));
    }
	
	private boolean hasSeeMorePage() {
        // mObjectType must be non-null here, or equals throws a NullPointerException from getCount
        // and getItem.
        return (!mObjectType.equals("Mixed"));
    }	
	
    @Override
    public long getItemId(int position) {
    	// The id is the card's "id" field; FragmentPagerAdapter uses it to tag and find existing
    	// page fragments.
    	JSONObject jsonTopic = JsonUtils.getJSONObject(mTopicPreloads, position);
    	long topicid = JsonUtils.getJSONLong(jsonTopic, "id");
    	
        return topicid;
    }

    @Override
    public Fragment getItem(int position) {
		GogoFragment fragment = null;

		// Checked first because the see-more position lies past the end of the JSON array.
		if (isSeeMoreItem(position)) {
			fragment = TopicSeeMoreFragment.newInstance(mModuleId, mTitle, mObjectType, mMPCategory, mMPRegionId, mNotifModule);
		} else if ((mTopicPreloads != null) && (mTopicPreloads.length() > 0)) {

			JSONObject jsonCard = JsonUtils.getJSONObject(mTopicPreloads, position);
			String strTopicId = JsonUtils.getJSONString(jsonCard, "id");
			String strTopicType = JsonUtils.getJSONString(jsonCard, "type");
			String strTopicDisplayType = JsonUtils.getJSONString(jsonCard, "display_type");

			String strHotelPriceData = null;
    		if (mHotelPrices != null) {
    			// Hotel prices are keyed by the topic id string; a topic with no entry gets null
    			// price data.
    			JSONObject jsonHotelPriceData = mHotelPrices.get(strTopicId);
    			if (jsonHotelPriceData != null) strHotelPriceData = jsonHotelPriceData.toString();
    		}
    		TopicFragment topicFragment = TopicFragment.newCarouselInstance(strTopicId, strTopicType, strTopicDisplayType, 
    				mShowWhyGogo, mNewInTown, mHotelCheckin, mHotelCheckout, mHotelCurrency, 
	        		strHotelPriceData, jsonCard.toString());
			
			mItemMap.put(position, topicFragment);

    		// A page built after setCurrentItem already chose its position is flagged here
    		// instead.
    		if (mCurrentPosition == position) {
        		topicFragment.setCurrentCarouselItem(true);
        		mCurrentTopicFragment = topicFragment; 
        	}
    		
    		fragment = topicFragment;
		}
		
        return fragment;
    }
    
    @Override
    public int getItemPosition(Object object) {
      return POSITION_NONE;
    }

	public void setCurrentItem(int position) {
		// The old fragment is unflagged first, so at most one fragment is flagged as current.
		if (mCurrentTopicFragment != null) mCurrentTopicFragment.setCurrentCarouselItem(false);
		
		if (!isSeeMoreItem(position)) {
			// A position not yet built is missing from mItemMap; getItem flags it later through
			// mCurrentPosition.
			mCurrentTopicFragment = mItemMap.get(position);
			if (mCurrentTopicFragment != null) mCurrentTopicFragment.setCurrentCarouselItem(true);
		}
		
		mCurrentPosition = position;	
	}

	/**
	 * Only fragments created after this call receive the new prices and dates; existing pages keep
	 * the data they were built with, and the currency is not changed.
	 */
	void updateHotelPrices(HashMap<String, JSONObject> mapHotelPrices, String strHotelCheckin, String strHotelCheckout) {
		mHotelPrices = mapHotelPrices;
		mHotelCheckin = strHotelCheckin;
		mHotelCheckout = strHotelCheckout;		
	}
}
