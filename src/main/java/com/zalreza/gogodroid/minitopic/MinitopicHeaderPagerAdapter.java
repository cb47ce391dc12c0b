/*
 * Feeds a pager of mini-topic cards from a JSON array, binding each position's object and the
 * currency symbol into a recycled holder. Tapping a card reads the topic JSON from the clicked
 * view's tag. Regions go out as a launch_getaway broadcast with the region id, while other types
 * open TopicActivity with the search's dates, currency and any hotel price data. setPrimaryItem
 * keeps a border on the current page only, and getPositionForPlace answers from the id-to-index
 * map built in the constructor.
 */
package com.zalreza.gogodroid.minitopic;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.managers.CurrencyManager;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.topic.TopicUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.ui.RecycledPagerAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MinitopicHeaderPagerAdapter extends RecycledPagerAdapter<MinitopicViewHolder> {
    JSONArray miniTopics;
    private String mSymbol;
    private LayoutInflater layoutInflater;
    /**
     * Maps place id to array index, filled once by processJSONData; with duplicate ids, the later
     * index wins.
     */
    HashMap<String, Integer> mPlaceIdHashMap = new HashMap<String, Integer>();
    /**
     * Holder that currently shows the border, so the border can be cleared when another page
     * becomes primary.
     */
    MinitopicViewHolder previousItem;
    private View.OnClickListener mTopicClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            JSONObject miniTopic = (JSONObject) v.getTag();

            String strPlaceId = JsonUtils.getJSONString(miniTopic, "id");
            String strPlaceType = JsonUtils.getJSONString(miniTopic, "type");
            String strDisplayType = JsonUtils.getJSONString(miniTopic, "display_type");
            JSONObject jsonHotelPriceData = JsonUtils.getJSONObject(miniTopic, "hotel_price_data");

            Context context = v.getContext();
            if (TopicUtils.isRegion(strPlaceType)) {
                Intent intentRegionUpdate = new Intent("com.zalreza.gogodroid.launch_getaway");
                intentRegionUpdate.putExtra("region_id", strPlaceId);
                context.sendBroadcast(intentRegionUpdate);
            } else {
                String strHotelPriceData = null;
                // Price data is passed on as a JSON string, or as null when the topic has none.
                if (jsonHotelPriceData != null) {
                    strHotelPriceData = jsonHotelPriceData.toString();
                }

                Intent intentTopic = TopicActivity.newSearchMiniTopicIntent(context, strPlaceId, strPlaceType, strDisplayType, mHotelCheckin, mHotelCheckout, mCurrency, strHotelPriceData);
                context.startActivity(intentTopic);
            }
        }
    };
    String mCurrency;
    String mHotelCheckin;
    String mHotelCheckout;

    public MinitopicHeaderPagerAdapter(JSONArray miniTopics, ExploreSearchInternalData searchData) {
        this.miniTopics = miniTopics;
        // Without search data, the symbol, currency and dates stay null and are passed along as
        // null.
        if (searchData != null) {
            mSymbol = CurrencyManager.getInstance().getCurrencySymbolCharacter(searchData.currency);
            mCurrency = searchData.currency;
            mHotelCheckin = searchData.hotelCheckin;
            mHotelCheckout = searchData.hotelCheckout;
        }

        processJSONData();
    }

    @Override
    public MinitopicViewHolder onCreateViewHolder(ViewGroup parent) {
        // The inflater is cached and rebuilt only when the parent's context changes.
        if (layoutInflater == null || layoutInflater.getContext() != parent.getContext()) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        View v = layoutInflater.inflate(R.layout.minitopic_card, parent, false);
        MinitopicViewHolder view = new MinitopicViewHolder(v);
        return view;
    }

    @Override
    public void onBindViewHolder(MinitopicViewHolder holder, int position) {
        // Nothing is bound when the array is null or empty.
        if (miniTopics != null && miniTopics.length() > 0) {
            JSONObject jsonMiniTopic = JsonUtils.getJSONObject(miniTopics, position);
            holder.bindData(jsonMiniTopic, mSymbol);
            holder.setOnClickListener(mTopicClickListener);
        }
    }

    @Override
    public int getCount() {
        return miniTopics == null ? 0 : miniTopics.length();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager reports the primary item repeatedly; the identity checks turn the old border
        // off and the new one on only when the page actually changes.
        if (previousItem != null && object != null && object != previousItem) {
            previousItem.toggleBorder(false);
        }

        if (object != null && object instanceof MinitopicViewHolder && (previousItem == null || previousItem != object)) {
            MinitopicViewHolder holder = (MinitopicViewHolder) object;
            holder.toggleBorder(true);
            previousItem = holder;
        }
    }

    public int getPositionForPlace(String strPlaceId) {
        // Valid only for ids in the array: an unknown id gets null from the map, and intValue then
        // throws NullPointerException.
        return mPlaceIdHashMap.get(strPlaceId).intValue();
    }

    // Used to map a place id to a position in the list
    private void processJSONData() {

        // The array must be non-null here, since its length is read without a check.
        for (int i = 0; i < miniTopics.length(); i++) {
            JSONObject obj = JsonUtils.getJSONObject(miniTopics, i);
            if (obj != null) {
                String placeId = JsonUtils.getJSONString(obj, "id");
                // Keep mapping
                mPlaceIdHashMap.put(placeId, i);
            }
        }
    }
}
