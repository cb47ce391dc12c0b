/*
 * Builds a review from a JSON object: id, rating, text, author, raw user data, two tribe lists,
 * vote state, timestamps and a local flag. The author is parsed into a User, and tribes under
 * "user_tribes" are attached to that user, while tribes under "tribes" go on the review's own
 * list. If a JSONException is thrown, parsing stops at that point and the error is only logged, so
 * later fields keep their defaults. Helpful votes and the marked flag have setters, so they can
 * change after construction.
 */
package com.zalreza.gogodroid.models;

import android.util.Log;
import android.view.View;

import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Review {
    /**
     * Key names the constructor checks with has(); several branches then read with the matching
     * string literal, so a change to a constant alone would not change the key that is read.
     */
    public static final String RATING = "rating";
    public static final String DESCRIPTION = "description";
    public static final String USER = "user";
    public static final String HELPFUL_VOTES = "helpful_votes";
    public static final String MARKED_BY_USER = "marked_by_user";
    public static final String LOCAL = "local";
    public static final String USER_DATA = "user_data";

    private String id;
    private float rating = 0;
    private String description;
    private User user;
    private String updatedAt;
    private String createdAt;

    private boolean local = false;

    /**
     * Raw "user_data" object, kept unparsed; getUserTravelUnit reads from it, and it stays null
     * when the review JSON has no such key.
     */
    private JSONObject mUserData = null;

    // Tribes associated with the review
    private List<Tribe> tribeList = new ArrayList<Tribe>();

    private int helpfulVotes = 0;
    private boolean markedByUser = false;

    public Review() {

    }

    /**
     * The id is read before the try block, so it is set even when a later field fails to parse.
     */
    public Review(JSONObject reviewJson) {
        this.id = JsonUtils.getJSONString(reviewJson, "id");
        try {
            if (reviewJson.has(RATING))
                this.rating = (float) JsonUtils.getJSONDouble(reviewJson, "rating");
            if (reviewJson.has(DESCRIPTION))
                this.description = reviewJson.getString(DESCRIPTION);
            if (reviewJson.has(USER))
                this.user = new User(reviewJson.getJSONObject(USER));
            if (reviewJson.has(USER_DATA))
                this.mUserData = JsonUtils.getJSONObject(reviewJson, "user_data");

            // Order matters: the user must already be parsed above, otherwise these tribes have
            // nowhere to go and are dropped.
            if (reviewJson.has("user_tribes") && user != null) {
                JSONArray userTribeArray = reviewJson.getJSONArray("user_tribes");
                for (int i = 0; i < userTribeArray.length(); ++i) {
                    Tribe tribe = new Tribe(userTribeArray.getJSONObject(i));
                    user.addTribe(tribe);
                }
            }

            // Unlike the user tribes above, these tribes belong to the review itself.
            if (reviewJson.has("tribes")) {
                JSONArray userTribeArray = reviewJson.getJSONArray("tribes");
                for (int i = 0; i < userTribeArray.length(); ++i) {
                    Tribe tribe = new Tribe(userTribeArray.getJSONObject(i));
                    tribeList.add(tribe);
                }
            }
            if (reviewJson.has(HELPFUL_VOTES))
                this.helpfulVotes = reviewJson.getInt(HELPFUL_VOTES);
            if (reviewJson.has(MARKED_BY_USER))
                this.markedByUser = reviewJson.getBoolean(MARKED_BY_USER);

            if (reviewJson.has("created_at")) {
                this.createdAt = reviewJson.getString("created_at");
            }

            if (reviewJson.has("updated_at")) {
                this.updatedAt = reviewJson.getString("updated_at");
            }

            if (reviewJson.has(LOCAL)) {
                this.local = reviewJson.getBoolean(LOCAL);
            }
        } catch (JSONException e) {
            Log.e("Review", e.toString());
        }
    }

    public String getId() {
        return id;
    }

    public float getRating() {
        return rating;
    }

    public String getDescription() {
        return description;
    }

    public User getUser() {
        return user;
    }

    public JSONObject getUserData() {
        return mUserData;
    }

    // Get the list of tribes associated with the review.
    public List<Tribe> getTribeList() {
        // The list itself is returned, so changes made by callers show up in this review.
        return tribeList;
    }

    public int getHelpfulVotes() {
        return helpfulVotes;
    }

    public void setHelpfulVotes(int helpfulVotes) {
        this.helpfulVotes = helpfulVotes;
    }

    public boolean isMarkedByUser() {
        return markedByUser;
    }

    public void setMarkedByUser(boolean markedByUser) {
        this.markedByUser = markedByUser;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Public view reference that starts as null; nothing in this class sets it.
     */
    public View mView = null;

    public String getUserTravelUnit() {
        // Reads "travel_unit" on each call from the stored user data, which is null when the
        // review JSON had no "user_data".
        return JsonUtils.getJSONString(mUserData, "travel_unit");
    }
}
