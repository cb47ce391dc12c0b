/*
 * Backs the location picker list with one of two data sets: a fixed list of location choices built
 * once in the constructor, or city search results handed in through setData. When the search array
 * is non-null and non-empty it takes priority, so getCount, getItem, getItemId and getView all
 * switch on hasSearchResults together, and clearing it with null or an empty array brings the
 * choices back. Choice rows show a radio button checked at mCurrentChoice and an icon per type,
 * while search rows show their travel unit instead. The index from getIdForType has to match the
 * row order that createLocationChoices builds, which is why both depend on the same home-city
 * test.
 */
package com.zalreza.gogodroid.activitytab;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationSearchAdapter extends BaseAdapter {
    /**
     * Passed in as the constructor's mode; only FEED_MODE changes anything, giving the global row
     * the featured label instead of the global tab title.
     */
    public static final int FEED_MODE = 0;
    public static final int LEADERBOARD_MODE = 1;

    /**
     * Values of each row's "type" field, also accepted as the selected type by the constructor and
     * by getLocationForType.
     */
    public static final String GLOBAL = "global";
    public static final String FRIENDS = "friends";
    public static final String CITY_GUIDE = "cityguide";
    public static final String HOME_CITY = "homecity";
    public static final String CURRENT_LOCATION = "currentlocation";

    private Context mContext;
    /**
     * Null or empty means the fixed choices are shown; setData replaces it without refreshing the
     * list, so callers must call notifyDataSetChanged themselves.
     */
    private JSONArray mSearchResults = null;
    /**
     * Built once by createLocationChoices in this row order: nearby (unless excluded), city guide,
     * home city (only when a home town id is set), global, friends.
     */
    private ArrayList<JSONObject> mLocationChoices = new ArrayList<JSONObject>();
    private int mMode;
    /**
     * Row index of the checked radio button among the choice rows; -1 leaves every row unchecked.
     */
    private int mCurrentChoice;
    private boolean mExcludeNearby;

    public LocationSearchAdapter(Context context,
                                 int mode,
                                 String selectedType,
                                 boolean bExcludeNearby) {
        mContext = context;
        mMode = mode;
        mExcludeNearby = bExcludeNearby;
        // getIdForType counts the nearby row as present, and returns -1 for any type it does not
        // know.
        mCurrentChoice = getIdForType(selectedType);
        if (mExcludeNearby && mCurrentChoice >= 0) {
            // Without the nearby row every later row moves up by one, and nearby itself marks none.
            mCurrentChoice--;
        }

        // Has to run after mContext, mMode and mExcludeNearby are set, because all three shape the
        // rows built here.
        createLocationChoices();
    }

    /**
     * Nearby gives the app's current location, home city gives the profile's home town, and any
     * other type returns null; strType must not be null, because switching on a null String
     * throws.
     */
    public static Location getLocationForType(String strType) {
        Location currLocation = null;
        GogoDroidApplication myApp = GogoDroidApplication.getApp();
        switch (strType) {
            case CURRENT_LOCATION:
                currLocation = myApp.mCurrentLocation;
                break;
            case HOME_CITY:
                currLocation = ProfileManager.getHomeTownLocation();
                break;
        }
        return currLocation;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setData(JSONArray searchResults) {
        mSearchResults = searchResults;
    }

    /**
     * position indexes the choice rows, and the refresh redraws the radio buttons so that only
     * that row is checked.
     */
    public void setSelected(int position) {
        mCurrentChoice = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return hasSearchResults() ?
                mSearchResults.length() :
                mLocationChoices.size();
    }

    @Override
    public Object getItem(int position) {
        Object selected = null;
        // List index has to be in bounds, and not empty list
        int numItems = getCount();
        // Out-of-range positions, including any position on an empty list, return null instead of
        // throwing.
        if (position < numItems && position >= 0) {
            if (hasSearchResults()) {
                selected = JsonUtils.getJSONObject(mSearchResults, position);
            } else {
                selected = mLocationChoices.get(position);
            }
        }
        return selected;
    }

    @Override
    public long getItemId(int position) {
        long id = -1;
        // List index has to be in bounds, and not empty list
        int numItems = getCount();
        if (position < numItems && position >= 0) {
            // Choice rows use their position as the id; search rows use the result's numeric "id"
            // field, or 0 when it is missing.
            id = position;
            if (hasSearchResults()) {
                JSONObject selected = JsonUtils.getJSONObject(mSearchResults, position);
                id = JsonUtils.getJSONInt(selected, "id", 0);
            }
        }
        return id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;
        ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder in its tag, so the findViewById lookups
        // below run only for newly inflated rows.
        if (convertView != null) {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        } else {
            LayoutInflater inflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.location_choice_row, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) rowView.findViewById(R.id.location_choice_image);
            viewHolder.place = (TextView) rowView.findViewById(R.id.location_choice_name);
            viewHolder.travelUnit = (TextView) rowView.findViewById(R.id.location_choice_travel_unit);
            viewHolder.radioButton = (RadioButton) rowView.findViewById(R.id.location_choice_radio_button);
            rowView.setTag(viewHolder);
        }

        JSONObject jsonResultItem = (JSONObject) getItem(position);
        String name = JsonUtils.getJSONString(jsonResultItem, "name", "");
        String type = JsonUtils.getJSONString(jsonResultItem, "type", "");
        viewHolder.place.setText(name);

        // Search rows and choice rows share one layout, so each branch sets the visibility of both
        // the radio button and the travel unit; otherwise a recycled row would keep the other
        // mode's state.
        boolean locationChoice = !hasSearchResults();
        if (locationChoice) {
            viewHolder.radioButton.setVisibility(View.VISIBLE);
            viewHolder.radioButton.setChecked(mCurrentChoice == position);
            viewHolder.travelUnit.setVisibility(View.GONE);
            // Any type not named below keeps the region icon.
            int iResourceId = R.drawable.typeahead_region;
            switch (type) {
                case CURRENT_LOCATION:
                    iResourceId = R.drawable.a_nearby_ic;
                    break;
                case HOME_CITY:
                    iResourceId = R.drawable.a_hometown_ic;
                    break;
                case CITY_GUIDE:
                    iResourceId = R.drawable.typeahead_region;
                    break;
                case GLOBAL:
                    // Same icon for Featured and Global.
                    iResourceId = R.drawable.a_global_ic;
                    break;
                case FRIENDS:
                    iResourceId = R.drawable.a_my_network_ic;
                    break;
            }
            viewHolder.image.setImageResource(iResourceId);
        } else {
            viewHolder.radioButton.setVisibility(View.GONE);
            viewHolder.travelUnit.setVisibility(View.VISIBLE);
            String strTravelUnit = JsonUtils.getJSONString(jsonResultItem, "travel_unit", "");
            viewHolder.travelUnit.setText(strTravelUnit);
            viewHolder.image.setImageResource(R.drawable.typeahead_region);
        }

        return rowView;
    }

    public boolean hasSearchResults() {
        // An empty array counts as no results, so a search that finds nothing shows the choices
        // again.
        return (mSearchResults != null && mSearchResults.length() > 0);
    }

    private static boolean showHomeCity() {
        // This one test decides both whether createLocationChoices adds a home city row and
        // whether getIdForType moves global and friends down by one.
        return !StringUtils.isNullOrBlank(ProfileManager.getHomeTownId());
    }

    private static int getIdForType(String type) {
        boolean bShowHomeCity = showHomeCity();
        // With a home town set the rows are nearby 0, city guide 1, home 2, global 3, friends 4;
        // without one, global becomes 2 and friends 3. The constructor then subtracts one more if
        // nearby is excluded.
        switch (type) {
            case CURRENT_LOCATION:
                return 0;
            case CITY_GUIDE:
                return 1;
            case HOME_CITY:
                return 2;
            case GLOBAL:
                return 2 + (bShowHomeCity ? 1 : 0);
            case FRIENDS:
                return 3 + (bShowHomeCity ? 1 : 0);
        }
        return -1;
    }

    private void createLocationChoices() {
        GogoDroidApplication myApp = GogoDroidApplication.getApp();

        if (!mExcludeNearby) {
            JSONObject nearby = createObject(CURRENT_LOCATION, mContext.getString(R.string.nearby));
            // The nearby row gets a region id and travel unit only when the app reports the
            // splashboard at the current location; otherwise it carries just its type and name.
            if (myApp.isSplashboardAtCurrentLocation()) {
                JsonUtils.putJSONString(nearby, "region_id", myApp.getSplashRegionId());
                JsonUtils.putJSONString(nearby, "travel_unit", myApp.getSplashTravelUnitName());
            }

            mLocationChoices.add(nearby);
        }

        // The city guide row always gets a fixed region id and travel unit, set here and not read
        // from the profile.
        JSONObject myCityGuide = createObject(CITY_GUIDE,
                mContext.getString(R.string.cityguide, "New York City"));
        JsonUtils.putJSONString(myCityGuide, "region_id", "2000000061196");
        JsonUtils.putJSONString(myCityGuide, "travel_unit", "New York City");
        mLocationChoices.add(myCityGuide);

        if (showHomeCity()) {
            JSONObject homecity = createObject(HOME_CITY, mContext.getString(R.string.home_city));
            JsonUtils.putJSONString(homecity, "region_id", ProfileManager.getHomeTownId());
            mLocationChoices.add(homecity);
        }

        JSONObject global;
        // Both branches use type GLOBAL, so only the label depends on the mode.
        if (mMode == FEED_MODE) {
            global = createObject(GLOBAL, mContext.getString(R.string.featured_feed));
        } else {
            global = createObject(GLOBAL, mContext.getString(R.string.global_tab_title));
        }
        mLocationChoices.add(global);

        JSONObject friends = createObject(FRIENDS, mContext.getString(R.string.friends_tab_title));
        mLocationChoices.add(friends);
    }

    /**
     * Every row carries at least "type" and "name", the two fields getView reads for the icon and
     * the label.
     */
    private JSONObject createObject(String type, String name) {
        JSONObject obj = new JSONObject();
        JsonUtils.putJSONString(obj, "type", type);
        JsonUtils.putJSONString(obj, "name", name);
        return obj;
    }

    /**
     * Cached child views of one row, stored in the row's tag so that recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        ImageView image;
        TextView place;
        TextView travelUnit;
        RadioButton radioButton;
    }
}
