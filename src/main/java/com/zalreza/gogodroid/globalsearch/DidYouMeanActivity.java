/*
 * Shows candidate places from a search response passed in the launching intent and lets the user
 * pick one or skip. Each path starts the add-place screen built by AddPlaceFragment.newIntent with
 * ADDAPLACE_REQUEST. A picked entry with a "reference" value first fetches place details through
 * GoogleAPI and AQuery, and the callback opens the screen with those details. When the add-place
 * screen returns RESULT_OK, its data is passed back to this activity's caller and the activity
 * closes.
 */
package com.zalreza.gogodroid.globalsearch;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.api.GoogleAPI;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.app.GogoActivity;

import org.json.JSONObject;

public class DidYouMeanActivity extends GogoActivity {
	
	private static final int SKIP_BUTTON = 1001;
	private static final int MENU_GROUP = 1000;
	
	public static final String REFERENCE = "reference";
	
	// Search data
	String mSearchTerm = null;
	/**
	 * Location sent to the adapter and to the add-place screen; the adapter measures distances
	 * from it.
	 */
	Location mPhotoLocation = null;
	
	private String mGoogleResponse = null;
	
	// Other Classes
	DidYouMeanAdapter mAdapter = null;

	// Views
	private ListView list = null;

	// AQuery
	AQuery mAQ = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.didyoumean);
		
		// Init Views
		list = (ListView) findViewById(R.id.didyoumean_listview);
		list.setOnItemClickListener(placeClickListener);

		Bundle extras = getIntent().getExtras();
		// Without extras there is no response to list, so the activity closes; mAdapter and mAQ
		// are only created on the other branch.
		if (extras == null) {
			finish();
		} else {
			mSearchTerm = extras.getString("searchTerm");
			mPhotoLocation = (Location)extras.getParcelable("photoLocation");
			mGoogleResponse = extras.getString("googleResponse");
					
			mAdapter = new DidYouMeanAdapter(this, mGoogleResponse, mPhotoLocation);
			list.setAdapter(mAdapter);
			
			// AQuery
			mAQ = new AQuery(this);
		}		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful add-place result closes this screen; on cancel the list stays so the
		// user can choose again.
		if (requestCode == GogoGlobals.ADDAPLACE_REQUEST && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MENU_GROUP, SKIP_BUTTON, 0, R.string.skip).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		// Skip opens the add-place screen with no place data, only the search term and location.
		if (item.getItemId() == SKIP_BUTTON) {	
			
			Intent addPlaceIntent = AddPlaceFragment.newIntent(this, mSearchTerm, mPhotoLocation, null);
			startActivityForResult(addPlaceIntent, GogoGlobals.ADDAPLACE_REQUEST);			
			
		} else {
			bRet = super.onOptionsItemSelected(item);
		}
		
		return bRet;
	}

	private AdapterView.OnItemClickListener placeClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			
			Intent intent = null;
			JSONObject jsonPlace = mAdapter.getItem(position);
			
			String strReference = JsonUtils.getJSONString(jsonPlace, REFERENCE);			
			// Entries with a reference need a details request first; the rest are passed on as
			// their own JSON text, or null if the entry could not be read.
			if (strReference != null) {
				// initiate place detail request
				GoogleAPI.googlePlaceDetails(mAQ, strReference, placeDetailsCallback);
			} else {
				String strGooglePlace = null;
				if (jsonPlace != null) {
					strGooglePlace = jsonPlace.toString();
				}	
				intent = AddPlaceFragment.newIntent(DidYouMeanActivity.this, mSearchTerm, mPhotoLocation, strGooglePlace);
				startActivityForResult(intent, GogoGlobals.ADDAPLACE_REQUEST);
			}
		}
	};
	
	AjaxCallback<JSONObject> placeDetailsCallback = new AjaxCallback<JSONObject>() {
		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			String strGooglePlace = null;
			// A failed request leaves json null, and the add-place screen still opens, with no
			// place data.
			if (json != null) {
				JSONObject jsonPlace = ZalrezaAPI.getResult(json);
				if (jsonPlace != null) {
					strGooglePlace = jsonPlace.toString();
				}				
			}
			Intent intent = AddPlaceFragment.newIntent(DidYouMeanActivity.this, mSearchTerm, mPhotoLocation, strGooglePlace);
			intent.putExtra("searchTerm", mSearchTerm);
			startActivityForResult(intent, GogoGlobals.ADDAPLACE_REQUEST);
		}
	};
}
