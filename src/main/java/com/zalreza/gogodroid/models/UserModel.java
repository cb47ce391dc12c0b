package com.zalreza.gogodroid.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalreza.utilities.JsonUtils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A user as listed in friend searches and trip editors: id, display name, thumbnail picture and
 * whether the current user follows them.
 */
public class UserModel implements Parcelable {

    public String id;
    public String displayName;
    public String thumbPicture;
    public boolean currentUserFollow;

    public UserModel() {
    }

    /**
     * Reads "id", "display_name", "picture_thumb" and "current_user_follow". A missing name
     * becomes "", so lists can sort by it; a null object gives an empty user.
     */
    public static UserModel parseRawUser(JSONObject json) {
        UserModel user = new UserModel();
        user.id = JsonUtils.getJSONString(json, "id");
        user.displayName = JsonUtils.getJSONString(json, "display_name", "");
        user.thumbPicture = JsonUtils.getJSONString(json, "picture_thumb");
        user.currentUserFollow = JsonUtils.getJSONBool(json, "current_user_follow", false);
        return user;
    }

    /**
     * The users' ids joined with commas, e.g. "12,34"; "" for no users.
     */
    public static String getUserIdsAsString(ArrayList<UserModel> users) {
        StringBuilder ids = new StringBuilder();
        if (users != null) {
            for (UserModel user : users) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(user.id);
            }
        }
        return ids.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeString(thumbPicture);
        dest.writeInt(currentUserFollow ? 1 : 0);
    }

    public static final Creator<UserModel> CREATOR = new Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel in) {
            UserModel user = new UserModel();
            user.id = in.readString();
            user.displayName = in.readString();
            user.thumbPicture = in.readString();
            user.currentUserFollow = in.readInt() != 0;
            return user;
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };
}
