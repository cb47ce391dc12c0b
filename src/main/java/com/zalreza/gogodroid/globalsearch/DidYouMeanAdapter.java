/*
 * Adapts a JSON place search response for a ListView. The constructor parses the response string
 * once and keeps the results array from ZalrezaAPI.getResults. getView shows each entry's name,
 * vicinity and distance. Distance is measured from the photo location when one was given,
 * otherwise from the application's current location, and it is hidden when neither exists.
 */
package com.zalreza.gogodroid.globalsearch;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.GogoBaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DidYouMeanAdapter extends GogoBaseAdapter {

	private Context mContext = null;
	private JSONArray mJSONPlaces = null;
	private Location mPhotoLocation = null;
		
	public DidYouMeanAdapter(Context context, String strGoogleResponse, Location photoLocation) {
		mContext = context;
		mPhotoLocation = photoLocation;
				
		// A parse failure leaves mJSONPlaces null, which getCount reports as an empty list.
		try {
			JSONObject jsonResponse = new JSONObject(strGoogleResponse);
			mJSONPlaces = ZalrezaAPI.getResults(jsonResponse);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView;
		// Recycled rows are reused, so every view below is set on each call.
		if (convertView != null) {
			rowView = convertView;
		} else {
			rowView = inflater.inflate(R.layout.didyoumean_rowlayout, parent, false);
		}

		// views
		TextView tvPlaceName = (TextView) rowView.findViewById(R.id.didyoumean_place_name);
		TextView tvPlaceAddress = (TextView) rowView.findViewById(R.id.didyoumean_place_address);
		TextView tvPlaceDistance = (TextView) rowView.findViewById(R.id.didyoumean_place_distance);
		
		// data
		JSONObject jsonPlace = getItem(position);
		String strPlaceName = JsonUtils.getJSONString(jsonPlace, "name");
		String strAddress = JsonUtils.getJSONString(jsonPlace, "vicinity");
		
		JSONObject jsonGeometry = JsonUtils.getJSONObject(jsonPlace, "geometry");
		JSONObject jsonLocation = JsonUtils.getJSONObject(jsonGeometry, "location");
		double placeLat = JsonUtils.getJSONDouble(jsonLocation, "lat");
		double placeLng = JsonUtils.getJSONDouble(jsonLocation, "lng");
		
		// set data
		tvPlaceName.setText(strPlaceName);
		tvPlaceAddress.setText(strAddress);
		
		// A place reading 0.0 for both coordinates is treated as having no location and gets no
		// distance.
		if (placeLat == 0.0 && placeLng == 0.0) {
			tvPlaceDistance.setVisibility(View.GONE);
		} else {			
			
			Location placeLocation = new Location("oprah");
			placeLocation.setLatitude(placeLat);
			placeLocation.setLongitude(placeLng);
			
			Location distanceLocation = null;
			
			// Photo location takes priority over the device's current location as the distance
			// origin.
			if (mPhotoLocation != null) {
				distanceLocation = mPhotoLocation;
			} else {
				GogoDroidApplication app = GogoDroidApplication.getApp();
				if (app.mCurrentLocation != null) {
					distanceLocation = app.mCurrentLocation;
				}
			}
			
			// Visibility is set on both branches because a recycled row may still show a previous
			// distance.
			if (distanceLocation != null) {			
				String strDistance = StringUtils.getDistanceString(mContext, distanceLocation, placeLocation);
				tvPlaceDistance.setVisibility(View.VISIBLE);
				tvPlaceDistance.setText(strDistance);
			} else {
				tvPlaceDistance.setVisibility(View.GONE);
			}
		}

		return rowView;
	}

	@Override
	public int getCount() {
		return mJSONPlaces != null ? mJSONPlaces.length() : 0;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject place = null;
		// An entry that is not a JSON object yields null, which getView and the click handler must
		// accept.
		try {
			place = mJSONPlaces.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return place;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, as entries have no numeric id of their own.
		return position;
	}
}
