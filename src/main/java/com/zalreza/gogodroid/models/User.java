/*
 * Builds a user profile from JSON through JsonUtils: id, display name, large picture URL, post,
 * following and review counts, and a pro flag that defaults to false. Tribes are not read from the
 * user JSON; they are added afterwards through addTribe, as Review does when it finds
 * "user_tribes".
 */
package com.zalreza.gogodroid.models;

import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class User {
    public static final String DISPLAY_NAME = "display_name";
    public static final String LARGE_IMAGE = "picture_large";
    public static final String POSTCARDS = "postcards_count";
    public static final String FOLLOWING = "following_count";
    public static final String REVIEWS = "reviews_count";
    public static final String FOLLOWERS = "followers_count";
    public static final String HOMETOWN_LAT = "hometown_lat";
    public static final String HOMETOWN_LNG = "hometown_lng";
    public static final String HOMETOWN_ID = "hometown_id";
    public static final String IS_PRO = "is_pro";
    public static final String HOMETOWN_NAME = "hometown_name";
    public static final String TROPHY = "trophy";
    public static final String CHAMPION = "champion";
    public static final String FULL_NAME = "full_name";

    private String id;
    private String displayName;
    private String pictureLargeUrl;
    private int numberOfPostcards = 0;
    private int numberOfFollowing;
    private int numberOfReviews = 0;
    private boolean pro;

    /**
     * Filled only through addTribe; getTribeList returns the list itself, not a copy.
     */
    private List<Tribe> tribeList = new ArrayList<Tribe>();

    public User(JSONObject userJson) {
        this.id = JsonUtils.getJSONString(userJson, "id");
        // The constructor uses string literals equal to the key constants above, except for
        // IS_PRO, so editing a constant does not change what is parsed.
        this.displayName = JsonUtils.getJSONString(userJson,"display_name");
        this.pictureLargeUrl = JsonUtils.getJSONString(userJson,"picture_large");
        this.numberOfPostcards = JsonUtils.getJSONInt(userJson,"postcards_count");
        this. numberOfFollowing = JsonUtils.getJSONInt(userJson,"following_count");
        this.numberOfReviews = JsonUtils.getJSONInt(userJson,"reviews_count");
        // The explicit false default means a missing "is_pro" key yields a non-pro user.
        this.pro = JsonUtils.getJSONBool(userJson, IS_PRO, false);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPictureLargeUrl() {
        return pictureLargeUrl;
    }

    public int getNumberOfFollowing() {
        return numberOfFollowing;
    }

    public int getNumberOfPostcards() {
        return numberOfPostcards;
    }

    public int getNumberOfReviews() {
        return numberOfReviews;
    }

    public boolean isPro() {
        return pro;
    }

    /**
     * Appends without a duplicate check, so adding the same tribe twice lists it twice.
     */
    public void addTribe(Tribe tribe) {
        tribeList.add(tribe);
    }
    public List<Tribe> getTribeList() {
        return tribeList;
    }

}
