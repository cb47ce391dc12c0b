/*
 * Shows a swipeable carousel of topic pages for one module: TopicListAdapter supplies the pages to
 * a ViewPager, and CarouselPageTransformer scales them and, on some layouts, shifts them sideways.
 * Settings arrive as fragment arguments built by newInstance, or under the same keys as extras
 * from newNotificationIntent, and onCreate copies them into fields. The module list and topic data
 * pass to the next instance through the static sForYouTopics and sForYouModules slots, which
 * onCreate takes and clears and onSaveInstanceState fills again. When modules are present and this
 * is not a notification module, an action-bar spinner switches module, which rebuilds the adapter
 * and rewrites the arguments. A receiver registered from onAttach to onDetach pushes new hotel
 * prices into the adapter, and the map menu item opens a map child fragment.
 */
package com.zalreza.gogodroid.topic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.foryou.ForYouFragment;
import com.zalreza.gogodroid.foryou.ForYouModule;
import com.zalreza.gogodroid.globalsearch.GlobalSearchFragment;
import com.zalreza.gogodroid.map.SearchMapFragment;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicListFragment extends GogoFragment {
	public static final String TAG = "TopicListFragment";
	public static final String ARG_START_POS = "start_position";
	public static final String ARG_TITLE = "title";
	public static final String ARG_MODULE_ID = "module_id";
	public static final String ARG_OBJECT_TYPE = "object_type";
	public static final String ARG_SUBTYPE = "sub_type";
	public static final String ARG_MIXPANEL_CATEGORY = "mp_category";
	public static final String ARG_MIXPANEL_REGIONID = "mp_regionid";
	public static final String ARG_NOTIF_MODULE = "notif_module";
	public static final String ARG_BOUNDS = "bounds";
	public static final String ARG_SEARCH_FILTERS = "filters";
	public static final String ARG_HOTEL_CHECKIN = "hotel_checkin";
	public static final String ARG_HOTEL_CHECKOUT = "hotel_checkout";
	public static final String ARG_HOTEL_CURRENCY = "hotel_currency";
	public static final String ARG_REGION_ID = "region_id";

	public static final String ARG_IS_HOMETOWN = "is_hometown";
	public static final String ARG_CAROUSEL_MAP = "carousel_map";
	public static final String ARG_GOTO_RECOS = "goto_recos";

    /**
     * Values of the reco_spacing_formula integer resource for the wider layouts; either one keeps
     * more pages off screen and makes the transformer also shift pages sideways.
     */
    static final int SPACING_FORMULA_600_LAND = 1;
    static final int SPACING_FORMULA_720_LAND = 2;

	private TextView tvTitle = null;
	private ViewPager vpTopics = null;
	private Spinner moduleSpinner = null;

	/**
	 * Replaced by createTopicListAdapter on each module switch, so other code should not hold on
	 * to an old instance.
	 */
	TopicListAdapter mAdapter = null;
	TopicListModuleAdapter mModuleSpinnerAdapter = null;
	private int mStartPosition = 0;
	private String mTitle = null;
	private String mModuleId = null;
	private String mObjectType = null;
	private String mSubType = null;
	private String mMPCategory = null;
	private String mMPRegionId = null;
    private String mRegionId = null;
	private boolean mNotifModule = false;
	private boolean mErrorShowing = false;
	private boolean mForcingPortrait = false;
    private LatLngBounds mLatLngBounds = null;       // only set for notification modules
    private JSONArray mFilters = null;              // only set for notification modules
	String mHotelCheckin = null;
	String mHotelCheckout = null;
	private String mCurrency = null;
	/**
	 * Raw topic array of the current module that is passed to the adapter; replaced when
	 * createSpinnerAdapter finds the module titled mTitle, or when the spinner picks a new list
	 * module.
	 */
	private JSONArray mForYouTopics = null;
    private ArrayList<ForYouModule> mForYouModules = null;
    private ArrayList<ForYouModule> mTopicModules = null;            // only topics of type "list" and "events"
	/**
	 * Index into mTopicModules, not mForYouModules, so it matches spinner rows; hidden modules and
	 * types other than list and events are not counted.
	 */
	int mCurrentModulePosition;
	/**
	 * Taken from ForYouModule.sForYouHotelPrices in onCreate, on a spinner switch to a Hotel
	 * module and on each price broadcast.
	 */
	HashMap<String, JSONObject> mHotelPrices = null;
    private UpdateHotelPricesReceiver updateHotelPricesReceiver = null;

    // retained on rotation
    public static JSONArray sForYouTopics = null;
    /**
     * Static, so shared by every instance; onCreate takes and nulls both slots, so only the next
     * instance created receives the values.
     */
    public static ArrayList<ForYouModule> sForYouModules = null;

	/**
	 * Packs every value under the ARG_ keys that onCreate reads back; the notification flag,
	 * bounds and filters are left unset, so onCreate treats the result as a regular module.
	 */
	public static TopicListFragment newInstance(int iStartPosition,
			String strTitle, String strModuleId, String strObjectType,
			String strSubType, String mixpanelCategory, String mixpanelRegionId,
			String hotelCheckin, String hotelCheckout, String currency, boolean isHomeTown, String regionId) {
		Bundle args = new Bundle();
		args.putInt(ARG_START_POS, iStartPosition);
		args.putString(ARG_TITLE, strTitle);
		args.putString(ARG_MODULE_ID, strModuleId);
		args.putString(ARG_SUBTYPE, strSubType);
		args.putString(ARG_OBJECT_TYPE, strObjectType);
		args.putString(ARG_MIXPANEL_CATEGORY, mixpanelCategory);
		args.putString(ARG_MIXPANEL_REGIONID, mixpanelRegionId);
		args.putString(ARG_HOTEL_CHECKIN, hotelCheckin);
		args.putString(ARG_HOTEL_CHECKOUT, hotelCheckout);
		args.putString(ARG_HOTEL_CURRENCY, currency);
		args.putBoolean(ARG_IS_HOMETOWN, isHomeTown);
		args.putString(ARG_REGION_ID, regionId);

		TopicListFragment fragment = new TopicListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Always starts at page 0 and sets the notification flag; module id, region and hotel values
	 * are not added. Filters are stored as JSON text, which onCreate parses back with
	 * JsonUtils.createJSONArray.
	 */
	public static Intent newNotificationIntent(Context context, String strTitle, String objectType,
			String subType, String mixpanelCategory, LatLngBounds llBounds, JSONArray moduleFilters) {
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, TopicListFragment.class)
		.setTheme(R.style.GogoDroid_TranslucentActionBar)       // need the action bar for mapview
		.create();

		intent.putExtra(ARG_START_POS, 0);
		intent.putExtra(ARG_TITLE, strTitle);
		intent.putExtra(ARG_SUBTYPE, subType);
		intent.putExtra(ARG_OBJECT_TYPE, objectType);
		intent.putExtra(ARG_MIXPANEL_CATEGORY, mixpanelCategory);
		intent.putExtra(ARG_NOTIF_MODULE, true);

        if (llBounds != null) {
            intent.putExtra(ARG_BOUNDS, llBounds);
        }

		if (moduleFilters != null) {
			intent.putExtra(ARG_SEARCH_FILTERS, moduleFilters.toString());
		}

		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		if (getActivity() instanceof SimpleFragmentActivity) {
			// retain the instance only when hosted by a simple fragment host
			setRetainInstance(true);
		}

		DisplayHelper.forcePortraitForPhone(getActivity());
		// True when the activity still reports a landscape phone right after the portrait request;
		// onDestroy restores normal rotation only when this is false.
		mForcingPortrait = DisplayHelper.isLandscapePhone(getActivity());

		Bundle args = getArguments();
		if (args != null) {
			mStartPosition = args.getInt(ARG_START_POS);
			mTitle = args.getString(ARG_TITLE);
			mModuleId = args.getString(ARG_MODULE_ID);
			mObjectType = args.getString(ARG_OBJECT_TYPE);
			mSubType = args.getString(ARG_SUBTYPE);
			mMPCategory = args.getString(ARG_MIXPANEL_CATEGORY);
			mMPRegionId = args.getString(ARG_MIXPANEL_REGIONID);
			mNotifModule = args.getBoolean(ARG_NOTIF_MODULE, false);
            mRegionId = args.getString(ARG_REGION_ID);

            // Bounds and filters are read only for notification modules and otherwise stay null.
            if (mNotifModule) {
                mLatLngBounds = (LatLngBounds) args.getParcelable(ARG_BOUNDS);
                String filters = args.getString(ARG_SEARCH_FILTERS);
                if (filters != null) {
                    mFilters = JsonUtils.createJSONArray(filters);
                }
            }
			mHotelCheckin = args.getString(ARG_HOTEL_CHECKIN);
			mHotelCheckout = args.getString(ARG_HOTEL_CHECKOUT);
			mCurrency = args.getString(ARG_HOTEL_CURRENCY);
		}

        // retain on rotation
        mForYouTopics = sForYouTopics;
        sForYouTopics = null;
        mForYouModules = sForYouModules;
        sForYouModules = null;
        mHotelPrices = ForYouModule.sForYouHotelPrices;

		// Builds the spinner adapter only when a module list was handed over; it also sets
		// mCurrentModulePosition and may replace mForYouTopics, so it has to run before
		// onCreateView creates the topic adapter.
		if (mForYouModules != null) {
			createSpinnerAdapter();
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // retain on rotation
        sForYouTopics = mForYouTopics;
        sForYouModules = mForYouModules;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back in front, so the hand-off slot no longer needs this instance's modules.
        if (sForYouModules == mForYouModules) {
            sForYouModules = null;
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = null;
		// On a landscape phone only a blank layout is inflated, so vpTopics and mAdapter stay null
		// and the later null checks on them matter.
		if (DisplayHelper.isLandscapePhone(getContext())) {
			rootView = inflater.inflate(R.layout.blank, container, false);
		} else {
			rootView = inflater.inflate(R.layout.topic_list, container, false);
			createTopicListAdapter();
			tvTitle = (TextView) rootView.findViewById(R.id.topic_list_title);
			vpTopics = (ViewPager) rootView.findViewById(R.id.topic_list_viewpager);

			// The spinner takes the title's place only for non-notification modules with a module
			// list; without an action bar the spinner gets no adapter, but the title is still
			// hidden.
			if (mForYouModules != null && mNotifModule == false) {
				View vModuleList = inflater.inflate(R.layout.module_select_spinner, container, false);
				moduleSpinner = (Spinner) vModuleList.findViewById(R.id.module_spinner);
				ActionBar actionBar = getGogoActionBar();

				if (actionBar != null) {
					ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 
							ActionBar.LayoutParams.MATCH_PARENT);
					actionBar.setCustomView(vModuleList, layout);
					actionBar.setDisplayShowCustomEnabled(true);
					setSpinnerAdapter();
				}

				tvTitle.setVisibility(View.INVISIBLE);
			}
			else {
				tvTitle.setVisibility(View.VISIBLE);
			}

			int iViewPagerMargin = getResources().getDimensionPixelOffset(R.dimen.topic_list_viewpager_margin);

			int iSpacingFormula = getResources().getInteger(R.integer.reco_spacing_formula);
            // Number of pages kept alive on each side of the current one; a spacing formula of 1
            // or 2 raises it from 3 to 5.
            int iOffScreenLimit = 3;
            if ((iSpacingFormula == SPACING_FORMULA_600_LAND) || (iSpacingFormula == SPACING_FORMULA_720_LAND)) {
                iOffScreenLimit = 5;
            }

			tvTitle.setText(mTitle);

			// The adapter's current item is set before it is attached, and topicPageChangeListener
			// keeps it in step after that.
			mAdapter.setCurrentItem(mStartPosition);
			vpTopics.setAdapter(mAdapter);
			vpTopics.setCurrentItem(mStartPosition);
			vpTopics.setOffscreenPageLimit(iOffScreenLimit);
			vpTopics.setPageMargin(iViewPagerMargin);
			vpTopics.addOnPageChangeListener(topicPageChangeListener);

			CarouselPageTransformer carouselPageTransformer = new CarouselPageTransformer();
			// false keeps the ViewPager's normal drawing order for pages.
			vpTopics.setPageTransformer(false, carouselPageTransformer);
		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Handled under GogoGlobals.MENU_MAP in onOptionsItemSelected.
		MenuItem info = menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_MAP, 0, null);
		info.setIcon(R.drawable.ab_map_ic_wt);
		info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		info.setTitle(R.string.map);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case GogoGlobals.MENU_MAP:
			MixPanelHelper.sendSearchEvent("carousel map icon",
					GlobalSearchFragment.getSearchType(mObjectType), mTitle, mModuleId, "list", mMPCategory,
					mMPRegionId);

			sForYouTopics = mForYouTopics;          // retain values on rotation

			// Notification modules build a carousel map from their own bounds and filters and do
			// nothing without bounds; other modules ask the parent, so this branch needs the
			// parent fragment to be a ForYouFragment or the cast throws.
			if (mNotifModule) {
                if (mLatLngBounds != null) {
                    SearchMapFragment frag = SearchMapFragment.newCarouselInstance(mLatLngBounds,
                            GogoGlobals.getCategoryIdForString(mObjectType),
                            mTitle, mFilters, null, mRegionId);
                    addChildFragmentToBackStack(R.id.topic_list_main_layout, frag);
                }
			}
            else {
                ForYouFragment parent = (ForYouFragment)getParentFragment();
                SearchMapFragment frag = parent.getCarouselMapInstance(mModuleId);
                if (frag != null) {
                    addChildFragmentToBackStack(R.id.topic_list_main_layout, frag);
                }
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

    @Override
    public void onAttach(Context context) {
        // register broadcast receiver for hotel price updates
        GogoDroidApplication app = GogoDroidApplication.getApp();

        // Registered on the application object, so onDetach must unregister it from the same
        // object; each attach creates a new receiver.
        IntentFilter intentFilterHotelPrices = new IntentFilter("com.zalreza.gogodroid.update_carousel_hotel_prices");
        updateHotelPricesReceiver = new UpdateHotelPricesReceiver();
        app.registerReceiver(updateHotelPricesReceiver, intentFilterHotelPrices);

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        if (updateHotelPricesReceiver != null) {
            GogoDroidApplication app = GogoDroidApplication.getApp();

            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered; the field is cleared only after a successful call.
            try {
                app.unregisterReceiver(updateHotelPricesReceiver);
                updateHotelPricesReceiver = null;
            }
            catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }

        super.onDetach();
    }

    @Override
	public void onDestroyView() {
        // Detaching the adapter releases the pager's pages before the view goes away; vpTopics is
        // null on the landscape-phone path.
        if (vpTopics != null) {
            vpTopics.setAdapter(null);
        }
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Normal rotation is restored only when mForcingPortrait was false in onCreate.
		if (mForcingPortrait == false) {
			DisplayHelper.restoreNormalRotation(getActivity());
		}

		super.onDestroy();
	}

	@Override
	protected void onNewScreenView() {
		MixPanelHelper.sendCarouselScreenView(mTitle);
	}

	@Override
	public void addChildFragmentToBackStack(@IdRes int containerViewId,
			Fragment fragment) {
		super.addChildFragmentToBackStack(containerViewId, fragment);

		// Let the activity update itself once the back stack changes
		getGogoChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// Removes itself on its first call, so each addChildFragmentToBackStack causes one
				// update; the top activity must be a ZalrezaMenuActivity or the cast throws.
				getGogoChildFragmentManager().removeOnBackStackChangedListener(this);
				ZalrezaMenuActivity activity = (ZalrezaMenuActivity)getTopActivity();
				activity.updateForChildFragment();
			}
		});
	}

	private ViewPager.OnPageChangeListener topicPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the adapter's current item equal to the page now shown.
			mAdapter.setCurrentItem(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	public void showTitle() {
		getGogoActionBar().setDisplayShowCustomEnabled(true);
	}

	public void showError(String placeId) {
		// The flag is never reset, so each instance shows at most one error dialog; dismissing it
		// runs the activity's back action.
		if (mErrorShowing == false) {
			mErrorShowing = true;
			GogoUtils.showGenericServerErrorMessage(getActivity(), 
					TAG + ": ExtendedInfoAjaxCallback failed for " + placeId, 
					new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					getActivity().onBackPressed();
				}
			});
		}
	}

	public void launchSeeMoreMap() {
		// Needs the parent to be a ForYouFragment, like the map menu item; a null map instance is
		// ignored.
		ForYouFragment parent = (ForYouFragment)getParentFragment();
		SearchMapFragment frag = parent.getSeeMoreMapInstance(mModuleId);
		if (frag != null) {
			addChildFragmentToBackStack(R.id.topic_list_main_layout, frag);
		}
	}

    private void createSpinnerAdapter() {
        mTopicModules = new ArrayList<ForYouModule>();
        // Counts only the modules that are kept, so positions match spinner rows. Example: visible
        // list, visible map, hidden events, visible list titled mTitle gives two entries and sets
        // mCurrentModulePosition to 1. If no title matches, the position keeps its old value and
        // mForYouTopics is unchanged.
        int iPosition = 0;
        for (ForYouModule forYouModule:mForYouModules) {
            if (forYouModule.isVisible()) {
                String strModuleType = forYouModule.getModuleType();
                if (strModuleType.equals("list") || strModuleType.equals("events")) {
                    mTopicModules.add(forYouModule);
                    if (forYouModule.getModuleTitle().equals(mTitle)) {
                        mCurrentModulePosition = iPosition;
                        mForYouTopics = forYouModule.getModuleRawData();
                    }
                    iPosition++;
                }
            }
        }

        mModuleSpinnerAdapter = new TopicListModuleAdapter(getActivity(), R.layout.module_spinner_item, mTopicModules);
        mModuleSpinnerAdapter.setDropDownViewResource(R.layout.module_spinner_dropdown_item);
        mModuleSpinnerAdapter.setSelection(mCurrentModulePosition);
    }

	private void createTopicListAdapter() {
		// The adapter receives the current field values; a later change reaches it only by
		// rebuilding it, except hotel prices, which go through updateHotelPrices.
		mAdapter = new TopicListAdapter(getGogoChildFragmentManager(), 
				mModuleId, mTitle, mObjectType, mSubType, mForYouTopics, 
				mMPCategory, mMPRegionId, mNotifModule, mHotelPrices, 
				mHotelCheckin, mHotelCheckout, mCurrency);
	}

	private void setSpinnerAdapter() {
		moduleSpinner.setAdapter(mModuleSpinnerAdapter);
		moduleSpinner.setSelection(mCurrentModulePosition);
		// The listener ignores a selection equal to mCurrentModulePosition, which includes the
		// selection set just above.
		moduleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
					long id) {
				// Refresh the display list only if a new module is selected
				if (position != mCurrentModulePosition) {
					mCurrentModulePosition = position;
					mModuleSpinnerAdapter.setSelection(position);
					mModuleSpinnerAdapter.notifyDataSetChanged();
					// switch module
					ForYouModule forYouModule = (ForYouModule)mTopicModules.get(position);

                    // Picking an events module hands control to the parent through switchToRecos
                    // and leaves this carousel's data unchanged.
                    if (forYouModule.getModuleType().equals("events")) {
                        ForYouFragment frag = (ForYouFragment)getParentFragment();
                        frag.switchToRecos();
                    }
                    else {
                        mForYouTopics = forYouModule.getModuleRawData();
                        mModuleId = forYouModule.getModuleId();
                        mTitle = forYouModule.getModuleTitle();
                        mObjectType = forYouModule.getModuleObjectType();
                        mSubType = forYouModule.getModuleSubType();
                        mMPCategory = forYouModule.getModuleCategory();
                        mStartPosition = 0;
                        // Hotel fields are refreshed only for Hotel modules; otherwise the earlier
                        // values are passed to the new adapter.
                        if (mObjectType != null && mObjectType.equals("Hotel")) {
                            mHotelCheckin = forYouModule.getHotelCheckin();
                            mHotelCheckout = forYouModule.getHotelCheckout();
                            mCurrency = forYouModule.getHotelCurrency();
                            mHotelPrices = ForYouModule.sForYouHotelPrices;
                        }

                        // Writing the chosen module back into the arguments makes a recreated
                        // instance reopen on it at page 0; the region id and notification flag are
                        // left unchanged.
                        Bundle args = getArguments();
                        if (args != null) {
                            args.putInt(ARG_START_POS, mStartPosition);
                            args.putString(ARG_TITLE, mTitle);
                            args.putString(ARG_MODULE_ID, mModuleId);
                            args.putString(ARG_OBJECT_TYPE, mObjectType);
                            args.putString(ARG_SUBTYPE, mSubType);
                            args.putString(ARG_MIXPANEL_CATEGORY, mMPCategory);
                            args.putString(ARG_HOTEL_CHECKIN, mHotelCheckin);
                            args.putString(ARG_HOTEL_CHECKOUT, mHotelCheckout);
                            args.putString(ARG_HOTEL_CURRENCY, mCurrency);
                        }
                        // A fresh adapter replaces the old one, and page 0 is shown to match the
                        // reset mStartPosition.
                        createTopicListAdapter();
                        vpTopics.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                        vpTopics.setCurrentItem(0);
                    }
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	/**
	 * Takes check-in and check-out from the broadcast extras under the ARG_ keys, but prices from
	 * the static ForYouModule map; mAdapter is null on the landscape-phone path.
	 */
	private class UpdateHotelPricesReceiver extends BroadcastReceiver {
		UpdateHotelPricesReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			mHotelCheckin = intent.getStringExtra(ARG_HOTEL_CHECKIN);
			mHotelCheckout = intent.getStringExtra(ARG_HOTEL_CHECKOUT);
			mHotelPrices = ForYouModule.sForYouHotelPrices;
			if (mAdapter != null) {
				mAdapter.updateHotelPrices(mHotelPrices, mHotelCheckin, mHotelCheckout);
			}
		}
	}

	/**
	 * Position 0 is the centred page and ±1 its neighbours. Scale falls linearly from 1 at the
	 * centre to MIN_SCALE at distance 1 and stays there beyond; for example |position| 0.5 gives
	 * 0.9 + 0.1 × 0.5 = 0.95.
	 */
	public class CarouselPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.9f;
        private static final float MAX_SCALE_T = 2f;

		@Override
		public void transformPage(View page, float position) {
            float fAbsPosition = Math.abs(position);

            float scaleFactor = MIN_SCALE;
            if (fAbsPosition <= 1) {
                scaleFactor += (1 - MIN_SCALE) * (1 - fAbsPosition);
            }

            // The resource is read again on every transform call.
            int iSpacingFormula = getResources().getInteger(R.integer.reco_spacing_formula);
            if ((iSpacingFormula == SPACING_FORMULA_600_LAND) || (iSpacingFormula == SPACING_FORMULA_720_LAND)) {
                // Translation factor 3|p| − 1 limited to 0 to MAX_SCALE_T: zero up to |p| = 1/3
                // and 2 from |p| = 1 onward.
                float scaleFactorT = (fAbsPosition * 3) - 1;
                if (scaleFactorT < 0) {
                    scaleFactorT = 0;
                }
                if (scaleFactorT > MAX_SCALE_T) {
                    scaleFactorT = MAX_SCALE_T;
                }

                View viewContent = page.findViewById(R.id.topic_main_content);
                // A page without topic_main_content returns here, so it gets neither translation
                // nor scaling.
                if (viewContent == null) {
                    return;
                }
                int iWidth = viewContent.getWidth();
                int iScaledWidth = (int)(iWidth * scaleFactor);
                // Example: width 1000 at |position| 1 gives scale 0.9, scaled width 900, border
                // 50, and a translation of 50 × 2 = 100 pixels.
                int iBorder = (iWidth - iScaledWidth) / 2;
                int iTranslation = (int)(iBorder * scaleFactorT);

                // Pages right of centre are moved left and pages left of centre moved right, so
                // both move toward the centre page.
                if (position > 0) {
                    iTranslation = 0 - iTranslation;
                }
                page.setTranslationX(iTranslation);
            }

            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
		}
	}
}
