/*
 * Runs a type-ahead search list whose behaviour is chosen by an integer mode read from the
 * fragment arguments or set later through setMode. Typed text, or a term the host pushes in
 * through setSearchTerm, goes to a SearchHelper, which calls mSearchListener to send a server
 * search built from a location taken from a photo, the map or the device. GlobalSearchCallback
 * then fills the shared GlobalSearchAdapter, but only if its term still matches
 * mCurrentSearchTerm. Tapped rows are routed by mode to the process*Item methods, which notify the
 * GlobalSearchListener, start other screens or finish the host activity with a result. Add-a-place
 * flows first look up nearby places, then return through onActivityResult.
 */
package com.zalreza.gogodroid.globalsearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.api.GoogleAPI;
import com.zalreza.gogodroid.categories.CategoryData;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.gogodroid.managers.MultiPostcardManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.postcards.CustomizeFragment;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.SearchHelper;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoManager;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.photos.PhotoItem;
import com.zalreza.utilities.ui.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchFragment extends Fragment {

	public static final String FRAGMENT_TAG = "GLOBALSEARCH";

	/**
	 * Argument keys written by getSearchIntent and newInstance and read back from getArguments in
	 * onCreate.
	 */
	private static final String ARG_MODE = "global_search_mode";
	private static final String ARG_CURRENT_LOCATION = "current_location";
	private static final String ARG_PLACE_ID = "place_id";
	private static final String ARG_PHOTO_URI = "photo_uri";

	/**
	 * Values for mSearchType, chosen per mode in onCreate and sent as the search type in
	 * ZalrezaAPI.searchGlobal.
	 */
	private static final String LIST_SEARCH = "list_page";
	private static final String SPLASH_SEARCH = "splash";
	private static final String CITY_SEARCH = "city_search";
	private static final String CONTENT_CREATION_SEARCH = "content_creation";

	/**
	 * Search type labels that getSearchType returns for the analytics events sent through
	 * MixPanelHelper.
	 */
	static final String SEARCH_TYPE_REGION = "region";
	static final String SEARCH_TYPE_HOTELS = "hotels";
	static final String SEARCH_TYPE_RESTAURANTS = "restaurants";
	static final String SEARCH_TYPE_ATTRACTIONS = "attractions";

	static final String ITEM_TYPE_REGION = "region";
	static final String ITEM_TYPE_POI = "poi";
	static final String ITEM_TYPE_LIST = "list";

	static final String LOCATION_NEARBY = "nearby";

	/**
	 * Mode values that select the hint, the search type, the minimum term length and the handler
	 * for a tapped row.
	 */
	public static final int GLOBAL_SEARCH_MODE_SPLASHBOARD = 1;
	public static final int GLOBAL_SEARCH_MODE_REVIEW = 2;
	public static final int GLOBAL_SEARCH_MODE_POSTCARD = 3;
	public static final int GLOBAL_SEARCH_MODE_POSTCARD_SHARED = 5;
	public static final int GLOBAL_SEARCH_MODE_REGION = 6;
	public static final int GLOBAL_SEARCH_MODE_MAP = 7;
	public static final int GLOBAL_SEARCH_MODE_ADD_CITY = 8;

	/**
	 * SEARCH_TERM, GOOGLE_RESPONSE and PHOTO_LOCATION are used as extra keys on the
	 * DidYouMeanActivity intent built in nearbyPlacesCallback.
	 */
	public static final String GOOGLE_PLACE = "googlePlace";
	public static final String GOOGLE_RESPONSE = "googleResponse";
	public static final String SEARCH_TERM = "searchTerm";
	public static final String PHOTO_LOCATION = "photoLocation";

	/**
	 * Delay value given to the SearchHelper constructor in onCreate.
	 */
	private static final int SEARCH_DELAY = 150;

	/**
	 * Stays splashboard only when there are no arguments; onCreate and setMode overwrite it.
	 */
	int mMode = GLOBAL_SEARCH_MODE_SPLASHBOARD;
	SearchHelper mSearchHelper;
	/**
	 * Latest term from the text field or setSearchTerm; each GlobalSearchCallback compares its own
	 * term to this one to drop stale replies.
	 */
	String mCurrentSearchTerm;
	String mSearchType = SPLASH_SEARCH;

	/**
	 * Random region defaults, kept so that setMode and setSearchTerm show the same list again
	 * instead of drawing a new one.
	 */
	private JSONArray mRegionDefaults = null;

	private Toolbar tbToolBar = null;
	private TextView tvTitle = null;
	private EditText etSearchTerm = null;
	private ImageView ivSearchOption = null;

	ListView lvSearchResults = null;
	private RelativeLayout rlEducation = null;
	private TextView tvEducation = null;

	AQuery mAQ = null;
	/**
	 * Set when search was pressed before results for that term arrived; GlobalSearchCallback
	 * clears it and then runs executeDirectSearch.
	 */
	boolean mSearchPressed = false;
	/**
	 * True while the toolbar is in edit mode after startSearchMode, so back and home leave edit
	 * mode instead of navigating.
	 */
	boolean mSearching = false;

	/**
	 * When true, mPlaceId is cleared in onCreate and the search centres on the device or photo
	 * location.
	 */
	private boolean mIsCurrentLocation = false;
	String mPlaceId = null;
	/**
	 * It is 2 in splashboard, map and region modes, so typing "a" clears the list and "ab" starts
	 * a search. Content-creation and add-city modes use 0, so even an empty term queries the
	 * server.
	 */
	int mMinSearchTextLength = 2;
	private Uri mSharedPhotoUri = null;
	/**
	 * Filled by processImages. When set it takes priority over the map and device locations in
	 * both mSearchListener and didYouMeanSearch.
	 */
	Location mPhotoLocation = null;
	Location mMapLocation = null;

	GlobalSearchAdapter gsaResults = null;
	GlobalSearchListener mListener = null;

	CategoryData mCategoryData = null;

	/**
	 * Called by SearchHelper with the term to run. Region mode always searches cities. Add-city
	 * mode does a global search near the device for an empty term and a city search otherwise.
	 * Every other mode does a global search around a location picked in a fixed order.
	 */
	private SearchHelper.PerformSearchListener mSearchListener = new SearchHelper.PerformSearchListener() {

		@Override
		public void performSearch(String searchTerm) {
			if (mMode == GLOBAL_SEARCH_MODE_REGION) {
				ZalrezaAPI
						.getInstance()
						.searchForCity(mAQ, searchTerm,
								new GlobalSearchCallback(searchTerm));
			} else if (mMode == GLOBAL_SEARCH_MODE_ADD_CITY) {
				// An empty term in add-city mode asks for default content near the device, sending
				// 0.0, 0.0 when the app has no current location.
				if (searchTerm == null || searchTerm.length() == 0) {
					GogoDroidApplication app = GogoDroidApplication.getApp();
					Location location = app.mCurrentLocation;
					double lat = 0.0;
					double lng = 0.0;
					if (location != null) {
						lat = location.getLatitude();
						lng = location.getLongitude();
					}

					ZalrezaAPI.getInstance().searchGlobal(mAQ, mSearchType,
							searchTerm, shouldIncludeCategories(), null, lat,
							lng, new GlobalSearchCallback(searchTerm));
				} else {
					ZalrezaAPI
							.getInstance()
							.searchForCity(mAQ, searchTerm,
									new GlobalSearchCallback(searchTerm));
				}
			} else {
				// If the device has a location or a photo location, use that
				// for the search.
				double lat = 0.0;
				double lng = 0.0;
				String placeId = null;

				// Order of choice: photo location, then the map location (only in map mode), then
				// the device location, then mPlaceId. Lat and lng stay 0.0 whenever a place id or
				// nothing at all is used.
				if (mPhotoLocation != null) {
					lat = mPhotoLocation.getLatitude();
					lng = mPhotoLocation.getLongitude();
				} else if (mMode == GLOBAL_SEARCH_MODE_MAP && mMapLocation != null) {
					lat = mMapLocation.getLatitude();
					lng = mMapLocation.getLongitude();
				} else {
					GogoDroidApplication app = GogoDroidApplication.getApp();
					Location location = app.mCurrentLocation;
					if (location != null) {
						lat = location.getLatitude();
						lng = location.getLongitude();
					} else if (mPlaceId != null) {
						placeId = mPlaceId;
					}
				}
				ZalrezaAPI.getInstance().searchGlobal(mAQ, mSearchType,
						searchTerm, shouldIncludeCategories(), placeId, lat,
						lng, new GlobalSearchCallback(searchTerm));
			}
		}
	};

	/**
	 * Stores the term that this request was made for, so its reply can be matched against the term
	 * current when it arrives.
	 */
	private class GlobalSearchCallback extends AjaxCallback<JSONObject> {
		private String mSearchTerm;

		GlobalSearchCallback(String searchTerm) {
			mSearchTerm = searchTerm;
		}

		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {
			// Set the data, but only if the current search term matches what
			// was searched for with this call.
			if (mCurrentSearchTerm.length() < mMinSearchTextLength)
				return;

			// A reply is ignored if the user has typed on since the request or if the status is
			// not 200. Example: the request for "par" returns after the field reads "pari", so
			// nothing changes and the "pari" request fills the list.
			if (mSearchTerm.equals(mCurrentSearchTerm)
					&& status.getCode() == 200) {
				// When getResults yields null, the list keeps its previous content.
				JSONArray jaResults = ZalrezaAPI.getResults(object);
				if (jaResults != null) {
					// Add-city mode keeps only city entries before handing the data to the
					// adapter.
					if (mMode == GLOBAL_SEARCH_MODE_ADD_CITY) {
						jaResults = getOnlyCities(jaResults);
						gsaResults.setData(jaResults, mSearchTerm);
					} else {
						gsaResults.setData(jaResults, mSearchTerm);
					}
					gsaResults.notifyDataSetChanged();

					// A search key pressed before this reply now acts on the fresh rows. The post
					// runs executeDirectSearch after this callback returns, once the adapter holds
					// the new data.
					if (mSearchPressed) {
						mSearchPressed = false;
						lvSearchResults.post(new Runnable() {
							@Override
							public void run() {
								executeDirectSearch();
							}
						});
					}

				}
			}
		}

		/**
		 * Keeps entries whose "type" equals "City" in any case. For example, types City, Hotel and
		 * city give a two-entry array in the original order.
		 */
		private JSONArray getOnlyCities(JSONArray jaResults) {
			int iNumEntries = jaResults.length();
			JSONArray jaCities = new JSONArray();
			for (int i = 0; i < iNumEntries; i++) {
				JSONObject jsonEntry = JsonUtils.getJSONObject(jaResults, i);
				String strEntryType = JsonUtils.getJSONString(jsonEntry, "type");
				if (strEntryType.equalsIgnoreCase("City"))
					jaCities.put(jsonEntry);
			}
			return jaCities;
		}
	}

	/**
	 * Hides the keyboard as soon as the user starts dragging the result list.
	 */
	private AbsListView.OnScrollListener searchScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
				hideKeyboard();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startSearchMode();
		}
	};

	/**
	 * Rows for which the adapter returns null are ignored. Region and map modes deliberately reuse
	 * the splashboard handling.
	 */
	private AdapterView.OnItemClickListener searchItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			JSONObject jsonSelected = (JSONObject) gsaResults.getItem(position);
			if (jsonSelected != null) {
				switch (mMode) {
				case GLOBAL_SEARCH_MODE_SPLASHBOARD:
					processSplashboardItem(jsonSelected);
					break;
				case GLOBAL_SEARCH_MODE_REVIEW:
					processReviewItem(jsonSelected);
					break;
				case GLOBAL_SEARCH_MODE_POSTCARD:
					processPostcardItem(jsonSelected);
					break;
				case GLOBAL_SEARCH_MODE_POSTCARD_SHARED:
					processSharedPostcardItem(jsonSelected);
					break;
				case GLOBAL_SEARCH_MODE_REGION: // fall through
				case GLOBAL_SEARCH_MODE_MAP:
					processSplashboardItem(jsonSelected); // use splash
															// intentionally
					break;
				case GLOBAL_SEARCH_MODE_ADD_CITY:
					processAddCityItem(jsonSelected);
					break;
				}
			}
		}
	};

	/**
	 * Only splashboard, region and map modes react. In splashboard mode the item is first copied
	 * so the adapter's object is not altered. When the app (not this fragment) is away from the
	 * current location, the copy is stamped with the splash region's name and id before dispatch.
	 */
	private GlobalSearchAdapter.Top8Listener mTop8Listener = new GlobalSearchAdapter.Top8Listener() {

		@Override
		public void onItemSelected(JSONObject searchItem) {
			switch (mMode) {
			case GLOBAL_SEARCH_MODE_SPLASHBOARD:
				// Work on a copy of the selected item.
				JSONObject jsonItem = JsonUtils
						.createJSONObject(searchItem.toString());
				if (!GogoDroidApplication.getApp().mIsCurrentLocation) {
					// Not at the current location: use the selected splash
					// region for the item.
					GogoDroidApplication app = GogoDroidApplication.getApp();
					JsonUtils.putJSONString(jsonItem, "travel_unit",
							app.getSplashRegionName());
					JsonUtils.putJSONString(jsonItem, "region_id",
							app.getSplashRegionId());
				}
				processSplashboardItem(jsonItem);
				break;
			case GLOBAL_SEARCH_MODE_REGION:
			case GLOBAL_SEARCH_MODE_MAP:
				processSplashboardItem(searchItem);
				break;
			}
		}
	};

	private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returns true only for the IME search action, which consumes the event; other actions
			// fall through to the default handling.
			boolean bEatEvent = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				bEatEvent = true;

				mCurrentSearchTerm = etSearchTerm.getText().toString();
				// Too short a term clears the list. A term equal to the one the adapter already
				// shows sends no request, so pressing search twice does not repeat a query.
				if (mCurrentSearchTerm.length() < mMinSearchTextLength) {
					mSearchHelper.resetSearch();
					gsaResults.setData(null, null);
					gsaResults.notifyDataSetChanged();
				} else if (!mCurrentSearchTerm.equals(gsaResults
						.getSearchTerm())) {
					mSearchHelper.updateSearch(mCurrentSearchTerm, false);
				}

				hideKeyboard();
			}

			return bEatEvent;
		}
	};

	/**
	 * Unlike the editor action, every change sends a request even if the adapter already shows
	 * that term. It is attached only in review, postcard and add-city modes.
	 */
	private TextWatcher searchTextWatcher = new SimpleTextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null) {
				mCurrentSearchTerm = etSearchTerm.getText().toString();

				if (mCurrentSearchTerm.length() < mMinSearchTextLength) {
					mSearchHelper.resetSearch();
					gsaResults.setData(null, null);
					gsaResults.notifyDataSetChanged();
				} else {
					mSearchHelper.updateSearch(mCurrentSearchTerm, false);
				}
			}
		}
	};

	/**
	 * Builds an intent that hosts this fragment in a SimpleFragmentActivity with a no-action-bar
	 * theme. The place id is added only when not searching at the current location, and the photo
	 * URI only when given.
	 */
	public static Intent getSearchIntent(Context context, int iGlobalSearchMode,
										 boolean bCurrentLocation,
										 String strPlaceId, Uri uriPhoto) {

		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, GlobalSearchFragment.class)
				.setTheme(R.style.GogoDroid_NoActionBar).create();
		intent.putExtra(ARG_MODE, iGlobalSearchMode);
		intent.putExtra(ARG_CURRENT_LOCATION, bCurrentLocation);
		if (!bCurrentLocation && strPlaceId != null)
			intent.putExtra(ARG_PLACE_ID, strPlaceId);
		if (uriPhoto != null)
			intent.putExtra(ARG_PHOTO_URI, uriPhoto);

		return intent;

	}

	public static GlobalSearchFragment newRegionInstance(
			boolean bCurrentLocation, String strPlaceId) {
		return newInstance(GLOBAL_SEARCH_MODE_REGION, bCurrentLocation,
				strPlaceId);
	}

	public static GlobalSearchFragment newSplashboardInstance(
			boolean bCurrentLocation, String strPlaceId) {
		return newInstance(GLOBAL_SEARCH_MODE_SPLASHBOARD, bCurrentLocation,
				strPlaceId);
	}

	/**
	 * The place id is stored even when bCurrentLocation is true; onCreate discards it in that
	 * case.
	 */
	private static GlobalSearchFragment newInstance(int searchMode,
			boolean bCurrentLocation, String strPlaceId) {
		Bundle args = new Bundle();

		args.putInt(ARG_MODE, searchMode);
		args.putBoolean(ARG_CURRENT_LOCATION, bCurrentLocation);
		args.putString(ARG_PLACE_ID, strPlaceId);

		GlobalSearchFragment frag = new GlobalSearchFragment();
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the adapter, cached defaults and search state across
		// activity recreation. This is why onCreateView binds AQuery and the adapter context to
		// the new activity again.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		mAQ = new AQuery(getActivity());

		// Load the category data used to detect default categories.
		final CategoryManager cm = CategoryManager.getInstance();
		// Category data arrives asynchronously. Until it does, or if loading fails, mCategoryData
		// stays null and isDefaultCategory treats every category as default.
		cm.getData(new GogoManager.DataLoadedListener() {

			@Override
			public void onDataLoaded(GogoManager mgr) {
				mCategoryData = cm.getCategoryData();
			}

			@Override
			public void onError(GogoManager mgr) {
			}
		});

		Bundle args = getArguments();
		if (args != null) {
			// A missing mode key reads as 0, which the switch below handles like splashboard.
			mMode = args.getInt(ARG_MODE);
			mIsCurrentLocation = args.getBoolean(ARG_CURRENT_LOCATION, false);
			if (!mIsCurrentLocation)
				mPlaceId = args.getString(ARG_PLACE_ID);
			else
				mPlaceId = null;

			// Only getSearchIntent supplies a photo URI, which selects shared-postcard handling in
			// processImages.
			mSharedPhotoUri = (Uri) args.getParcelable(ARG_PHOTO_URI);
		}

		mSearchHelper = new SearchHelper(SEARCH_DELAY, mSearchListener);

		// The default branch covers splashboard, region and any unlisted value.
		switch (mMode) {
		default:
			mSearchType = SPLASH_SEARCH;
			mMinSearchTextLength = 2;
			break;
		case GLOBAL_SEARCH_MODE_REVIEW:
		case GLOBAL_SEARCH_MODE_POSTCARD:
		case GLOBAL_SEARCH_MODE_POSTCARD_SHARED:
			mSearchType = CONTENT_CREATION_SEARCH;
			mMinSearchTextLength = 0;
			break;
		case GLOBAL_SEARCH_MODE_ADD_CITY:
			mSearchType = CITY_SEARCH;
			mMinSearchTextLength = 0;
			break;
		case GLOBAL_SEARCH_MODE_MAP:
			mSearchType = LIST_SEARCH;
			mMinSearchTextLength = 2;
			break;
		}

		// The adapter is configured once, with mode, location flag and extra items, and receives
		// the Top8 callbacks.
		if (gsaResults == null) {
			gsaResults = new GlobalSearchAdapter();
			gsaResults.setMode(mMode);
			gsaResults.setCurrentLocation(mIsCurrentLocation);
			gsaResults.setContext(getActivity());
			gsaResults.setupExtraItems();
			gsaResults.setTop8Listener(mTop8Listener);
		} else {
			gsaResults.setContext(getActivity());
		}

		switch (mMode) {
		case GLOBAL_SEARCH_MODE_REVIEW:
		case GLOBAL_SEARCH_MODE_ADD_CITY:
			// Load a blank search term, which should fill the screen
			// with default content for the user to scroll through.
			mCurrentSearchTerm = "";
			mSearchHelper.updateSearch(mCurrentSearchTerm, true);
			break;
		// Postcard modes must find the photo location first, so that processImages can run the
		// empty-term search around it.
		case GLOBAL_SEARCH_MODE_POSTCARD:
		case GLOBAL_SEARCH_MODE_POSTCARD_SHARED:
			processImages();
			break;
		// Region mode shows the local random defaults without any network call.
		case GLOBAL_SEARCH_MODE_REGION:
			gsaResults.setRegionMode(true);
			mRegionDefaults = RegionSearchDefaults.getRandomResults();
			gsaResults.setData(mRegionDefaults, null);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.search_result_fragment,
				container, false);

		// Get references to the UI widgets.
		tbToolBar = (Toolbar) rootView.findViewById(R.id.search_result_toolbar);
		tvTitle = (TextView) rootView.findViewById(R.id.search_result_title);
		etSearchTerm = (EditText) rootView
				.findViewById(R.id.search_result_search_term);
		ivSearchOption = (ImageView) rootView
				.findViewById(R.id.search_result_search_option);
		lvSearchResults = (ListView) rootView
				.findViewById(R.id.search_result_list);
		rlEducation = (RelativeLayout) rootView
				.findViewById(R.id.search_result_education_layout);
		tvEducation = (TextView) rootView
				.findViewById(R.id.search_result_education_text);

		// The toolbar stays hidden unless displayToolBar runs, which happens only in review,
		// postcard and add-city modes.
		tbToolBar.setVisibility(View.GONE);

		mAQ = new AQuery(getActivity());
		gsaResults.setContext(getActivity());
		lvSearchResults.setAdapter(gsaResults);
		lvSearchResults.setOnScrollListener(searchScrollListener);
		lvSearchResults.setOnItemClickListener(searchItemClickListener);

		boolean shouldHideKeyboard = false;
		// Only review, postcard and add-city modes attach the editor and text listeners. In
		// splashboard, map and region modes the term must come from the host through
		// setSearchTerm.
		switch (mMode) {
		case GLOBAL_SEARCH_MODE_SPLASHBOARD:
		case GLOBAL_SEARCH_MODE_MAP:
			etSearchTerm.setHint(R.string.cityguide_global_search_hint);
			rlEducation.setVisibility(View.GONE);
			tvEducation.setVisibility(View.GONE);
			tbToolBar.setVisibility(View.GONE);
			lvSearchResults.setPadding(0, lvSearchResults.getPaddingTop(),
					0, lvSearchResults.getPaddingBottom());
			/* Set the list background for the mode. */
			if (mMode == GLOBAL_SEARCH_MODE_SPLASHBOARD) {
                lvSearchResults.setBackgroundResource(R.color.default_light_grey);
            }
			else if (mMode == GLOBAL_SEARCH_MODE_MAP) {
                lvSearchResults.setBackgroundResource(R.color.black_50);
            }
			shouldHideKeyboard = true;
			break;
		case GLOBAL_SEARCH_MODE_REGION:
			etSearchTerm.setHint(R.string.region_search_hint);
			rlEducation.setVisibility(View.GONE);
			tvEducation.setVisibility(View.GONE);
			tbToolBar.setVisibility(View.GONE);
			lvSearchResults.setPadding(0, lvSearchResults.getPaddingTop(),
					0, lvSearchResults.getPaddingBottom());
			shouldHideKeyboard = true;
			break;
		case GLOBAL_SEARCH_MODE_REVIEW: {
			displayToolBar();
			etSearchTerm.setHint(R.string.global_search_hint_review);
			rlEducation.setVisibility(View.VISIBLE);
			tvEducation.setVisibility(View.VISIBLE);
			String strEducation = getString(R.string.search_review_education);
			tvEducation.setText(strEducation);
			etSearchTerm.setOnEditorActionListener(actionListener);
			etSearchTerm.addTextChangedListener(searchTextWatcher);
			shouldHideKeyboard = true;
			break;
		}
		case GLOBAL_SEARCH_MODE_POSTCARD:
		case GLOBAL_SEARCH_MODE_POSTCARD_SHARED: {
			displayToolBar();
			etSearchTerm.setHint(R.string.global_search_hint_postcard);
			rlEducation.setVisibility(View.VISIBLE);
			tvEducation.setVisibility(View.VISIBLE);
			String strEducation = getString(R.string.search_postcard_education);
			tvEducation.setText(strEducation);
			etSearchTerm.setOnEditorActionListener(actionListener);
			etSearchTerm.addTextChangedListener(searchTextWatcher);
			shouldHideKeyboard = true;
			break;
		}
		case GLOBAL_SEARCH_MODE_ADD_CITY:
			displayToolBar();
			etSearchTerm.setHint(R.string.global_search_hint_review);
			rlEducation.setVisibility(View.GONE);
			tvEducation.setVisibility(View.GONE);
			etSearchTerm.setOnEditorActionListener(actionListener);
			etSearchTerm.addTextChangedListener(searchTextWatcher);
			shouldHideKeyboard = true;
			break;
		}

		// All listed modes set this flag, so the keyboard starts hidden with pan adjustment; an
		// unlisted mode leaves the window setting unchanged.
		if (shouldHideKeyboard)
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		return rootView;
	}

	/**
	 * Add-place and did-you-mean screens return the chosen place as a JSON string in the "item"
	 * extra. Shared postcards go on to customizing; every other mode opens a review. Splashboard
	 * and map modes then notify the listener and keep the activity, while the rest finish it. A
	 * successful sign-in retries splashboardAddPlace, and results other than OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case GogoGlobals.ADDAPLACE_REQUEST:
			case GogoGlobals.DIDYOUMEAN_REQUEST:
				String strLocationInfo = data.getExtras().getString("item");
				if (mMode == GLOBAL_SEARCH_MODE_POSTCARD_SHARED) {
					Intent intentCustomize = CustomizeFragment
							.newCustomizeInstance(getActivity(),
									strLocationInfo, mSharedPhotoUri);
					startActivityForResult(intentCustomize, GogoGlobals.CUSTOMIZE_REQUEST);
				} else {
					Intent intentReview = WriteReviewFragment.newIntent(
							getActivity(), strLocationInfo);
					startActivity(intentReview);
					if (mMode == GLOBAL_SEARCH_MODE_SPLASHBOARD
							|| mMode == GLOBAL_SEARCH_MODE_MAP) {
						if (mListener != null) {
                            mListener.onSearchFinished();
                        }
					}
					else {
                        getActivity().finish();
                    }
				}
				break;
			case GogoGlobals.CUSTOMIZE_REQUEST:
				getActivity().finish();
				break;
			case GogoGlobals.GENERIC_SIGNIN_REQUEST:
				splashboardAddPlace();
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The host activity must be a GogoActivity because of the cast. The back and home handling and
	 * the search icon take effect only in modes that call this method.
	 */
	private void displayToolBar() {
		tbToolBar.setVisibility(View.VISIBLE);
		GogoActivity gogoActivity = (GogoActivity) getActivity();
		gogoActivity.setToolbar(tbToolBar);
		ActionBar ab = gogoActivity.getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}
		gogoActivity.setNavigationListener(backPressedListener);

		ivSearchOption.setOnClickListener(searchClickListener);
	}

	/**
	 * Back and home are consumed only while the field is in edit mode, so a first press closes
	 * editing and a second navigates.
	 */
	private GogoActivity.GogoNavigationListener backPressedListener = new GogoActivity.GogoNavigationListener() {

		@Override
		public boolean onBackPressed() {
			boolean bEatEvent = false;
			if (mSearching) {
				stopSearchMode();
				bEatEvent = true;
			}

			return bEatEvent;
		}

		@Override
		public boolean onHomePressed() {
			boolean bEatEvent = false;
			if (mSearching) {
				stopSearchMode();
				bEatEvent = true;
			}

			return bEatEvent;
		}
	};

	/**
	 * Clearing the text fires searchTextWatcher. With a minimum length of 0, as in review mode,
	 * the empty term is sent to updateSearch; with 2 it clears the list.
	 */
	void startSearchMode() {
		tvTitle.setVisibility(View.GONE);
		ivSearchOption.setVisibility(View.GONE);
		etSearchTerm.setVisibility(View.VISIBLE);
		etSearchTerm.setText("");
		etSearchTerm.requestFocus();

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(etSearchTerm, InputMethodManager.SHOW_IMPLICIT);
		mSearching = true;
	}

	/**
	 * Clearing the text here also fires the watcher, just as in startSearchMode.
	 */
	void stopSearchMode() {
		tvTitle.setVisibility(View.VISIBLE);
		ivSearchOption.setVisibility(View.VISIBLE);
		etSearchTerm.setVisibility(View.GONE);
		etSearchTerm.setText("");

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);
		mSearching = false;
	}

	/**
	 * Must run after onCreateView because it sets the list background. Only the mode, adapter data
	 * and background change; mSearchType and mMinSearchTextLength keep the values onCreate chose.
	 * Region mode reuses the cached defaults, and other modes start from an empty list.
	 */
	public void setMode(int iGlobalSearchMode) {
		if (iGlobalSearchMode != mMode) {
			mMode = iGlobalSearchMode;
			if (gsaResults != null) {
				if (mMode == GLOBAL_SEARCH_MODE_REGION) {
					if (mRegionDefaults == null) {
						mRegionDefaults = RegionSearchDefaults
								.getRandomResults();
					}
					gsaResults.setData(mRegionDefaults, null);
				} else {
                    gsaResults.setData(null, null);
                }
				gsaResults.setMode(mMode);
				gsaResults.setupExtraItems();
				gsaResults.notifyDataSetChanged();
			}

			// Match the list background to the new mode.
			if (mMode == GLOBAL_SEARCH_MODE_SPLASHBOARD) {
                lvSearchResults.setBackgroundResource(R.color.default_light_grey);
            }
			else if (mMode == GLOBAL_SEARCH_MODE_MAP) {
                lvSearchResults.setBackgroundResource(R.color.black_50);
            }
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);
	}

	/**
	 * Without a shared URI, the postcard photos are scanned in order and the first one with a
	 * readable location is used; with one, only that photo is checked. The location, possibly
	 * null, goes to the adapter before the empty-term search, so defaults can centre on the photo.
	 */
	public void processImages() {
		mPhotoLocation = null;
		if (mSharedPhotoUri == null) {
			MultiPostcardManager postcardMgr = MultiPostcardManager
					.getInstance();
			List<MultiPostcardManager.PostcardData> postcardList = postcardMgr.getPhotos();
			for (MultiPostcardManager.PostcardData postcardData : postcardList) {
				PhotoItem photoItem = postcardData.getPhotoItem();
				if (photoItem != null) {
					Uri photoUri = photoItem.getFullImageUri();
					mPhotoLocation = ImageHelper.getImageLocation(
							getActivity(), photoUri);
					if (mPhotoLocation != null)
						break;
				}
			}
		} else {
			mPhotoLocation = ImageHelper.getImageLocation(getActivity(),
					mSharedPhotoUri);
		}

		gsaResults.setPhotoLocation(mPhotoLocation);

		mCurrentSearchTerm = "";
		mSearchHelper.updateSearch(mCurrentSearchTerm, true);
	}

	public void setMapLocation(Location location) {
		mMapLocation = location;
	}

	/**
	 * True for splash, list and city searches, and false for content-creation search, so review
	 * and postcard modes never ask for categories.
	 */
	boolean shouldIncludeCategories() {
		// These are the modes and search types where categories should,
        // potentially be included in the query.
		return mSearchType.equals(SPLASH_SEARCH)
				|| mSearchType.equals(LIST_SEARCH)
				|| mSearchType.equals(CITY_SEARCH);
	}

	/**
	 * Dispatches on the item's "type" string. Most branches do nothing when no listener is set,
	 * except "addaplace" and "User", which act on their own.
	 */
	void processSplashboardItem(JSONObject jsonSelected) {
		String strId = JsonUtils.getJSONString(jsonSelected, "id", "");
		String strName = JsonUtils.getJSONString(jsonSelected, "name", "");
		String travelUnit = JsonUtils.getJSONString(jsonSelected, "travel_unit");
		String strType = JsonUtils.getJSONString(jsonSelected, "type", "");

		switch (strType) {
		case "currentlocation":
			if (mListener != null) {
				MixPanelHelper.sendSearchEvent(mListener.getSearchFrom(),
						"region", strName, strId, "region", "", null);
				mListener.onCurrentLocationSelected();
			}
			break;
		case "cityguide":
			// Currently a hardcoded value.
			if (mListener != null) {
				MixPanelHelper.sendSearchEvent(mListener.getSearchFrom(),
						"region", strName, "2000000061196", "region", "", null);
				mListener.onDestinationSelected("2000000061196");
			}
			break;
		case "addaplace":
			splashboardAddPlace();
			break;
		// Opens the profile screen for the user whose id the row carries.
		case "User": {
			Intent profileIntent = ProfileFragment.newProfileIntent(
					getActivity(), strId);
			startActivity(profileIntent);
			break;
		}
		// The location label in the event is "nearby" when isSearchLocationNearby holds, otherwise
		// the item's travel_unit.
		case "category_stay":
			if (mListener != null) {
				MixPanelHelper.sendSearchEvent(mListener.getSearchFrom(),
						"hotels", strName, strId, "list", "hotel general",
						isSearchLocationNearby() ? "nearby" : travelUnit);
				mListener.onCategoriesSelected(
						GogoGlobals.HOTELS, null, null,
						jsonSelected);
			}
			break;
		case "category_eat":
			if (mListener != null) {
				MixPanelHelper.sendSearchEvent(mListener.getSearchFrom(),
						"restaurants", strName, strId, "list",
						"restaurant general",
						isSearchLocationNearby() ? "nearby" : travelUnit);
				mListener.onCategoriesSelected(
						GogoGlobals.RESTAURANTS, null, null,
						jsonSelected);
			}
			break;
		case "category_play":
			if (mListener != null) {
				MixPanelHelper.sendSearchEvent(mListener.getSearchFrom(),
						"attractions", strName, strId, "list",
						"attraction general",
						isSearchLocationNearby() ? "nearby" : travelUnit);
				mListener.onCategoriesSelected(
						GogoGlobals.ATTRACTIONS, null, null,
						jsonSelected);
			}
			break;
		case "Hotel":
		case "Restaurant":
		case "Attraction":
			if (mListener != null) {
				MixPanelHelper.sendSearchEvent(mListener.getSearchFrom(),
						getSearchType(strType), strName, strId, "poi",
						MixPanelHelper.getGeneralCategory(strType), null);
				mListener.onTopicSelected(jsonSelected);
				// Only places and regions are recorded in RecentSearchList.
				RecentSearchList.addSearch(jsonSelected);
			}
			break;
		// place_type gives the category constant. A default category id is dropped, and the
		// listener then gets a null list. The event's category label is the general category when
		// the id is dropped, and the item name otherwise.
		case "Category":
			if (mListener != null) {
				String placeType = JsonUtils.getJSONString(jsonSelected,
						"place_type");
				String categoryId = JsonUtils.getJSONString(jsonSelected,
						"category_id");
				String regionId = JsonUtils.getJSONString(jsonSelected,
						"region_id");

				int type = GogoGlobals.getCategoryIdForString(placeType);

				// Drop the category ID when it is a default category.
				if (isDefaultCategory(type, categoryId)) {
					categoryId = null;
				}

				MixPanelHelper.sendSearchEvent(mListener.getSearchFrom(),
						getSearchType(strType), strName, strId, "list",
						categoryId == null ? MixPanelHelper
								.getGeneralCategory(placeType) : strName,
						isSearchLocationNearby() ? "nearby" : travelUnit);
				mListener
						.onCategoriesSelected(
								type,
								categoryId == null ? null : Collections
										.singletonList(categoryId), regionId,
								jsonSelected);
			}
			break;
		// list_type decides the target. "Category" maps to attractions and "Cuisine" to
		// restaurants, and any other list type does nothing.
		case "CustomPage":
			if (mListener != null) {
				String listType = JsonUtils
						.getJSONString(jsonSelected, "list_type");
				String regionId = JsonUtils.getJSONString(jsonSelected,
						"region_id");
				String regionName = JsonUtils.getJSONString(jsonSelected,
						"region_name");

				switch (listType) {
				case "Hotel":
				case "Restaurant":
				case "Attraction":
					int type = GogoGlobals.getCategoryIdForString(listType);

					MixPanelHelper.sendSearchEvent(mListener.getSearchFrom(),
							getSearchType(listType), strName, strId, "list",
							MixPanelHelper.getGeneralCategory(listType),
							regionName);
					mListener.onCategoriesSelected(type, null, regionId,
							jsonSelected);
					break;
				case "Category":
				case "Cuisine":
					String categoryId = JsonUtils.getJSONString(jsonSelected,
							"category_id");
					type = listType.equals("Category") ? GogoGlobals.ATTRACTIONS
							: GogoGlobals.RESTAURANTS;

					// Drop the category ID when it is a default category.
					if (isDefaultCategory(type, categoryId)) {
						categoryId = null;
					}

					MixPanelHelper.sendSearchEvent(mListener.getSearchFrom(),
							getSearchType(strType), strName, strId, "list",
							"", regionName);
					mListener
							.onCategoriesSelected(
									type,
									categoryId == null ? null : Collections
											.singletonList(categoryId),
									regionId, jsonSelected);
					break;
				}
			}
			break;
		case "SearchTerm":
			if (mListener != null) {
				mListener.onCustomSearch(strName, jsonSelected);
			}
			break;
		// Passes every id in catIds together with a null region id.
		case "Categories":
			if (mListener != null) {
				String placeType = JsonUtils.getJSONString(jsonSelected,
						"place_type");

				int type = GogoGlobals.getCategoryIdForString(placeType);

				ArrayList<String> categories = new ArrayList<>();
				JSONArray catIds = JsonUtils.getJSONArray(jsonSelected, "catIds");
				for (int i = 0; i < catIds.length(); i++) {
					categories.add(JsonUtils.getJSONString(catIds, i));
				}
				mListener.onCategoriesSelected(type, categories, null,
						jsonSelected);
			}
			break;
		case "Top8":
			if (mListener != null) {
				mListener.onTop8FilterSelected(jsonSelected);
			}
			break;
		// Any unmatched type, including an empty one, is treated as a region.
		default:
			if (mListener != null) {
				// Region
				MixPanelHelper.sendSearchEvent(mListener.getSearchFrom(),
						"region", strName, strId, "region", "", null);
				mListener.onRegionSelected(jsonSelected);
				RecentSearchList.addSearch(jsonSelected);
			}
			break;
		}
	}

	/**
	 * Only restaurant and attraction categories can be non-default. Example: a HOTELS type always
	 * gives true, and a restaurant id also gives true until mCategoryData has loaded and knows it.
	 */
	private boolean isDefaultCategory(int type, String categoryId) {
		// For restaurants and attractions, a category is only non-default
		// when the category data knows it for this type.
		boolean isDefaultCategory = true;
		switch (type) {
		case GogoGlobals.RESTAURANTS:
		case GogoGlobals.ATTRACTIONS:
			if (mCategoryData != null) {
				isDefaultCategory = mCategoryData.getCategory(type,
						categoryId) == null;
			}
			break;
		}
		return isDefaultCategory;
	}

	/**
	 * Example: "Hotel" gives "hotels", while "Category" or "CustomPage" fall to "region".
	 */
	public static String getSearchType(String type) {
		String s;
		switch (type) {
		case "Attraction":
			s = SEARCH_TYPE_ATTRACTIONS;
			break;
		case "Hotel":
			s = SEARCH_TYPE_HOTELS;
			break;
		case "Restaurant":
			s = SEARCH_TYPE_RESTAURANTS;
			break;
		default:
			s = SEARCH_TYPE_REGION;
			break;
		}
		return s;
	}

	/**
	 * Requires mListener to be non-null; every caller checks it first. Searches from the map or
	 * list tabs always count as nearby.
	 */
	private boolean isSearchLocationNearby() {
		switch (mListener.getSearchFrom()) {
		case "search tab map":
		case "search tab list":
			return true;
		case "for you tab":
		default:
			return mIsCurrentLocation;
		}
	}

	/**
	 * Any row except add-a-place opens a review of that place and finishes the search activity.
	 */
	void processReviewItem(JSONObject jsonSelected) {
		String strType = JsonUtils.getJSONString(jsonSelected, "type", "");
		if (strType.equals("addaplace")) {
			boolean searchSuccess = didYouMeanSearch();
			if (!searchSuccess) {
				Intent addPlaceIntent = AddPlaceFragment.newIntent(getActivity(),
						mSearchHelper.getLastSearchTerm(), null, null);
				startActivityForResult(addPlaceIntent, GogoGlobals.ADDAPLACE_REQUEST);
			}
		} else {
			String strLocationInfo = jsonSelected.toString();
			Intent intentReview = WriteReviewFragment.newIntent(getActivity(),
					strLocationInfo);
			startActivity(intentReview);
			getActivity().finish();
		}
	}

	/**
	 * "PhotoSelect" just finishes. A chosen place opens a review and finishes with RESULT_OK, so
	 * the caller learns a place was picked.
	 */
	void processPostcardItem(JSONObject jsonSelected) {
		String strType = JsonUtils.getJSONString(jsonSelected, "type", "");
		Activity activity = getActivity();
		switch (strType) {
		case "addaplace":
			boolean searchSuccess = didYouMeanSearch();
			if (!searchSuccess) {
				Intent addPlaceIntent = AddPlaceFragment.newIntent(activity,
						mSearchHelper.getLastSearchTerm(), mPhotoLocation,
						null);
				startActivityForResult(addPlaceIntent, GogoGlobals.ADDAPLACE_REQUEST);
			}
			break;
		case ("PhotoSelect"):
			activity.finish();
			break;
		default:
			String strLocationInfo = jsonSelected.toString();
			Intent intentReview = WriteReviewFragment.newIntent(activity,
					strLocationInfo);
			startActivity(intentReview);
			/* Set the activity to return a result. */
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
			break;
		}
	}

	/**
	 * A chosen place goes to CustomizeFragment along with the shared photo URI; CUSTOMIZE_REQUEST
	 * later finishes this activity.
	 */
	void processSharedPostcardItem(JSONObject jsonSelected) {
		String strType = JsonUtils.getJSONString(jsonSelected, "type", "");
		if (strType.equals("addaplace")) {
			boolean searchSuccess = didYouMeanSearch();
			if (!searchSuccess) {
				Intent addPlaceIntent = AddPlaceFragment.newIntent(getActivity(),
						mSearchHelper.getLastSearchTerm(), mPhotoLocation, null);
				startActivityForResult(addPlaceIntent, GogoGlobals.ADDAPLACE_REQUEST);
			}
		} else {
			Intent intentCustomize = CustomizeFragment.newCustomizeInstance(
					getActivity(), jsonSelected.toString(), mSharedPhotoUri);
			startActivityForResult(intentCustomize, GogoGlobals.CUSTOMIZE_REQUEST);
		}
	}

	/**
	 * Returns the chosen city's name in the "city" extra with RESULT_OK; an item without a name
	 * gives an empty string.
	 */
	void processAddCityItem(JSONObject jsonSelected) {
		String strName = JsonUtils.getJSONString(jsonSelected, "name", "");

		Intent resultData = new Intent();
		resultData.putExtra("city", strName);

		Activity activity = getActivity();
		activity.setResult(Activity.RESULT_OK, resultData);
		activity.finish();
	}

	/**
	 * Rebuilds the adapter's extra items so that rows depending on the location flag match the new
	 * setting.
	 */
	public void setSearchInfo(String strPlaceId, boolean bCurrentLocation) {
		mPlaceId = strPlaceId;
		mIsCurrentLocation = bCurrentLocation;
		gsaResults.setCurrentLocation(bCurrentLocation);
		gsaResults.setupExtraItems();
	}

	public void setSearchTerm(String strSearchTerm) {
		setSearchTerm(strSearchTerm, false);
	}

	/**
	 * Example in region mode with minimum 2: "" restores the defaults, "a" empties the list, and a
	 * new "ab" starts a search and remembers the key press. If "ab" is already shown, a key press
	 * runs executeDirectSearch at once.
	 */
	public void setSearchTerm(String strSearchTerm, boolean searchPressed) {
		mCurrentSearchTerm = strSearchTerm;
		if (mCurrentSearchTerm.length() < mMinSearchTextLength) {
			if (mMode == GLOBAL_SEARCH_MODE_REGION && strSearchTerm.isEmpty()) {
				gsaResults.setData(mRegionDefaults, null);
			} else {
                gsaResults.setData(null, null);
            }
			mSearchHelper.resetSearch();
			gsaResults.notifyDataSetChanged();
		} else if (!mCurrentSearchTerm.equals(gsaResults.getSearchTerm())) {
			mSearchHelper.updateSearch(mCurrentSearchTerm, false);
			if (searchPressed)
				mSearchPressed = true;
		} else if (searchPressed) {
			executeDirectSearch();
		}
	}

	public void setSearchListener(GlobalSearchListener listener) {
		mListener = listener;
	}

	/**
	 * Signed-in users go straight to the nearby lookup. Others see a sign-in prompt, and
	 * onActivityResult calls this method again after a successful sign-in.
	 */
	private void splashboardAddPlace() {
		if (ProfileManager.isLoggedIn()) {
			boolean searchSuccess = didYouMeanSearch();
			if (!searchSuccess) {
				Intent addPlaceIntent = AddPlaceFragment.newIntent(getActivity(),
						mSearchHelper.getLastSearchTerm(), null, null);
				startActivityForResult(addPlaceIntent, GogoGlobals.ADDAPLACE_REQUEST);
			}
		} else {
			String strMessage = this
					.getString(R.string.upsell_message_photo);
			AccountHelper.logInUpsellWithMessageForResult(this,
					GogoGlobals.GENERIC_SIGNIN_REQUEST, strMessage);
		}
	}

	/**
	 * Any nearby match sends the raw response and last term to DidYouMeanActivity. A null reply or
	 * empty results open the add-place screen instead, and both screens report back through
	 * onActivityResult.
	 */
	private AjaxCallback<JSONObject> nearbyPlacesCallback = new AjaxCallback<JSONObject>() {
		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {
			boolean bGoingToDYM = false;
			if (object != null) {
				JSONArray jsonPlaces = ZalrezaAPI.getResults(object);
				if (jsonPlaces.length() != 0) {
					bGoingToDYM = true;
					Intent dymIntent = new Intent(getActivity(),
							DidYouMeanActivity.class);
					dymIntent.putExtra(SEARCH_TERM,
							mSearchHelper.getLastSearchTerm());
					if (mPhotoLocation != null) {
                        dymIntent.putExtra(PHOTO_LOCATION, mPhotoLocation);
                    }
					dymIntent.putExtra(GOOGLE_RESPONSE, object.toString());
					startActivityForResult(dymIntent, GogoGlobals.DIDYOUMEAN_REQUEST);
				}
			}

			if (!bGoingToDYM) {
				Intent addPlaceIntent = AddPlaceFragment.newIntent(getActivity(),
						mSearchHelper.getLastSearchTerm(), mPhotoLocation, null);
				startActivityForResult(addPlaceIntent, GogoGlobals.ADDAPLACE_REQUEST);
			}
		}
	};

	/**
	 * Location order is the photo, then the device location in current-location mode or the splash
	 * location otherwise, then 0.0, 0.0. The lookup is asynchronous and its outcome is handled in
	 * nearbyPlacesCallback.
	 */
	private boolean didYouMeanSearch() {
		double lat = 0.0;
		double lng = 0.0;

		if (mPhotoLocation != null) {
			lat = mPhotoLocation.getLatitude();
			lng = mPhotoLocation.getLongitude();
		} else {
			GogoDroidApplication app = GogoDroidApplication.getApp();
			Location mCurrentLocation;
			if (mIsCurrentLocation) {
                mCurrentLocation = app.mCurrentLocation;
            }
			else {
                mCurrentLocation = app.getSplashLocation();
            }
			if (mCurrentLocation != null) {
				lat = mCurrentLocation.getLatitude();
				lng = mCurrentLocation.getLongitude();
			}
		}

		GoogleAPI.googleNearbyPlacesNew(mAQ, lat, lng,
				mSearchHelper.getLastSearchTerm(), 1.0, nearbyPlacesCallback);
		return true;
	}

	/**
	 * The direct-search row is clicked through the list, so searchItemClickListener handles it
	 * like a user tap; the view is built from the adapter only to satisfy performItemClick.
	 */
	void executeDirectSearch() {
		// Get the position of the direct search entry. If there isn't one,
		// perform a custom search and call it quits.
		int i = gsaResults.getDirectSearchPosition();
		if (i < 0) {
			if (mListener != null) {
				MixPanelHelper.sendSearchEvent(mListener.getSearchFrom(),
						"string search", mCurrentSearchTerm, "string search",
						"string search", "string search", "string search");
				mListener.onCustomSearch(mCurrentSearchTerm, null);
			}
		} else {
			lvSearchResults.performItemClick(gsaResults.getView(i, null, null),
					i, i);
		}
	}
}
