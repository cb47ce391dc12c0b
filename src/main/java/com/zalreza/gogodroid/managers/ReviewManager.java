/*
 * Opens a single review as if it were a postcard moment. The review is fetched from the API, and
 * its callback rewrites the response into the moment JSON layout before starting the moment screen
 * with it. addReviewParamsToIntent and openReviewFromDeepLinkIntent share intent extra keys, so a
 * deep link carries the review id, place id and place type into the same fetch.
 */
package com.zalreza.gogodroid.managers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.moment.MomentActivityHelper;
import com.zalreza.utilities.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewManager {


	/**
	 * Key of the boolean set to true on each moment built from a review.
	 */
	public static final String FAKE = "fake";

	/**
	 * Get the review, convert it to a fake moment and open it in the moment view for sharing It should
	 * look like a postcard share
	 */
	public static void fetchReviewConvertToPostcardAndOpen(final String reviewId, final String strPlaceId, final String strPlaceType, final Context context) {

		AQuery aQuery = new AQuery(context);
		ZalrezaAPI.getInstance().getReview(aQuery, reviewId, strPlaceId, strPlaceType, new ReviewToPostcardCallback(strPlaceId, strPlaceType, context));
	}

	/**
	 * Adds the info needed to open the review when this intent is processed
	 */
	public static void addReviewParamsToIntent(String reviewId, String strPlaceId, String strPlaceType, Intent intent) {
		intent.putExtra("PlaceId", strPlaceId);
		intent.putExtra("PlaceType", strPlaceType);
		intent.putExtra("ReviewId", reviewId);
	}

	public static void openReviewFromDeepLinkIntent(Intent intent, Context context) {
		String reviewId = intent.getStringExtra("ReviewId");
		String strPlaceId = intent.getStringExtra("PlaceId");
		String placeType = intent.getStringExtra("PlaceType");

		fetchReviewConvertToPostcardAndOpen(reviewId, strPlaceId, placeType, context);
	}

	private static class ReviewToPostcardCallback extends AjaxCallback<JSONObject> {
		String mPlaceId;
		String mPlaceType;
		Context mContext;

		public ReviewToPostcardCallback(final String strPlaceId, final String strPlaceType, final Context context) {
			mPlaceId = strPlaceId;
			mPlaceType = strPlaceType;
			mContext = context;
		}

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			// Only a 200 response opens the moment. Any other status ends here with no callback
			// and no log.
			if (status.getCode() == 200) {
				JSONObject mainObject = makeMomentJsonFromReview(json);
				/// OPEN it!
				MomentActivityHelper.startMomentActivityFromPostcard(mContext, mainObject, "profile likes");
			}
		}

		@NonNull
		private JSONObject makeMomentJsonFromReview(final JSONObject json) {
			JSONObject jsonResult = ZalrezaAPI.getResult(json);
			JSONObject jsonReviewDetails = JsonUtils.getJSONObject(jsonResult, "review_details");
			String strReviewId = JsonUtils.getJSONString(jsonReviewDetails, "id");

			// user data
			JSONObject jsonUserData = JsonUtils.getJSONObject(jsonReviewDetails, "user_data");
			String strUserId = JsonUtils.getJSONString(jsonUserData, "id");

			JSONObject jsonMedia = JsonUtils.getJSONObject(jsonReviewDetails, "media");

			String strPlaceName = JsonUtils.getJSONString(jsonReviewDetails, "place_name");
			String strTravelUnit = JsonUtils.getJSONString(jsonReviewDetails, "travel_unit");
			String strReviewText = JsonUtils.getJSONString(jsonReviewDetails, "review_text");
			String strReviewRating = JsonUtils.getJSONString(jsonReviewDetails, "rating");

			JSONObject fakeUsers = new JSONObject();
			JSONObject resultsObject = new JSONObject();
			JSONObject fakeMoment = new JSONObject();
			JSONObject jsonPlace = new JSONObject();
			JSONArray fakeCombined = new JSONArray();
			JSONObject mainObject = new JSONObject();
			JSONObject reviewObject = new JSONObject();
			JSONObject reviewsObject = new JSONObject();

			// Place id and type come from the original request, not the response. Only the name
			// and travel unit are taken from review_details.
			JsonUtils.putJSONString(jsonPlace, "id", mPlaceId);
			JsonUtils.putJSONString(jsonPlace, "type", mPlaceType);
			JsonUtils.putJSONString(jsonPlace, "name", strPlaceName);
			JsonUtils.putJSONString(jsonPlace, "travel_unit", strTravelUnit);

			// users by id
			JsonUtils.putJSONObject(fakeUsers, strUserId, jsonUserData);
			JsonUtils.putJSONObject(resultsObject, "users_by_id", fakeUsers);

			// make a fake moment
			JsonUtils.putJSONString(fakeMoment, "id", strReviewId);
			JsonUtils.putJSONObject(fakeMoment, "place", jsonPlace);
			JsonUtils.putJSONObject(fakeMoment, "media", jsonMedia);
			JsonUtils.putJSONString(fakeMoment, "user_id", strUserId);
			JsonUtils.putJSONString(fakeMoment, "type", "Postcard");
			JsonUtils.putJSONBool(fakeMoment, FAKE, true);

			// combined array
			fakeCombined.put(fakeMoment);
			JsonUtils.putJSONArray(resultsObject, "combined", fakeCombined);

			// reviews by postcard id
			JsonUtils.putJSONString(reviewObject, "description", strReviewText);
			JsonUtils.putJSONString(reviewObject, "rating", strReviewRating);

			JsonUtils.putJSONObject(reviewsObject, strReviewId, reviewObject);
			JsonUtils.putJSONObject(resultsObject, "reviews_by_postcard_id", reviewsObject);

			// result of course
			JsonUtils.putJSONObject(mainObject, "result", resultsObject);
			return mainObject;
		}
	}

}
