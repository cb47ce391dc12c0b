/*
 * Hosts the trips grid, either as a plain list of the user's trips or in select mode, where the
 * host intent carries a place to add to the chosen trip. onCreate reads the intent extras and
 * builds the query helper and endless adapter. onCreateView rebuilds both when the activity has
 * changed, then displayGrid chooses between the grid and the no-connection stub and attaches the
 * adapter. Refresh comes from the menu or from the update-trip-list broadcast registered in
 * onAttach; it replaces the adapter so loading restarts from page one. Results from the
 * trip-properties and trip-places screens can close this screen.
 */
package com.zalreza.gogodroid.trips;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.network.NetworkConnectivity;

public class MyTripsFragment extends GogoFragment {
	/**
	 * MyTripsAdapter finds this fragment by this tag when it has to show the no-connection stub,
	 * so the fragment must be added under it.
	 */
	public static final String FRAGMENT_TAG = "MYTRIPS";
	
	/**
	 * MENU_GROUP and ADD_ITEM share 1000, which is harmless because group ids and item ids are
	 * separate namespaces.
	 */
	public static final int MENU_GROUP = 1000;
	public static final int ADD_ITEM = 1000;
	public static final int REFRESH_ITEM = 1001;
	
	private static final String TAG = "MyTripsFragment";
	private static final String EXTRA_SELECT_MODE = "selectMode";
	private static final String EXTRA_MAKE_ACTIVE = "makeTripActive";
	/**
	 * Package-visible so that MyTripsAdapter can read the place from the host intent.
	 */
	static final String EXTRA_PLACE_ID = "placeId";
	static final String EXTRA_PLACE_TYPE = "placeType";
	private static final String EXTRA_PLACE_TRAVEL_UNIT = "placeTravelUnit";

	protected boolean isSelectedMode=false;
	protected boolean bMakeTripActive = true;
	
	private String mPlaceId = null;
	private String mPlaceType = null;
	private String mPlaceTravelUnit = null;
	
	/**
	 * gvTrips and vsNoConnection are protected so that MyTripsAdapter, in the same package, can
	 * toggle them when a load fails.
	 */
	protected GridView gvTrips = null;
	private RelativeLayout lvTripsEmpty = null;
	protected ViewStub vsNoConnection = null;
	
	
	
	private AQuery aq = null;
	private MyTripsEndlessAdapter mtaAdapter = null;
	
	/** Broadcast receiver to update the trip list */
	private UpdateTripsBroadcastReceiver broadcastReceiver = null;

	/**
	 * Builds the select-mode intent: the screen opens with a place attached, and tapping a trip
	 * adds the place to it.
	 */
	public static Intent newMyTripIntent(Context context, String placeId,
			String placeType, String travelUnit,boolean makeActive) {
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context,
				MyTripsFragment.class).setTitle(R.string.my_trips).create();
		intent.putExtra(EXTRA_SELECT_MODE, true);
		intent.putExtra(EXTRA_PLACE_ID, placeId);
		intent.putExtra(EXTRA_PLACE_TYPE, placeType);
		intent.putExtra(EXTRA_PLACE_TRAVEL_UNIT, travelUnit);
		intent.putExtra(EXTRA_MAKE_ACTIVE, makeActive);
		return intent;
	}

	/**
	 * No extras are set, so select mode defaults to false and make-active defaults to true.
	 */
	public static Intent newIntent(Context context) {
		return new SimpleFragmentActivity.IntentBuilder(context,
				MyTripsFragment.class).setTitle(R.string.trips).create();
	}

	/**
	 * The arguments bundle is empty; all configuration comes from the host activity's intent, read
	 * in onCreate.
	 */
	public static MyTripsFragment newInstance() {
		Bundle args = new Bundle();

		MyTripsFragment f = new MyTripsFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The instance is retained. After a configuration change onCreateView builds a new
		// query helper and adapter on the new activity, then displayGrid attaches it.
		setRetainInstance(true);

		Activity activity = getActivity();
		Intent intent = activity.getIntent();
		mPlaceId = intent.getStringExtra(EXTRA_PLACE_ID);
		mPlaceType = intent.getStringExtra(EXTRA_PLACE_TYPE);
		mPlaceTravelUnit = intent.getStringExtra(EXTRA_PLACE_TRAVEL_UNIT);
		bMakeTripActive = intent.getBooleanExtra(EXTRA_MAKE_ACTIVE, true);
		
		isSelectedMode = intent.getBooleanExtra(EXTRA_SELECT_MODE, false);

		// Also initialize for refresh
		aq = new AQuery(activity);
		mtaAdapter = createAdapter(aq);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.trips, container, false);
		
		gvTrips = (GridView) rootView.findViewById(R.id.trips_grid);
		lvTripsEmpty = (RelativeLayout) rootView
				.findViewById(R.id.my_trips_empty_wrapper);
		vsNoConnection = (ViewStub) rootView.findViewById(R.id.trips_no_connection);

		Button bCreateTrip = (Button) rootView
				.findViewById(R.id.empty_trips_button);
		bCreateTrip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				createTrip();
			}
		});
		// Initialize and display the grid
		if (aq.getContext() != getActivity()) {
			aq = new AQuery(getActivity());
			mtaAdapter = createAdapter(aq);
		}

		displayGrid();

		return rootView;
	}

	@Override
	protected void onNewScreenView() {
		MixPanelHelper.sendScreenView("my trips", null, false, null, null, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		MenuItem refresh = menu.add(MENU_GROUP, REFRESH_ITEM,
				Menu.NONE, null);
		refresh.setIcon(R.drawable.refresh_ic);
		refresh.setTitle(R.string.refresh);
		refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Add "Create trip"
		MenuItem plusItem = menu.add(MENU_GROUP, ADD_ITEM,
				Menu.NONE, null);
		plusItem.setIcon(R.drawable.topic_plus_ic_pressed);
		plusItem.setTitle(R.string.create_trip_menu_item);
		plusItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bProcessed = true;
		
		int id = item.getItemId();

		// The refresh and add items are handled here and reported as consumed; any other id goes
		// to the superclass.
		if (id == ADD_ITEM) {
			createTrip();
		}
		else if (id == REFRESH_ITEM) {
			refresh();
		}
		else {
			bProcessed = super.onOptionsItemSelected(item);
		}
		
		return bProcessed;
	}	

	@Override
	public void onAttach(Context context) {
		// Registered on the context at attach time and removed from the activity at detach time;
		// any broadcast with this action rebuilds the adapter.
		IntentFilter intentFilter = new IntentFilter(
				"com.zalreza.gogodroid.trips.updatetriplist");

		broadcastReceiver = new UpdateTripsBroadcastReceiver();

		context.registerReceiver(broadcastReceiver, intentFilter);

		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		if (broadcastReceiver != null) {
			Activity activity = getActivity();

			try {
				// A failure is only logged, and the field is cleared only when unregistering
				// succeeds.
				activity.unregisterReceiver(broadcastReceiver);

				broadcastReceiver = null;
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());
			}
		}

		super.onDetach();
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A TRIP_UPDATED result from the properties screen closes the activity only in select
		// mode; in normal mode the list stays open.
		if (requestCode==GogoGlobals.TRIP_PROPERTIES_REQUEST) {
				if (resultCode==GogoGlobals.TRIP_UPDATED) {
					if (isSelectedMode) {
						getActivity().finish();
					}
				}
					
		}
		else
		if (requestCode == GogoGlobals.TRIP_PLACES_REQUEST) {
			// TRIP_ADD_PLACE presses back and then broadcasts launch_getaway with the region_id
			// from the result, so data must be non-null for this result.
			if (resultCode == GogoGlobals.TRIP_ADD_PLACE) {
					// Finish this activity
				getActivity().onBackPressed();
				
				Intent intentRegionUpdate = new Intent("com.zalreza.gogodroid.launch_getaway");
				
				intentRegionUpdate.putExtra("region_id", data.getStringExtra("region_id"));
				
				getContext().sendBroadcast(intentRegionUpdate);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	void createTrip() {
		Intent intent = TripPropertiesActivity.newIntent(getActivity(), mPlaceId,
				mPlaceType, mPlaceTravelUnit, isSelectedMode,true,bMakeTripActive);

		// Started from the fragment so that the result arrives in this fragment's
		// onActivityResult.
		startActivityForResult(intent, GogoGlobals.TRIP_PROPERTIES_REQUEST);
	}
	
	/**
	 * A new adapter starts a fresh MyTripsAdapter at page 1 with no items, discarding everything
	 * loaded before.
	 */
	void refresh() {
		mtaAdapter = createAdapter(aq);
		gvTrips.setAdapter(mtaAdapter);
	}

	/**
	 * The empty view is set only when connected, so offline the empty layout stays hidden and only
	 * the no-connection stub shows; the adapter is attached in both cases.
	 */
	private void displayGrid() {
		if (NetworkConnectivity.isConnected(getActivity())) {
			gvTrips.setVisibility(View.VISIBLE);
			vsNoConnection.setVisibility(View.GONE);
		} else {
			gvTrips.setVisibility(View.GONE);
			lvTripsEmpty.setVisibility(View.GONE);
			vsNoConnection.setVisibility(View.VISIBLE);
		}

		gvTrips.setAdapter(mtaAdapter);
		if (NetworkConnectivity.isConnected(getActivity()))
			gvTrips.setEmptyView(lvTripsEmpty);
	}

	protected MyTripsEndlessAdapter createAdapter(AQuery aq) {
		// This fragment is passed so that trip taps can start the places screen for a result on
		// it.
		return new MyTripsEndlessAdapter(this, aq, isSelectedMode,bMakeTripActive);
	}	
	
	/**
	 * Broadcast receiver so we can tell to update the trip list on creation or
	 * when change occurs.
	 */
	class UpdateTripsBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Receivers registered without a handler run on the main thread, so replacing the
			// grid's adapter here is allowed.
			refresh();
		}
	}
}
