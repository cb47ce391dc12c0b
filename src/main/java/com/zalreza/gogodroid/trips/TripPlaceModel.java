/*
 * Holds one trip entry, either a place or a label, built from a server JSON object, and can turn
 * it back into JSON or into a short type line for display. The constructor picks the form: an
 * object that carries "trip_label" gives a label with only id and name. Any other object fills the
 * place fields, including coordinates from "address", the "medium" thumbnail, recommendations, the
 * adder's thumbnail and the editorial title. getTopicTypeInfo builds its text from the display
 * type plus cuisines, categories or hotel class. toJsonObject writes a subset of the fields back
 * with an isTrip flag.
 */
package com.zalreza.gogodroid.trips;

import android.content.Context;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.models.UserModel;
import com.zalreza.utilities.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripPlaceModel {

    /**
     * Display type marker for labels; isLabel compares against this value, so the constructor and
     * setDisplayTypeLabel must both store it.
     */
    private static final String LABEL = "Label";
    /**
     * Key that toJsonObject sets to true on every object it produces.
     */
    public static final String IS_TRIP = "isTrip";

    private String mDisplayType = null;
    private String mName = null;
    private String mThumbURL = null;
    private int mReviewCount = 0;
    private double mUserAvgRating = 0.0f;
    private long mId =0;
    private double mLat=0.0;
    private double mLng=0.0;
    private ArrayList<RecommendationModel> mRecommendations = null;
    private UserModel mAddedBy = null;
    private String mType = null;
    private String mEditorialTitle = null;
    /**
     * Kept as raw JSON arrays of objects with a "name" entry; getTopicTypeInfo joins those names
     * and toJsonObject writes the arrays back as they are.
     */
    private JSONArray mCategories = null;
    private JSONArray mCuisines = null;
    /**
     * A value of 0 makes getTopicTypeInfo show the plain hotel string instead of a star count.
     */
    private float mHotelClass = 0.0f;

    /**
     * Leaves every field at its default, so isLabel stays false until setDisplayTypeLabel is
     * called.
     */
    public TripPlaceModel () {

    }

    /**
     * A null object leaves the same defaults as the empty constructor.
     */
    public TripPlaceModel ( JSONObject placeObject ) {

        if ( placeObject != null ) {

             // A nested "trip_label" object takes priority; the rest of placeObject is then
             // ignored, so a label keeps zero coordinates and null lists.
             JSONObject jsonTripLabel = JsonUtils.getJSONObject(placeObject,"trip_label");
             if ( jsonTripLabel != null ) {
                 // This is a label
                 mId = JsonUtils.getJSONLong (jsonTripLabel, "id");
                 mDisplayType = LABEL;
                 mName = JsonUtils.getJSONString(jsonTripLabel, "name");
             } else {
                 mId = JsonUtils.getJSONLong(placeObject, "id");
                 mDisplayType = JsonUtils.getJSONString(placeObject, "display_type");
                 mName = JsonUtils.getJSONString(placeObject, "name");
                 JSONObject jsonMedia = JsonUtils.getJSONObject(placeObject,"media");
                 // Without "media" the thumbnail stays null; only the "medium" size is read.
                 if ( jsonMedia != null ) {
                     mThumbURL = JsonUtils.getJSONString(jsonMedia, "medium");
                 }

                 mCategories = JsonUtils.getJSONArray(placeObject, "categories");
                 mCuisines = JsonUtils.getJSONArray(placeObject, "cuisines");
                 mHotelClass = (float) JsonUtils.getJSONDouble(placeObject, "hotel_class");
                 mUserAvgRating = JsonUtils.getJSONDouble(placeObject, "user_avg_rating");
                 mReviewCount = JsonUtils.getJSONInt(placeObject, "review_count");
                 // Null when the source has no recommendations or an empty list, so
                 // getRecommendations callers must allow null.
                 mRecommendations = prepareTripPlaceRecommendations(placeObject);
                 mAddedBy = prepareTripPlaceAddedBy(placeObject);
                 mType = JsonUtils.getJSONString(placeObject,"type");

                 JSONObject jsonAddress = JsonUtils.getJSONObject(placeObject,"address");
                 // Without "address" lat and lng keep 0.0, which toJsonObject then writes out as
                 // real coordinates.
                 if ( jsonAddress != null ) {
                     mLat = JsonUtils.getJSONDouble(jsonAddress,"lat");
                     mLng = JsonUtils.getJSONDouble(jsonAddress,"lng");
                 }



                 JSONObject jsonEditorial = JsonUtils.getJSONObject(placeObject,"zalreza_editorial");
                 if ( jsonEditorial != null ) {
                     mEditorialTitle = JsonUtils.getJSONString(jsonEditorial,"editorial_title");
                 }
             }

        }
    }


    /**
     * Calls equals on the constant, so a null display type simply gives false.
     */
    public boolean isLabel () {
        return ( LABEL.equals ( mDisplayType ) );
    }

    public double getLat () {
        return mLat;
    }

    public double getLng () {
        return mLng;
    }


    public String getName () {
        return mName;
    }

    public void setName ( String strName ) {
        mName = strName;
    }

    public String getDisplayType () {
        return mDisplayType;
    }

    public void setDisplayTypeLabel(){
        mDisplayType=LABEL;
    }

    public long getId () {
        return mId;
    }

    public void setId ( long lId ) {
        mId = lId;
    }

    public String getThumbURL () {
        return mThumbURL;
    }

    public double getUserAvgRating () {
        return mUserAvgRating;
    }

    public ArrayList<RecommendationModel> getRecommendations () {
        return mRecommendations;
    }

    public String getType () {
        return mType;
    }

    public String getEditorialTitle () {
        return mEditorialTitle;
    }

    /**
     * Maps the display type to a small case number first, then builds the text. For example, a
     * restaurant with cuisines Thai and Sushi gives "Thai, Sushi".
     */
    public String getTopicTypeInfo (Context context) {

        String ttInfo="";
        try {
            int type;
            // A null display type becomes "" and falls to the default case, which returns "".
            switch (mDisplayType != null ? mDisplayType : "") {
                case "Restaurant":
                    type = 0;
                    break;
                case "Hotel":
                    type = 1;
                    break;
                case "Attraction":
                    type = 2;
                    break;
                case "Region":
                    type = 3;
                    break;
                default:
                    type = -1;
            }
            switch (type) {
                case 0: // Restaurant
                    ttInfo = context.getString(R.string.restaurant);
                    // With no cuisines the plain restaurant string is returned.
                    if (mCuisines != null && mCuisines.length() > 0) {
                        int counter = 0;
                        for (int i = 0; i < mCuisines.length(); i++) {
                            counter++;
                            JSONObject cuisineObj = mCuisines.getJSONObject(i);
                            if (counter > 1) {
                                ttInfo += String.format(", %s", JsonUtils.getJSONString(cuisineObj, "name"));
                            } else {
                                // The first name replaces the restaurant string set above, and
                                // later names are appended after ", ".
                                ttInfo = JsonUtils.getJSONString(cuisineObj, "name");
                            }
                        }
                    }
                    break;
                case 1: // Hotel
                    if (mHotelClass == 0) {
                        ttInfo = context.getString(R.string.hotel);
                    } else {
                        // Rounds the class to a whole star count for the format string, e.g. 3.5
                        // becomes 4 and 3.4 becomes 3.
                        ttInfo = context.getString(R.string.hotel_star, (Math.round(mHotelClass)));
                    }
                    break;
                case 2: // Attraction
                    // An attraction with no categories returns "".
                    if (mCategories != null && mCategories.length() > 0) {
                        int counter = 0;
                        for (int i = 0; i < mCategories.length(); i++) {
                            counter++;
                            JSONObject categoryObj = mCategories.getJSONObject(i);
                            if (counter > 1) {
                                ttInfo += String.format(", %s", JsonUtils.getJSONString(categoryObj, "name"));
                            } else {
                                ttInfo = JsonUtils.getJSONString(categoryObj, "name");
                            }
                        }
                    }
                    break;
                case 3: // Region
                    ttInfo = context.getString(R.string.region);
                    break;
                default:
                    ttInfo = mDisplayType != null ? mDisplayType : "";
                    break;

            }
        } catch (JSONException jex){

        }
        // If an array entry is not an object, the JSONException is swallowed and the text built so
        // far is returned.
        return ttInfo;
    }

    /**
     * Recommendations, the adder and the editorial title are not written, so rebuilding from this
     * JSON leaves them unset.
     */
    public JSONObject toJsonObject () {

        JSONObject jsonObject = new JSONObject();
        JsonUtils.putJSONArray(jsonObject, "categories", mCategories);
        JsonUtils.putJSONArray(jsonObject, "cuisines", mCuisines);
        JsonUtils.putJSONDouble(jsonObject,"hotel_class",mHotelClass);
        // id, rating and review count are stored as strings, while hotel_class and the coordinates
        // are stored as doubles.
        JsonUtils.putJSONString(jsonObject, "id", Long.toString(mId));
        JsonUtils.putJSONString(jsonObject,"type",mType);
        JsonUtils.putJSONString(jsonObject,"display_type",mDisplayType);
        JsonUtils.putJSONString(jsonObject,"name",mName);
        JsonUtils.putJSONString(jsonObject,"user_avg_rating",Double.toString(mUserAvgRating));
        JsonUtils.putJSONString(jsonObject,"review_count",Integer.toString(mReviewCount));
        JsonUtils.putJSONBool(jsonObject,IS_TRIP,true);

        // The address and media objects are always written, even when the coordinates are zero or
        // the thumbnail is null.
        JSONObject jsonAddress = new JSONObject();
        JsonUtils.putJSONDouble(jsonAddress,"lat",mLat);
        JsonUtils.putJSONDouble(jsonAddress,"lng",mLng);

        JsonUtils.putJSONObject(jsonObject,"address",jsonAddress);

        JSONObject jsonMedia = new JSONObject();
        JsonUtils.putJSONString(jsonMedia, "medium", mThumbURL);

        JsonUtils.putJSONObject(jsonObject,"media",jsonMedia);

        return jsonObject;
    }

    /**
     * Returns null rather than an empty list when "recommendations" is absent or empty.
     */
    private ArrayList<RecommendationModel> prepareTripPlaceRecommendations ( JSONObject placeObject )
    {
        ArrayList<RecommendationModel> recommendations = null;
        JSONArray jsonRecommendations = JsonUtils.getJSONArray(placeObject,"recommendations");
        if ( jsonRecommendations != null && jsonRecommendations.length() > 0 ) {
            recommendations = new ArrayList<>();
            for ( int i=0; i < jsonRecommendations.length(); i++ ) {
                JSONObject jsonRecommendation = null;
                try {
                    jsonRecommendation = jsonRecommendations.getJSONObject(i);
                } catch (JSONException e) {
                }
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                if ( jsonRecommendation != null ) {
                    recommendations.add(new RecommendationModel(jsonRecommendation));
                }
            }
        }
        return recommendations;
    }

    /**
     * Always returns a UserModel, even when "added_by" is missing; the picture lookup passes "" as
     * its last argument.
     */
    private UserModel prepareTripPlaceAddedBy ( JSONObject placeObject )
    {
        UserModel addedBy = new UserModel();
        JSONObject jsonAddedBy = JsonUtils.getJSONObject(placeObject,"added_by");
        addedBy.thumbPicture= JsonUtils.getJSONString(jsonAddedBy, "picture_thumb", "" );
        return addedBy;
    }

}
