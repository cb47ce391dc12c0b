/*
 * Backs an endlessly loading list of mini-topics held as JSON objects, with one selected item
 * moved to the top. appendToEnd records each place id's index and, when check-in and check-out
 * dates are set, asks the price API for hotels that have no lowest rate yet.
 * HotelPricesAjaxCallback repeats that request while the server answers 202, then writes each
 * returned price into the matching item and broadcasts update_hotel_price. Clicks open a region or
 * a topic the same way as the pager adapter, using the context saved when a holder is created.
 */
package com.zalreza.gogodroid.minitopic;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.managers.CurrencyManager;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.topic.TopicUtils;
import com.zalreza.utilities.HotelPriceUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.EndlessRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MinitopicRecyclerAdapter extends EndlessRecyclerAdapter<JSONObject> {
    /**
     * Maps place id to index in mObjectsList; the price callback uses it to find the item a price
     * belongs to.
     */
    HashMap<String, Integer> mPlaceIdHashMap = new HashMap<>();
    private String mSymbol;
    private View.OnClickListener mTopicClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            JSONObject miniTopic = (JSONObject) v.getTag();

            String strPlaceId = JsonUtils.getJSONString(miniTopic, "id");
            String strPlaceType = JsonUtils.getJSONString(miniTopic, "type");
            String strDisplayType = JsonUtils.getJSONString(miniTopic, "display_type");
            JSONObject jsonHotelPriceData = JsonUtils.getJSONObject(miniTopic, "hotel_price_data");

            String strHotelPriceData = null;
            if (jsonHotelPriceData != null) {
                strHotelPriceData = jsonHotelPriceData.toString();
            }

            if (TopicUtils.isRegion(strPlaceType)) {
                Intent intentRegionUpdate = new Intent("com.zalreza.gogodroid.launch_getaway");
                intentRegionUpdate.putExtra("region_id", strPlaceId);
                mContext.sendBroadcast(intentRegionUpdate);
            } else {
                Intent intentTopic = TopicActivity.newSearchMiniTopicIntent(mContext, strPlaceId, strPlaceType, strDisplayType, mHotelCheckin, mHotelCheckout, mCurrency, strHotelPriceData);
                mContext.startActivity(intentTopic);
            }
        }
    };
    String mCurrency;
    String mHotelCheckin;
    String mHotelCheckout;
    /**
     * Saved from the parent in createCustomViewHolder; the click listener depends on it, so it is
     * set only once a holder has been created.
     */
    Context mContext;
    /**
     * Index of the item shown at position 0; it defaults to 0, which leaves the order unchanged.
     */
    private int mSelectedItem;

    public MinitopicRecyclerAdapter(JSONArray miniTopics, ExploreSearchInternalData searchData) {
        if (searchData != null) {
            mSymbol = CurrencyManager.getInstance().getCurrencySymbolCharacter(searchData.currency);
            mCurrency = searchData.currency;
            mHotelCheckin = searchData.hotelCheckin;
            mHotelCheckout = searchData.hotelCheckout;
        }

        // A null or empty array adds nothing and so triggers no price request.
        if (miniTopics != null && miniTopics.length() > 0) {
            appendToEnd(JsonUtils.getList(miniTopics));
        }
    }

    @Override
    protected RecyclerView.ViewHolder createCustomViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.minitopic_header, parent, false);
        return new MinitopicListViewHolder(view);
    }

    @Override
    protected void onCustomBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 shows the selected item, and positions up to it shift down by one to fill its
        // gap. With mSelectedItem 3, positions 0, 1, 2, 3, 4 show items 3, 0, 1, 2, 4.
        int offsetPosition = position;
        if (position == 0) {
            offsetPosition = mSelectedItem;
        } else if (position <= mSelectedItem) {
            offsetPosition--;
        }
        JSONObject jsonMiniTopic = mObjectsList.get(offsetPosition);
        ((MinitopicViewHolder) holder).bindData(jsonMiniTopic, mSymbol);
        ((MinitopicViewHolder) holder).setOnClickListener(mTopicClickListener);
    }

    @Override
    public void appendToEnd(List<JSONObject> list) {
        // The size is taken before the append, so each new item's index follows the old ones: with
        // 4 items already, the second new entry maps to 5.
        int currentSize = mObjectsList.size();
        super.appendToEnd(list);
        List<String> hotelIds = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject obj = list.get(i);
            if (obj != null) {
                String placeId = JsonUtils.getJSONString(obj, "id");
                String type = JsonUtils.getJSONString(obj, "type");
                JSONObject jsonHotelPriceData = JsonUtils.getJSONObject(obj, "hotel_price_data");
                // Keep mapping
                mPlaceIdHashMap.put(placeId, currentSize + i);

                // A hotel whose lowest rate is 0 is treated as unpriced and queued for a price
                // lookup.
                if (type.equals("Hotel")) {
                    int iLowestRate = HotelPriceUtils.getLowestRateInt(jsonHotelPriceData);
                    if (iLowestRate == 0) {
                        hotelIds.add(placeId);
                    }
                }
            }
        }

        // Prices are requested in one batch, and only when both dates are non-blank.
        if (hotelIds.size() > 0 && !StringUtils.isNullOrBlank(mHotelCheckin) && !StringUtils.isNullOrBlank(mHotelCheckout)) {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            AQuery aq = new AQuery(app);
            ZalrezaAPI.getInstance().metaSearchHotelPrices(aq, mHotelCheckin, mHotelCheckout, mCurrency, hotelIds, 1, true, new HotelPricesAjaxCallback(hotelIds));
        }
    }

    public void setCurrentItem(int itemId) {
        mSelectedItem = itemId;
        // Every row is rebound because a new selection shifts every position up to it.
        notifyDataSetChanged();
    }

    private class HotelPricesAjaxCallback extends AjaxCallback<JSONObject> {

        List<String> mHotelIds = null;

        /**
         * Counts retries for this batch; the same callback is passed back on each retry, so the
         * count carries across requests.
         */
        int iNumRetries = 0;

        public HotelPricesAjaxCallback(List<String> hotelIds) {
            mHotelIds = hotelIds;
        }

        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {

            // Non-200 responses are dropped without a retry.
            if (status.getCode() == 200) {
                int iStatus = ZalrezaAPI.getStatus(object);

                if (iStatus == 202) {
                    // After 100 retries the callback stops silently, and those hotels stay
                    // unpriced.
                    if (iNumRetries < 100) {
                        GogoDroidApplication app = GogoDroidApplication.getApp();
                        AQuery aq = new AQuery(app);
                        // Prices are not ready yet; request them again, at most 100 times
                        ZalrezaAPI.getInstance().metaSearchHotelPrices(aq, mHotelCheckin, mHotelCheckout, mCurrency, mHotelIds, 1, true, this);
                        iNumRetries++;
                    }
                } else {
                    JSONArray hotelPrices = ZalrezaAPI.getResults(object);

                    if (hotelPrices != null) {
                        int iNumHotelPrices = hotelPrices.length();

                        for (int i = 0; i < iNumHotelPrices; i++) {
                            JSONObject jsonHotelPrice = JsonUtils.getJSONObject(hotelPrices, i);
                            if (jsonHotelPrice != null) {
                                String strHotelId = JsonUtils.getJSONString(jsonHotelPrice, "hotel_id");
                                // Prices for hotels not in the map are skipped.
                                Integer iPosition = mPlaceIdHashMap.get(strHotelId);
                                if (iPosition != null) {
                                    JSONObject jsonItem = mObjectsList.get(iPosition);

                                    if (jsonItem != null) {
                                        // The price is written into the item object itself, so the
                                        // next bind of that row shows it; the adapter itself is
                                        // not notified here.
                                        JsonUtils.putJSONObject(jsonItem, "hotel_price_data", jsonHotelPrice);
                                    }
                                }
                            }
                        }

                        // The broadcast is sent whenever a result array arrives, even if no item
                        // matched.
                        Intent intentHotelPrice = new Intent("com.zalreza.gogodroid.update_hotel_price");
                        GogoDroidApplication app = GogoDroidApplication.getApp();
                        app.sendBroadcast(intentHotelPrice);
                    }
                }
            }
        }
    }
}
