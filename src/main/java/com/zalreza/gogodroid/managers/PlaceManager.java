/*
 * Opens a map of points of interest near a place. showNearByPOI asks the API for the place, and
 * PlaceInfoCallback reads the place's name and coordinates from the response, starts the map
 * activity, then reports to a ShowNearByPOICallback. addPlaceParamsToIntent and
 * openPlaceFromDeepLinkIntent form a pair: the first writes the place id, place type and list type
 * as intent extras, and the second reads them back under the same keys before calling
 * showNearByPOI.
 */
package com.zalreza.gogodroid.managers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.map.TopicMapFragment;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;

import org.json.JSONObject;

public class PlaceManager {

	static final String TAG = "PlaceManager";

	/**
	 * Show the points of interest near the given place
	 * 
	 * @param showNearByPOICallback
	 *            to call when done
	 */
	public static void showNearByPOI(final String strPlaceType, final String strPlaceId, final int dType, final Context context, final ShowNearByPOICallback showNearByPOICallback) {

		// The API gets the type with its first letter upper-cased, so "city" becomes "City". The
		// type must be non-empty, because substring(0, 1) throws on an empty string.
		final String strPlaceTypeCap = strPlaceType.substring(0, 1).toUpperCase() + strPlaceType.substring(1);

		AQuery aQuery = new AQuery(context);
		ZalrezaAPI.getInstance().getPlaceInformation(aQuery, strPlaceId, strPlaceTypeCap, new PlaceInfoCallback(dType, strPlaceTypeCap, strPlaceId, context, showNearByPOICallback));
	}

	/**
	 * Adds the info needed to open the place when this intent is processed
	 */
	public static void addPlaceParamsToIntent(String listType, String strPlaceId, String strPlaceType, Intent intent) {
		intent.putExtra("PlaceId", strPlaceId);
		intent.putExtra("PlaceType", strPlaceType);
		intent.putExtra("ListType", listType);
	}

	public static void openPlaceFromDeepLinkIntent(Intent intent, Context context) {
		String strPlaceId = intent.getStringExtra("PlaceId");
		String placeType = intent.getStringExtra("PlaceType");
		String listType = intent.getStringExtra("ListType");

		// The list type travels in the intent as a string and is turned back here into the numeric
		// category that the map intent takes.
		int dType = GogoGlobals.getCategoryIdForString(listType);

		// Both outcomes are only logged on this path, so a failed lookup just leaves the user
		// where they were.
		PlaceManager.showNearByPOI(placeType, strPlaceId, dType, context, new ShowNearByPOICallback() {
			@Override
			public void onSuccess(boolean bLaunchedMap) {
				Log.v(TAG, "onSuccess ");
			}

			@Override
			public void onFail() {
				Log.v(TAG, "onFail ");
			}
		});

	}

	/**
	 * Holds the request's parameters so the response handler can build the map intent once the
	 * place lookup returns.
	 */
	private static class PlaceInfoCallback extends AjaxCallback<JSONObject> {
		private static final String TAG = "PlaceInfoCallback";

		int mListType;
		String mPlaceType;
		String mPlaceId;
		private final Context mContext;
		private final ShowNearByPOICallback mShowNearByPOICallback;

		public PlaceInfoCallback(final int dType, final String strPlaceType, final String strPlaceId, Context context, ShowNearByPOICallback showNearByPOICallback) {
			mListType = dType;
			mPlaceType = strPlaceType;
			mPlaceId = strPlaceId;
			mContext = context;
			mShowNearByPOICallback = showNearByPOICallback;
		}

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			boolean bLaunchedMap = false;
			if (status.getCode() == 200) {
				JSONObject jsonPlace = ZalrezaAPI.getResult(json);
				if (jsonPlace != null) {
					String strPlaceName = JsonUtils.getJSONString(jsonPlace, "name");
					JSONObject jsonAddress = JsonUtils.getJSONObject(jsonPlace, "address");
					if (jsonAddress != null) {
						double lat = JsonUtils.getJSONDouble(jsonAddress, "lat");
						double lng = JsonUtils.getJSONDouble(jsonAddress, "lng");

						Intent mapIntent = TopicMapFragment.newNearbyTopicMapIntent(mContext, lat, lng, mPlaceId, mPlaceType, strPlaceName, mListType);
						// NEW_TASK lets startActivity work from a non-Activity context such as the
						// application. CLEAR_TASK starts the map in a fresh task in place of the
						// one already there.
						mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						mContext.startActivity(mapIntent);
						bLaunchedMap = true;
					}
				}
				// A 200 response counts as success even when the result or its address is missing.
				// In that case the caller gets false and no map opens.
				mShowNearByPOICallback.onSuccess(bLaunchedMap);
			} else {
				Log.d(TAG, "Could not get place: " + status.toString());
				mShowNearByPOICallback.onFail();
			}
		}
	}

	public static interface ShowNearByPOICallback {
		void onSuccess(boolean bLaunchedMap); // if true, launched the map activity

		void onFail();
	}
}
