/*
 * Lets the user edit a place's street, city, state, zip code and country, then hands the values
 * back to the activity that started it. Starting values arrive as extras under the ARG_ keys and
 * are kept in the m fields. The city is not typed but picked by launching the global search for a
 * result, and the country comes from a spinner of localized country names. Save returns the widget
 * texts under the same keys with RESULT_OK; back or home with edits opens a discard dialog.
 */
package com.zalreza.gogodroid.globalsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class AddPlaceAddressFragment extends GogoFragment {
	
	public static final String ARG_STREET_ADDRESS = "street_address";
	public static final String ARG_CITY = "city";
	public static final String ARG_STATE = "state";
	public static final String ARG_ZIP_CODE = "zip_code";
	public static final String ARG_COUNTRY = "country";
	
	/**
	 * Values the screen opened with; dataChanged compares the widgets against them, and save
	 * overwrites them just before finishing.
	 */
	String mStreetAddress;
	String mCity;
	String mState;
	String mZipCode;
	String mCountry;
	/**
	 * City returned by the search; as the instance is retained it outlives the view, so
	 * onCreateView shows it in preference to the original mCity.
	 */
	String mPickedCity;
	ArrayList<String> mCountryNames = new ArrayList<String>();
	
	EditText etStreetAddress;
	TextView tvCity;
	EditText etState;
	EditText etZipCode;
	Spinner spCountry;
	View vCityWrapper;

	/**
	 * Any argument may be null; onCreate then stores null and the matching widget starts empty.
	 */
	public static Intent newIntent(Context context, String strStreetAddress, String strCity, String strState, String strZipCode, String strCountry) {
		
	      Intent i = new SimpleFragmentActivity.IntentBuilder(context,
	    		  AddPlaceAddressFragment.class).setTitle(R.string.address_no_colon).create();
	      
	      i.putExtra(ARG_STREET_ADDRESS, strStreetAddress);
	      i.putExtra(ARG_CITY, strCity);
	      i.putExtra(ARG_STATE, strState);
	      i.putExtra(ARG_ZIP_CODE, strZipCode);
	      i.putExtra(ARG_COUNTRY, strCountry);
	      
	      return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained, onCreate runs once per fragment rather than per rotation, so
		// the country list below is filled only once.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		if (args != null) {
			mStreetAddress = args.getString(ARG_STREET_ADDRESS);
			mCity = args.getString(ARG_CITY);
			mState = args.getString(ARG_STATE);
			mZipCode= args.getString(ARG_ZIP_CODE);
			mCountry = args.getString(ARG_COUNTRY);
		}
		
		// Names are display names in the saved app locale, sorted case-insensitively, with an
		// empty entry added at index 0 after sorting so a blank country is selectable and stays
		// first.
		String[] isoCountryCodes = Locale.getISOCountries();

		for (String countryCode: isoCountryCodes) {
			Locale locale = new Locale("", countryCode);
			String countryName = locale.getDisplayCountry(LanguageManager.getSavedLocale());
			mCountryNames.add(countryName);
		}
		Collections.sort(mCountryNames, String.CASE_INSENSITIVE_ORDER);
		mCountryNames.add(0, "");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.add_place_address_frag, container, false);
		etStreetAddress = (EditText)rootView.findViewById(R.id.add_place_address_street);
		tvCity = (TextView)rootView.findViewById(R.id.add_place_address_city);
		vCityWrapper = rootView.findViewById(R.id.add_place_address_city_wrapper);
		etState = (EditText)rootView.findViewById(R.id.add_place_address_state);
		etZipCode = (EditText)rootView.findViewById(R.id.add_place_address_zip_code);
		spCountry = (Spinner)rootView.findViewById(R.id.add_place_address_country);
		
		etStreetAddress.setText(mStreetAddress);
		tvCity.setText(mPickedCity != null ? mPickedCity : mCity);
		etState.setText(mState);
		etZipCode.setText(mZipCode);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
		        R.layout.country_spinner_item, mCountryNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCountry.setAdapter(adapter);
		
		// mCountry must equal a display name in that same language; for null or an unmatched value
		// getPosition yields -1.
		int iPosition = adapter.getPosition(mCountry);
		spCountry.setSelection(iPosition);
		
		GogoActivity activity = (GogoActivity)getActivity();
		// The listener is consulted on back and home, and returns true only after it has opened
		// the discard dialog.
		activity.setNavigationListener(backPressedListener);
		
		vCityWrapper.setOnClickListener(cityClickListener);
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		MenuItem info = menu.add(GogoGlobals.MENU_GROUP,GogoGlobals.MENU_SAVE,0, null);

		info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		info.setTitle(R.string.save);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == GogoGlobals.MENU_SAVE) {
				// Null text is saved as an empty string; the country is the selected spinner
				// string, which is the empty entry when none was chosen. The result reuses the
				// ARG_ keys, so the caller reads it the way newIntent wrote it.
				mStreetAddress = (etStreetAddress.getText() != null) ? etStreetAddress.getText().toString() : "";
				mCity = (tvCity.getText() != null) ? tvCity.getText().toString() : "";
				mState = (etState.getText() != null) ? etState.getText().toString() : "";
				mZipCode = (etZipCode.getText() != null) ? etZipCode.getText().toString() : "";
				mCountry = (String)spCountry.getSelectedItem();
				
				Intent data = new Intent();
				data.putExtra(ARG_STREET_ADDRESS, mStreetAddress);
				data.putExtra(ARG_CITY, mCity);
				data.putExtra(ARG_STATE, mState);
				data.putExtra(ARG_ZIP_CODE, mZipCode);
				data.putExtra(ARG_COUNTRY, mCountry);
				Activity context = getActivity();
				context.setResult(Activity.RESULT_OK, data);
				context.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 4032: city picked from the global search
		if (requestCode == GogoGlobals.ADDAPLACE_CITY_REQUEST && resultCode == Activity.RESULT_OK) {
			// mCity keeps the original value, so picking a different city makes dataChanged report
			// a change.
			String strCity = data.getStringExtra(ARG_CITY);
			mPickedCity = strCity;
			tvCity.setText(strCity);
		}
	}
	
	private View.OnClickListener cityClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// search mode 8 selects a city
			Intent i =  GlobalSearchFragment.getSearchIntent(getActivity(), 8, true, null, null);
			// Started through the fragment, so the result is delivered to this fragment's
			// onActivityResult.
			startActivityForResult(i, GogoGlobals.ADDAPLACE_CITY_REQUEST);
		}
	};
	
	private GogoActivity.GogoNavigationListener backPressedListener = new GogoActivity.GogoNavigationListener() {
		@Override
		public boolean onBackPressed() {
			boolean bVerifyCancel = false;
			
			if (dataChanged()) {
				bVerifyCancel = true;
				verifyCancel();
			}
			
			return bVerifyCancel;
		}
		@Override
		public boolean onHomePressed() {
			boolean bVerifyCancel = false;
			
			if (dataChanged()) {
				bVerifyCancel = true;
				verifyCancel();
			}
			
			return bVerifyCancel;
		}
	};
	
	/**
	 * Compares each widget with its original in order, stopping at the first mismatch; false only
	 * when all five match. A null original never equals the widget text, so a screen opened
	 * without, say, a street extra counts as changed even when untouched.
	 */
	boolean dataChanged() {
		boolean bDataChanged = true;
		
		String strStreetAddress = (etStreetAddress.getText() != null) ? etStreetAddress.getText().toString() : "";
		if (strStreetAddress.equals(mStreetAddress)) {
			String strCity = (tvCity.getText() != null) ? tvCity.getText().toString() : "";
			if (strCity.equals(mCity)) {
				String strState = (etState.getText() != null) ? etState.getText().toString() : "";
				if (strState.equals(mState)) {
					String strZipCode =  (etZipCode.getText() != null) ? etZipCode.getText().toString() : "";
					if (strZipCode.equals(mZipCode)) {
						String strCountry = (String)spCountry.getSelectedItem();
						if (strCountry.equals(mCountry)) {
							bDataChanged = false;
						}
					}
				}
			}
		}
		return bDataChanged;
	}
	
	void verifyCancel() {
		Context context = getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(context, R.style.ReviewDialogTheme));
		
		builder.setTitle(context.getString(R.string.go_back_without_saving))
		.setMessage(context.getString(R.string.discard_address_message))
		.setNegativeButton(R.string.no_wait, null)
		.setPositiveButton(R.string.dont_save, new DialogInterface.OnClickListener() {
			// Only this button acts: it finishes without calling setResult, so the caller gets
			// RESULT_CANCELED and no data, while the other button just dismisses the dialog.
			public void onClick(DialogInterface dialog, int id) {
				Activity context = getActivity();
				context.finish();
			}
		}).show();
	}
}
