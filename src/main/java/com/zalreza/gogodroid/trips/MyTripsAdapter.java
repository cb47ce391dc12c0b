/*
 * Feeds a grid with the current user's trips, fetching them page by page and appending each page
 * to one JSON array that backs every row. load() requests the current page, drops trips whose
 * status is "default", appends the rest to items and reports whether another page may follow;
 * processLatestJSON then notifies the grid and advances the page, and refresh resets both. Each
 * row shows a trip's name, cover image and fuzzy update time. A tap either adds the place from the
 * host intent to that trip, which also removes the place from the default trip, or opens the
 * trip's places screen.
 */
package com.zalreza.gogodroid.trips;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.ViewHelper;
import com.zalreza.utilities.ui.GogoBaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTripsAdapter extends GogoBaseAdapter {
	/**
	 * Number of trips asked for per page; a page that returns at least this many entries is taken
	 * to mean another page may exist.
	 */
	private static final int DEFAULT_PAGE_SIZE = 10;
	Fragment mFragment=null;
	Activity mActivity=null;
	
	private AQuery aq=null;
	/**
	 * Trip entries gathered across all loaded pages, each an object with a "trip" child; it is
	 * null until the first non-empty page arrives and again after refresh.
	 */
	private JSONArray items = null;

	/**
	 * 1-based number of the next page to request, advanced by processLatestJSON and reset to 1 by
	 * refresh.
	 */
	private int page = 1;
	/**
	 * When true, tapping a trip adds the place named in the host intent to it instead of opening
	 * the trip.
	 */
	private boolean selectMode = false;
	
	boolean makeTripActive=true;
	
	public MyTripsAdapter(Fragment fragment,
			AQuery aq, boolean selectMode,boolean makeTripActive) {
		super();
		mFragment = fragment;
		// The activity is captured once here; the fragment builds a new adapter when its activity
		// changes.
		mActivity = fragment.getActivity();
		this.aq = aq;				
		this.selectMode = selectMode;
		this.makeTripActive = makeTripActive;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		long tripId = 0;

		// With no items, a bare ViewStub is returned in place of a row.
		if (getCount() > 0) {
			RelativeLayout tripView;
			// Reused rows are cast back to RelativeLayout, so convertView must come from this
			// adapter's collection_item layout.
			if (convertView != null) {
				tripView = (RelativeLayout) convertView;
				v = tripView;
			} else {
				tripView = (RelativeLayout) ViewHelper.inflateView(mActivity,
						R.layout.collection_item, parent);
				v = tripView;
			}
			
			// The shared collection_item layout has an expertise label that trip rows always hide.
			TextView tvExpertise = (TextView) tripView.findViewById(R.id.collection_item_expertise);
			if (tvExpertise != null) {
				tvExpertise.setVisibility(View.GONE);
			}

			// Set tripView's properties from the JSONObject
			tripId = updateViewFromJson(position, tripView);

			// Set the click listener
			setOnClickListeners(tripView, tripId);

		} else {
			// No trips. Just set the main view as empty viewstub.
			v = new ViewStub(mActivity);
		}

		return v;
	}

	private void setOnClickListeners(RelativeLayout tripView, final long tripId) {
		// The listener is replaced each time a recycled row is bound, and the final tripId keeps
		// the id of the trip bound at that moment.
		if (selectMode) {
			// Set for adding to place to trip
			tripView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					// Place id and type are read from the host intent at tap time, as put there by
					// MyTripsFragment.newMyTripIntent.
					Intent selectIntent = mActivity.getIntent();
					
						ZalrezaAPI.getInstance().addPlaceToTrip(mActivity,
								Long.toString(tripId), selectIntent.getStringExtra(MyTripsFragment.EXTRA_PLACE_ID),
								selectIntent.getStringExtra(MyTripsFragment.EXTRA_PLACE_TYPE),
								new HandleAddToTrip(tripId));

				}
			});				
		} else {
			// Set for adding trip view
			tripView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The whole accumulated items array goes along with the trip id, and the
					// result returns to the fragment's onActivityResult under TRIP_PLACES_REQUEST.
					Intent intent=Trip2PlacesFragment.newIntent(mActivity, tripId,getItems());
					mFragment.startActivityForResult(intent, GogoGlobals.TRIP_PLACES_REQUEST);
				}
			});				
		}
	}

	/**
	 * Reads name, id, media_url and updated_at from the "trip" object at position and binds them
	 * to the row. It returns the id, or 0 when it cannot be read, for use by the click listener.
	 */
	private long updateViewFromJson(int position, RelativeLayout tripView) {
		long tripId = 0;
		String tripName = "";
		String tripThumb = "";
		String tripDate = null;

		try {
			JSONObject json = JsonUtils.getJSONObject(items
					.getJSONObject(position), "trip");
			if (json != null) {
				tripName = JsonUtils.getJSONString(json, "name", "");
				tripId = JsonUtils.getJSONLong(json, "id");

				tripThumb = JsonUtils.getJSONString(json, "media_url");
				tripDate = JsonUtils.getJSONString(json, "updated_at");
			}
		} catch (JSONException e) {
			// On a JSON error the defaults remain: an empty name, an empty thumb and a null date.
			e.printStackTrace();
		}

		// Set the trip's name
		if (tripName.length() > 0) {
			TextView tvName = (TextView) tripView
			.findViewById(R.id.collection_item_name);

			tvName.setText(tripName);
		} else {
			((TextView) tripView.findViewById(R.id.collection_item_name)).setText("");
		}

		// Set the trip's cover photo
		if ((tripThumb != null) && (tripThumb.length() > 0)) {
			setPlaceThumb(tripView, tripThumb);
		} else {
			ImageView thumb = (ImageView) tripView.findViewById(R.id.collection_item_place_image);
			if (thumb != null) {
				aq.id(thumb).image(R.drawable.empty_photo);
			}
		}

		TextView tvDate = (TextView) tripView
				.findViewById(R.id.collection_item_places_count);
		// The raw updated_at string is passed on and may be null when the field is missing.
		tvDate.setText(GogoDateUtils.returnFuzzyTimeStamp(mActivity,
				tripDate));

		return tripId;
	}

	private void setPlaceThumb(View tripView, String url) {
		ImageView thumb = (ImageView) tripView
				.findViewById(R.id.collection_item_place_image);

		if ((thumb != null) && (url != null)) {
			AQuery q = aq.id(thumb);

			// Unlike the tribe icons, trip covers use both the memory cache and the file cache,
			// with empty_photo as the fallback.
			q.image(url, true, true, 0, R.drawable.empty_photo, null,
					AQuery.FADE_IN_NETWORK);
		}
	}

	@Override
	public void refresh() {
		// Just reset the page number and clear all the items
		page = 1;
		items = null;
		// Invalidated rather than changed, which tells the grid that the old data is gone
		// entirely.
		notifyDataSetInvalidated();
	}

	@Override
	public void processLatestJSON() {
		// Just notify the data that we need to refresh. We don't return anything
		notifyDataSetChanged();
		// Advancing after notifying makes the next load() ask for the following page.
		page++;		
	}

	@Override
	/** Load new set of JSON data. Returns true if there's more data */
	protected boolean load() {
		boolean nextPageLoaded = false;
		
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.type(JSONObject.class);
		
		ZalrezaAPI.getInstance().getAllTripsForCurrentUser(aq, page, DEFAULT_PAGE_SIZE, cb);
		JSONObject latestJSON = cb.getResult(); 
		// A null result shows the no-connection stub on the fragment found by tag and returns
		// false.
		if (latestJSON==null)
		{
			// No response, so show the no connection view on the main thread
			Handler mainHandler = new Handler(mActivity.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					// Assumes the host is a FragmentActivity; the fragment's fields are reached
					// directly because both classes share a package.
					FragmentActivity sfa = (FragmentActivity) mActivity;
					FragmentManager fragmentManager = sfa.getSupportFragmentManager();
					if (fragmentManager!=null)
					{
						MyTripsFragment tripsFragment = (MyTripsFragment) fragmentManager.findFragmentByTag(MyTripsFragment.FRAGMENT_TAG);
						if (tripsFragment != null) {
							if (tripsFragment.gvTrips != null) {
								tripsFragment.gvTrips.setVisibility(View.GONE);
							}
							if (tripsFragment.vsNoConnection != null) {
								tripsFragment.vsNoConnection.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			};
			mainHandler.post(myRunnable);
			nextPageLoaded=false;
		}
		else
		{			
			// Check if there's a results object

			JSONObject jsonResults = ZalrezaAPI.getResult(latestJSON);

			if (jsonResults != null) {
				// results object good! check if trips exist
				JSONArray tripsJA = JsonUtils.getJSONArray(jsonResults, "trips");
				if (tripsJA != null) {
					int count = tripsJA.length();
					final int receivedCount = count;

					if (count != 0) {
						// Remove the default trip
						JSONArray trimmedTrips=new JSONArray();
						count= tripsJA.length();
						JSONObject item = null;
						JSONObject tripObject=null;
						// An entry is kept unless its trip status is exactly "default"; a missing
						// status also keeps it.
						for (int i = 0; i < count; i++) {
														
							item = JsonUtils.getJSONObject(tripsJA, i);
							tripObject= JsonUtils.getJSONObject(item, "trip");							
							String status = JsonUtils.getJSONString(tripObject, "status");
							if ((status==null) || (!status.equals("default"))) {
									// don't add default trips
									trimmedTrips.put(item);
							}
						}
						tripsJA=trimmedTrips;
						count= tripsJA.length();	
						// If every trip on a page was a default trip, nothing is appended and
						// false is returned even for a full page.
						if (count != 0) {
								// trips exist in trips! 
							// append to JSON's local array
							if (this.items == null) {
								// The first non-empty page's array becomes items itself, and later
								// pages are appended to it one element at a time.
								this.items = tripsJA;

							} else {
								for (int i = 0; i < count; i++) {
									try {
										this.items.put(tripsJA.get(i));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

							// Check if there's a next page variable
							nextPageLoaded = (receivedCount >= DEFAULT_PAGE_SIZE);
						}
					}
				}
			}
		}
		return nextPageLoaded;
	}
	
	public JSONArray getItems() {
		return items;
	}
	
	@Override
	public int getCount() {
		// Zero before the first load and after refresh.
		return (items != null) ? items.length() : 0;
	}

	@Override
	public boolean isEmpty() {
		return (getCount() == 0);
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject place = null;
		
		try {
			// A null items array or an out-of-range position gives null instead of throwing.
			place = items.getJSONObject(position);
		} catch (Exception ex) {
			
		}
		
		return place;
	}
	
	/**
	 * Callback for adding a place to a trip in select mode; it keeps the id of the target trip.
	 */
	public class HandleAddToTrip extends AjaxCallback<JSONObject> {
		long mTripId=0;

		public HandleAddToTrip(long lTripId) {
			super();	
			mTripId=lTripId;
		}

		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {

			Resources r = mActivity.getResources();
			// A 500 response goes down the success path, including the broadcast, the default-trip
			// removal and the toast; only the TripManager record requires no error at all.
			if ((status.getError() == null) || (status.getCode() == 500)) {

				GogoDroidApplication.getApp();

				Intent selectIntent = mActivity.getIntent();
				String strPlaceId = selectIntent.getStringExtra(MyTripsFragment.EXTRA_PLACE_ID);
				String strPlaceType = selectIntent.getStringExtra(MyTripsFragment.EXTRA_PLACE_TYPE);
				
				GogoUtils.sendTripBroadcast(
						mActivity , 1,
						strPlaceId, strPlaceType, mTripId);			
				// Change return to my trips to reflect the new one
				if (status.getError() == null) {
					// We succeeded in adding it to (them and) us ;)
					TripManager.getInstance()
							.addPlaceToTrip(Long.toString(mTripId), strPlaceId);
				}

				final String finalPlaceId = strPlaceId;

				// Let's remove from default trip
				ZalrezaAPI.getInstance().removePlaceFromTrip(mActivity,
						null, finalPlaceId,
						new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject object,
									AjaxStatus status) {
								if ((status.getError() == null)
										|| (status.getCode() == 500) || (status.getCode() == 404)) {
									// remove place from local collection to
									// default trip
									TripManager
											.getInstance()
											.removePlaceFromDefaultTrip(
													finalPlaceId, 0);
								}
							}

						});

				FragmentActivity activity = (FragmentActivity) mActivity;
				NudgeHelper.nudgeRatingAfterBookmark(activity,true);
				
				Toast.makeText(mActivity,
						r.getString(R.string.trip_place_success),
						Toast.LENGTH_LONG).show();

				
			} else {

				// Network problems here
				Toast.makeText(mActivity,
						r.getString(R.string.add_place_problems), Toast.LENGTH_LONG).show();
			}

		}
	}
}
