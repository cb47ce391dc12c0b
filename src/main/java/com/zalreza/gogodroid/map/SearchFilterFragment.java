/*
 * Runs a full-screen filter editor for one ExploreSearchInternalData search. newIntent opens it,
 * onCreate reads the search from the fragment arguments, onCreateView builds the distance, sort,
 * rating, tribe, price, hotel-class, date, currency and category controls, and restoreFilters sets
 * those controls from the search. Each active filter also shows as a removable chip in a
 * horizontal strip; chips are keyed by ids of the form "type:" or "type:id", stored in
 * mSelectedButtons, and tied through mLinkedViews to the control they undo. Control listeners add,
 * rename or remove chips and call updateSummary, which copies every control's state back into
 * searchData. Save returns searchData as the activity result only when it differs from the
 * snapshot taken at start; otherwise it cancels.
 */
package com.zalreza.gogodroid.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.categories.Category;
import com.zalreza.gogodroid.categories.CategoryChooserFragment;
import com.zalreza.gogodroid.categories.CategoryData;
import com.zalreza.gogodroid.exploresearch.BookNowCalendar;
import com.zalreza.gogodroid.exploresearch.CalendarFragment;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.gogodroid.managers.CurrencyManager;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.TribesManager;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.animation.SimpleAnimationListener;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.GogoManager;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SearchFilterFragment extends GogoFragment
{
	/**
	 * Filter type prefixes used to build chip ids. The text before the first colon of an id is
	 * matched against these constants in selectedFilterButtonListener to decide which control a
	 * tapped chip resets.
	 */
	static final String FILTER_TYPE_ALL_HOTELS = "ft_all_hotels";
	static final String FILTER_TYPE_CATEGORY = "ft_category";
	static final String FILTER_TYPE_CURRENCY = "ft_currency";
	static final String FILTER_TYPE_DISTANCE = "ft_distance";
	static final String FILTER_TYPE_HOTEL_CLASS = "ft_hotel_class";
	static final String FILTER_TYPE_HOTEL_DATES = "ft_hotel_dates";
	static final String FILTER_TYPE_HOTEL_PRICE = "ft_hotel_price";
	static final String FILTER_TYPE_LOCAL_FAVORITES = "ft_local_Facorites";
	static final String FILTER_TYPE_MODULE = "ft_module";
	static final String FILTER_TYPE_OPEN = "ft_open";
	static final String FILTER_TYPE_RATING = "ft_rating";
	static final String FILTER_TYPE_RESTAURANT_PRICE = "ft_rest_price";
	static final String FILTER_TYPE_TRIBE = "ft_tribe";
	/**
	 * Argument key for whether current location is available; it must match the extra name written
	 * in newIntent, since parseArgs reads it back under this constant.
	 */
	private static final String CURRENT_LOCATION_VISIBLE = "currentLocationVisible";
	
	private static final String LOCAL_FAVORITES_VISIBLE = "localFavoritesVisible";
	/**
	 * Indexed by the distance SeekBar progress: progress 0 is "auto" and progress 3 is "5".
	 * updateCurrentFilters and restoreFilters both rely on this order, so entries must stay
	 * aligned with the five distance labels and the cases in setDistanceTextColors.
	 */
	private static final String[] DISTANCES = {"auto", "0.5", "1", "5", "20"};
	BookNowCalendar bookNowCalendar;
	SwitchCompat bookableSwitch;
	private ImageButton categoriesBtn;
	TextView categorySummary;
	private View categoryWrapper;
	private View checkinButton;
	private TextView checkinDay;
	private TextView checkinMonth;
	private View checkoutButton;
	private TextView checkoutDay;
	private TextView checkoutMonth;
	Spinner currency;
	SeekBar distanceBar;
	LinearLayout filterSelectionHolder;
	HorizontalScrollView filterSelectionScroll;
	private TextView filterSelectionText;
	SwitchCompat localFavoritesSwitch;
	private View mRootView;
	
	RatingBar minimumUserRating;
	SwitchCompat openNowSwitch;
	private RadioGroup restaurantPrices;
	private Spinner sort;
	TextView tvAutoDistance;
	TextView tvMiles05;
	TextView tvMiles1;
	TextView tvMiles20;
	TextView tvMiles5;
	/**
	 * The search being edited; listeners write into it through updateSummary and
	 * updateCurrentFilters, and saveFilters returns it.
	 */
	ExploreSearchInternalData searchData = null;
	/**
	 * Snapshot of the search as it was received, taken in parseArgs and compared against
	 * searchData in saveFilters to decide between RESULT_OK and RESULT_CANCELED.
	 */
	private ExploreSearchInternalData oldSearchData = null;
	/**
	 * Tribes selected in the incoming search; restoreFilters turns this list into
	 * selectedTribesMap, and updateCurrentFilters rebuilds it from that map.
	 */
	private List<Tribe> tribeList = new ArrayList<Tribe>();
	/**
	 * Selected tribes keyed by tribe id, so toggling a tribe button is a lookup by id; later
	 * tribes with the same id overwrite earlier ones when the map is built.
	 */
	HashMap<String, Tribe> selectedTribesMap = null;
	/**
	 * Sort keys kept in step with the labels shown in the sort spinner: spinner position i maps to
	 * sortList.get(i). buildSortList fills both lists together.
	 */
	List<String> sortList = new ArrayList<String>();
	/**
	 * Category ids currently chosen; copied from the search on restore, replaced by the chooser
	 * result, and trimmed when a category chip is tapped.
	 */
	ArrayList<String> catIdList = new ArrayList<String>();
	/**
	 * True only while the tribe selection was filled in by picking the "user_tribes_sort" sort. A
	 * manual tribe tap clears it, so moving away from that sort later leaves hand-picked tribes in
	 * place.
	 */
	boolean bTribesSetBySort = false;
	private boolean mCurrentLocationVisible = false;
	private boolean mLocalFavoritesVisible = false;
	CurrencyManager mCurrencyMgr = CurrencyManager.getInstance();
	/**
	 * Chip view for each active filter, keyed by chip id. Checking this map tells a listener
	 * whether to add a new chip or rename the existing one.
	 */
	HashMap<String, View> mSelectedButtons = new HashMap<String, View>();
	/**
	 * For each chip id, the control the chip undoes when tapped (toggle, switch, checkbox row or
	 * tribe button). The value is null for chips with no single control, such as distance, rating,
	 * currency, dates and module.
	 */
	HashMap<String, View> mLinkedViews = new HashMap<>();
	
	private ArrayList<Button> tribeButtons = new ArrayList<Button>();
	private ArrayList<LeftTextCheckBox> hotelClasses = new ArrayList<LeftTextCheckBox>();
	private ArrayList<LeftTextCheckBox> hotelPrices = new ArrayList<LeftTextCheckBox>();
	
	/**
	 * Builds the intent that hosts this fragment in a SimpleFragmentActivity without an action
	 * bar. The three extras are read back in parseArgs under the same key names.
	 */
	public static Intent newIntent(Context context, ExploreSearchInternalData search, boolean currentLocationVisible, boolean localFavoritesAvailable)
	{
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, SearchFilterFragment.class).setTheme(R.style.GogoDroid_NoActionBar).setTitle(R.string.filter).create();
		intent.putExtra("searchData", search);
		intent.putExtra("currentLocationVisible", currentLocationVisible);
		intent.putExtra("localFavoritesVisible", localFavoritesAvailable);
		return intent;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Arguments are parsed before the view is created because onCreateView and restoreFilters
		// read searchData and both visibility flags.
		parseArgs();
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		setMenuVisibility(true);
		mRootView = inflater.inflate(R.layout.search_filter, container, false);
		
		Toolbar toolbar = (Toolbar)mRootView.findViewById(R.id.filter_toolbar);
		GogoActivity gogoActivity = (GogoActivity)getActivity();
		// The layout supplies its own toolbar, which is installed as the activity's action bar so
		// the Save menu item and the up button appear on it.
		gogoActivity.setToolbar(toolbar);
		ActionBar ab = gogoActivity.getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}
		
		filterSelectionScroll = (HorizontalScrollView)mRootView.findViewById(R.id.filter_selection_scroll);
		filterSelectionText = (TextView)mRootView.findViewById(R.id.filter_selection_text);
		filterSelectionHolder = (LinearLayout)mRootView.findViewById(R.id.filter_selection_holder);
		sort = (Spinner)mRootView.findViewById(R.id.search_sort);
		currency = (Spinner)mRootView.findViewById(R.id.search_currency);
		minimumUserRating = (RatingBar)mRootView.findViewById(R.id.search_filter_minimum_rating);
		distanceBar = (SeekBar)mRootView.findViewById(R.id.search_filter_distance_seekBar);
		categorySummary = (TextView)mRootView.findViewById(R.id.category_summary);
		
		checkinButton = mRootView.findViewById(R.id.book_now_widget_checkin_button);
		checkoutButton = mRootView.findViewById(R.id.book_now_widget_checkout_button);
		checkinDay = (TextView)mRootView.findViewById(R.id.book_now_checkin_day);
		checkinMonth = (TextView)mRootView.findViewById(R.id.book_now_checkin_month);
		checkoutDay = (TextView)mRootView.findViewById(R.id.book_now_checkout_day);
		checkoutMonth = (TextView)mRootView.findViewById(R.id.book_now_checkout_month);
		
		// These lists are filled again on every view creation, so they are cleared first to avoid
		// keeping rows from a previous view.
		hotelPrices.clear();
		hotelClasses.clear();
		tribeButtons.clear();
		
		tvAutoDistance = (TextView)mRootView.findViewById(R.id.search_filter_autodistance);
		tvMiles05 = (TextView)mRootView.findViewById(R.id.search_filter_05_miles);
		tvMiles1 = (TextView)mRootView.findViewById(R.id.search_filter_1_mile);
		tvMiles5 = (TextView)mRootView.findViewById(R.id.search_filter_5_miles);
		tvMiles20 = (TextView)mRootView.findViewById(R.id.search_filter_20_miles);
		// The five distance labels act as shortcuts for the SeekBar: each one sets the matching
		// progress, and the SeekBar listener then updates the chip.
		tvAutoDistance.setOnClickListener(distanceListener);
		tvMiles05.setOnClickListener(distanceListener);
		tvMiles1.setOnClickListener(distanceListener);
		tvMiles5.setOnClickListener(distanceListener);
		tvMiles20.setOnClickListener(distanceListener);
		
		LinearLayout pricesLayout = (LinearLayout)mRootView.findViewById(R.id.search_filter_price_range_checkbox_wrapper);
		// Hotel price rows start with empty text; updatePrices fills in the labels once currency
		// data is loaded. Their chip ids use the zero-based index "0".."4", while the saved
		// averagePrice uses one-based buckets (index + 1).
		LeftTextCheckBox hotelPriceUnder100 = createCheckbox(inflater, container, pricesLayout, "", buildFilterButtonId(FILTER_TYPE_HOTEL_PRICE, "0"));
		LeftTextCheckBox hotelPrice100To150 = createCheckbox(inflater, container, pricesLayout, "", buildFilterButtonId(FILTER_TYPE_HOTEL_PRICE, "1"));
		LeftTextCheckBox hotelPrice150To250 = createCheckbox(inflater, container, pricesLayout, "", buildFilterButtonId(FILTER_TYPE_HOTEL_PRICE, "2"));
		LeftTextCheckBox hotelPrice250To400 = createCheckbox(inflater, container, pricesLayout, "", buildFilterButtonId(FILTER_TYPE_HOTEL_PRICE, "3"));
		LeftTextCheckBox hotelPriceAbove400 = createCheckbox(inflater, container, pricesLayout, "", buildFilterButtonId(FILTER_TYPE_HOTEL_PRICE, "4"));
		
		hotelPrices.add(hotelPriceUnder100);
		hotelPrices.add(hotelPrice100To150);
		hotelPrices.add(hotelPrice150To250);
		hotelPrices.add(hotelPrice250To400);
		hotelPrices.add(hotelPriceAbove400);
		
		restaurantPrices = (RadioGroup)mRootView.findViewById(R.id.search_filter_price_group);
		
		// Currency data may arrive later, so the spinner and price labels are only filled in from
		// this callback. Load errors are ignored and leave both unset.
		mCurrencyMgr.getData(new GogoManager.DataLoadedListener()
		{
			@Override
			public void onDataLoaded(GogoManager mgr)
			{
				initializeCurrency();
				
			}
			
			@Override
			public void onError(GogoManager mgr) {}
		});
		LinearLayout hotelClassLayout = (LinearLayout)mRootView.findViewById(R.id.search_filter_star_hotel_wrapper);
		// Hotel class chip ids carry the star count itself ("2".."5"), which matches the value
		// updateCurrentFilters stores for list index i as i + 2.
		LeftTextCheckBox twoStarCheckbox = createCheckbox(inflater, container, hotelClassLayout, R.string.star_hotel_2, buildFilterButtonId(FILTER_TYPE_HOTEL_CLASS, "2"));
		LeftTextCheckBox threeStarCheckbox = createCheckbox(inflater, container, hotelClassLayout, R.string.star_hotel_3, buildFilterButtonId(FILTER_TYPE_HOTEL_CLASS, "3"));
		LeftTextCheckBox fourStarCheckbox = createCheckbox(inflater, container, hotelClassLayout, R.string.star_hotel_4, buildFilterButtonId(FILTER_TYPE_HOTEL_CLASS, "4"));
		LeftTextCheckBox fiveStarCheckbox = createCheckbox(inflater, container, hotelClassLayout, R.string.star_hotel_5, buildFilterButtonId(FILTER_TYPE_HOTEL_CLASS, "5"));
		
		hotelClasses.add(twoStarCheckbox);
		hotelClasses.add(threeStarCheckbox);
		hotelClasses.add(fourStarCheckbox);
		hotelClasses.add(fiveStarCheckbox);
		
		// One button per known tribe, tagged with its Tribe so click handlers can read the id and
		// short name back from the view. A null tribe list gives no buttons.
		List<Tribe> allTribes = TribesManager.getInstance().getAllTribes();
		int iNumTribes = 0;
		if (allTribes != null)
		{
			iNumTribes = allTribes.size();
		}
		
		FlowLayout tribesLayout = (FlowLayout)mRootView.findViewById(R.id.search_filter_tribes);
		
		for (int t=0; t<iNumTribes; t++)
		{
			Tribe tribe = allTribes.get(t);
			
			FrameLayout tribeButtonLayout = (FrameLayout)inflater.inflate(R.layout.filter_tribe_button, container, false);
			Button tribeButton = (Button)tribeButtonLayout.findViewById(R.id.tribe_btn);
			tribeButton.setOnClickListener(tribeButtonListener);
			tribeButton.setTag(tribe);
			tribeButton.setText(tribe.getShortName());
			tribeButtons.add(tribeButton);
			tribesLayout.addView(tribeButtonLayout);
		}
		
		openNowSwitch = (SwitchCompat)mRootView.findViewById(R.id.search_filter_open_now);
		bookableSwitch = (SwitchCompat)mRootView.findViewById(R.id.search_filter_bookable);
		localFavoritesSwitch = (SwitchCompat)mRootView.findViewById(R.id.search_filter_local_favorites);
		
		// Controls are restored before any change listener is attached, so the setChecked,
		// setProgress and setRating calls made during restore do not fire listeners and add a
		// second chip on top of the one restoreFilters adds itself.
		restoreFilters();
		
		sort.setOnItemSelectedListener(sortListener);
		currency.setOnItemSelectedListener(currencyListener);
		distanceBar.setOnSeekBarChangeListener(distanceSeekBarChangeListener);
		checkinButton.setOnClickListener(datePickerListener);
		checkoutButton.setOnClickListener(datePickerListener);
		minimumUserRating.setOnRatingBarChangeListener(minUserRatingChangeListener);
		
		categoriesBtn = (ImageButton)mRootView.findViewById(R.id.search_filter_category_button);
		categoriesBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Opens the category chooser with the current selection; the result comes back in
				// onActivityResult under SELECT_CATEGORY_REQUEST.
				Intent intent = CategoryChooserFragment.newIntent(getContext(), searchData.type, catIdList);
				startActivityForResult(intent, GogoGlobals.SELECT_CATEGORY_REQUEST);
			}
		});
		
		openNowSwitch.setOnCheckedChangeListener(openNowCheckChangeListener);
		bookableSwitch.setOnCheckedChangeListener(bookableCheckChangeListener);
		localFavoritesSwitch.setOnCheckedChangeListener(localFavoritesCheckChangeListener);
		
		// Every child of the price RadioGroup is treated as a ToggleButton and tagged with its
		// one-based bucket, so the first toggle gets "1". toggleListener uses the tag to build
		// chip ids that match those made in restoreFilters.
		for(int i = 0; i < restaurantPrices.getChildCount(); i++)
		{
			ToggleButton view = (ToggleButton)restaurantPrices.getChildAt(i);
			String strBucket = String.valueOf(i+1);
			view.setTag(strBucket);
			view.setOnCheckedChangeListener(toggleListener);
		}
		
		return mRootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Adds an always-visible Save action; onOptionsItemSelected sends it to saveFilters.
		menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_SAVE, 0, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean b;
		
		if (item.getItemId() == GogoGlobals.MENU_SAVE)
		{
			saveFilters();
			b = true;
		}
		else
		{
			b = super.onOptionsItemSelected(item);
		}
		
		return b;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case GogoGlobals.SELECT_CATEGORY_REQUEST:
				{
					// The chooser's list replaces the local selection outright.
					// setCategories(true) then brings category chips and the summary text in line
					// with it.
					catIdList = data.getStringArrayListExtra("CAT_ID_LIST");
					setCategories(true);
					break;
				}
				case GogoGlobals.CHOOSE_DATE_REQUEST:
				{
					// The picker returns check-in and check-out as epoch milliseconds; the
					// calendar widget is redrawn with them, and the dates chip is added, renamed
					// or removed depending on whether they match the defaults.
					GregorianCalendar checkin = new GregorianCalendar();
	        checkin.setTimeInMillis(data.getLongExtra("checkinDate", -1));
	        GregorianCalendar checkout = new GregorianCalendar();
	        checkout.setTimeInMillis(data.getLongExtra("checkoutDate", -1));
					bookNowCalendar.updateUI(checkinDay, checkinMonth, checkoutDay, checkoutMonth, checkin, checkout);
					setHotelDateFilterButton(true);
					break;
				}
			}
		}
	}
	
	/**
	 * Joins the names of the given category ids with ", " in list order; for example, ids whose
	 * names are A and B give "A, B". An empty list gives the name of the catch-all category for
	 * the search type: the eat catch-all for RESTAURANTS and the play catch-all for any other
	 * type. Returns "" when category data has not been loaded.
	 */
	public static String getCategories(int searchType, List<String> catIdList) {
		CategoryManager mgr = CategoryManager.getInstance();
		CategoryData categoryData = mgr.getCategoryData();
		
		if (categoryData == null) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		for (int i=0; i<catIdList.size(); i++)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			Category category = categoryData.getCategory(searchType, catIdList.get(i));
			String catName = category.getName();
			sb.append(catName);	
		}
		
		if (sb.length() == 0) {
			Category category = categoryData.getCategory(searchType, searchType == GogoGlobals.RESTAURANTS ? "ALL_EAT_CATEGORIES" : "ALL_PLAY_CATEGORIES");
			String catName = category.getName();
			sb.append(catName);
		}
		
		return sb.toString();
	}
	
	/**
	 * Ends the screen. searchData holds whatever updateSummary last wrote into it; when equals
	 * reports a difference from the starting snapshot, the chosen hotel dates are stored for the
	 * location and the search is returned with RESULT_OK, otherwise with RESULT_CANCELED.
	 */
	public void saveFilters()
	{
		GogoActivity gogoActivity = (GogoActivity)getActivity();
		if(!searchData.equals(oldSearchData))
		{
			// The snapshot is refreshed before returning, so a second save with no further changes
			// is treated as unchanged.
			oldSearchData = searchData.clone();
			HotelsDatesManager.setHotelDates(searchData.locationName, searchData.hotelCheckin, searchData.hotelCheckout);
			Intent i = new Intent();
			i.putExtra("searchData", searchData);
			gogoActivity.setResult(Activity.RESULT_OK, i);
		}
		else
		{
			gogoActivity.setResult(Activity.RESULT_CANCELED, null);
		}
		gogoActivity.finish();
	}
	
	/**
	 * Sets every control from searchData and adds a chip for each non-default value. It also hides
	 * the sections that do not apply to the search type and sets up the hotel calendar. Expects
	 * parseArgs to have set searchData and onCreateView to have found the views.
	 */
	public void restoreFilters()
	{
		if (searchData.averageRating != null)
		{
	    // averageRating is a float string. The chip shows the whole-star part and adds "+" below
	    // five stars, so "3.5" shows as "3+" while "5" shows as "5".
	    float fRating = Float.parseFloat(searchData.averageRating);
			minimumUserRating.setRating(fRating);
			int iRating = (int)fRating;
			String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_RATING, null);
			String strNumStars = String.valueOf(iRating);
			if (iRating < 5)
			{
				strNumStars += "+";
			}
			String strButtonName = getString(R.string.num_stars, strNumStars);
			addToSelected(strButtonName, strFilterButtonId, null);
		}
		
		int progress;
		TextView tvCurrentDistance;
		
		// Maps the stored distance string to a SeekBar position and its label; any unknown value
		// falls back to "auto" at progress 0. For example, "1" gives progress 2 and the tvMiles1
		// label.
		switch (searchData.distance) {
			case "auto":
			default:
				progress = 0;
				tvCurrentDistance = tvAutoDistance;
				break;
			case "0.5":
				progress = 1;
				tvCurrentDistance = tvMiles05;
				break;
			case "1":
				progress = 2;
				tvCurrentDistance = tvMiles1;
				break;
	    case "5":
	    	progress = 3;
				tvCurrentDistance = tvMiles5;
	    	break;
	    case "20":
	    	progress = 4;
				tvCurrentDistance = tvMiles20;
	    	break;
		}
		
		distanceBar.setProgress(progress);
		View distanceWrapper = mRootView.findViewById(R.id.search_filter_distance_wrapper);
		
		// The distance section only applies to a search around the current location with no
		// specific place; otherwise it is hidden. The labels switch to kilometre strings when the
		// unit setting says so.
		if (searchData.placeId == null && mCurrentLocationVisible) {
			if (MeasureUnitsManager.isDistanceInKm())
			{
				tvMiles05.setText(R.string.search_filter_1_km);
				tvMiles1.setText(R.string.search_filter_1_5_km);
				tvMiles5.setText(R.string.search_filter_8_km);
				tvMiles20.setText(R.string.search_filter_32_km);
			}
			else
			{
				tvMiles05.setText(R.string.search_filter_05_miles);
				tvMiles1.setText(R.string.search_filter_1_mile);
				tvMiles5.setText(R.string.search_filter_5_miles);
				tvMiles20.setText(R.string.search_filter_20_miles);
			}
		} else {
			distanceWrapper.setVisibility(View.GONE);
		}
		
		// A distance chip is only added for a non-auto distance, using the label already chosen
		// above.
		if (progress > 0)
		{
			String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_DISTANCE, null);
			String strButtonName = (String)tvCurrentDistance.getText();
			addToSelected(strButtonName, strFilterButtonId, null);
		}
		
		setDistanceTextColors(progress);
		
		// The spinner entries and sortList are built together, so the index of a sort key in
		// sortList is also the spinner position of its label.
		List<String> list = buildSortList();
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sort.setAdapter(dataAdapter);
		
		if (searchData.sortType != null) {
			int sortIndex = sortList.indexOf(searchData.sortType);
			sort.setSelection(sortIndex);
		} else {
			sort.setSelection(getDefaultSort());
		}
		
		// Selected tribes come from the search's tribe list; restoreSelectedTribes marks the
		// matching buttons and adds their chips.
		selectedTribesMap = buildTribeHashMap(tribeList);
		restoreSelectedTribes();
		
		View hotelDates = mRootView.findViewById(R.id.search_filter_date);
		View hotelPriceWrapper = mRootView.findViewById(R.id.search_filter_price_range_wrapper);
		View hotelClassWrapper = mRootView.findViewById(R.id.search_filter_hotel_class_wrapper);
		categoryWrapper = mRootView.findViewById(R.id.search_filter_category_wrapper);
		TextView categoryTitle = (TextView)mRootView.findViewById(R.id.search_filter_category_header);
		View restaurantPriceWrapper = mRootView.findViewById(R.id.search_filter_price_wrapper);
		View currencyWrapper = mRootView.findViewById(R.id.search_filter_currency_wrapper);
		
		localFavoritesSwitch.setVisibility(mLocalFavoritesVisible ? View.VISIBLE : View.GONE);
		localFavoritesSwitch.setChecked(searchData.localFavorite);
		if (searchData.localFavorite)
		{
			String strLocalFavoritesId = buildFilterButtonId(FILTER_TYPE_LOCAL_FAVORITES, null);
			String strLocalFavorites = getResources().getString(R.string.local_favorites);
			addToSelected(strLocalFavorites, strLocalFavoritesId, localFavoritesSwitch);
		}
		
		// Chooses which sections show for the search type. An unrecognised type is logged as a
		// non-fatal error and then falls through to the CUSTOM_TERM layout, which hides every
		// type-specific section.
		switch (searchData.type) {
		default:
			Crashlytics.log(searchData.toString());
			Crashlytics.logException(new Throwable("unknown search type"));
		case GogoGlobals.CUSTOM_TERM:
			hotelDates.setVisibility(View.GONE);
			hotelPriceWrapper.setVisibility(View.GONE);
			hotelClassWrapper.setVisibility(View.GONE);
			bookableSwitch.setVisibility(View.GONE);
			openNowSwitch.setVisibility(View.GONE);
			restaurantPriceWrapper.setVisibility(View.GONE);
			currencyWrapper.setVisibility(View.GONE);
			categoryWrapper.setVisibility(View.GONE);
			break;
		case GogoGlobals.RESTAURANTS:
			hotelDates.setVisibility(View.GONE);
			hotelPriceWrapper.setVisibility(View.GONE);
			hotelClassWrapper.setVisibility(View.GONE);
			categoryWrapper.setVisibility(View.VISIBLE);
			categoryTitle.setText(R.string.cuisines);
			bookableSwitch.setVisibility(View.GONE);
			openNowSwitch.setVisibility(View.VISIBLE);
			openNowSwitch.setChecked(searchData.openNow);
			if (searchData.openNow)
			{
				String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_OPEN, null);
				String strOpenNowTitle = getResources().getString(R.string.open_now);
				addToSelected(strOpenNowTitle, strFilterButtonId, openNowSwitch);
			}
			
			currencyWrapper.setVisibility(View.GONE);
			restaurantPriceWrapper.setVisibility(View.VISIBLE);
			if (searchData.userPrice != null) {
				// userPrice is a comma-separated list of one-based buckets; "1,3" checks the first
				// and third toggles and adds a chip for each. Buckets outside 1..child count are
				// skipped.
				List<String> prices = Arrays.asList(searchData.userPrice.split(","));
				for(String price : prices)
				{
					int bucket = Integer.parseInt(price);
					if(bucket >= 1 && bucket <= restaurantPrices.getChildCount())
					{
						ToggleButton toggleButton = (ToggleButton)restaurantPrices.getChildAt(bucket-1);
						toggleButton.setChecked(true);
						String strName = (String)toggleButton.getText();
						String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_RESTAURANT_PRICE, price);
						addToSelected(strName, strFilterButtonId, toggleButton);
					}
				}
			}
			
			categoryWrapper.setVisibility(View.VISIBLE);
			
			// The category list is copied so that editing catIdList here does not change
			// searchData until updateCurrentFilters writes it back.
			catIdList = new ArrayList<String>(searchData.catIdList);
			setCategories(false);
			break;
		case GogoGlobals.HOTELS:
	  {
			hotelDates.setVisibility(View.VISIBLE);
			hotelPriceWrapper.setVisibility(View.VISIBLE);
			hotelClassWrapper.setVisibility(View.VISIBLE);
			bookableSwitch.setVisibility(View.VISIBLE);
			bookableSwitch.setChecked(searchData.bookable);
			openNowSwitch.setVisibility(View.GONE);
			restaurantPriceWrapper.setVisibility(View.GONE);
			categoryWrapper.setVisibility(View.GONE);
			                     
      String hotelCheckin = searchData.hotelCheckin;
			String hotelCheckout = searchData.hotelCheckout;
			
			// The chip here stands for turning bookable off ("all hotels"), so it is added when
			// bookable is false; turning the switch back on removes it.
			if (!searchData.bookable)
			{
				String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_ALL_HOTELS, null);
				String strAllHotelsTitle = getResources().getString(R.string.all_hotels);
				addToSelected(strAllHotelsTitle, strFilterButtonId, bookableSwitch);
			}
			currencyWrapper.setVisibility(View.VISIBLE);
			  	
			// When the search carries no dates, dates stored for the location are used, chosen
			// with the current-location flag.
			if (hotelCheckin == null || hotelCheckout == null)
			{
				Pair<String, String> datesPair = HotelsDatesManager.getDatesByLocation(searchData.locationName, mCurrentLocationVisible);
				hotelCheckin = datesPair.first;
				hotelCheckout = datesPair.second;
			}
					
			// The calendar is only created for hotel searches. updateCurrentFilters,
			// datePickerListener, setHotelDateFilterButton and resetHotelDates all use it.
			bookNowCalendar = new BookNowCalendar();
			
			if (hotelCheckin != null && hotelCheckout != null) {           			
        Calendar cal = GregorianCalendar.getInstance();
        // Stored dates are epoch seconds; multiplying by 1000 gives the milliseconds Calendar
        // expects. The values are then read back from the calendar so searchData holds the
        // calendar's form of each date.
        cal.setTimeInMillis((long)(Long.parseLong(hotelCheckin)*1000L));
				bookNowCalendar.setCheckinDate((GregorianCalendar)cal);
				searchData.hotelCheckin = String.valueOf(bookNowCalendar.getCheckinTimestamp());
        Calendar cal2 = GregorianCalendar.getInstance();
        cal2.setTimeInMillis((long)(Long.parseLong(hotelCheckout)*1000L));
				bookNowCalendar.setCheckoutDate((GregorianCalendar)cal2);
				searchData.hotelCheckout = String.valueOf(bookNowCalendar.getCheckoutTimestamp());
				bookNowCalendar.setCalendarText(checkinDay, checkinMonth, checkoutDay, checkoutMonth);
				// Adds a dates chip only if these dates differ from the defaults, without
				// refreshing the summary during restore.
				setHotelDateFilterButton(false);
			}
					
			if (searchData.averagePrice != null)
			{
				// averagePrice holds one-based buckets, so "2" checks hotelPrices index 1 and adds
				// its chip. Out-of-range buckets are skipped.
				List<String> prices = Arrays.asList(searchData.averagePrice.split(","));
						
				for (String price : prices)
				{
					int bucket = Integer.parseInt(price);
					if (bucket >= 1 && bucket <= hotelPrices.size())
					{
						LeftTextCheckBox priceCheckbox = hotelPrices.get(bucket-1);
						addClassOrPriceFilterButton(priceCheckbox);
					}
				}
			}
			if (searchData.hotelClass != null)
			{
				// Each star count found in the class list checks its row: "2" is index 0 through
				// "5" at index 3, matching the i + 2 rule in updateCurrentFilters.
				if(searchData.hotelClass.contains("2"))
				{
					LeftTextCheckBox hotelCheckBox = hotelClasses.get(0);
					addClassOrPriceFilterButton(hotelCheckBox);
				}
				if(searchData.hotelClass.contains("3"))
				{
					LeftTextCheckBox hotelCheckBox = hotelClasses.get(1);
					addClassOrPriceFilterButton(hotelCheckBox);
				}
				if(searchData.hotelClass.contains("4"))
				{
					LeftTextCheckBox hotelCheckBox = hotelClasses.get(2);
					addClassOrPriceFilterButton(hotelCheckBox);
				}
				if(searchData.hotelClass.contains("5"))
				{
					LeftTextCheckBox hotelCheckBox = hotelClasses.get(3);
					addClassOrPriceFilterButton(hotelCheckBox);
				}
			}
			
			// Selects the search's currency once currency data is loaded, and adds a currency chip
			// only when it differs from the user's default currency.
			mCurrencyMgr.getData(new GogoManager.DataLoadedListener()
			{
				@Override
				public void onDataLoaded(GogoManager mgr)
				{
					currency.setSelection(mCurrencyMgr.getIndexForCode(searchData.currency));
					String strDefaultCurrency = MeasureUnitsManager.getCurrencyCode();
					if (!strDefaultCurrency.equals(searchData.currency))
					{
						String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_CURRENCY, null);
						String strButtonName = mCurrencyMgr.getCurrencySymbol(searchData.currency);
						addToSelected(strButtonName, strFilterButtonId, null);
					}
				}
				
				@Override
				public void onError(GogoManager mgr) {}
			});
			
			GogoDroidApplication.getApp().mMixpanel.track("Mobile hotel filter view", null);
		  break;
		}
		case GogoGlobals.ATTRACTIONS:
			hotelDates.setVisibility(View.GONE);
			hotelPriceWrapper.setVisibility(View.GONE);
			hotelClassWrapper.setVisibility(View.GONE);
			bookableSwitch.setVisibility(View.GONE);
			openNowSwitch.setVisibility(View.GONE);
			restaurantPriceWrapper.setVisibility(View.GONE);
			currencyWrapper.setVisibility(View.GONE);
			categoryWrapper.setVisibility(View.VISIBLE);
			categoryTitle.setText(R.string.categories);
			
			catIdList = new ArrayList<String>(searchData.catIdList);
			setCategories(false);
			break;
		}

		// A module title from the incoming search shows as its own chip; picking any category or
		// tapping the chip clears it.
		if (searchData.moduleTitle != null) {
			String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_MODULE, null);
			addToSelected(searchData.moduleTitle, strFilterButtonId, null);
		}
	}
	
	/**
	 * Checks a hotel price or class row and adds its chip. The row layout is stored as the linked
	 * view, so tapping the chip clicks the row and unchecks it again.
	 */
	private void addClassOrPriceFilterButton(LeftTextCheckBox leftTextCheckBox)
	{
		leftTextCheckBox.checkBox.setChecked(true);
		String strFilterButtonId = leftTextCheckBox.filterButtonId;
		String strButtonName = (String)leftTextCheckBox.text.getText();
		View vCheckboxLayout = leftTextCheckBox.checkboxLayout;
		addToSelected(strButtonName, strFilterButtonId, vCheckboxLayout);
	}
	
	/**
	 * Copies the state of every control into searchData. It runs at the start of each
	 * updateSummary, so searchData always tracks the latest UI change. For example, SeekBar
	 * progress 3 stores distance "5".
	 */
	private void updateCurrentFilters() {
		float avgRating = minimumUserRating.getRating();
		searchData.averageRating = avgRating > 0 ? Float.toString(avgRating) : null;
		searchData.distance = DISTANCES[distanceBar.getProgress()];
		int sortIndex = sort.getSelectedItemPosition();
		searchData.sortType = sortList.get(sortIndex);
		// The price sort with a hotel search sets the source to "explore". Any other sort does the
		// same for an "explore_hotels" source only when no check-in, price or class filter is set
		// yet; these checks read searchData before the hotel branch below writes the new dates.
		if (searchData.sortType.equals("price_sort")) {
			if (searchData.type == GogoGlobals.HOTELS) {
				searchData.source = "explore"; 
			}
		} else if (searchData.source.equals("explore_hotels") && searchData.hotelCheckin == null && searchData.averagePrice == null && searchData.hotelClass == null) {
			searchData.source = "explore"; 
		}
		// Categories in searchData are cleared and replaced by a copy of the local list, so later
		// edits to catIdList do not leak into the saved search.
		searchData.clearCategories();
		searchData.catIdList = new ArrayList<String>(catIdList);
		searchData.localFavorite = localFavoritesSwitch.isChecked();
		
		switch (searchData.type) {
			case GogoGlobals.HOTELS: {
				searchData.hotelCheckin = String.valueOf(bookNowCalendar.getCheckinTimestamp());
				searchData.hotelCheckout = String.valueOf(bookNowCalendar.getCheckoutTimestamp());
				searchData.bookable = bookableSwitch.isChecked();
				searchData.averagePrice = null;
				// Checked price rows become a comma-separated list of one-based buckets: rows 0
				// and 2 checked give "1,3". With nothing checked, averagePrice stays null.
				StringBuilder sb = new StringBuilder();
				int i;
				for (i=0; i<hotelPrices.size(); i++) {
					if (hotelPrices.get(i).checkBox.isChecked()) {
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(i + 1);
					}
				}
				
				if (sb.length() > 0)
				{
					searchData.averagePrice = sb.toString();
				}
				
				// A fresh class list is built each time; row index i stores the star count i + 2,
				// so the first row stores "2".
				searchData.hotelClass = new ArrayList<String>();

				for (i=0; i<hotelClasses.size(); i++) {
					if (hotelClasses.get(i).checkBox.isChecked()) {
						searchData.hotelClass.add(Integer.toString(i  + 2));
					}
				}
				break;
			}
			case GogoGlobals.RESTAURANTS: {
				searchData.openNow = openNowSwitch.isChecked();
				searchData.userPrice = null;
				StringBuilder sbPrices = new StringBuilder();
				// Checked restaurant toggles become one-based buckets in the same way: toggles 1
				// and 2 checked give "2,3". With none checked, userPrice stays null.
				for(int i = 0; i < restaurantPrices.getChildCount(); i++)
				{
					if(((ToggleButton)restaurantPrices.getChildAt(i)).isChecked())
					{
						if(sbPrices.length() > 0)
							sbPrices.append(",");
						sbPrices.append(i + 1);
					}
				}
				
				if (sbPrices.length() > 0)
				{
					searchData.userPrice = sbPrices.toString();
				}
				
				break;
			}
			default:
				break;
		}
		
		// The tribe id and name lists are rebuilt from the selected map, so their order follows
		// the HashMap's iteration order.
		tribeList = new ArrayList<Tribe>(selectedTribesMap.values());
		searchData.tribeIdList.clear();
		searchData.tribeNameList.clear();
		
		for (Tribe t : tribeList) {
			searchData.tribeIdList.add(t.getId());
			searchData.tribeNameList.add(t.getShortName());
		}
		
		// The currency code is looked up from the spinner's selected item id.
		searchData.currency = mCurrencyMgr.getCodeFromIndex(currency.getSelectedItemId());
	}
	
	/**
	 * Highlights the distance label that matches the progress (0..4) and dims the other four.
	 */
	void setDistanceTextColors(int progress)
	{
		int iNonSelectedColor = ContextCompat.getColor(getActivity(), R.color.light_bluish_grey);
		int iSelectedColor = ContextCompat.getColor(getActivity(), R.color.pink_title);
		
		tvAutoDistance.setTextColor((progress == 0) ? iSelectedColor : iNonSelectedColor);
		tvMiles05.setTextColor((progress == 1) ? iSelectedColor : iNonSelectedColor);
		tvMiles1.setTextColor((progress == 2) ? iSelectedColor : iNonSelectedColor);
		tvMiles5.setTextColor((progress == 3) ? iSelectedColor : iNonSelectedColor);
		tvMiles20.setTextColor((progress == 4) ? iSelectedColor : iNonSelectedColor);
	}
	
	/**
	 * Relabels the hotel price rows and restaurant toggles for the current currency. The price
	 * list must have at least as many entries as hotelPrices. Toggle i shows the symbol i + 1
	 * times, so with "$" the third toggle reads "$$$".
	 */
	void updatePrices()
	{
		ArrayList<String> prices = mCurrencyMgr.getPrices(searchData.currency);
		for (int i=0; i<hotelPrices.size(); i++)
		{
			hotelPrices.get(i).text.setText(prices.get(i));
		}
		
		String symbol = mCurrencyMgr.getCurrencySymbolCharacter(searchData.currency);
		for (int i=0; i<restaurantPrices.getChildCount(); i++)
		{
			StringBuilder symbols = new StringBuilder();
			
			for(int j = 0; j <= i; j++)
				symbols.append(symbol);
			
			ToggleButton view = (ToggleButton)restaurantPrices.getChildAt(i);
			String symbolsString = symbols.toString();
			// On and off text are both set, so the label stays the same whether or not the toggle
			// is checked.
			view.setTextOn(symbolsString);
			view.setTextOff(symbolsString);
			view.setText(symbolsString);
		}
	}
	
	/**
	 * Syncs searchData from the controls, then shows a fallback text only when no chips are
	 * present. That text joins the type-specific part (date range, category summary or
	 * custom-search label) with the selected sort label using ", ", or shows the sort label alone
	 * when the first part is empty.
	 */
	void updateSummary() {
		updateCurrentFilters();

		if(filterSelectionText != null)
		{
			if (mSelectedButtons.size() > 0)
			{
				filterSelectionText.setVisibility(View.GONE);
			}
			else
			{
				filterSelectionText.setVisibility(View.VISIBLE);
				String displayString = "";
				
				switch(searchData.type) {
					case GogoGlobals.HOTELS:
						if (!StringUtils.isNullOrBlank(searchData.hotelCheckin) && !StringUtils.isNullOrBlank(searchData.hotelCheckout))
						{
							displayString = HotelsDatesManager.getDateRange(getContext(), searchData.hotelCheckin, searchData.hotelCheckout);
						}
						break;
					case GogoGlobals.RESTAURANTS:
					case GogoGlobals.ATTRACTIONS:
						displayString = categorySummary.getText().toString();
						break;
					case GogoGlobals.CUSTOM_TERM:
						displayString = getString(R.string.custom_search);
						break;
				}
				
				if(displayString.length() > 0)
					displayString += ", ";
				displayString += sort.getSelectedItem().toString();
				filterSelectionText.setText(displayString);
			}
		}
	}
	
	/**
	 * Fills the currency spinner once currency data is loaded, selects the search's currency and
	 * relabels prices for it.
	 */
	void initializeCurrency()
	{
		List<String> list = mCurrencyMgr.getCurrencyList();
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currency.setAdapter(dataAdapter);
		currency.setSelection(mCurrencyMgr.getIndexForCode(searchData.currency));
		updatePrices();
	}
	
	/**
	 * Reads the three arguments stored under the keys newIntent writes. When a search is present,
	 * it snapshots it for saveFilters and takes its tribes as the starting selection; a null
	 * search leaves both unset.
	 */
	private void parseArgs()
	{
		Bundle args = getArguments();
		tribeList.clear();
		mCurrentLocationVisible = args.getBoolean(CURRENT_LOCATION_VISIBLE);
		mLocalFavoritesVisible = args.getBoolean(LOCAL_FAVORITES_VISIBLE);
		searchData = (ExploreSearchInternalData)args.getSerializable("searchData");
		if(searchData != null)
		{
			oldSearchData = searchData.clone();
			tribeList = oldSearchData.getTribes();
		}
	}

	/**
	 * Holds the views of a filter checkbox row together with the id of its filter button
	 */
	private class LeftTextCheckBox
	{
		/**
		 * Fields used when restoring and saving: the clickable row (also the chip's linked view),
		 * its label, its checkbox, and the chip id for this row.
		 */
		View checkboxLayout;
		TextView text;
		CheckBox checkBox;
		String filterButtonId;
		
		LeftTextCheckBox(View vCheckboxLayout, TextView tv, CheckBox cb, String strFilterButtonId)
		{
			checkboxLayout = vCheckboxLayout;
			text = tv;
			checkBox = cb;
			filterButtonId = strFilterButtonId;
		}
	}
	
	/**
	 * Handles a tap on a checkbox row, whether from the user or from a chip's performClick. It
	 * toggles the inner checkbox and adds or removes the row's chip, whose id is stored as the
	 * row's tag; removal refreshes the summary when its animation ends.
	 */
	private View.OnClickListener checkboxListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			CheckBox checkbox = (CheckBox)v.findViewById(R.id.filter_checkbox);
			checkbox.toggle();
			TextView checkboxText = (TextView)v.findViewById(R.id.filter_checkbox_text);
			String strName = checkboxText.getText().toString();
			String strFilterButtonId = (String)v.getTag();
			if (checkbox.isChecked())
			{
				addToSelected(strName, strFilterButtonId, v);
				updateSummary();
			}
			else
			{
				removeFromSelected(strFilterButtonId);
			}
		}
	};
	
	/**
	 * Adds or removes the chip for a restaurant price toggle. The bucket comes from the tag set in
	 * onCreateView, so toggle "2" has chip id "ft_rest_price:2".
	 */
	private CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			ToggleButton toggleButton = (ToggleButton)buttonView;
			String strBucket = (String)toggleButton.getTag();
			String strName = (String)toggleButton.getText();
			String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_RESTAURANT_PRICE, strBucket);
			if (isChecked)
			{
				addToSelected(strName, strFilterButtonId, toggleButton);
				updateSummary();
			}
			else
			{
				removeFromSelected(strFilterButtonId);
			}
		}
	};
	
	/**
	 * Convenience overload that resolves a string resource for the row label.
	 */
	private LeftTextCheckBox createCheckbox(LayoutInflater inflater, ViewGroup container, LinearLayout layout, int stringId, String strFilterButtonId)
	{
		return createCheckbox(inflater, container, layout, getString(stringId), strFilterButtonId);
	}
	
	/**
	 * Inflates one checkbox row into the given layout and tags it with its chip id, which
	 * checkboxListener reads back. The returned holder is what restore and save use to reach the
	 * checkbox and label.
	 */
	private LeftTextCheckBox createCheckbox(LayoutInflater inflater, ViewGroup container, LinearLayout layout, String text, String strFilterButtonId)
	{
		View filterCheckboxLayout = inflater.inflate(R.layout.search_filter_checkbox, container, false);
		TextView checkboxText = (TextView)filterCheckboxLayout.findViewById(R.id.filter_checkbox_text);
		checkboxText.setText(text);
		CheckBox checkbox = (CheckBox)filterCheckboxLayout.findViewById(R.id.filter_checkbox);
		
		filterCheckboxLayout.setOnClickListener(checkboxListener);
		filterCheckboxLayout.setTag(strFilterButtonId);
		layout.addView(filterCheckboxLayout);
		
		return new LeftTextCheckBox(filterCheckboxLayout, checkboxText, checkbox, strFilterButtonId);
	}
	
	/**
	 * Builds the sort labels and sortList in the same order. Near-me and distance sorts need
	 * current location, the tribes sort needs a logged-in user, and price and best-value sorts are
	 * hotel-only. For example, logged out, no location and not hotels gives relevance then rating.
	 */
	private List<String> buildSortList()
	{
		List<String> list = new ArrayList<String>();
		
		sortList.clear();
		if (mCurrentLocationVisible)
		{
			list.add(getString(R.string.popular_near_me));
			sortList.add("popular_near_me_sort");
		}
		
		if (ProfileManager.isLoggedIn())
		{
			list.add(getString(R.string.my_tribes));
			sortList.add("user_tribes_sort");
		}
		
		list.add(getString(R.string.popular_overall));
		sortList.add("relevance_score_sort");
		
		if (mCurrentLocationVisible)
		{
			list.add(getString(R.string.distance));
			sortList.add("distance_sort");
		}
		
		list.add(getString(R.string.highest_rated));
		sortList.add("user_avg_rating_sort");
		
		if (searchData.type == GogoGlobals.HOTELS) { 
			list.add(getString(R.string.price));
			sortList.add("price_sort");
			list.add(getString(R.string.best_value));
			sortList.add("best_value_sort");
		}
		
		return list;
	}
	
	/**
	 * Position of the default sort key in sortList, or -1 if that key was not added for this
	 * screen.
	 */
	private int getDefaultSort()
	{
		return sortList.indexOf(ExploreSearchInternalData.getDefaultSort(searchData, mCurrentLocationVisible));
	}

	private HashMap<String, Tribe> buildTribeHashMap(List<Tribe> tribeList)
	{
		HashMap<String, Tribe> tribeMap = new HashMap<String, Tribe>();
		
		int iNumTribes = tribeList.size();
		
		for (int t=0; t<iNumTribes; t++)
		{
			Tribe tribe = tribeList.get(t);
			tribeMap.put(tribe.getId(), tribe);
		}
		
		return tribeMap;
	}
	
	/**
	 * Marks each tribe button selected or not from selectedTribesMap and adds a chip for each
	 * selected one, linked to its button so tapping the chip toggles it off.
	 */
	private void restoreSelectedTribes()
	{
		for (Button button : tribeButtons)
		{
			Tribe tribe = (Tribe)button.getTag();
			String strTribeId = tribe.getId();
			String strTribeName = tribe.getShortName();
			boolean bSelected = selectedTribesMap.containsKey(strTribeId);
			button.setSelected(bSelected);
			
			if (bSelected)
			{
				String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_TRIBE, strTribeId);
				addToSelected(strTribeName, strFilterButtonId, button);
			}
		}
	}
	
	/**
	 * Opens the date picker seeded with the calendar's current check-in and check-out in
	 * milliseconds; the result returns under CHOOSE_DATE_REQUEST.
	 */
	private View.OnClickListener datePickerListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			GregorianCalendar checkinDate = bookNowCalendar.selectedDate(true);
			GregorianCalendar checkoutDate = bookNowCalendar.selectedDate(false);
			Intent i = CalendarFragment.newIntent(getContext(), checkinDate.getTimeInMillis(), checkoutDate.getTimeInMillis());
			startActivityForResult(i, GogoGlobals.CHOOSE_DATE_REQUEST);
		}
	};
	
	private View.OnClickListener distanceListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == tvAutoDistance)
			{
				distanceBar.setProgress(0);
			}
			else if (v == tvMiles05)
			{
				distanceBar.setProgress(1);
			}
			else if (v == tvMiles1)
			{
				distanceBar.setProgress(2);
			}
			else if (v == tvMiles5)
			{
				distanceBar.setProgress(3);
			}
			else if (v == tvMiles20)
			{
				distanceBar.setProgress(4);
			}
		}
	};
	
	/**
	 * Compares the calendar's dates with the default pair. With the same dates, any dates chip is
	 * removed; with other dates, the chip is added or renamed to the date range. The summary is
	 * refreshed only when asked and only in the non-default case, since removal refreshes it at
	 * the end of its animation.
	 */
	private void setHotelDateFilterButton(boolean bUpdateSummary)
	{
		Pair<String, String> datesPair = HotelsDatesManager.buildDefaultHotelDatesPair(mCurrentLocationVisible);
		String strDefaultCheckin = datesPair.first;
		String strDefaultCheckout = datesPair.second;
		String strCheckin = String.valueOf(bookNowCalendar.getCheckinTimestamp());
		String strCheckout = String.valueOf(bookNowCalendar.getCheckoutTimestamp());
		String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_HOTEL_DATES, null);
		
		// Default dates need no filter button
		if (strDefaultCheckin.equals(strCheckin) && strDefaultCheckout.equals(strCheckout))
		{
			removeFromSelected(strFilterButtonId);
		}
		else
		{
			String strButtonName = HotelsDatesManager.getDateRange(getContext(), strCheckin, strCheckout);
			View vDatesFilterButton = mSelectedButtons.get(strFilterButtonId);
			if (vDatesFilterButton == null)
			{
				addToSelected(strButtonName, strFilterButtonId, null);
			}
			else
			{
				updateFilterButtonName(vDatesFilterButton, strButtonName);
			}
			if (bUpdateSummary)
			{
				updateSummary();
			}
		}
	}
	
	//////////////////////////////////////////////////////////
	// Selected filters
	//////////////////////////////////////////////////////////
	
	private class ShrinkListener extends SimpleAnimationListener
	{
		private View mShrinkingView = null;
		
		public ShrinkListener(View v)
		{
			mShrinkingView = v;
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			filterSelectionHolder.removeView(mShrinkingView);
			updateSummary();
		}
	}
	/**
	 * Second stage of chip removal: after the scale-down ends, the chip collapses its space with a
	 * 200 ms shrink, and ShrinkListener then removes the view and refreshes the summary.
	 */
	private class ScaleDownListener extends AnimatorListenerAdapter
	{
		private View mScalingView = null;
		
		public ScaleDownListener(View v)
		{
			mScalingView = v;
		}
		
		@Override
		public void onAnimationEnd(Animator animation)
		{
			AnimationHelper.ShrinkAnimation sa = new AnimationHelper.ShrinkAnimation(mScalingView);
			sa.setDuration(200);
			sa.setAnimationListener(new ShrinkListener(mScalingView));
			mScalingView.startAnimation(sa);
		}
	}
	
	/**
	 * First stage of chip removal, posted 200 ms after scrolling to the chip: scales it to zero
	 * over 200 ms, then passes it to ScaleDownListener.
	 */
	private class ScaleDownRunnable implements Runnable
	{
		private View mScalingView = null;
		
		public ScaleDownRunnable(View view)
		{
			mScalingView = view;
		}
		
		@Override
		public void run()
		{
			ViewPropertyAnimator vpaScaleDown = mScalingView.animate();
			vpaScaleDown.scaleX(0.0f);
			vpaScaleDown.scaleY(0.0f);
			vpaScaleDown.setListener(new ScaleDownListener(mScalingView));
			vpaScaleDown.setDuration(200);
			vpaScaleDown.start();
		}
	}
	
	/**
	 * Tapping a chip undoes its filter. Where the filter has a control, the chip resets that
	 * control and lets the control's own listener remove the chip: open-now off, bookable on,
	 * tribe or price row clicked, distance back to auto, currency back to the default. Categories,
	 * rating, dates and module have no listener that would do it, so they remove the chip
	 * directly.
	 */
	private View.OnClickListener selectedFilterButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			String strFilterButtonId = (String)v.getTag();
			String strFilterType = getFilterType(strFilterButtonId);
			
			switch (strFilterType)
			{
				case FILTER_TYPE_OPEN:
				{
					openNowSwitch.setChecked(false);
					break;
				}
				case FILTER_TYPE_ALL_HOTELS:
				{
					bookableSwitch.setChecked(true);
					break;
				}
				case FILTER_TYPE_TRIBE:
				{
					Button btnTribe = (Button)mLinkedViews.get(strFilterButtonId);
					if (btnTribe != null)
					{
						btnTribe.performClick();
					}
					break;
				}
				case FILTER_TYPE_RESTAURANT_PRICE:
				{
					ToggleButton toggleButton = (ToggleButton)mLinkedViews.get(strFilterButtonId);
					if (toggleButton != null)
					{
						toggleButton.setChecked(false);
					}
					break;
				}
				case FILTER_TYPE_CATEGORY:
				{
					String strCategoryId = getFilterId(strFilterButtonId);
					catIdList.remove(strCategoryId);
					String categories = getCategories(searchData.type, catIdList);
					categorySummary.setText(categories);
					removeFromSelected(strFilterButtonId);
					break;
				}
				case FILTER_TYPE_DISTANCE:
				{
					tvAutoDistance.performClick();
					break;
				}
				case FILTER_TYPE_RATING:
				{
					// setRating here is not from the user, so minUserRatingChangeListener ignores
					// it, and the chip must be removed explicitly.
					minimumUserRating.setRating(0);
					removeFromSelected(strFilterButtonId);
					break;
				}
				case FILTER_TYPE_HOTEL_DATES:
				{
					resetHotelDates();
					removeFromSelected(strFilterButtonId);
					break;
				}
				case FILTER_TYPE_HOTEL_PRICE:
				case FILTER_TYPE_HOTEL_CLASS:
				{
					View vCheckBox = mLinkedViews.get(strFilterButtonId);
					if (vCheckBox != null)
					{
						vCheckBox.performClick();
					}
					break;
				}
				case FILTER_TYPE_CURRENCY:
				{
					currency.setSelection(mCurrencyMgr.getIndexForCode(MeasureUnitsManager.getCurrencyCode()));
					break;
				}
				case FILTER_TYPE_MODULE:
				{
					searchData.moduleTitle = null;
					removeFromSelected(strFilterButtonId);
					break;
				}
			}
		}
	};
	
	/**
	 * Adds an "open now" chip when the switch is turned on and removes it when turned off.
	 */
	private CompoundButton.OnCheckedChangeListener openNowCheckChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_OPEN, null);
			if (isChecked)
			{
				String strOpenNowTitle = getResources().getString(R.string.open_now);
				addToSelected(strOpenNowTitle, strFilterButtonId, buttonView);
				updateSummary();
			}
			else
			{
				removeFromSelected(strFilterButtonId);
			}
		}
	};
	
	/**
	 * Inverse logic: the chip stands for "all hotels", so it appears when bookable is turned off
	 * and goes away when it is turned on.
	 */
	private CompoundButton.OnCheckedChangeListener bookableCheckChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_ALL_HOTELS, null);
			if (isChecked)
			{
				removeFromSelected(strFilterButtonId);
			}
			else
			{
				String strBookable = getResources().getString(R.string.all_hotels);
				addToSelected(strBookable, strFilterButtonId, buttonView);
				updateSummary();
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener localFavoritesCheckChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_LOCAL_FAVORITES, null);
			if (isChecked)
			{
				String strLocalFavorites = getResources().getString(R.string.local_favorites);
				addToSelected(strLocalFavorites, strFilterButtonId, buttonView);
				updateSummary();
			}
			else
			{
				removeFromSelected(strFilterButtonId);
			}
		}
	};
	
	/**
	 * Toggles one tribe in selectedTribesMap, its selected state and its chip. Any tap here,
	 * including performClick from a chip or from selectUserTribes, clears bTribesSetBySort.
	 */
	private View.OnClickListener tribeButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			bTribesSetBySort = false;
			Tribe tribe = (Tribe)v.getTag();
			String strTribeId = tribe.getId();
			String strTribeName = tribe.getShortName();
			String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_TRIBE, strTribeId);
			boolean bTagged = selectedTribesMap.containsKey(strTribeId);
			Button button = (Button)v;
			
			if (bTagged)
			{
				selectedTribesMap.remove(strTribeId);
				button.setSelected(false);
				removeFromSelected(strFilterButtonId);
			}
			else
			{
				button.setSelected(true);
				selectedTribesMap.put(strTribeId, tribe);
				addToSelected(strTribeName, strFilterButtonId, v);
				updateSummary();
			}
		}
	};
	
	/**
	 * Keeps one distance chip in step with the SeekBar. Progress 0 (auto) removes it; any other
	 * progress adds it or renames it to that label, then refreshes the summary and recolours the
	 * labels.
	 */
	private SeekBar.OnSeekBarChangeListener distanceSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser)
		{
			TextView tvDistance = tvAutoDistance;
			switch (progress) {
			case 0:
				tvDistance = tvAutoDistance;
				break;
			case 1:
				tvDistance = tvMiles05;
				break;
			case 2:
				tvDistance = tvMiles1;
				break;
			case 3:
				tvDistance = tvMiles5;
				break;
			case 4:
				tvDistance = tvMiles20;
				break;
			}
			
			String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_DISTANCE, null);
			if (progress == 0)
			{
				removeFromSelected(strFilterButtonId);
			}
			else
			{
				String strButtonName = (String)tvDistance.getText();
				View vDistanceFilterButton = mSelectedButtons.get(strFilterButtonId);
				if (vDistanceFilterButton == null)
				{
					addToSelected(strButtonName, strFilterButtonId, null);
				}
				else
				{
					updateFilterButtonName(vDistanceFilterButton, strButtonName);
				}
				updateSummary();
			}
			setDistanceTextColors(progress);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	
	/**
	 * Reacts only to user changes. A rating of zero or less removes the chip; otherwise the chip
	 * is added or renamed using the same whole-star and "+" rule as restoreFilters, so 4.5 shows
	 * "4+".
	 */
	private RatingBar.OnRatingBarChangeListener minUserRatingChangeListener = new RatingBar.OnRatingBarChangeListener()
	{
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
		{
			if (fromUser && rating <= 0)
			{
				removeFromSelected(buildFilterButtonId(FILTER_TYPE_RATING, null));
			}
			else if (fromUser)
			{
				int iRating = (int)rating;
				String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_RATING, null);
				String strNumStars = String.valueOf(iRating);
				if (iRating < 5)
				{
					strNumStars += "+";
				}
				String strButtonName = getString(R.string.num_stars, strNumStars);
				View vRatingFilterButton = mSelectedButtons.get(strFilterButtonId);
				if (vRatingFilterButton == null)
				{
					addToSelected(strButtonName, strFilterButtonId, null);
				}
				else
				{
					updateFilterButtonName(vRatingFilterButton, strButtonName);
				}
				updateSummary();
			}
		}
	};
	
	/**
	 * Shows a currency chip only when the chosen currency differs from the user's default, then
	 * stores the code in searchData and relabels prices for it.
	 */
	private AdapterView.OnItemSelectedListener currencyListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_CURRENCY, null);
			String strCurrencySelection = mCurrencyMgr.getCodeFromIndex(currency.getSelectedItemId());
			String strUserDefaultCurrency = MeasureUnitsManager.getCurrencyCode();
			if (strCurrencySelection.equals(strUserDefaultCurrency))
			{
				removeFromSelected(strFilterButtonId);
			}
			else
			{
				String strButtonName = mCurrencyMgr.getCurrencySymbol(strCurrencySelection);
				View vCurrencyFilterButton = mSelectedButtons.get(strFilterButtonId);
				if (vCurrencyFilterButton == null)
				{
					addToSelected(strButtonName, strFilterButtonId, null);
				}
				else
				{
					updateFilterButtonName(vCurrencyFilterButton, strButtonName);
				}
				updateSummary();
			}
			searchData.currency = strCurrencySelection;
			updatePrices();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	/**
	 * Picking the "user_tribes_sort" sort replaces the tribe selection with the user's own tribes.
	 * The flag is set only after selectUserTribes, because each performClick it makes clears the
	 * flag. Leaving that sort clears tribes only if the sort had set them.
	 */
	private AdapterView.OnItemSelectedListener sortListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			if (sortList.get(position).equals("user_tribes_sort"))
			{
				clearAllTribes();
				selectUserTribes();
				bTribesSetBySort = true;
			}
			else if (bTribesSetBySort)
			{
				clearAllTribes();
				bTribesSetBySort = false;
			}
			
			updateSummary();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	/**
	 * Creates a chip, registers it in both maps, and adds it to the strip. A one-shot layout
	 * listener waits until the strip has laid out the new child, then scrolls to the right end and
	 * grows the chip from zero scale over 200 ms; it unregisters itself so it runs once per chip.
	 */
	void addToSelected(String filterName, String filterId, View vLinkedView)
	{
		final View vFilterButton = createFilterButton(filterSelectionHolder, filterName, filterId, vLinkedView);
		
		filterSelectionHolder.addView(vFilterButton);
		vFilterButton.setOnClickListener(selectedFilterButtonListener);
		filterSelectionScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				filterSelectionScroll.removeOnLayoutChangeListener(this);
				filterSelectionScroll.fullScroll(View.FOCUS_RIGHT);
				vFilterButton.setScaleX(0.0f);
				vFilterButton.setScaleY(0.0f);
				ViewPropertyAnimator vpaExpand = vFilterButton.animate();
				vpaExpand.scaleX(1.0f);
				vpaExpand.scaleY(1.0f);
				vpaExpand.setDuration(200);
				vpaExpand.start();
			}
		});
	}
	
	/**
	 * Drops the chip from both maps at once, so a new chip with the same id can be added while the
	 * old view is still animating out. If a view existed, the strip scrolls to it and the removal
	 * animations start after 200 ms. An unknown id only clears the map entries.
	 */
	void removeFromSelected(String filterButtonId)
	{
		View vButton = mSelectedButtons.get(filterButtonId);
		mSelectedButtons.remove(filterButtonId);
		mLinkedViews.remove(filterButtonId);
		if (vButton != null)
		{
			int iScrollTo = vButton.getLeft();
			filterSelectionScroll.smoothScrollTo(iScrollTo, 0);
			filterSelectionScroll.postDelayed(new ScaleDownRunnable(vButton), 200);
		}
	}
	
	/**
	 * Inflates a chip into the strip's layout without attaching it, tags it with its id for the
	 * tap handler, and records it and its linked control under that id.
	 */
	private View createFilterButton(LinearLayout layout, String filterName, String filterId, View vLinkedView)
	{
		View vCategoryButtonWrapper = ((LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.category_button, layout, false);
		TextView tvCategoryButton = (TextView)vCategoryButtonWrapper.findViewById(R.id.category_button_text);
		tvCategoryButton.setText(filterName);
		tvCategoryButton.setBackgroundResource(R.drawable.selector_filter_choice_button);
		vCategoryButtonWrapper.setTag(filterId);
		mSelectedButtons.put(filterId, vCategoryButtonWrapper);
		mLinkedViews.put(filterId, vLinkedView);
		return vCategoryButtonWrapper;
	}
	
	void updateFilterButtonName(View vCategoryButtonWrapper, String strName)
	{
		if (vCategoryButtonWrapper != null)
		{
			TextView tvCategoryButton = (TextView)vCategoryButtonWrapper.findViewById(R.id.category_button_text);
			tvCategoryButton.setText(strName);
		}
	}
	
	/**
	 * Single-valued filters get "type:" and ignore strId; multi-valued ones get "type:id", for
	 * example a tribe with id 7 gives "ft_tribe:7". A type not listed returns null.
	 */
	String buildFilterButtonId(String strFilterType, String strId)
	{
		String strFilterButtonId = null;
		switch (strFilterType)
		{
			case FILTER_TYPE_OPEN:
			case FILTER_TYPE_DISTANCE:
			case FILTER_TYPE_RATING:
			case FILTER_TYPE_HOTEL_DATES:
			case FILTER_TYPE_CURRENCY:
			case FILTER_TYPE_MODULE:
			case FILTER_TYPE_ALL_HOTELS:
			case FILTER_TYPE_LOCAL_FAVORITES:
				strFilterButtonId = strFilterType + ":";
				break;
			case FILTER_TYPE_TRIBE:
			case FILTER_TYPE_CATEGORY:
			case FILTER_TYPE_RESTAURANT_PRICE:
			case FILTER_TYPE_HOTEL_PRICE:
			case FILTER_TYPE_HOTEL_CLASS:
				strFilterButtonId = strFilterType + ":" + strId;
				break;
		}
		
		return strFilterButtonId;
	}
	
	/**
	 * Returns the part before the first colon, so "ft_category:x" gives "ft_category", or null
	 * when there is no colon.
	 */
	String getFilterType(String strFilterButtonId)
	{
		String strFilterType = null;
		
		if (strFilterButtonId.contains(":"))
		{
			strFilterType = strFilterButtonId.substring(0, strFilterButtonId.indexOf(":"));
		}
		
		return strFilterType;
	}
	
	/**
	 * Returns everything after the first colon, so "ft_category:a:b" gives "a:b" and "ft_open:"
	 * gives "". Returns null when there is no colon.
	 */
	String getFilterId(String strFilterButtonId)
	{
		String strFilterId = null;
		
		if (strFilterButtonId.contains(":"))
		{
			strFilterId = strFilterButtonId.substring(strFilterButtonId.indexOf(":") + 1);
		}
		
		return strFilterId;
	}
	
	/**
	 * Deselects every tribe button and starts removal of each tribe chip, including for tribes
	 * that had none, then empties the selected map.
	 */
	void clearAllTribes()
	{
		for (Button button : tribeButtons)
		{
			Tribe tribe = (Tribe)button.getTag();
			String strTribeId = tribe.getId();
			button.setSelected(false);
			String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_TRIBE, strTribeId);
			removeFromSelected(strFilterButtonId);
		}
		selectedTribesMap.clear();
	}
	
	/**
	 * Clicks each button whose tribe short name is among the user's tribes, so selection, chip and
	 * summary go through tribeButtonListener. Matching is by short name, not id.
	 */
	void selectUserTribes()
	{
		List<String> userTribes = ProfileManager.getUserTribes();
		for (Button button : tribeButtons)
		{
			Tribe tribe = (Tribe)button.getTag();
			String strTribeName = tribe.getShortName();

			if (userTribes.contains(strTribeName))
			{
				button.performClick();
			}
		}
	}
	
	/**
	 * Puts the calendar back to the default dates for the current-location setting, converting
	 * their epoch seconds to milliseconds, writes them into searchData and refreshes the summary.
	 * Nothing changes when either default is null.
	 */
	void resetHotelDates()
	{
		Pair<String, String> datesPair = HotelsDatesManager.buildDefaultHotelDatesPair(mCurrentLocationVisible);
		String hotelCheckin = datesPair.first;
		String hotelCheckout = datesPair.second;
		
		if (hotelCheckin != null && hotelCheckout != null) {           			
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTimeInMillis((long)(Long.parseLong(hotelCheckin)*1000L));
			bookNowCalendar.setCheckinDate((GregorianCalendar)cal);
			searchData.hotelCheckin = String.valueOf(bookNowCalendar.getCheckinTimestamp());
			Calendar cal2 = GregorianCalendar.getInstance();
			cal2.setTimeInMillis((long)(Long.parseLong(hotelCheckout)*1000L));
			bookNowCalendar.setCheckoutDate((GregorianCalendar)cal2);
			searchData.hotelCheckout = String.valueOf(bookNowCalendar.getCheckoutTimestamp());
			bookNowCalendar.setCalendarText(checkinDay, checkinMonth, checkoutDay, checkoutMonth);
			updateSummary();
		}
	}
	
	/**
	 * Brings category chips in line with catIdList and updates the category summary text; does
	 * nothing when category data is not loaded. Choosing any category clears the module title and
	 * its chip.
	 */
	private void setCategories(boolean bUpdateSummary)
	{
		CategoryManager mgr = CategoryManager.getInstance();
		CategoryData categoryData = mgr.getCategoryData();
		if (categoryData != null)
		{
			if (catIdList.size() > 0)
			{
				searchData.moduleTitle = null;
				String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_MODULE, null);
				removeFromSelected(strFilterButtonId);
			}
			
			// Chips to drop are collected first and removed afterwards, because removeFromSelected
			// deletes from mSelectedButtons and would break this iteration over its key set.
			Iterator<String> filterButtonIds = mSelectedButtons.keySet().iterator();
			ArrayList<String> alButtonsToRemove = new ArrayList<>();
			while (filterButtonIds.hasNext())
			{
				String strFilterButtonId = filterButtonIds.next();
				if (getFilterType(strFilterButtonId).equals(FILTER_TYPE_CATEGORY))
				{
					String strFilterId = getFilterId(strFilterButtonId);
					if (!catIdList.contains(strFilterId))
					{
						alButtonsToRemove.add(strFilterButtonId);
					}
				}
			}
			
			int iNumButtonToRemove = alButtonsToRemove.size();
			for (int i=0; i<iNumButtonToRemove; i++)
			{
				String strButtonId = alButtonsToRemove.get(i);
				removeFromSelected(strButtonId);
			}
			
			int iNumSelectedCategories = catIdList.size();
			// Adds chips only for selected categories that do not already have one, so categories
			// that stay selected keep their existing chip and its place in the strip.
			for (int i=0; i<iNumSelectedCategories; i++)
			{
				String strCategoryId = catIdList.get(i);
				String strFilterButtonId = buildFilterButtonId(FILTER_TYPE_CATEGORY, strCategoryId);
				
				if (!mSelectedButtons.containsKey(strFilterButtonId))
				{
					Category category = categoryData.getCategory(searchData.type, strCategoryId);
					String strCategoryName = category.getName();
					addToSelected(strCategoryName, strFilterButtonId, null);							
				}
			}
			
			String categories = getCategories(searchData.type, catIdList);
			categorySummary.setText(categories);
			
			if (bUpdateSummary) {
				updateSummary();
			}
		}
	}
}
