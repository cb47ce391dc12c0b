/*
 * Shows a list of destinations and hands the user's pick back to the calling activity as a
 * REGION_ID extra with RESULT_OK, then finishes it. Taps on the adapter's rows or its
 * current-location entry go straight to setResults. The toolbar hint starts a search mode that
 * reveals a hosted GlobalSearchFragment, feeds it the typed text and finishes through the same
 * setResults path when it reports a choice. The destination array passes through the static
 * sDestinations between onSaveInstanceState and the next onCreate. The bSearching flag decides how
 * onCreateView rebuilds the toolbar and whether back or home close the search.
 */
package com.zalreza.gogodroid.destinations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.globalsearch.GlobalSearchFragment;
import com.zalreza.gogodroid.globalsearch.GlobalSearchListener;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.LargerLinearLayoutManager;
import com.zalreza.utilities.ui.ScreenSizeHelper;
import com.zalreza.utilities.ui.SimpleTextWatcher;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DestinationsFragment extends GogoFragment {


    /**
     * Both coordinates are written together only when a location is given; onCreate checks just
     * ARG_LAT and then reads both.
     */
    public static final String ARG_LAT = "lat";
    public static final String ARG_LNG = "lng";
    /**
     * Sent as the REGION_ID value to mean the device location rather than a region.
     */
    public static final String CURRENT_LOCATION = "current_location";

    public static final String REGION_ID = "region_id";
    public static final String FRAGMENT_TAG = "TOP_DESTINATIONS";
    /**
     * Static handoff: written in onSaveInstanceState and cleared by the next onCreate that reads
     * it, so a later instance does not pick up a stale array.
     */
    public static JSONArray sDestinations = null;
    /**
     * Assigned only from sDestinations; when that is null the adapter is built with null.
     */
    private JSONArray mDestinations;
    private View mHintWrapper = null;
    EditText mSearchText = null;
    private View mSearchSeparator = null;
    View mSearchResults = null;
    GlobalSearchFragment mGlobalSearchFragment = null;

    private DestinationsAdapter mAdapter = null;
    /**
     * True from startSearchMode until stopSearchMode, and kept on the retained instance so a
     * rebuilt view can restore the search layout.
     */
    boolean bSearching = false;
    /**
     * List taps finish the activity directly; search mode is not involved on this path.
     */
    private DestinationsAdapter.TopDestinationListener mListener = new DestinationsAdapter.TopDestinationListener() {
        @Override
        public void onDestinationSelected(String regionId) {
            setResults(regionId);
        }

        @Override
        public void onCurrentLocationSelected() {
            setResults(CURRENT_LOCATION);
        }
    };


    /**
     * Builds a launch intent for SimpleFragmentActivity hosting this fragment; a null location
     * leaves both coordinate extras out.
     */
    public static Intent newTopDestinationsIntent(Context context, Location currentLocation) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, DestinationsFragment.class)
                .setTheme(R.style.Splashboard)
                .create();
        if (currentLocation != null) {
            intent.putExtra(ARG_LAT, currentLocation.getLatitude());
            intent.putExtra(ARG_LNG, currentLocation.getLongitude());
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the adapter, bSearching and mDestinations across
        // configuration changes, while onCreateView runs again and rebinds the views.
        setRetainInstance(true);
        Location currentLocation = null;
        Bundle args = getArguments();
        if (args.containsKey(ARG_LAT)) {
            // The provider string is only a label on the rebuilt Location.
            currentLocation = new Location("TOPDEST");
            currentLocation.setLatitude(args.getDouble(ARG_LAT));
            currentLocation.setLongitude(args.getDouble(ARG_LNG));
        }

        if (sDestinations != null) {
            mDestinations = sDestinations;
            sDestinations = null;
        }
        mAdapter = new DestinationsAdapter(this, mDestinations);
        mAdapter.setCurrentLocation(currentLocation);
        mAdapter.setListener(mListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.destinations_fragment, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.destination_toolbar);
        mHintWrapper = rootView.findViewById(R.id.toolbar_hint_wrapper);
        mSearchText = (EditText) rootView.findViewById(R.id.toolbar_search_text);
        mSearchSeparator = rootView.findViewById(R.id.search_results_separator);
        mSearchResults = rootView.findViewById(R.id.search_results);

        GogoActivity activity = (GogoActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setBackgroundResource(R.drawable.white_bar_rounded);

        FragmentManager fm = activity.getSupportFragmentManager();
        // After recreation the search fragment may already be in the manager under this tag.
        // Reusing it avoids adding a second one, and the listener is set again each time because
        // it belongs to this fragment.
        mGlobalSearchFragment = (GlobalSearchFragment) fm.findFragmentByTag("GLOBALSEARCH");
        if (mGlobalSearchFragment == null) {
            mGlobalSearchFragment = GlobalSearchFragment.newRegionInstance(true, null);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.search_results, mGlobalSearchFragment, "GLOBALSEARCH");
            ft.commit();
        }
        mGlobalSearchFragment.setSearchListener(globalSearchListener);

        // Outside search the results panel is collapsed to scaleY 0, so startSearchMode's
        // animation grows it from zero.
        if (bSearching) {
            mHintWrapper.setVisibility(View.GONE);
            mSearchText.setVisibility(View.VISIBLE);
        } else {
            mHintWrapper.setVisibility(View.VISIBLE);
            mSearchText.setVisibility(View.GONE);
            mSearchSeparator.setVisibility(View.GONE);
            mSearchResults.setVisibility(View.GONE);
            mSearchResults.setScaleY(0);
        }

        Resources res = getResources();
        int iSBActionBarTopMargin = res.getDimensionPixelSize(R.dimen.splashboard_actionbar_top_margin);
        int iStatusBarMargin = res.getDimensionPixelSize(R.dimen.status_bar_margin);
        // add margins
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        // The toolbar's top margin is the sum of the two dimensions, for example 16px plus 24px
        // gives 40px.
        lp.topMargin = iSBActionBarTopMargin + iStatusBarMargin;
        toolbar.setLayoutParams(lp);

        mSearchText.setOnEditorActionListener(searchActionListener);
        mSearchText.addTextChangedListener(searchTextWatcher);

        mHintWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchMode();
            }
        });
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        RecyclerView.LayoutManager layoutManager;
        // Tablet landscape gets a two-column grid. Otherwise the linear manager receives twice the
        // screen height, for example 1920 gives 3840.
        if (new DisplayHelper(getContext()).isTabletLandscape()) {
            layoutManager = new GridLayoutManager(getContext(), 2);
        } else {
            layoutManager = new LargerLinearLayoutManager(getContext(), ScreenSizeHelper.getScreenSizeHelper(getActivity()).getScreenHeight() * 2);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setBackgroundResource(R.color.default_black);
        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(mAdapter);

        // Both handlers report whether they closed an open search, so the first back or home press
        // while searching only closes the search.
        activity.setNavigationListener(new GogoActivity.GogoNavigationListener() {
            @Override
            public boolean onBackPressed() {
                boolean bSearchClosed = false;
                if (bSearching) {
                    stopSearchMode();
                    bSearchClosed = true;
                }
                return bSearchClosed;
            }

            @Override
            public boolean onHomePressed() {
                boolean bSearchClosed = false;
                if (bSearching) {
                    stopSearchMode();
                    bSearchClosed = true;
                }
                return bSearchClosed;
            }
        });
        return rootView;
    }

    /**
     * A location, destination or region choice first closes search, then finishes with the chosen
     * id. Topic, category, custom-search and top-8 callbacks are ignored here, and
     * onSearchFinished only closes the search.
     */
    private GlobalSearchListener globalSearchListener = new GlobalSearchListener() {
        @Override
        public void onCurrentLocationSelected() {
            stopSearchMode();
            setResults(CURRENT_LOCATION);
        }

        @Override
        public void onDestinationSelected(String regionId) {
            stopSearchMode();
            setResults(regionId);
        }

        @Override
        public void onRegionSelected(JSONObject jsonPlaceInfo) {
            stopSearchMode();
            // A place JSON without "id" yields "", which setResults still returns as the region
            // id.
            String regionId = JsonUtils.getJSONString(jsonPlaceInfo, "id", "");
            setResults(regionId);
        }

        @Override
        public void onTopicSelected(JSONObject jsonPlaceInfo) {

        }

        @Override
        public void onCategoriesSelected(int type, List<String> categories, String regionId, JSONObject jsonSearch) {

        }

        @Override
        public void onCustomSearch(String searchTerm, JSONObject jsonSearch) {

        }

        @Override
        public void onSearchFinished() {
            stopSearchMode();
        }

        @Override
        public void onTop8FilterSelected(JSONObject jsonSearch) {

        }

        @Override
        public String getSearchFrom() {
            // Label identifying this screen as the search source.
            return "top destinations";
        }
    };

    private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean bHandled = false;
            // Only the keyboard's search action is consumed; any other action returns false so the
            // default handling runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String strSearchTerm = mSearchText.getText().toString();
                if (mGlobalSearchFragment != null) {
                    mGlobalSearchFragment.setSearchTerm(strSearchTerm);
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The watcher has already sent the term, so this mainly resends it and dismisses
                // the keyboard.
                imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);

                bHandled = true;
            }
            return bHandled;
        }
    };

    private TextWatcher searchTextWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Every edit pushes the full current text, so the results follow each keystroke.
            if (s != null) {
                String strSearchTerm = mSearchText.getText().toString();
                if (mGlobalSearchFragment != null) {
                    mGlobalSearchFragment.setSearchTerm(strSearchTerm);
                }
            }
        }
    };


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the array statically for the next onCreate to take over.
        sDestinations = mDestinations;
    }

    @Override
    protected void onNewScreenView() {
        MixPanelHelper.sendScreenView("top destinations", null, false, null, null, null);
    }


    /**
     * The regionId may be a region id, CURRENT_LOCATION, or "" when a region JSON lacked an id.
     */
    void setResults(String regionId) {
        Activity activity = getActivity();
        Intent i = new Intent();
        i.putExtra(REGION_ID, regionId);
        activity.setResult(Activity.RESULT_OK, i);
        activity.finish();
    }

    void startSearchMode() {
        bSearching = true;
        mHintWrapper.setVisibility(View.GONE);
        mSearchText.setVisibility(View.VISIBLE);
        mSearchText.requestFocus();
        // Clearing the text triggers the watcher, which sends an empty term to the search
        // fragment.
        mSearchText.setText("");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);

        mSearchSeparator.setVisibility(View.VISIBLE);
        mSearchResults.setVisibility(View.VISIBLE);
        // A pivot at the top edge makes the panel unfold downward from the toolbar.
        mSearchResults.setPivotY(0);

        ViewPropertyAnimator vpaSearch = mSearchResults.animate();
        vpaSearch.scaleY(1.0f);
        vpaSearch.setDuration(300);
        // The view's animator keeps its last listener. Without clearing it, the end listener left
        // by stopSearchMode would hide the panel once this open animation ended.
        vpaSearch.setListener(null);
        vpaSearch.start();

        MixPanelHelper.sendSearchQueryScreenView("top destinations");
    }
    void stopSearchMode() {
        // The guard makes extra calls harmless, for example onSearchFinished arriving while search
        // is already closed.
        if (bSearching) {
            mHintWrapper.setVisibility(View.VISIBLE);
            mSearchText.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);

            bSearching = false;
            mSearchSeparator.setVisibility(View.GONE);
            mSearchResults.setPivotY(0);

            ViewPropertyAnimator vpaSearch = mSearchResults.animate();
            vpaSearch.scaleY(0.0f);
            vpaSearch.setDuration(300);
            // The panel is hidden only after the collapse animation has finished, so the shrink
            // stays visible.
            vpaSearch.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mSearchResults.setVisibility(View.GONE);
                }
            });
            vpaSearch.start();
        }
    }

}
