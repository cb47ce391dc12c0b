/*
 * Keeps one shared, in-memory copy of the signed-in user's default trip and recent trips, fetched
 * from the list-screen API response and then edited locally. The default trip is held three ways:
 * a sorted id list for binary-search lookups, an insertion-ordered id list for display by index,
 * and an id-to-place map for the place JSON. Every change to the default trip ends in a delayed
 * broadcast of the "default_trip_update" intent, so screens can refresh. Logging out clears this
 * state through preloadData and resetData. Recent-trip edits only change the cached
 * "places_count".
 */
package com.zalreza.gogodroid.managers;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.app.GogoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripManager extends GogoManager
{
	static final String TAG = "TripManager";
	
	// Default Trip List
	private List<String> mDefaultPlaceIds = null;
	/**
	 * Has the same ids as the sorted list but in display order: server order on load, with ids
	 * added later put at the front.
	 */
	private List<String> mUnsortedDefaultPlaceIds = null;
	private HashMap<String, JSONObject> mDefaultTripPlaces = new HashMap<String, JSONObject>();
	/**
	 * Each element wraps its trip object under a "trip" key; null until a load succeeds.
	 */
	private JSONArray mRecentTrips = null;
	
	/**
	 * Loading starts in the constructor, so the first getInstance call already sends the request
	 * if a user is signed in.
	 */
	TripManager()
	{
		loadData();
	}
	
	/**
	 * The JVM initialises this holder class once, on first access, so getInstance always returns
	 * one instance created on first use.
	 */
	private static class LazyHolder
	{
        static final TripManager INSTANCE = new TripManager();
    }
	
	public static TripManager getInstance()
	{
		return LazyHolder.INSTANCE;
	}
	
	// Clears the data when no user is logged in, otherwise loads it
	@Override
	public void preloadData()
	{
		if (ProfileManager.isLoggedIn() == false ) 
		{
			resetData();
		}
		else
		{
			super.preloadData();
		}
	}
	
	public void resetData()
	{
		// Also clears the inherited load flags, so a later load starts from the not-loaded state.
		dataLoaded = false;
		hadError = false;
		mDefaultPlaceIds = null;
		mUnsortedDefaultPlaceIds = null;
		mDefaultTripPlaces = new HashMap<String, JSONObject>();
		mRecentTrips = null;
	}
	
	@Override
	protected void loadData()
	{
		// When no one is signed in, nothing is fetched and the fields keep whatever they held.
		if (ProfileManager.isLoggedIn())
		{
			// The collections are replaced before the request goes out, so readers see an empty
			// default trip until the callback fills it.
			mDefaultPlaceIds = new ArrayList<String>();
			mUnsortedDefaultPlaceIds = new ArrayList<String>();
			mDefaultTripPlaces = new HashMap<String, JSONObject>();
	
			// Get the default list data
			ZalrezaAPI.getInstance().getListScreen(GogoDroidApplication.getApp(), new AjaxCallback<JSONObject>()
			{
				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) 
				{
					if ( status.getCode() == 200 )
					{
						JSONObject jsonResult = ZalrezaAPI.getResult(object);
						
						JSONArray jaDefaultPlaces = JsonUtils.getJSONArray(jsonResult, "default_list");
						if (jaDefaultPlaces != null)
						{
							int iNumPlaces = jaDefaultPlaces.length();
							for (int i = 0; i < iNumPlaces; i++)
							{
								JSONObject jsonPlace = JsonUtils.getJSONObject(jaDefaultPlaces, i);
								if (jsonPlace != null)
								{
									String strPlaceId = JsonUtils.getJSONString(jsonPlace, "id");
									if ( Collections.binarySearch(mDefaultPlaceIds, strPlaceId, null) < 0) 
									{
										mDefaultPlaceIds.add(strPlaceId);
										mUnsortedDefaultPlaceIds.add(strPlaceId);
										mDefaultTripPlaces.put(strPlaceId, jsonPlace);
										Collections.sort(mDefaultPlaceIds);
									}
								}
							}
						}	
						// Now that we are done with the default list, go ahead and pull out the recent trips.
						mRecentTrips = JsonUtils.getJSONArray(jsonResult, "recent_lists");

						// Listeners are told only after both the default list and recent trips are
						// stored, and the broadcast itself fires after the default 1000 ms delay.
						TripManager.this.broadcastDefaultTripUpdate();
						TripManager.this.dataLoaded();
					}
					else
					{
						Log.e(TAG, "Couldn't download default list information");
						TripManager.this.errorLoading();
					}
				}
			});
		}
	}

	/**
	 * Add a place to the default user trip
	 */
	public void addPlaceToDefaultTrip(String strTripPlaceId, JSONObject jsonPlace)
	{
		// Ids already in the trip are ignored, with no broadcast. A new id goes to index 0 of the
		// display list, so the newest place shows first.
		if (Collections.binarySearch(mDefaultPlaceIds, strTripPlaceId, null) < 0)
		{
			mDefaultPlaceIds.add(strTripPlaceId);
			Collections.sort(mDefaultPlaceIds);
			
			mUnsortedDefaultPlaceIds.add(0, strTripPlaceId);
			
			mDefaultTripPlaces.put(strTripPlaceId, jsonPlace);
			
			broadcastDefaultTripUpdate();
		}
	}
	
	public void removePlaceFromDefaultTrip(String strTripPlaceId)
	{
		// Uses the same 1000 ms delay as the default broadcast.
		removePlaceFromDefaultTrip(strTripPlaceId, 1000);
	}
	
	public void removePlaceFromDefaultTrip(String strTripPlaceId, int iDelayTime)
	{
		if (Collections.binarySearch(mDefaultPlaceIds, strTripPlaceId, null) >= 0)
		{
			mDefaultPlaceIds.remove(strTripPlaceId);
			Collections.sort(mDefaultPlaceIds);
			
			mUnsortedDefaultPlaceIds.remove(strTripPlaceId);			
			
			mDefaultTripPlaces.remove(strTripPlaceId);
			
			// The caller picks the delay, so a screen can hold off its refresh while its own
			// removal animation runs.
			broadcastDefaultTripUpdate(iDelayTime);
		}	
	}
	
	public void broadcastDefaultTripUpdate()
	{
		broadcastDefaultTripUpdate(1000);
	}
	
	// Broadcasts the default trip update intent after the given delay in milliseconds
	public void broadcastDefaultTripUpdate(int iDelayTime)
	{
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one, and the broadcast is sent on that thread. The intent carries no extras, so
		// receivers must read the new state back from this manager.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				GogoDroidApplication app = GogoDroidApplication.getApp();
				Intent intentTrip = new Intent("com.zalreza.gogodroid.default_trip_update");
				app.sendBroadcast(intentTrip);
			}
		}, iDelayTime);
	}
	
	public boolean isPartOfDefaultTrip(String strPlaceId)
	{
		boolean bReturn = false;
		
		// Returns false when signed out, before a load has created the list, or for a null id.
		if(ProfileManager.isLoggedIn() && (mDefaultPlaceIds != null) && (strPlaceId != null))
		{
			if ( Collections.binarySearch(mDefaultPlaceIds, strPlaceId, null) >= 0) 
			{
				bReturn = true;
			}
			else
			{
				bReturn = false;
			}
		}
		
		return bReturn;
	}
	
	public int getNumDefaultPlaces()
	{
		int iNumPlaces = 0;
				
		if (mDefaultPlaceIds != null)
		{
			iNumPlaces = mDefaultPlaceIds.size();
		}
		
		return iNumPlaces;
	}
	
	public JSONObject getDefaultPlaceInfo(int iIndex)
	{
		JSONObject jsonPlace = null;
		
		// Indexes the display-order list, so index 0 is the newest added place; an index past the
		// end gives null.
		if ( (mUnsortedDefaultPlaceIds != null) && (iIndex < mUnsortedDefaultPlaceIds.size()) )
		{
			String strPlaceId = mUnsortedDefaultPlaceIds.get(iIndex);
			jsonPlace = mDefaultTripPlaces.get(strPlaceId);
		}
		
		return jsonPlace;
	}
	
	public int getNumRecentTrips()
	{
		int iNumTrips = 0;
				
		if (mRecentTrips != null)
		{
			iNumTrips = mRecentTrips.length();
		}
		
		return iNumTrips;
	}
	
	public JSONObject getRecentTrip(int iIndex)
	{
		JSONObject jsonTrip = null;
		
		if ( (mRecentTrips != null) && (iIndex < mRecentTrips.length()) )
		{
			JSONObject jsonTripTrip = JsonUtils.getJSONObject(mRecentTrips, iIndex);
			
			if (jsonTripTrip != null)
			{
				// Callers get the inner trip object, not the wrapper element.
				jsonTrip = JsonUtils.getJSONObject(jsonTripTrip, "trip");
			}
		}
		
		return jsonTrip;
	}

	// Goes through the recent trips linearly to find the trip with the given id
	public JSONObject getRecentTrip(String strTripId)
	{
		JSONObject jsonTrip = null;

		if ( mRecentTrips != null )
		{
			// A linear scan that stops at the first trip whose "id" equals strTripId; null if none
			// match.
			int iNumTrips = mRecentTrips.length();
			for (int i = 0; i < iNumTrips; i++)
			{
				JSONObject jsonTripTrip = JsonUtils.getJSONObject(mRecentTrips, i);

				if (jsonTripTrip != null)
				{
					JSONObject jsonThisTrip = JsonUtils.getJSONObject(jsonTripTrip, "trip");
					String strThisTripId = JsonUtils.getJSONString(jsonThisTrip, "id");

					if ( (strThisTripId != null) && (strThisTripId.equals(strTripId)) )
					{
						jsonTrip = jsonThisTrip;
						break;
					}
				}
			}
		}

		return jsonTrip;
	}
	
	public void addPlaceToTrip(String strTripId, String strPlaceId)
	{
		// Find the appropriate trip in the list and increase the number places
		JSONObject jsonTrip = getRecentTrip(strTripId);
		if (jsonTrip != null)
		{
			// The JSON object inside mRecentTrips is changed in place, so later getRecentTrip
			// calls see the new count. No request is sent from here.
			int iPlacesCount = JsonUtils.getJSONInt(jsonTrip, "places_count");
			iPlacesCount++;
			JsonUtils.putJSONInt(jsonTrip, "places_count", iPlacesCount);
		}
	}
	
	public void removePlaceFromTrip(String strTripId, String strPlaceId)
	{
		// Find the appropriate trip in the list and decrease the number places
		JSONObject jsonTrip = getRecentTrip(strTripId);
		if (jsonTrip != null)
		{
			int iPlacesCount = JsonUtils.getJSONInt(jsonTrip, "places_count");
			// The count never goes below zero: at 0 it is left alone.
			if (iPlacesCount > 0)
			{
				iPlacesCount--;
				JsonUtils.putJSONInt(jsonTrip, "places_count", iPlacesCount);
			}
		}
	}

}
