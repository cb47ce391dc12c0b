/*
 * Screen for creating a new trip or editing an existing one: its name, a destination picked from
 * city search suggestions, start and end dates, and its editors. onCreate reads the intent extras
 * to choose the mode, then fills the fields from the trip's JSON (edit) or from a destination
 * search or fixed default place (create). The done action runs isValid, then calls updateTrip or
 * createTrip. After creating a trip in select mode, it adds the given place to the new trip and
 * then removes it from the default trip. The network callbacks, the date listener and
 * onActivityResult all write the shared fields selectedPlace, startDate, endDate, editors and
 * owner, and onSaveInstanceState carries most of them across recreation.
 */
package com.zalreza.gogodroid.trips;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.gogodroid.models.UserModel;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ViewHelper;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.RoundedImageView;
import com.zalreza.utilities.ui.SimpleTextWatcher;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripPropertiesActivity extends GogoActivity
{
	/**
	 * Number of editor avatar slots inflated by displayEditorsThumbs; editors beyond this count
	 * are shown only as a "+ n" label.
	 */
	private static final int MAX_EDITORS_DISPLAY = 3;

	/**
	 * Boolean extra choosing create mode (true) or edit mode (false, the default when absent).
	 */
	private static final String EXTRA_CREATE_TRIP = "createTrip";

    /**
     * JSON of the trip being edited, or null in create mode. Its being non-null is what sends done
     * to updateTrip and sets the update title and delete button. A JSONException while parsing it
     * leaves it null, so the screen then behaves as create.
     */
    JSONObject                  tripProperties = null;

    /**
     * Null until a date is picked or parsed; normalizeDate turns null into an empty string for the
     * API.
     */
    protected GregorianCalendar startDate = null;

    protected GregorianCalendar endDate = null;

    /**
     * Parallel to items: entry i here is the "long_name" of items entry i, so a clicked suggestion
     * position picks the matching place JSON.
     */
    protected List<String>      suggest = new ArrayList<String>();

    protected List<JSONObject>  items = new ArrayList<JSONObject>();

    /**
     * Replaced with a new adapter on every search response rather than updated in place.
     */
    protected ArrayAdapter<String>     aAdapter = null;

    /**
     * Place whose "id" and "type" are sent on done; isValid also requires its "name" or
     * "long_name" to match the destination field text.
     */
    protected JSONObject        selectedPlace = null;
    
    /**
     * Place added to the newly created trip when select mode is on, and afterwards removed from
     * the default trip.
     */
    String mPlaceId = null;
    
    String mPlaceType = null;
    
    /**
     * When true and creation returns a trip id, the done flow adds mPlaceId to the new trip
     * instead of finishing right away.
     */
    boolean mSelectMode = false;
    
    /**
     * Read from the intent extra, defaulting to true.
     */
    boolean mMakeTripActive = true;

    private static final String EXTRA_PLACE_ID = "placeId";
	private static final String EXTRA_PLACE_TYPE = "placeType";
	private static final String EXTRA_PLACE_TRAVEL_UNIT = "placeTravelUnit";
	private static final String EXTRA_SELECT_MODE = "selectMode";
	private static final String EXTRA_MAKE_ACTIVE = "makeTripActive";
	/**
	 * Search text used to prefill the destination in create mode; when null a fixed default place
	 * is used instead.
	 */
	private String mPlaceTravelUnit = null;

    /**
     * Created in onCreate before any request; serves every API call and avatar image load on this
     * screen.
     */
    AQuery aq = null;
    
    /**
     * Editors sent as an id string on done: empty in create mode, taken from the intent in edit
     * mode, and replaced by the editors screen's result.
     */
    ArrayList<UserModel> editors = null;
    private UserModel owner = null;

    // Trip creation or editing
	private boolean createTrip = false;

	/**
	 * Fires after the edit is applied, so each search uses the current text. Every change starts
	 * a new request.
	 */
	TextWatcher locationTextWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Captured as final so the async callback can compare it with the field's text when
			// the response arrives.
			final String input = s.toString();

			// A search request is made for every text change, so several responses can be pending
			// at once and may return in any order.
			ZalrezaAPI.getInstance().searchForCity(aq, input,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {

							// Both lists are cleared and refilled together to keep their indices
							// aligned. A response for text no longer in the field is ignored.
							if (!input.equals(locationTextView.getText().toString()))
								return;
							suggest.clear();
							items.clear();

							// A null result array is treated as empty by the loop condition,
							// leaving both lists cleared.
							JSONArray results = ZalrezaAPI.getResults(object);
							for ( int i = 0; results != null && i < results.length(); i++ ) {
								JSONObject obj = JsonUtils
										.getJSONObject(results, i);
								if ( obj != null ) {
									// Suggested data
									String suggestKey = JsonUtils.getJSONString(
											obj, "long_name");
									// Results without a "long_name" are dropped from both lists
									// together, so suggestion positions still line up with items.
									if ( suggestKey != null ) {
										suggest.add(suggestKey);
										items.add(obj);
									}
								}
							}

							// The adapter wraps the suggest list itself, so later clears of that
							// list also empty what the dropdown shows.
							aAdapter = new ArrayAdapter<String>(
									getApplicationContext(),
									R.layout.city_search_small_rowlayout,
									R.id.city_search_rowlayout_place_name,
									suggest);
							locationTextView.setAdapter(aAdapter);
							aAdapter.notifyDataSetChanged();

						}
					});
		}
	};

	AutoCompleteTextView locationTextView;

	EditText tripNameTextView;
	
	Button startDateButton;
	Button endDateButton;

	TextView startDateTextView;
	TextView endDateTextView;
	private Button deleteTripButton;
	Button createTripClear;
	
	/**
	 * Builds the intent with the place, mode and activation extras. Edit mode also reads
	 * "trip_properties", "editors" and "owner" extras, which this builder does not set, so callers
	 * editing a trip must add them.
	 */
	public static Intent newIntent(Context context, 
			String placeId, String placeType, String placeTravelUnit, boolean selectMode, boolean createTrip, boolean makeTripActive) {
		
		Intent tripPropertiesIntent = new Intent(context, TripPropertiesActivity.class);
		tripPropertiesIntent.putExtra(EXTRA_PLACE_ID, placeId);
		tripPropertiesIntent.putExtra(EXTRA_PLACE_TYPE, placeType);
		tripPropertiesIntent.putExtra(EXTRA_PLACE_TRAVEL_UNIT, placeTravelUnit);
		tripPropertiesIntent.putExtra(EXTRA_SELECT_MODE, selectMode);
		tripPropertiesIntent.putExtra(EXTRA_CREATE_TRIP, createTrip);
		tripPropertiesIntent.putExtra(EXTRA_MAKE_ACTIVE, makeTripActive);
		return tripPropertiesIntent;
	}
	
    /**
     * Views are looked up first because both the restore step and the mode setup write to them.
     * Text is set before the location watcher is attached, so the prefilled text does not start a
     * search.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.create_trip);
        
        locationTextView = (AutoCompleteTextView) findViewById(R.id.create_trip_location);
    	tripNameTextView = (EditText) findViewById(R.id.create_trip_name);
    	startDateButton = (Button) findViewById(R.id.create_trip_start_date_button);
    	endDateButton = (Button)findViewById(R.id.create_trip_end_date_button);
    	startDateTextView = (TextView) findViewById(R.id.create_trip_start_date_textview);
    	endDateTextView = (TextView) findViewById(R.id.create_trip_end_date_textview);
    	deleteTripButton = (Button)findViewById(R.id.create_trip_delete_trip_btn);
        createTripClear = (Button)findViewById(R.id.create_trip_clear);
    	
        // Current regular user
        UserModel currentUser = UserModel.parseRawUser(mApp.userInfo);

        //restore
        if(savedInstanceState!=null)
        {
        	// The saved owner is restored into the owner field. The current user stays the one
        	// parsed from application state.
        	owner = savedInstanceState.getParcelable("owner");
            // Dates come back as the saved calendar objects, and their display strings are
            // restored separately because the text views are set directly.
            startDate = (GregorianCalendar) savedInstanceState.getSerializable("startDate");
            endDate = (GregorianCalendar) savedInstanceState.getSerializable("endDate");
            startDateTextView.setText(savedInstanceState.getString("startDateString"));
            endDateTextView.setText(savedInstanceState.getString("endDateString"));
            // A null place is saved as an empty string, and parsing that throws JSONException, so
            // selectedPlace stays null. Both modes may then overwrite it below.
            String place = savedInstanceState.getString("selectedPlace");
            try {
				selectedPlace = new JSONObject(place);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        // Must exist before the done callbacks, prefillDestination and displayEditorsThumbs use
        // it.
        aq = new AQuery(this);

        Intent mIntent = getIntent();
        
    	// A missing extra means edit mode.
    	createTrip = mIntent.getBooleanExtra(EXTRA_CREATE_TRIP, false);
        mPlaceId = mIntent.getStringExtra(EXTRA_PLACE_ID);
        mPlaceType = mIntent.getStringExtra(EXTRA_PLACE_TYPE);
        mPlaceTravelUnit = mIntent.getStringExtra(EXTRA_PLACE_TRAVEL_UNIT);
        mSelectMode = mIntent.getBooleanExtra(EXTRA_SELECT_MODE, false);
        mMakeTripActive = mIntent.getBooleanExtra(EXTRA_MAKE_ACTIVE, true);
                
        if (!createTrip) {
	        try {
	        	// The trip arrives as a JSON string extra; any JSONException inside this block is
	        	// swallowed.
	        	tripProperties = new JSONObject(mIntent.getStringExtra(
	        			"trip_properties"));
	        	editors = mIntent.getParcelableArrayListExtra("editors");
	        	if (mIntent.hasExtra("owner")) {
	        		owner = (UserModel) mIntent.getParcelableExtra("owner");
		            // Only the owner sees the delete button; it is hidden when the owner's id
		            // differs from the current user's.
		            if (!owner.id.equals(currentUser.id))
		            	findViewById(R.id.create_trip_delete_trip_btn).setVisibility(View.GONE);
	        	}

	        	// Invalidate active trip id if it is not this trip
	        	String strTripId = JsonUtils.getJSONString(tripProperties, "id");
	        	// A trip without an "id" counts as id 0.
	        	long lTripId = 0;
	        	if (strTripId != null)
	        		lTripId = Long.parseLong(strTripId);
	        	
	        	// The app's active trip id is kept only if it names this trip; otherwise it is
	        	// reset to 0.
	        	if (lTripId != mApp.mActiveTripId)
	        		mApp.mActiveTripId = 0;
	        	
	        } catch (JSONException e) {
	        	
	        }
	
	        // Keep the keyboard hidden on start
	        this.getWindow().setSoftInputMode(
	                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
        	// A new trip starts with no editors and the current user as owner, whose display name
        	// is rewritten through the owner_tag string.
        	editors = new ArrayList<UserModel>();
        	owner = currentUser;
            if (owner != null)
            	owner.displayName = getString(R.string.owner_tag, owner.displayName);

        	// Create mode always clears the active trip id.
        	mApp.mActiveTripId = 0;
        }
        
        
        GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {
			
			@Override
			public void onDone(final View v) {
				// Disabled up front so a second tap cannot submit twice while validation or the
				// request is running; each failure path enables it again.
				v.setEnabled(false);
				if(!TripPropertiesActivity.this.isValid())
				{
					v.setEnabled(true);
					return;
				}

				// Editors are converted once here and sent by both update and create.
				String editorIds = UserModel.getUserIdsAsString(editors);

				// Edit mode updates the existing trip by its "id"; otherwise a new trip is
				// created.
				if ( tripProperties != null ) {
					ZalrezaAPI
							.getInstance()
							.updateTrip(
									aq,
									JsonUtils.getJSONString(tripProperties,
											"id"),
									tripNameTextView.getText().toString(),

									TripPropertiesActivity.this
											.normalizeDate(startDate),
									TripPropertiesActivity.this
											.normalizeDate(endDate),

									JsonUtils.getJSONString(selectedPlace,
											"id"),
									JsonUtils.getJSONString(selectedPlace,
											"type"),
									editorIds,
									new AjaxCallback<JSONObject>() {
										@Override
										public void callback(String url,
												JSONObject object,
												AjaxStatus status) {
											// Update finishes with result 6001 once the request
											// succeeds.
											super.callback(url, object,
													status);
											// Any HTTP code other than 200 keeps the screen open
											// with an error toast and a usable done button.
											if (status.getCode() != 200) {
												Toast.makeText(getApplicationContext(), getString(R.string.trip_edit_problems), Toast.LENGTH_LONG).show();
												v.setEnabled(true);
												return;
											}
	
											TripPropertiesActivity.this
													.setResult(GogoGlobals.TRIP_UPDATED);
											TripPropertiesActivity.this
													.finish();
											v.setEnabled(true);
										}
									});
				} else {
					// The analytics event is sent before the create request, so it fires even if
					// creation then fails.
					String strRegionId = JsonUtils.getJSONString(selectedPlace, "id");
					String strRegionName = JsonUtils.getJSONString(selectedPlace, "name");
					MixPanelHelper.sendTripCreatedEvent(strRegionId, strRegionName, startDate, endDate);
	                
					ZalrezaAPI
							.getInstance()
							.createTrip(
									aq,
									ViewHelper.getTextFromWidget(tripNameTextView),
	
									TripPropertiesActivity.this
											.normalizeDate(startDate),
									TripPropertiesActivity.this
											.normalizeDate(endDate),
	
									JsonUtils.getJSONString(selectedPlace,
											"id"),
									JsonUtils.getJSONString(selectedPlace,
											"type"),
									editorIds,
		 							new AjaxCallback<JSONObject>() {
										@Override
										public void callback(String url,
												JSONObject object,
												AjaxStatus status) {
											super.callback(url, object,
													status);
	
                                            // The trip list refresh broadcast is sent whatever the
                                            // response status was.
                                            Intent intentTripList = new Intent("com.zalreza.gogodroid.trips.updatetriplist");
                                            sendBroadcast(intentTripList);

											String strTripId = null;
	                                        // The new trip's id is read from the response's result
	                                        // object; it stays null if that object or its "id" is
	                                        // missing.
	                                        JSONObject jsonResult = ZalrezaAPI.getResult(object);
	                                        if(jsonResult != null)
	                                        	strTripId = JsonUtils.getJSONString(jsonResult, "id");

	                                        if(mSelectMode && strTripId != null) {
		                                		// The callback subclass runs AddPlaceAjaxCallback's
		                                		// handling first (toast, result, TripManager
		                                		// update), and only then decides whether to remove
		                                		// the place from the default trip.
		                                		ZalrezaAPI.getInstance().addPlaceToTrip(
		                                				TripPropertiesActivity.this, strTripId, mPlaceId, mPlaceType, new AddPlaceAjaxCallback(strTripId) {
		                                			@Override
		                                			public void callback(String url, JSONObject object, AjaxStatus status) {
		                                				super.callback(url, object, status);
		                                				// The place leaves the default trip only once it was added to the new trip.
		                                				if(status.getCode() != 200 && status.getCode() != 500)
		                                					return;

                                        		// Delete from Default Trip
												ZalrezaAPI.getInstance().removePlaceFromTrip(
														TripPropertiesActivity.this, null, mPlaceId, new AjaxCallback<JSONObject>() {
													@Override
													public void callback(
															String url,
															JSONObject object,
															AjaxStatus status) {
														// A removal with no error, or one answered with 500
														// or 404, is treated as done, and local default-trip
														// data is updated to match.
														if(status.getError()==null||status.getCode()==500||status.getCode()==404)
														{
															TripManager.getInstance().removePlaceFromDefaultTrip(mPlaceId, 0);
															//Let trip manager reload it's data.
															TripManager.getInstance().reloadData();
														}
													}
												});
		                                			}
		                                		});
	                                        } else {
			                                    // Taken when not in select mode or when no trip id
			                                    // came back: report the update, refresh trips and
			                                    // close.
			                                    TripPropertiesActivity.this
		                                        .setResult(GogoGlobals.TRIP_UPDATED);

	                                        	// Update the trip list
	                                        	TripManager.getInstance().reloadData();

		                                    	TripPropertiesActivity.this.finish();
		                                    	v.setEnabled(true);
	                                        }

	                                    }
									});
				}

			}

			@Override
			public void onDiscard(View v) {
				// Discarding returns RESULT_CANCELED and sends no request.
				TripPropertiesActivity.this.setResult(RESULT_CANCELED);
				TripPropertiesActivity.this.finish();
			}
		});

        // Edit mode fills the form from the trip JSON; this replaces any place restored from saved
        // state.
        if ( tripProperties != null ) {
            setTitle(R.string.update_trip);

            String name = JsonUtils.getJSONString(tripProperties, "name");
            this.selectedPlace = JsonUtils.getJSONObject(tripProperties,
                    "place");
            String placeName = JsonUtils.getJSONString(selectedPlace, "name");
            String tripStartDate = JsonUtils.getJSONString(tripProperties,
                    "start_date");
            String tripEndDate = JsonUtils.getJSONString(tripProperties,
                    "end_date");

            // Set up ui fields
            tripNameTextView.setText(name);
            locationTextView.setText(placeName);

            // Server dates are parsed as yyyy-MM-dd in the US locale but shown in the device's
            // medium date format.
            SimpleDateFormat fromDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            if ( !StringUtils.isNullOrBlank(tripStartDate) ) {
                try {
                    Date date = fromDate.parse(tripStartDate);
                    if ( date != null ) {
                        startDate = new GregorianCalendar();
                        startDate.setTime(date);
                        startDateTextView.setText(DateFormat
                                .getDateInstance(DateFormat.MEDIUM).format(date));

                        // The clear-dates button appears only when a start date parsed, not for an
                        // end date alone.
                        createTripClear.setVisibility(View.VISIBLE);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if ( !StringUtils.isNullOrBlank(tripEndDate) ) {
                try {
                    Date date = fromDate.parse(tripEndDate);
                    if ( date != null ) {
                        endDate = new GregorianCalendar();
                        endDate.setTime(date);
                        endDateTextView.setText(DateFormat
                                .getDateInstance(DateFormat.MEDIUM).format(date));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            
            // The delete handler is wired only in edit mode; in create mode the button is hidden.
            deleteTripButton.setOnClickListener(new OnClickListener() {
				@Override
                public void onClick(View v)
                {
					new AlertDialog.Builder(new ContextThemeWrapper(TripPropertiesActivity.this,R.style.ReviewDialogTheme))
                	.setTitle(R.string.delete_trip)
                	.setMessage(getString(R.string.sure_to_delete_trip, tripNameTextView.getText()))
                	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                	{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Only a positive trip id is deleted; otherwise confirming closes the
							// dialog without any request.
							final long id = JsonUtils.getJSONLong(tripProperties, "id");
							if(id > 0) {
								TripModel.deleteTrip(getApplicationContext(),id, new TripModel.Callback() {
									@Override
									public void callback(AjaxStatus status) {
										// The toast text is chosen from the error state and shown
										// for both success and failure.
										String s = (status.getError()==null)?
												getString(R.string.trip_delete_success):getString(R.string.trip_delete_error);

										if(status.getError()==null) {
	                                        Intent intentTripList = new Intent("com.zalreza.gogodroid.trips.updatetriplist");
	                                        sendBroadcast(intentTripList);
                                            
	                                        // On success the screen reports TRIP_DELETED, clears
	                                        // the active trip if it was this one, refreshes trips
	                                        // and closes.
	                                        setResult(GogoGlobals.TRIP_DELETED);

	                                        // Invalidate selected trip so user must select another one
	                                        GogoDroidApplication app = GogoDroidApplication.getApp();
	                                        if (id == app.mActiveTripId)
	                                        	app.mActiveTripId = 0;

	                                        // Update the trip list
	                                    	TripManager.getInstance().reloadData();

	                                		finish();
										}
                                        Toast.makeText(getApplicationContext(),
                                                s, Toast.LENGTH_LONG).show();
									}
								});
								
							}
						}
                	})
                	.setNegativeButton(R.string.no, null)
                	.show();
				}
            });

        } else {
            // Create mode: no delete button, and the destination is prefilled either by search or
            // with a fixed default place.
            setTitle(R.string.create_trip);
            deleteTripButton.setVisibility(View.GONE);
            // With a travel unit the destination arrives asynchronously; until then selectedPlace
            // keeps whatever it held before.
            if (mPlaceTravelUnit != null)
				this.prefillDestination();
            else {
            	// The default place is built by hand with the same keys a search result has, so
            	// isValid and done treat it like a picked suggestion.
            	selectedPlace = new JSONObject();
            	try {
					selectedPlace.put("id", "2000000061196");
	            	selectedPlace.put("name", "New York City");
	            	selectedPlace.put("long_name", "New York City");
	            	selectedPlace.put("type", "Region");
					selectedPlace.put("lat", 40.7143528);
					selectedPlace.put("lng",-74.0059731);
				} catch (JSONException e) {
					e.printStackTrace();
				}
                locationTextView.setText("New York City");
                tripNameTextView.setText(String.format(getString(R.string.trips_going_to), "New York City"));
            }
        }

        // Each listener holds a weak reference to its own text view and compares it with
        // startDateTextView to decide which date a pick sets.
        startDateButton.setOnClickListener(new TripsDatesListener(new WeakReference<TextView>(startDateTextView)));
        endDateButton.setOnClickListener(new TripsDatesListener(new WeakReference<TextView>(endDateTextView)));
        
        // Attached only after all programmatic text setting above, so prefilled names do not
        // trigger searches.
        locationTextView.addTextChangedListener(locationTextWatcher);

        locationTextView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapter,
							View view, int pos, long id) {

						// The position indexes items, which stays aligned with the suggest list
						// the adapter shows.
						selectedPlace = items.get(pos);

						// The trip name is filled from the picked place only when the user has
						// left it empty.
						if (tripNameTextView.getText().toString().equals(""))
							tripNameTextView
									.setText(String.format(
											getString(R.string.my_place_list),
											JsonUtils
													.getJSONString(
															selectedPlace,
															"name")));
					}
				});
        
        // Called once here and again after the editors screen returns new editors.
        displayEditorsThumbs();

    }

	/**
	 * Searches with the travel unit text and takes the first result as the destination, filling
	 * the place and trip name fields.
	 */
	private void prefillDestination() {
		ZalrezaAPI.getInstance().searchForCity(aq, mPlaceTravelUnit, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
                JSONArray results = ZalrezaAPI.getResults(object);

                if ( results != null && results.length() > 0 ) {

                	// Fill destination textview
                	selectedPlace = JsonUtils
                			.getJSONObject(results, 0);
                	String strPlaceName = JsonUtils.getJSONString(selectedPlace, "name");
                	String strPlaceLongName = JsonUtils.getJSONString(selectedPlace, "long_name");

                	// The watcher is detached around setText so filling the field does not start a
                	// new search that would replace the suggestions.
                	locationTextView.removeTextChangedListener(locationTextWatcher);
                	locationTextView.setText(strPlaceLongName);
                	tripNameTextView.setText(String.format(
                            getString(R.string.my_place_list),
                            strPlaceName));
                	locationTextView.addTextChangedListener(locationTextWatcher);
                }
			}
		});
		
	}

    /**
     * Fills the Editors and Owner View with their respective data.
     */
    private void displayEditorsThumbs()
    {
    	// Rebuilds the owner avatar, a fixed row of editor slots, and the overflow count from
    	// owner and editors.
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	LinearLayout llFaceHolder = (LinearLayout) findViewById(R.id.create_trip_face_holder);
    	// Earlier slots are cleared first, so calling this again after editors change does not
    	// stack more rows.
    	llFaceHolder.removeAllViews();

        ImageView ownerView = ((ImageView)findViewById(R.id.create_trip_owner));
        TextView editorCount = (TextView)findViewById(R.id.create_trip_editor_count);

        // The owner avatar shows only with a non-empty thumbnail URL; otherwise it is hidden.
        if (owner != null && owner.thumbPicture != null && owner.thumbPicture.length() > 0) {
            ((AQuery) aq.id(ownerView)).image(owner.thumbPicture, false, true, 0, R.drawable.default_avatar, null, -2);
        	ownerView.setVisibility(View.VISIBLE);
        } else
        	ownerView.setVisibility(View.GONE);

        int nbrEditors = editors.size();
        // All slots are inflated every time, but only the first min(count, 3) get an editor's
        // picture.
        for(int i=0; i<MAX_EDITORS_DISPLAY; i++)
        {
        	FrameLayout editorView = (FrameLayout)inflater.inflate(R.layout.create_trip_editor_face, llFaceHolder, false);
        	llFaceHolder.addView(editorView);
	        // Place the picture
            RoundedImageView avatar  = (RoundedImageView)editorView.findViewById(R.id.avatar);
            if (i<nbrEditors) {
                ((AQuery) aq.id(avatar)).image(editors.get(i).thumbPicture, false, true, 0, R.drawable.default_avatar, null, -2);
            	avatar.setVisibility(View.VISIBLE);
	        }
        }

        // For example, 5 editors fill 3 slots and the label reads "+ 2"; with 3 or fewer the label
        // is hidden.
        if (nbrEditors>MAX_EDITORS_DISPLAY) {
        	editorCount.setText(String.format("+ %d", nbrEditors-MAX_EDITORS_DISPLAY));
        	editorCount.setVisibility(View.VISIBLE);
        }
        else
        	editorCount.setVisibility(View.GONE);
    }
    
    @Override
 	protected void onSaveInstanceState(Bundle outState) {
    	outState.putSerializable("startDate", startDate);
    	outState.putSerializable("endDate", endDate);
        outState.putString("startDateString", ViewHelper.getTextFromWidget(startDateTextView));
        outState.putString("endDateString", ViewHelper.getTextFromWidget(endDateTextView));
        // Saved as an empty string when no place is held, and restored as null because that string
        // fails to parse.
        outState.putString("selectedPlace", selectedPlace != null ? selectedPlace.toString() : "");
        outState.putParcelable("owner", owner);
 		super.onSaveInstanceState(outState);
 	}
    
    /**
     * Formats as year-month-day with Calendar's zero-based month plus one and no zero padding:
     * MONTH 2 and DAY_OF_MONTH 5 give "<year>-3-5". Null gives "".
     */
    String normalizeDate(GregorianCalendar date)
    {
    	if(date==null)
    		return "";
    	else
    		return String.format(Locale.US,"%d-%d-%d", date.get(Calendar.YEAR), date.get(Calendar.MONTH)+1, date.get(Calendar.DAY_OF_MONTH));    	
    }
    
    /**
     * Flags empty name and destination on the fields, then accepts only when both are present and
     * the destination is acceptable, showing a toast otherwise.
     */
    boolean isValid()
    {
    	boolean result = false;
    	String tripName = tripNameTextView.getText().toString();
    	String placeName = locationTextView.getText().toString();

    	boolean missingTripName = tripName.isEmpty();
    	if (missingTripName)
    		tripNameTextView.setError(getString(R.string.trip_name_required));
		boolean missingPlaceName = placeName.isEmpty();
        if (missingPlaceName)
        	locationTextView.setError(getString(R.string.destination_required));
    	    	
    	// True when there is no place, or when the typed destination equals neither the place's
    	// "name" nor its "long_name".
    	boolean invalidTripLocation = selectedPlace==null
    			|| !(placeName.equals(JsonUtils.getJSONString(selectedPlace, "name"))
    			|| placeName.equals(JsonUtils.getJSONString(selectedPlace, "long_name")));
    	// The original place name exists only in edit mode, so an unchanged destination on an
    	// edited trip passes even if selectedPlace does not match.
    	String placeOriginalName = tripProperties==null?null:JsonUtils.getJSONString(JsonUtils.getJSONObject(tripProperties, "place"), "name");
    	boolean sameTripLocation = placeName.equals(placeOriginalName);
    	
    	if (!missingTripName && !missingPlaceName) {
	    	// The destination is rejected only when no place object matching the typed text is
	    	// held and the typed text differs from the trip's original place name.
	    	if (!sameTripLocation && invalidTripLocation)
	    		Toast.makeText(getApplicationContext(), getString(R.string.invalid_trip_destination), Toast.LENGTH_LONG).show();
	    	else
	    		result = true;
    	} else {
			// Missing fields give a create or edit error message depending on mode.
			String s = (tripProperties==null)?getString(R.string.trip_create_problems):getString(R.string.trip_edit_problems);
			Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();    		
    	}
    	return result;
    }

    /**
     * Clears both dates and their labels and hides the view this was called for.
     */
    public void clearDatesClick(View v)
    {
        startDateTextView.setText(null);
        endDateTextView.setText(null);
        startDate=null;
        endDate=null;
        v.setVisibility(View.GONE);
    }
    
    /**
     * Opens the editors screen with the current editors, owner, trip and place names, and trip id,
     * which is null in create mode. Its result returns through onActivityResult.
     */
    public void editorsClicked(View v) {
		Intent editorsActivity = new Intent(TripPropertiesActivity.this,
				TripEditorsActivity.class);
		editorsActivity.putParcelableArrayListExtra("editors", editors);
		if (owner!=null)
			editorsActivity.putExtra("owner", owner);
		// The keyboard dismissal flag is set only when the click came from the editors wrapper
		// view.
		if (v.getId()==R.id.create_trip_editors_wrapper)
			editorsActivity.putExtra("dismissKeyboard", true); 
		editorsActivity.putExtra("tripName", tripNameTextView.getText().toString());
		editorsActivity.putExtra("placeName", locationTextView.getText().toString());
		editorsActivity.putExtra("tripId", JsonUtils.getJSONString(tripProperties, "id"));
        startActivityForResult(editorsActivity, GogoGlobals.EDITORS_ACTIVITY_REQUEST);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==GogoGlobals.EDITORS_ACTIVITY_REQUEST) {
			// Editors are replaced only on RESULT_OK, and the thumbnails are redrawn from the
			// returned list.
			if (resultCode==Activity.RESULT_OK && editors!=null) {
				editors = data.getParcelableArrayListExtra("editors");
				displayEditorsThumbs();
			}
		}
	}
    
    
    /**
     * Shared by both date buttons: the click opens the calendar dialog, and the picked date
     * updates one date and keeps the pair consistent.
     */
    private class TripsDatesListener implements DatePickerDialog.OnDateSetListener, OnClickListener {
    private WeakReference<TextView> textView = null;

    public TripsDatesListener(WeakReference<TextView> v) {
    	textView = v;
	}

	@Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {

        // Builds midnight of the picked day; monthOfYear is zero-based like Calendar's month.
        GregorianCalendar greg = new GregorianCalendar(year, monthOfYear,
                dayOfMonth,0,0,0);
        textView.get().setText(DateFormat
                .getDateInstance(DateFormat.MEDIUM).format(greg.getTime()));
        createTripClear.setVisibility(View.VISIBLE);

        // An identity check on the referenced view decides which date this pick sets.
        if ( textView.get() == startDateTextView ) {
            startDate = greg;
        } else {
            endDate = greg;
        }

        // Picking an end date first fills the start date with today at midnight.
        if ( startDate == null ) {
            startDate = new GregorianCalendar();
            startDate.set(Calendar.HOUR_OF_DAY,0);
            startDate.set(Calendar.MINUTE,0);
            startDate.set(Calendar.SECOND,0);
            startDate.set(Calendar.MILLISECOND,0);
            startDateTextView.setText(DateFormat
                    .getDateInstance(DateFormat.MEDIUM).format(
                            startDate.getTime()));
        }

        // A missing end, or an end before the start, is reset to two days after the start: a start
        // on the 10th with an end on the 8th gives an end on the 12th.
        if ( endDate == null
                || startDate.getTimeInMillis() > endDate.getTimeInMillis() ) {
            endDate = (GregorianCalendar) startDate.clone();
            endDate.set(Calendar.HOUR,0);
            endDate.set(Calendar.MINUTE,0);
            endDate.set(Calendar.SECOND,0);
            endDate.add(Calendar.DAY_OF_MONTH, 2);
            endDateTextView.setText(DateFormat
                    .getDateInstance(DateFormat.MEDIUM)
                    .format(endDate.getTime()));
        }
	}
    
	@Override
	public void onClick(View v) {
		TripsCalendarDialogFragment frag = new TripsCalendarDialogFragment();

        // The end button passes both dates once both exist; the start button passes today and the
        // start date; any other case uses the default parameters.
        if ( startDate != null && endDate != null && v == endDateButton ) {
            frag.setFragmentParams(this, startDate, endDate);
        } else if ( startDate != null && v == startDateButton ) {
            frag.setFragmentParams(this, new GregorianCalendar(),
                    startDate);
        } else {
            frag.setFragmentParams(this);
        }
        frag.show(getSupportFragmentManager(), "TripsCalendarDialogFragment");
	}
    }
    
    /**
     * Handles the reply to adding the place to a new trip and remembers that trip's id.
     */
    private class  AddPlaceAjaxCallback extends AjaxCallback<JSONObject> {

    	private String mTripId;
    	
        public AddPlaceAjaxCallback(String strTripId) {
			mTripId = strTripId;
		}

		@Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            	Resources resources = getResources();

                // On error, report it and close
                if(status.getError()!=null && status.getCode() != 500)
                {
                    Toast.makeText(TripPropertiesActivity.this,
                            resources.getString(R.string.place_added_to_trip_error), Toast.LENGTH_LONG)
                            .show();

                   TripPropertiesActivity.this
                            .setResult(GogoGlobals.TRIP_UPDATED);
                    TripPropertiesActivity.this.finish();
                } else {
                	// A null trip id becomes 0 in the broadcast.
                	long lTripId = 0;
                	if (mTripId != null)
                		lTripId = Long.parseLong(mTripId);
                	
                	// The broadcast sends the place id and type along with the trip id.
                	GogoUtils.sendTripBroadcast(TripPropertiesActivity.this, 1, mPlaceId, mPlaceType, lTripId);
                	
                    Toast.makeText(TripPropertiesActivity.this,
                    		resources.getString(R.string.trip_place_success),
                            Toast.LENGTH_LONG).show();

                	// Updates TripManager locally and announces the default-trip change. The
                	// screen reports TRIP_UPDATED but does not call finish here.
                	TripManager.getInstance().addPlaceToTrip(mTripId, mPlaceId);
                	TripManager.getInstance().broadcastDefaultTripUpdate();
                	
                    TripPropertiesActivity.this
                    .setResult(GogoGlobals.TRIP_UPDATED);
                    NudgeHelper.nudgeRatingAfterBookmark(TripPropertiesActivity.this, true);
                }
        }    	
    }
}
