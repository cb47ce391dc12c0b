/*
 * Supplies grid cells for one user's guides, kept as a JSONArray that grows one page at a time.
 * load requests page mPage and keeps the response in latestJSON. It reads the callback's result
 * right after the API call, so that call must already have finished. processLatestJSON then merges
 * that page into mItems and advances the page. refresh resets paging. Each cell shows the guide's
 * image, name, expertise label and count, and a tap opens GuideFragment with that guide's values.
 */
package com.zalreza.gogodroid.guides;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.ViewHelper;
import com.zalreza.utilities.ui.GogoBaseAdapter;
import com.zalreza.utilities.ui.GogoUIUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuidesAdapter extends GogoBaseAdapter {
    private static final String TAG = "GuidesAdapter";

    Context mContext = null;
    private JSONArray mItems = null;
    private AQuery aq = null;
    String userId = null;

    /**
     * Holds the last page response between load and processLatestJSON. mPage is the next page to
     * request, starting at 1.
     */
    private JSONObject latestJSON = null;
    private int mPage = 1;

    private Resources res;

    public GuidesAdapter(Context context, AQuery aq, String userId) {
        mContext = context;
        this.aq = aq;
        this.userId = userId;

        res = mContext.getResources();
    }

    /** Points the retained adapter at the activity now hosting the grid. */
    void setContext(Context context) {
        mContext = context;
        // Replaces the AQuery given to the constructor, so later requests and image loads go
        // through the new context.
        aq = new AQuery(context);
        res = context.getResources();
    }

    @Override
    protected boolean load() {
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.type(JSONObject.class);

        ZalrezaAPI api = ZalrezaAPI.getInstance();
        api.getGuidesFromUser(aq, userId, mPage, cb);
        latestJSON = cb.getResult();

        boolean hasResults = false;
        if (latestJSON != null) {
            JSONArray results = ZalrezaAPI.getResults(latestJSON);
            if (results != null && results.length() > 0) {
                hasResults = true;
            }
        }
        return hasResults;
    }

    @Override
    public void processLatestJSON() {
        if (latestJSON != null) {
            JSONArray places = ZalrezaAPI.getResults(latestJSON);

            if (mItems == null) {
                setItems(places);
            } else if (places != null) {
                for (int i = 0; i < places.length(); i++) {
                    JSONObject obj = null;
                    try {
                        obj = places.getJSONObject(i);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }

                    if (obj != null) {
                        mItems.put(obj);
                    }
                }
            }

            mPage++;
        }
    }

    @Override
    public void refresh() {
        mPage = 1;
        latestJSON = null;
        mItems = null;

        notifyDataSetInvalidated();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;

        if (getCount() <= 0) {
            rowView = new ViewStub(mContext);
        } else {
            if (convertView != null) {
                rowView = convertView;
            } else {
                rowView = ViewHelper.inflateView(mContext, R.layout.collection_item, parent);
            }

            displayView(position, rowView);
        }

        return rowView;
    }

    private void displayView(final int position, View baseView) {
        JSONObject object = this.getItem(position);
        JSONObject place = JsonUtils.getJSONObject(object, "place");

        JSONObject mediaObject = JsonUtils.getJSONObject(object, "media");
        JSONObject user = JsonUtils.getJSONObject(object, "user");

        // Fall back to the place's photo when the guide has none
        if (mediaObject == null) {
            mediaObject = JsonUtils.getJSONObject(place, "media");
        }

        final JSONObject media = mediaObject;

        final String guideType = JsonUtils.getJSONString(object, "type");
        final String guideId = JsonUtils.getJSONString(object, "id");
        final String guideName = JsonUtils.getJSONString(object, "name");
        final String userName = JsonUtils.getJSONString(user, "display_name");
        final String userImage = JsonUtils.getJSONString(user, "picture_medium");
        final String guideImageUrl = JsonUtils.getJSONString(media, "medium");

        // Passport guides count spots_count; every other type counts moments_count. For example, a
        // "Guide" with moments_count 7 shows 7 in the count label and passes 7 as spots when
        // tapped.
        final int spotsCount;
        if ("Passport".equals(guideType)) {
            spotsCount = JsonUtils.getJSONInt(object, "spots_count");
        } else {
            spotsCount = JsonUtils.getJSONInt(object, "moments_count");
        }

        final int reviewsCount = JsonUtils.getJSONInt(object, "recommendations_count");

        // Gather View
        ImageView guideImageView = (ImageView) baseView.findViewById(R.id.collection_item_place_image);
        TextView guideNameView = (TextView) baseView.findViewById(R.id.collection_item_name);
        TextView placesCountView = (TextView) baseView.findViewById(R.id.collection_item_places_count);
        TextView expertiseTextView = (TextView) baseView.findViewById(R.id.collection_item_expertise);

        String expertiseLevel = JsonUtils.getJSONString(object, "expertise_level");
        final int expertiseIndex = JsonUtils.getJSONInt(object, "expertise_level_index");
        // The label and its icon appear only when expertise_level is present. The icon is chosen
        // by expertise_level_index.
        if (expertiseLevel != null) {
            expertiseTextView.setCompoundDrawablesWithIntrinsicBounds(GogoUIUtils.getExpertiseLevelSmall(expertiseIndex), 0, 0, 0);
            expertiseTextView.setText(expertiseLevel);
            expertiseTextView.setVisibility(View.VISIBLE);
        } else {
            expertiseTextView.setVisibility(View.GONE);
        }

        // Image Loading with AQuery
        aq.id(guideImageView).image(guideImageUrl, true, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN);
        guideNameView.setText(guideName);

        // Text
        if (spotsCount != 0) {
            placesCountView.setVisibility(View.VISIBLE);
            placesCountView.setText(Html.fromHtml(String.format(res.getQuantityString(R.plurals.spots_count, spotsCount), spotsCount)));
        } else {
            placesCountView.setVisibility(View.GONE);
        }

        LinearLayout guideButton = (LinearLayout) baseView.findViewById(R.id.collection_item_button);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the adapter's userId, meaning the profile whose guides are listed,
                // together with the guide's values captured above.
                Intent guideIntent = GuideFragment.newIntent(mContext, guideId, guideType, guideName, userName, userId, userImage, guideImageUrl, reviewsCount, spotsCount, expertiseIndex, "guides overview");
                mContext.startActivity(guideIntent);
            }
        });
    }

    // Getters and Setters
    public JSONArray getItems() {
        return mItems;
    }

    public void setItems(JSONArray items) {
        this.mItems = items;
    }

    @Override
    public int getCount() {
        // Stays 0 until the first page has been processed.
        return (mItems != null) ? mItems.length() : 0;
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject object = null;
        try {
            object = mItems.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across a refresh.
        return position;
    }
}
