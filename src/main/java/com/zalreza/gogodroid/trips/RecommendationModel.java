/*
 * Holds one recommendation as a user name, note, user thumbnail URL and rating, so it can be sent
 * between Android components as a Parcelable. It is built either from the server's JSON object,
 * with the user fields taken from its nested "user" object, or from a Parcel through CREATOR.
 * writeToParcel and readFromParcel must keep the same field order, because a Parcel is read back
 * strictly in sequence.
 */
package com.zalreza.gogodroid.trips;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalreza.utilities.JsonUtils;

import org.json.JSONObject;

public class RecommendationModel implements Parcelable {
    private String userName = "";
    private String note = "";
    private String userThumb = "";
    private float rating = 0;

    public RecommendationModel() {
    }

    public RecommendationModel(JSONObject recommendationRaw) {
        JSONObject userObj = null;
        if (recommendationRaw != null) {
            userObj = JsonUtils.getJSONObject(recommendationRaw, "user");
            this.note = JsonUtils.getJSONString(recommendationRaw, "note");
            // The rating comes as a string and is parsed only when it is non-empty, so a missing
            // rating stays 0; for example, "4.5" becomes 4.5f.
            String ratingString = JsonUtils.getJSONString(recommendationRaw, "rating", "");
            if (ratingString.length() > 0) {
                rating = Float.parseFloat(ratingString);
            }
        }
        if (recommendationRaw != null) {
            userThumb = JsonUtils.getJSONString(userObj, "picture_thumb");
            userName = JsonUtils.getJSONString(userObj, "display_name");
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeString(userName);
        out.writeString(note);
        out.writeString(userThumb);
        out.writeFloat(rating);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them: name, note, thumbnail,
     * rating.
     */
    public void readFromParcel(Parcel in) {
        userName = in.readString();
        note = in.readString();
        userThumb = in.readString();
        rating = in.readFloat();
    }

    public static final Parcelable.Creator<RecommendationModel> CREATOR
            = new Parcelable.Creator<RecommendationModel>() {
        public RecommendationModel createFromParcel(Parcel in) {
            return new RecommendationModel(in);
        }

        public RecommendationModel[] newArray(int size) {
            return new RecommendationModel[size];
        }
    };

    RecommendationModel(Parcel in) {
        readFromParcel(in);
    }
}
