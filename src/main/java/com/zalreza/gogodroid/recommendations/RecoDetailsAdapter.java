package com.zalreza.gogodroid.recommendations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.gogodroid.map.GogoMapMarker;
import com.zalreza.gogodroid.map.TopicMapFragment;
import com.zalreza.gogodroid.models.TribeItem;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.ui.ActionBarTitleHelper;
import com.zalreza.utilities.ui.CustomFontButton;
import com.zalreza.utilities.ui.CustomScrollView;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ViewPager adapter with one page per reco in mRecos. setContext and setParentFragment must be
 * called before pages are built.
 */
public class RecoDetailsAdapter extends PagerAdapter {
    static final String TAG = "RecoDetailsAdapter";

    /**
     * These are fractions of the dragged wrapper's height that bound the snapping zones of the
     * drag and fling handling.
     */
    static final float THRESHOLD_20 = 0.2f;
    static final float THRESHOLD_25 = 0.25f;
    static final float THRESHOLD_40 = 0.4f;
    static final float THRESHOLD_50 = 0.5f;
    static final float THRESHOLD_60 = 0.6f;
    static final float THRESHOLD_80 = 0.8f;
    static final float THRESHOLD_100 = 1.0f;

    /**
     * This is the fraction of the height at which tablet landscape pages rest.
     */
    static final float ANCHOR_40 = 0.4f;

    Context mContext = null;
    private AQuery mAq = null;
    JSONArray mRecos = null;
    private int mStartPosition = 0;
    int mCurrentPosition = 0;
    private boolean mAnimate = true;
    Fragment mParentFragment = null;
    private DisplayHelper mDisplayMode = null;

    ActionBar mAB = null;
    Drawable mABBackground = null;
    ActionBarTitleHelper mABHelper = null;

    /**
     * These are the screen bounds of the card the start page grows out of.
     */
    int mImageStartLeft = 0;
    int mImageStartTop = 0;
    int mImageStartWidth = 0;
    int mImageStartHeight = 0;

    String mTravelUnit = null;
    String mRegionId = null;

    /**
     * The handler posts to the thread that built the adapter. Map setup and enabling drag both run
     * through it.
     */
    private Handler mHandler = new Handler();
    private MapSetupRunnablePart1 mMapSetupRunnablePart1 = null;
    /**
     * This stays false for one second after construction, so a drag to close cannot start during
     * the entry animation.
     */
    boolean mEnableMove = false;
    SupportMapFragment mMapFragment = null;
    static final int NO_MAP_DISPLAYED = -1;
    /**
     * This holds the position of the page whose live map fragment was placed last.
     * NO_MAP_DISPLAYED means none has been placed yet.
     */
    int mCurrentMapPosition = NO_MAP_DISPLAYED;
    private boolean mFirstMapSetup = false;

    // Image of the maps themselves
    SparseArray<Bitmap> mapImages = new SparseArray<Bitmap>();
    /**
     * Both arrays are keyed by page position. mapHolders is overwritten whenever a page is built
     * again, and both are cleared by setContext.
     */
    SparseArray<RelativeLayout> mapHolders = new SparseArray<RelativeLayout>();

    // private class members
    private String mLastTripPlaceAdded = null;

    private List<String> userTribeList = new ArrayList<String>();

    private Runnable enableMove = new Runnable() {
        @Override
        public void run() {
            mEnableMove = true;
        }
    };

    public RecoDetailsAdapter() {
        // The short names of the user's tribes, used to put those tribes first on each page. The
        // list stays empty when the user is logged out.
        if (ProfileManager.isLoggedIn()) {
            List<TribeItem> tribes = ProfileManager.getUserItem().getTribes();
            if (tribes != null) {
                for (TribeItem tribe : tribes) {
                    userTribeList.add(tribe.getShortName());
                }
            }
        }

        mHandler.postDelayed(enableMove, 1000);
    }

    @Override
    public int getCount() {
        // With no recos set there are no pages.
        return mRecos == null ? 0 : mRecos.length();
    }

    /*
     * Builds the page for the reco at this position: fills in the details,
     * colours, corner flag and tribes, registers the map holder (and sets up
     * the map right away for the start page), animates the image in from the
     * card it was opened from and wires up the buttons and scroll handling.
     */
    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {

        // When there is no object at this position, every field keeps its empty default and the
        // blank checks below hide the matching views.
        JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);

        String strRecoId = "";
        String strRecoTitle = "";
        String strRecoPlaceName = "";
        String strRecoType = "";
        String strRecoImage = "";
        String strRecoEditorial = "";
        String strRecoEventNeighborhood = "";
        String strRecoEventTime = "";
        String strRecoAddress = "";
        String strLink = "";
        boolean bPlanAhead = false;
        boolean bRecurring = false;
        boolean bNewInTown = false;
        List<String> recoTribeList = new ArrayList<String>();

        if (jsonReco != null) {
            strRecoId = JsonUtils.getJSONString(jsonReco, "id");
            strRecoTitle = JsonUtils.getJSONString(jsonReco, "editorial_title");
            strRecoPlaceName = JsonUtils.getJSONString(jsonReco, "name");
            strRecoType = JsonUtils.getJSONString(jsonReco, "type");
            strRecoEditorial = JsonUtils.getJSONString(jsonReco, "zalreza_editorial");
            strRecoEventNeighborhood = JsonUtils.getJSONString(jsonReco, "event_neighborhood");
            strRecoEventTime = JsonUtils.getJSONString(jsonReco, "event_time");
            strLink = JsonUtils.getJSONString(jsonReco, "event_url");
            bPlanAhead = JsonUtils.getJSONBool(jsonReco, "plan_ahead", false);
            bRecurring = JsonUtils.getJSONBool(jsonReco, "recurring_event", false);
            bNewInTown = JsonUtils.getJSONBool(jsonReco, "is_new_in_town", false);
            strRecoImage = JsonUtils.getJSONString(jsonReco, "thumb");

            JSONArray jsonRecoTribes = JsonUtils.getJSONArray(jsonReco, "tribes");
            int iNumRecoTribes = jsonRecoTribes.length();
            int iNumMembers = 0;
            // Tribes the user belongs to go to the front of the list
            for (int i = 0; i < iNumRecoTribes; i++) {
                String strTribeName = JsonUtils.getJSONString(jsonRecoTribes, i);
                if (userTribeList != null && userTribeList.contains(strTribeName)) {
                    // User tribes are inserted at iNumMembers, so they lead the list in endpoint
                    // order while the others follow. For example, tribes [A, B, C] with the user
                    // in C and A give [A, C, B].
                    recoTribeList.add(iNumMembers, strTribeName);
                    iNumMembers ++;
                }
                else {
                    recoTribeList.add(strTribeName);
                }
            }

            JSONObject addressObj = JsonUtils.getJSONObject(jsonReco, "address");
            strRecoAddress = JsonUtils.getJSONString(addressObj, "address");
        }

        // Get all the widgety bits from the layout
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewReco = inflater.inflate(R.layout.reco_details_page, collection, false);
        LinearLayout llPageWrapper = (LinearLayout) viewReco.findViewById(R.id.reco_details_page_wrapper);
        CustomScrollView customScrollView = (CustomScrollView) viewReco.findViewById(R.id.reco_details_page_sv);
        LinearLayout llInfoWrapper = (LinearLayout) viewReco.findViewById(R.id.reco_details_page_info_wrapper);
        View vBackGroundShield = viewReco.findViewById(R.id.reco_details_page_background_shield);
        View vInfoShield = viewReco.findViewById(R.id.reco_details_page_info_shield);
        ImageView ivRecoImage = (ImageView) viewReco.findViewById(R.id.reco_details_page_image);
        ImageView ivCornerFlag = (ImageView) viewReco.findViewById(R.id.reco_details_corner_flag);
        TextView tvTitle = (TextView) viewReco.findViewById(R.id.reco_details_page_title);
        TextView tvLocation = (TextView) viewReco.findViewById(R.id.reco_details_page_location);
        TextView tvTimeHeading = (TextView) viewReco.findViewById(R.id.reco_details_page_time_heading);
        TextView tvTime = (TextView) viewReco.findViewById(R.id.reco_details_page_time);
        TextView tvEditorial = (TextView) viewReco.findViewById(R.id.reco_details_page_editorial);
        TextView tvEditorialHeading = (TextView) viewReco.findViewById(R.id.reco_details_page_editorial_heading);
        CustomFontButton btnWebsite = (CustomFontButton) viewReco.findViewById(R.id.reco_details_page_website_button);
        TextView tvAddressHeading = (TextView) viewReco.findViewById(R.id.reco_details_page_address_heading);

        // This is now the wrapper for the map
        RelativeLayout rlMapHolder = (RelativeLayout) viewReco.findViewById(R.id.reco_details_page_map);
        Button btnMap = (Button) viewReco.findViewById(R.id.reco_details_page_map_button);
        TextView tvPlaceName = (TextView) viewReco.findViewById(R.id.reco_details_page_place_name);
        TextView tvAddress = (TextView) viewReco.findViewById(R.id.reco_details_page_address);
        CustomFontButton btnMoreAbout = (CustomFontButton) viewReco.findViewById(R.id.reco_details_page_more_about);
        LinearLayout llBookmark = (LinearLayout) viewReco.findViewById(R.id.reco_details_page_bookmark);
        LinearLayout llShare = (LinearLayout) viewReco.findViewById(R.id.reco_details_page_share);
        View vTribesWrapper = viewReco.findViewById(R.id.reco_details_page_tribe_wrapper);
        TextView tvTribes = (TextView) viewReco.findViewById(R.id.reco_details_page_tribes);

        // Now work out the colours for this place type
        int iThemeColor = GogoUIUtils.getColorForPlaceType(mContext, strRecoType);
        int iTransparentButtonBackground = GogoUIUtils.getTransparentSelectorForPlaceType(strRecoType);
        int iSolidButtonSelector = GogoUIUtils.getSolidSelectorForPlaceType(strRecoType);
        ColorStateList textColorStates = GogoUIUtils.getTextSelectorForPlaceType(mContext, strRecoType);
        tvEditorialHeading.setTextColor(iThemeColor);
        tvTimeHeading.setTextColor(iThemeColor);
        tvAddressHeading.setTextColor(iThemeColor);
        btnWebsite.setTextColor(textColorStates);
        btnWebsite.setBackgroundResource(iTransparentButtonBackground);
        btnMoreAbout.setBackgroundResource(iSolidButtonSelector);
        if (isTabletLandscape()) {
            llBookmark.setBackgroundResource(iSolidButtonSelector);
            llShare.setBackgroundResource(iSolidButtonSelector);
        }

        // Then put the image in the background
        mAq.id(ivRecoImage).image(strRecoImage, true, true, 0, GogoUIUtils.getAttrId(R.attr.placeholder, mContext), null, -2);

        // Now set up the flag in the corner
        if (bPlanAhead) {
            // Plan ahead wins over recurring, which wins over new in town. Only one flag is ever
            // shown.
            ivCornerFlag.setVisibility(View.VISIBLE);
            ivCornerFlag.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.wr_future_event_flag));
        }
        else {
            if (bRecurring) {
                ivCornerFlag.setVisibility(View.VISIBLE);
                ivCornerFlag.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.wr_recurring_flag));
            }
            else {
                if (bNewInTown) {
                    ivCornerFlag.setVisibility(View.VISIBLE);
                    ivCornerFlag.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.wr_new_town_flag));
                }
                else {
                    ivCornerFlag.setVisibility(View.GONE);
                }
            }
        }

        // And the tribes to which this place or event is relevant
        vTribesWrapper.setVisibility(View.GONE);
        // The tribes line stays hidden for a reco without tribes.
        int iNumPlaceTribes = recoTribeList.size();
        if (iNumPlaceTribes > 0) {
            vTribesWrapper.setVisibility(View.VISIBLE);

            if (iNumPlaceTribes > 0) {
                // This local list from ProfileManager.getUserTribes() hides the field for the rest
                // of the block. Both the reordering and the bolding below test membership against
                // it.
                List<String> userTribeList = ProfileManager.getUserTribes();
                List<String> tribesToDisplay = new ArrayList<String>();

                for (int i = 0; i < iNumPlaceTribes; i++) {
                    String strTribeName = recoTribeList.get(i);
                    // put them in the order from the endpoint first
                    tribesToDisplay.add(strTribeName);
                }

                // Now shift the ones in the user's profile to the top;
                // the list is short so no biggie
                int foundTribes = 0;
                // Up to three of the user's tribes are moved to the front, in the profile's order.
                // For example, [X, Y, Z, W] with user tribes [W, Y] becomes [W, Y, X, Z].
                if (userTribeList != null) {
                    for (String tribeName : userTribeList) {
                        if (tribesToDisplay.contains(tribeName)) {
                            tribesToDisplay.remove(tribeName);
                            tribesToDisplay.add(foundTribes, tribeName);
                            foundTribes++;
                            if (foundTribes == 3) {
                                // just display the first three we find
                                break;
                            }
                        }
                    }
                }

                int iNumTribes = tribesToDisplay.size();

                SpannableStringBuilder builder = new SpannableStringBuilder();
                boolean bFirstTribe = true;
                // At most three tribes are shown, joined by ", ". The user's own tribes are bold.
                for (int i = 0; i < iNumTribes && i < 3; i++) {
                    String strShortName = tribesToDisplay.get(i);
                    if (!bFirstTribe) {
                        builder.append(", ");
                    }
                    SpannableString spanShortName = new SpannableString(strShortName);
                    if (userTribeList != null && userTribeList.contains(strShortName)) {
                        spanShortName.setSpan(new StyleSpan(Typeface.BOLD), 0, spanShortName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    builder.append(spanShortName);
                    bFirstTribe = false;
                }
                tvTribes.setText(builder);
            }
        }

        // Fill in the editorial title
        tvTitle.setText(strRecoTitle);

        // Now the location either plain when there's no neighborhood
        if (StringUtils.isNullOrBlank(strRecoEventNeighborhood)) {
            tvLocation.setText(strRecoPlaceName);
        }
        else {
            tvLocation.setText(strRecoEventNeighborhood);
        }

        // Either bang in the time for events or just hide it
        if (StringUtils.isNullOrBlank(strRecoEventTime)) {
            tvTimeHeading.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
        }
        else {
            tvTimeHeading.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(strRecoEventTime);
        }

        // Shove in what's happening, if we know;
        // don't display nuffink, if not
        if (StringUtils.isNullOrBlank(strRecoEditorial)) {
            tvEditorialHeading.setVisibility(View.GONE);
            tvEditorial.setVisibility(View.GONE);
        }
        else {
            tvEditorialHeading.setVisibility(View.VISIBLE);
            tvEditorial.setVisibility(View.VISIBLE);
            // Newlines become spaces so the editorial shows as one paragraph.
            strRecoEditorial = strRecoEditorial.replace('\n', ' ');
            tvEditorial.setText(strRecoEditorial);
        }

        // Now stash the holder here so the imageview can be displayed.
        rlMapHolder.setId(position + 100);
        // The holder's id is position + 100 so that MapSetupRunnablePart1 can place a map fragment
        // into it with FragmentTransaction.replace. Both places must use the same offset.
        // Neighbouring pages get distinct ids; for example, positions 3 and 4 give 103 and 104.
        mapHolders.put(position, rlMapHolder);

        // Set up the first map once, with a delay so the entry animation can run
        if (position == mStartPosition && position == mCurrentPosition && !mFirstMapSetup) {
            // Only the start page sets up its map from here, and only once per setContext, which
            // resets mFirstMapSetup. The 700 ms delay equals the length of the shield fades in
            // EnterPreDrawListener.
            setupMap(position, 700);
            mFirstMapSetup = true;
        }

        // Fill in the name & address
        if (StringUtils.isNullOrBlank(strRecoPlaceName)) {
            tvPlaceName.setVisibility(View.GONE);
        }
        else {
            tvPlaceName.setVisibility(View.VISIBLE);
            tvPlaceName.setText(strRecoPlaceName);
        }
        if (StringUtils.isNullOrBlank(strRecoAddress)) {
            tvAddress.setVisibility(View.GONE);
        }
        else {
            tvAddress.setVisibility(View.VISIBLE);
            tvAddress.setText(strRecoAddress);
        }

        // Add webstery thing if it's available
        if (StringUtils.isNullOrBlank(strLink)) {
            btnWebsite.setVisibility(View.GONE);
        }
        else {
            btnWebsite.setVisibility(View.VISIBLE);
        }

        // If we haven't been told to animate the image data, set the boolean to
        // false since there are none
        if (mImageStartHeight == 0 && mImageStartWidth == 0)
            mAnimate = false;

        // There will be a transition if we have good dimensions and the first
        // screen is showing.
        if (mAnimate && (position == mStartPosition)) {
            // No more animating after we've started up, man
            mAnimate = false;

            // Got to wait until the layout is initialised to get the correct
            // pixel size for us
            ViewTreeObserver observer = viewReco.getViewTreeObserver();
            // Sizes and screen locations are zero before layout, so the entry animation is set up
            // in a pre-draw listener. mAnimate was cleared above, so only the first start-page
            // build gets it.
            observer.addOnPreDrawListener(new EnterPreDrawListener(viewReco));
        }
        else {
            // Whoever you are, we're not transitioning so show the awesome
            // background like the rest of the guys, yo!
            llInfoWrapper.setAlpha(1.0f);
            // 0.9 is the same end alpha the entry animation fades the shields to, so animated and
            // non-animated pages look alike. In tablet landscape the shields keep their layout
            // alpha.
            if (!isTabletLandscape()) {
                vBackGroundShield.setAlpha(0.9f);
                vInfoShield.setAlpha(0.9f);
            }
        }

        // So if this place is part of the trip or not... show the correct icon
        if (TripManager.getInstance().isPartOfDefaultTrip(strRecoId))
            setBookmark(viewReco, 2);
        else
            setBookmark(viewReco, 1);

        if (isTabletLandscape()) {
            // And start it down at the anchor position
            WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;
            // Tablet landscape pages rest 40% of the display height down; for example, a 1200 px
            // tall display gives 480 px. The entry slide and the drag snapping use the wrapper's
            // height instead.
            float fTranslateY = height * ANCHOR_40;
            llPageWrapper.setTranslationY(fTranslateY);
        }

        // Now handle the buttons, right?
        btnWebsite.setTag(Integer.valueOf(position));
        // Every page shares these listeners, so each view carries its position in its tag and the
        // listener reads the position back from there.
        btnWebsite.setOnClickListener(websiteClickListener);
        btnMap.setTag(Integer.valueOf(position));
        btnMap.setOnClickListener(mapClickListener);
        btnMoreAbout.setTag(Integer.valueOf(position));
        btnMoreAbout.setOnClickListener(moreaboutClickListener);
        llBookmark.setTag(Integer.valueOf(position));
        llBookmark.setOnClickListener(bookmarkClickListener);
        llShare.setTag(Integer.valueOf(position));
        llShare.setOnClickListener(shareClickListener);

        // The scroll listener is shared by all pages and tells them apart by the ScrollView it is
        // given.
        customScrollView.setOnScrollChangedListener(scrollChangedListener);

        // Tablet landscape pages rest at the top or at the anchor. Other pages rest only at the
        // top and can be dragged out to close.
        if (isTabletLandscape()) {
            // Listen to touches to drag the whole page (see inner class here)
            customScrollView.setOnTouchListener(new TabletLandscapeScrollTouchListener(llPageWrapper));
        }
        else {
            // Listen to touches to drag the whole page (see inner class here)
            customScrollView.setOnTouchListener(new ScrollTouchListener(llPageWrapper));
        }
        // Make sure the position is in the tag
        viewReco.setTag(position);

        // Then add this lovely view to the collection
        collection.addView(viewReco, 0);
        return viewReco;
    }

    /**
     * This is false until setContext has created the display helper.
     */
    boolean isTabletLandscape() {
        return mDisplayMode != null && mDisplayMode.isTabletLandscape();
    }

    /**
     * Makes the map holder visible, if there is one.
     *
     * @param rlHolder
     */
    void showMapHolder(RelativeLayout rlHolder) {
        if (rlHolder != null) {
            rlHolder.setVisibility(View.VISIBLE);
        }
    }

    private void hideMapHolder(RelativeLayout rlHolder) {
        if (rlHolder != null)
            rlHolder.setVisibility(View.INVISIBLE);
    }

    /**
     * This builds the map with a 200 ms delay unless a snapshot for the page is cached.
     */
    public void setupMap(int position) {
        setupMap(position, 200);
    }

    /**
     * Shows the map for a page. With a cached snapshot, the holder only gets an ImageView of it.
     * Otherwise the holder is hidden and a map is built after delay ms.
     */
    private void setupMap(int position, int delay) {
        Bitmap bmMap = mapImages.get(position);
        RelativeLayout rlHolder = mapHolders.get(position);
        showMapHolder(rlHolder);

        if (bmMap != null) {
            int iChildCount = rlHolder.getChildCount();
            // The holder may already have children, either the map fragment's view or an earlier
            // snapshot image. The bitmap is added only to an empty holder, so repeated calls never
            // stack images.
            if (iChildCount == 0) {
                ImageView iv = new ImageView(mContext);
                iv.setImageBitmap(bmMap);
                rlHolder.addView(iv);
            }
        }
        else // otherwise we need to post a runnable to initialise the map
             // (initialised lazily)
        {
            // Make sure it's hidden until we're done
            hideMapHolder(rlHolder);

            // Remove any other mapy type things
            if (mMapSetupRunnablePart1 != null)
                mHandler.removeCallbacks(mMapSetupRunnablePart1);
            // Only the latest request survives. A pending build for another page is cancelled
            // first, so quick page flips don't build a map for every page passed over.
            mMapSetupRunnablePart1 = new MapSetupRunnablePart1(position);

            // Now whip off the runner
            mHandler.postDelayed(mMapSetupRunnablePart1, delay);
        }
    }

    /**
     * This runs once on the first draw of the start page. It fades in the page chrome and grows
     * the image from the card's bounds into place.
     */
    private class EnterPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        private View mViewReco = null;

        public EnterPreDrawListener(View viewReco) {
            mViewReco = viewReco;
        }

        @Override
        public boolean onPreDraw() {
            // Remove ourselves so this can be triggered once
            mViewReco.getViewTreeObserver().removeOnPreDrawListener(this);

            LinearLayout llPageWrapper = (LinearLayout) mViewReco.findViewById(R.id.reco_details_page_wrapper);
            LinearLayout llInfoWrapper = (LinearLayout) mViewReco.findViewById(R.id.reco_details_page_info_wrapper);
            View vBackGroundShield = mViewReco.findViewById(R.id.reco_details_page_background_shield);
            View vInfoShield = mViewReco.findViewById(R.id.reco_details_page_info_shield);
            ImageView ivRecoImage = (ImageView) mViewReco.findViewById(R.id.reco_details_page_image);
            ImageView ivCornerFlag = (ImageView) mViewReco.findViewById(R.id.reco_details_corner_flag);
            LinearLayout llButtonBar = (LinearLayout) mViewReco.findViewById(R.id.reco_details_page_button_bar);
            View vTribesWrapper = mViewReco.findViewById(R.id.reco_details_page_tribe_wrapper);

            // Shields fade only to 0.9 so the image stays faintly visible behind the text.
            if (!isTabletLandscape()) {
                // Fade in the shields but not all the way...
                AnimationHelper.fadeView(vBackGroundShield, 0.0f, 0.9f, 0, 700, null);
                AnimationHelper.fadeView(vInfoShield, 0.0f, 0.9f, 0, 700, null);

                // and slowly bring the info up all alphad in
                AnimationHelper.fadeInView(llInfoWrapper, 0, 700, null);

                // and give them the button bar to match
                AnimationHelper.fadeInView(llButtonBar, 0, 700, null);
            }

            // In this mode, slide up from the bottom
            if (isTabletLandscape()) {
                // The page starts one full wrapper height down and slides to the anchor. For
                // example, a height of 1000 starts at 1000 and stops at 400.
                int iHeight = llPageWrapper.getHeight();
                float fTranslationY = iHeight * ANCHOR_40;

                llPageWrapper.setTranslationY(iHeight);
                ViewPropertyAnimator vpaSlideIn = llPageWrapper.animate();
                vpaSlideIn.translationY(fTranslationY);
                vpaSlideIn.setStartDelay(0);
                vpaSlideIn.setDuration(500);
                vpaSlideIn.start();
            }

            // Now find out where we are on the screen
            int[] screenLocation = new int[2];
            ivRecoImage.getLocationOnScreen(screenLocation);

            int iTargetLeft = screenLocation[0];
            int iTargetTop = screenLocation[1];
            int iTargetWidth = ivRecoImage.getWidth();
            int iTargetHeight = ivRecoImage.getHeight();

            // Find out where to start our deltas
            int iDeltaLeft = mImageStartLeft - iTargetLeft;
            int iDeltaTop = mImageStartTop - iTargetTop;

            // Work out the ratio of the width
            float fWidthScale = (float) mImageStartWidth / iTargetWidth;
            // For example, a card at (40, 300) sized 200x150 and a target at (0, 0) sized 800x600
            // start the image translated by (40, 300) and scaled by 0.25 on both axes.
            float fHeightScale = (float) mImageStartHeight / iTargetHeight;

            // Leave no trace (make us invisible)
            ivRecoImage.setAlpha(0.0f);

            // Get us ready to scale down and translate along the top left axis
            ivRecoImage.setPivotX(0.0f);
            // With a top-left pivot, the scaled image's corner sits exactly on the card's corner,
            // so the translation is just the difference of the corners.
            ivRecoImage.setPivotY(0.0f);

            // Start it at the scale of the card we transitioned from
            ivRecoImage.setScaleX(fWidthScale);
            ivRecoImage.setScaleY(fHeightScale);

            ivRecoImage.setTranslationX(iDeltaLeft);
            ivRecoImage.setTranslationY(iDeltaTop);

            // Now animate it back into place with an overshoot
            ivRecoImage.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).translationX(0).translationY(0).setInterpolator(new OvershootInterpolator(2)).setDuration(600).start();

            // The flag fades in only when a flag is shown for this reco.
            if (ivCornerFlag.getVisibility() == View.VISIBLE) {
                AnimationHelper.fadeInView(ivCornerFlag, 200, 500, null);
            }

            if (vTribesWrapper.getVisibility() == View.VISIBLE) {
                AnimationHelper.fadeInView(vTribesWrapper, 200, 500, null);
            }

            return true;
        }
    }

    /**
     * The view moves 10 px past its own height, up or down, so it fully leaves the screen. For
     * example, a height of 800 moves to +810 or -810. When the animation ends, the listener closes
     * the activity.
     */
    void moveOut(View view, boolean bMoveDown) {

        int iTargetY = view.getHeight() + 10;
        if (!bMoveDown) {
            iTargetY = 0 - iTargetY;
        }

        // Now set it off; the listener closes the activity when it's done
        ViewPropertyAnimator vpaScrollOut = view.animate();
        vpaScrollOut.translationY(iTargetY);
        vpaScrollOut.setDuration(100);
        vpaScrollOut.setListener(scrollOutListener);
        vpaScrollOut.start();
    }

    private Animator.AnimatorListener scrollOutListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
            // The listener fires after the animation, when the fragment may already be detached
            // from its activity.
            if (mParentFragment != null) {
                Activity activity = mParentFragment.getActivity();
                if (activity != null) {
                    // Now close it with a fade
                    mParentFragment.getActivity().finish();
                    // This comes right after finish so the closing transition is a fade instead of
                    // the default.
                    mParentFragment.getActivity().overridePendingTransition(0, android.R.anim.fade_out);
                }
            }
        }

    };

    /**
     * fAnchorPosition is an absolute translationY, not a delta.
     */
    void moveAnchor(View view, float fAnchorPosition) {
        // Animate it to the anchor position
        ViewPropertyAnimator vpaScrollAnchor = view.animate();
        vpaScrollAnchor.translationY(fAnchorPosition);
        vpaScrollAnchor.setDuration(300);
        vpaScrollAnchor.setInterpolator(new OvershootInterpolator(1));
        vpaScrollAnchor.start();
    }

    void moveTop(View view) {

        ViewPropertyAnimator vpaScrollBack = view.animate();
        vpaScrollBack.translationY(0);
        vpaScrollBack.setDuration(300);
        vpaScrollBack.setInterpolator(new OvershootInterpolator(1));
        vpaScrollBack.start();
    }

    /**
     * Tablet landscape drag handling. The page rests at the top (0) or at the anchor (40% of the
     * wrapper height). A drag or fling snaps it to one of these or moves it out, which closes the
     * activity.
     */
    private class TabletLandscapeScrollTouchListener implements GestureDetector.OnGestureListener, View.OnTouchListener {
        float mDownY = 0.0f;
        float mDownTranslateY = 0.0f;
        float mThreshold20;
        float mThreshold40;
        float mThreshold50;
        float mThreshold60;
        float mThreshold80;
        float mThreshold100;
        float mAnchor40;
        View mWrapper = null;
        boolean mMovingMode = false;
        boolean mDownStartedAt0 = false;
        boolean mScrollable = true;
        boolean mThresholdsSet = false;
        GestureDetector mGestureDetector = null;
        Scroller mScroller = null;

        public TabletLandscapeScrollTouchListener(View vWrapper) {
            mWrapper = vWrapper;
            mGestureDetector = new GestureDetector(mContext, this);
            mScroller = new Scroller(mContext);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CustomScrollView sv = (CustomScrollView) v;

            // The heights are unknown at construction, so the thresholds and mScrollable are
            // worked out on the first touch and then kept.
            if (!mThresholdsSet) {
                mThreshold20 = mWrapper.getHeight() * THRESHOLD_20;
                mThreshold40 = mWrapper.getHeight() * THRESHOLD_40;
                mThreshold50 = mWrapper.getHeight() * THRESHOLD_50;
                mThreshold60 = mWrapper.getHeight() * THRESHOLD_60;
                mThreshold80 = mWrapper.getHeight() * THRESHOLD_80;
                mThreshold100 = mWrapper.getHeight() * THRESHOLD_100;
                mAnchor40 = mWrapper.getHeight() * ANCHOR_40;
                mThresholdsSet = true;

                // Initialise this since it affects how this is handled
                View vChild = sv.getChildAt(0);
                if (vChild != null) {
                    int iChildHeight = vChild.getHeight();

                    // The content is scrollable only when it is taller than the scroll view inside
                    // its padding. When it is not, any down starts moving the whole page.
                    mScrollable = sv.getHeight() < (sv.getPaddingTop() + iChildHeight + sv.getPaddingBottom());
                }
            }

            // Try to deal with the gesture first
            boolean bGestureDetected = mGestureDetector.onTouchEvent(event);
            // The detector sees every event first. It only returns true for a tap or for a fling
            // in moving mode, and then the event is not handled again here.
            if (!bGestureDetected) {
                // examine the event to see if that's a swipe
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // We only want to start swipe mode when on the top of
                        // the view
                        mDownStartedAt0 = false;
                        mMovingMode = false;

                        mScroller.forceFinished(true);

                        // Save the positions so we can work out drags
                        mDownY = event.getRawY();
                        // Drags continue from the current translation, so a page resting at the
                        // anchor follows the finger from there.
                        mDownTranslateY = mWrapper.getTranslationY();

                        // In scrollable content, a drag may start only when mLastT is 0 and
                        // mEnableMove is true, which is one second after construction.
                        if (mScrollable) {
                            // If we were on the top of the scroll view
                            // when we started, switch to move mode
                            if (sv.mLastT == 0 && mEnableMove) {
                                // Yeah, we're ready to move the whole
                                // set of views though now
                                mDownStartedAt0 = true;
                            }
                        }
                        else {
                            // This is not scrollable so we want to move
                            // the whole damn thing!
                            mMovingMode = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mMovingMode) {
                            mMovingMode = false;
                            mDownStartedAt0 = false;

                            // Look for this up location
                            float fTranslateY = mWrapper.getTranslationY();

                            // With a height of 1000, a release between 0 and 200 goes to the top,
                            // between 200 and 600 to the anchor, and from 600 on it moves out
                            // downward.
                            if (fTranslateY >= 0 && fTranslateY < mThreshold20) {
                                moveTop(mWrapper);
                                return true;
                            }
                            if (fTranslateY >= mThreshold20 && fTranslateY < mThreshold60) {
                                moveAnchor(mWrapper, mAnchor40);
                                return true;
                            }
                            if (fTranslateY >= mThreshold60) {
                                moveOut(mWrapper, true);
                                return true;
                            }

                            // Above the top, a release more than half the height up moves out
                            // upward; otherwise the page returns to the top.
                            if (fTranslateY < 0) {
                                if (Math.abs(fTranslateY) > mThreshold50) {
                                    moveOut(mWrapper, false);
                                }
                                else {
                                    moveTop(mWrapper);
                                }
                                return true;
                            }

                        }
                        break;
                    // The new translation is the finger travel plus the translation at the down.
                    // For example, resting at 400 and dragging 150 down gives 550.
                    case MotionEvent.ACTION_MOVE:
                        // Get the current point
                        float fCurrentY = event.getRawY();

                        // in every mode, we move around
                        float fTranslateY = fCurrentY - mDownY + mDownTranslateY;

                        // if we can't be moved in dragging mode, we'll check
                        // the delta to see if we should and switch
                        if (mDownStartedAt0) {
                            // The first movement decides the gesture. A downward move starts
                            // dragging the page, while an upward move leaves the rest of the
                            // gesture to the scroll view.
                            if (!mMovingMode) {
                                // When the delta is positive, we start dragging
                                if (fTranslateY > 0) {
                                    mMovingMode = true;
                                }
                                else
                                    // Otherwise just turn off between-screens
                                    // scroll mode
                                    if (fTranslateY < 0) {
                                        mDownStartedAt0 = false;
                                    }
                            }
                        }

                        // When we're moving we position the views then consume
                        // the touch
                        if (mMovingMode) {
                            // Go until the threshold is reached
                            if (Math.abs(fTranslateY) > mThreshold80) {
                                // Past 80% either way the page moves out at once, without waiting
                                // for the release.
                                boolean bMoveDown = true;
                                if (fTranslateY < 0)
                                    bMoveDown = false;

                                moveOut(mWrapper, bMoveDown);

                                mMovingMode = false;
                                mDownStartedAt0 = false;
                                return true;
                            }

                            // Now set the position of the wrapper; it follows
                            // the finger until ACTION_UP kicks in
                            mWrapper.setTranslationY(fTranslateY);

                            return true;
                        }

                        break;
                    default:
                        break;
                }// end case
            }

            // Returning false lets the scroll view scroll normally.
            return bGestureDetected;
        }

        // --------------------------------------------------------------------------------------

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        // This will respond to a click by repositioning the screen
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // At the moment we only have two locations - at the top or
            // somewhere around halfway down. If somewhere around halfway down,
            // we'll go back to the top
            if (mWrapper.getTranslationY() == 0) {
                moveAnchor(mWrapper, mAnchor40);
            }
            else {
                moveTop(mWrapper);
            }

            // After a tap the content also scrolls back to its start.
            CustomScrollView sv = (CustomScrollView) mWrapper.findViewById(R.id.reco_details_page_sv);
            if (sv != null) {
                sv.scrollTo(0, 0);
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;

        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        /*
         * When the whole page is being dragged, a fling either moves it to the
         * top, the anchor or out of the screen, or lets it glide and then
         * settle at the anchor.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Are we moving
            if (mMovingMode) {
                // Get the start and finish
                float fStart = e1.getRawY();
                float fFling = e2.getRawY();

                // Calculate the delta
                float fDeltaY = fFling - fStart + mDownTranslateY;

                // The glide may range over twice the page height up or down.
                int iMaxY = mWrapper.getHeight() * 2;
                int iMinY = 0 - iMaxY;
                boolean bFlingingUp = false;

                // The velocity's sign is forced to match the finger's direction from the first to
                // the last event.
                int iCorrectedVelocityY = (int) velocityY;

                if (fFling < fStart) {
                    bFlingingUp = true;
                    iCorrectedVelocityY = 0 - Math.abs(iCorrectedVelocityY);
                }
                else {
                    iCorrectedVelocityY = Math.abs(iCorrectedVelocityY);
                }

                // Setup the parameters - we'll go from the end of the scroll &
                // from new location
                // within all possible locations
                mScroller.fling(0, (int) fDeltaY, 0, iCorrectedVelocityY, 0, 0, iMinY, iMaxY);
                mScroller.computeScrollOffset();
                int iFinalY = mScroller.getFinalY();

                // Now work out the final destination and locations. We're going
                // to need to decide the anchor location
                float fEndingTranslationY = 0;

                // Now let's work it out where it's ending up
                boolean bDone = false;

                // Where are we?
                float fDeltas = mDownY - mDownTranslateY;
                // This is the translation the page had when the fling's first event happened,
                // worked out from the offset saved at the down.
                float fFlingStartedTranslationY = e1.getRawY() - fDeltas;

                // From near the top, an upward fling closes only when its predicted end lies more
                // than half the height away. A downward fling goes to the anchor.
                if (Math.abs(fFlingStartedTranslationY) <= mThreshold20) {
                    // Top it/anchor it (which is synonymous at the moment)
                    fEndingTranslationY = 0;
                    if (bFlingingUp) {
                        if (Math.abs(iFinalY) > mThreshold50) {
                            moveOut(mWrapper, false);
                            bDone = true;
                        }
                    }
                    else {
                        moveAnchor(mWrapper, mAnchor40);
                        bDone = true;
                    }
                }

                // When it's at the anchor-point
                if (fFlingStartedTranslationY >= mThreshold20
                        && fFlingStartedTranslationY <= mThreshold60) {
                    // From the anchor band, an upward fling goes to the top. A downward fling
                    // closes only when its predicted end is past 80%.
                    fEndingTranslationY = mAnchor40;

                    if (bFlingingUp) {
                        // Top it
                        moveTop(mWrapper);
                        bDone = true;
                    }
                    else {
                        if (iFinalY > mThreshold80) {
                            moveOut(mWrapper, true);
                            bDone = true;
                        }
                    }
                }

                // Any other fling glides with the scroller and then settles at
                // fEndingTranslationY. That is the top, or the anchor when the fling started in
                // the anchor band.
                if (!bDone) {

                    // Let's at least take it to where it is now
                    TabletLandscapeScrollFlinger scrollFlinger = new TabletLandscapeScrollFlinger(mScroller, mWrapper, fEndingTranslationY);

                    mWrapper.post(scrollFlinger);
                    mMovingMode = false;
                    mDownStartedAt0 = false;
                }
                return true;
            }
            return false;
        }
    }// end inner class

    /**
     * Drag handling outside tablet landscape. The page rests only at the top. A downward drag that
     * starts when mLastT is 0 can move it out, which closes the activity.
     */
    private class ScrollTouchListener implements GestureDetector.OnGestureListener, View.OnTouchListener {
        float mDownY = 0.0f;
        View mWrapper = null;
        boolean mMovingMode = false;
        boolean mDownStartedAt0 = false;
        GestureDetector mGestureDetector = null;
        Scroller mScroller = null;

        public ScrollTouchListener(View vWrapper) {
            mWrapper = vWrapper;
            mGestureDetector = new GestureDetector(mContext, this);
            mScroller = new Scroller(mContext);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Try to deal with the event as a gesture
            boolean bFlingDetected = mGestureDetector.onTouchEvent(event);

            if (!bFlingDetected) {
                CustomScrollView sv = (CustomScrollView) v;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // We only want to start swipe mode when on the top of
                        // the view
                        mDownStartedAt0 = false;
                        mMovingMode = false;

                        // The flingers share this scroller. Force-finishing it makes a running
                        // glide end on its next step.
                        mScroller.forceFinished(true);

                        // If we were on the top of the scroll view when we
                        // started, switch to move mode
                        if (sv.mLastT == 0 && mEnableMove) {
                            // Remember where we started
                            // before switching to dragging mode
                            mDownY = event.getRawY();

                            // Yeah, we're ready to move the whole set of views
                            // though now
                            mDownStartedAt0 = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mMovingMode) {
                            mMovingMode = false;
                            mDownStartedAt0 = false;

                            float fTranslateY = mWrapper.getTranslationY();

                            // If the screen has been scrolled past a certain
                            // distance (25%)
                            // finish this activity.
                            float fThreshold = mWrapper.getHeight() * THRESHOLD_25;
                            // For example, with a height of 1000, a release more than 250 px away
                            // moves out and anything less returns to the top.
                            if (Math.abs(fTranslateY) > fThreshold) {
                                boolean bMoveDown = true;
                                if (fTranslateY < 0)
                                    bMoveDown = false;

                                moveOut(mWrapper, bMoveDown);
                            } else {
                                moveTop(mWrapper);
                            }
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Get the current point
                        float fCurrentY = event.getRawY();

                        float fTranslateY = fCurrentY - mDownY;

                        // mDownY is only refreshed by a down at mLastT 0. Other gestures never set
                        // mDownStartedAt0, so the stale value cannot start a drag.
                        if (mDownStartedAt0) {
                            if (!mMovingMode) {
                                if (fTranslateY > 0) {
                                    mMovingMode = true;
                                } else if (fTranslateY < 0) {
                                    mDownStartedAt0 = false;
                                }
                            }
                        }

                        if (mMovingMode) {
                            // Once dragged past half the height, move it out
                            float fThreshold = mWrapper.getHeight() * THRESHOLD_50;

                            // For example, with a height of 1000, passing 500 px during the drag
                            // moves the page out before the release.
                            if (Math.abs(fTranslateY) > fThreshold) {
                                boolean bMoveDown = true;
                                if (fTranslateY < 0)
                                    bMoveDown = false;

                                // Move it out
                                moveOut(mWrapper, bMoveDown);

                                mMovingMode = false;
                                mDownStartedAt0 = false;
                                return true;
                            }

                            // We move here to try and fake touch even though technically it's a translation
                            mWrapper.setTranslationY(fTranslateY);
                            return true;
                        }

                        break;
                    default:
                        break;
                }// end case
            }

            return bFlingDetected;
        }

        // --------------------------------------------------------------------------------------

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        // --------------------------------------------------------------------------------------

        /*
         * When the whole page is being dragged, a fling either moves it out of
         * the screen or lets it glide and then return to the top.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Are we moving
            if (mMovingMode) {
                // Get the start and finish
                float fStart = e1.getRawY();
                float fFling = e2.getRawY();

                // Calculate the delta
                float fDeltaY = fFling - fStart;

                // The glide may range over twice the page height up or down.
                int iMaxY = mWrapper.getHeight() * 2;
                int iMinY = 0 - iMaxY;

                int iCorrectedVelocityY = (int) velocityY;

                if (fFling < fStart) {
                    iCorrectedVelocityY = 0 - Math.abs(iCorrectedVelocityY);
                } else {
                    iCorrectedVelocityY = Math.abs(iCorrectedVelocityY);
                }

                // Setup the parameters - we'll go from the end of the scroll &
                // from new location
                // within all possible locations
                mScroller.fling(0, (int) fDeltaY, 0, iCorrectedVelocityY, 0, 0, iMinY, iMaxY);
                // The predicted resting point of the glide decides the outcome, not the current
                // position.
                int iFinalY = mScroller.getFinalY();

                // If the fling ends past a certain distance (25%)
                // finish this activity.
                float fThreshold = mWrapper.getHeight() * THRESHOLD_25;
                if (Math.abs(iFinalY) > fThreshold) {
                    boolean bMoveDown = true;
                    if (iFinalY < 0)
                        bMoveDown = false;

                    moveOut(mWrapper, bMoveDown);
                }
                else // otherwise, return to 0
                {
                    // Let's at least take it to where it is now
                    ScrollFlinger scrollFlinger = new ScrollFlinger(mScroller, mWrapper);

                    mWrapper.post(scrollFlinger);

                    mMovingMode = false;
                    mDownStartedAt0 = false;
                }
                return true;
            }
            return false;
        }
    }// end inner class

    /**
     * Steps the view along the scroller once per posted run, then springs it back to the top when
     * the glide ends.
     */
    private class ScrollFlinger implements Runnable {
        Scroller mScroller = null;
        View mView = null;

        public ScrollFlinger(Scroller scroller, View view) {
            mScroller = scroller;
            mView = view;
        }

        @Override
        public void run() {
            // if the flinger is still moving the screen, tell the view
            boolean bMoreStuff = mScroller.computeScrollOffset();

            int iY = mScroller.getCurrY();
            mView.setTranslationY(iY);

            if (bMoreStuff) {
                mView.post(this);
            } else {
                moveTop(mView);
            }
        }
    }

    /**
     * Same stepping as ScrollFlinger, but it settles at the given translation, either the top or
     * the anchor.
     */
    private class TabletLandscapeScrollFlinger implements Runnable {
        Scroller mScroller = null;
        View mView = null;
        float mEndingTranslationY = 0.0f;

        public TabletLandscapeScrollFlinger(Scroller scroller, View view, float fEndingTranslationY) {
            mScroller = scroller;
            mView = view;
            mEndingTranslationY = fEndingTranslationY;
        }

        @Override
        public void run() {
            // if the flinger is still moving the screen, tell the view
            boolean bMoreStuff = mScroller.computeScrollOffset();

            int iY = mScroller.getCurrY();
            mView.setTranslationY(iY);

            if (bMoreStuff) {
                mView.post(this);
            }
            else {
                moveAnchor(mView, mEndingTranslationY);
            }
        }
    }

    /**
     * This is shared by all pages. The action bar title is refreshed whenever a different page's
     * ScrollView reports a scroll.
     */
    private CustomScrollView.OnScrollChangedListener scrollChangedListener = new CustomScrollView.OnScrollChangedListener() {
        ScrollView mLastView = null;

        @Override
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {

            // Make sure the title shown is the one for this new view
            if (mLastView == null || mLastView != who) {
                TextView tvTitle = (TextView) who.findViewById(R.id.reco_details_page_title);
                String strTitle = tvTitle.getText().toString();
                mABHelper.setTitle(mParentFragment, strTitle);
            }

            if (!isTabletLandscape()) {
                ImageView ivRecoImage = (ImageView) who.findViewById(R.id.reco_details_page_image);

                // Work out the point to slide the image so that it stays in the background vs flowing with the scroll
                if (t >= 0) {
                    // The image moves at half the scroll speed, so it lags behind the content; for
                    // example, a scroll of 300 moves it 150.
                    ivRecoImage.setTranslationY(t / 2);
                } else {
                    ivRecoImage.setTranslationY(0.0f);
                }

                // The action bar background is revealed over the last
                // action bar height of the image scrolling away
                int iImageHeight = ivRecoImage.getHeight();
                int iABHeight = mAB.getHeight();
                // For example, an image 600 tall and an action bar 100 tall start the fade at 500.
                // A scroll of 550 gives an alpha of 125, and from 600 on it stays at 250.
                int iImageBelowActionBar = iImageHeight - iABHeight;

                // Once the image reaches the action bar, fade its background in
                if (t >= iImageBelowActionBar) {
                    float ratio = Math.min((float) (t - iImageBelowActionBar) / iABHeight, 1f);
                    int newAlpha = (int) (250 * ratio);
                    mABBackground.setAlpha(newAlpha);
                    mABHelper.setAlpha(mParentFragment, newAlpha);
                } else {
                    // Otherwise we want to be empty - but animate it if we're
                    // snapping up to the full return
                    boolean bAnimating = false;
                    // The animated fade to transparent runs only when the scroll is back at 0 and
                    // the bar is not already transparent. Otherwise the alpha is set straight to
                    // 0.
                    if (t == 0 && !mABHelper.isTransparent()) {
                        bAnimating = true;
                        ObjectAnimator animBackground = ObjectAnimator.ofInt(mABBackground, "alpha", 0);
                        animBackground.setDuration(300);
                        animBackground.start();
                        mABHelper.animateAlpha(mParentFragment, 0, 300);
                    }

                    if (!bAnimating) {
                        mABBackground.setAlpha(0);
                        mABHelper.setAlpha(mParentFragment, 0);
                    }
                }
            }

            mLastView = who;
        }
    };

    private View.OnClickListener websiteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);

            boolean bLinkDisplayed = false;
            String strLink = JsonUtils.getJSONString(jsonReco, "event_url");

            if (StringUtils.isNullOrBlank(strLink) == false) {
                // The link goes through ZalrezaAPI.getGoodUrl before it is opened.
                strLink = ZalrezaAPI.getGoodUrl(strLink);
                bLinkDisplayed = true;
                String strTitle = mContext.getString(R.string.app_name);
                Intent intent = WebViewFragment.getWebViewIntentWithUrl(mContext, strLink, "reco link", strTitle);

                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    bLinkDisplayed = false;
                    Log.d(TAG, e.toString());
                }
            }

            // A blank link, or a failure to start the web view activity, shows the broken-link
            // toast.
            if (!bLinkDisplayed) {
                Toast toast = Toast.makeText(mContext, mContext.getString(R.string.reco_broken_link), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };
    // Now to work the map view
    private View.OnClickListener mapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);
            String strRecoId = JsonUtils.getJSONString(jsonReco, "id");
            String strRecoType = JsonUtils.getJSONString(jsonReco, "type");

            JSONObject addressObj = JsonUtils.getJSONObject(jsonReco, "address");
            // The coordinates are narrowed to float for newTopicMapIntent.
            float lat = (float) JsonUtils.getJSONDouble(addressObj, "lat");
            float lng = (float) JsonUtils.getJSONDouble(addressObj, "lng");
            String strName = JsonUtils.getJSONString(jsonReco, "name");

            // So let's look at the map then
            Intent mapIntent = TopicMapFragment.newTopicMapIntent(mContext, lat, lng, strRecoId, strRecoType, strName);

            mContext.startActivity(mapIntent);
        }
    };
    private View.OnClickListener moreaboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);
            String strRecoId = JsonUtils.getJSONString(jsonReco, "id");
            String strRecoType = JsonUtils.getJSONString(jsonReco, "type");

            // Now fire up the place details
            Intent intentTopic = TopicActivity.newIntent(mContext, strRecoId, strRecoType);
            mContext.startActivity(intentTopic);
        }
    };
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);

            RecoSharingUtils.shareReco(jsonReco, mContext, mRegionId, mParentFragment);
        }
    };
    private View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // You can't bookmark if you're not logged in!!
            if (!ProfileManager.isLoggedIn()) {
                // Logged-out users get the log-in upsell instead of any trip change.
                String strMessage = mContext.getString(R.string.upsell_message_trips);
                AccountHelper.logInUpsellWithMessage(mContext, strMessage);
                return;
            }

            GogoDroidApplication.getApp();

            int position = (Integer) v.getTag();

            JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);
            String strRecoId = JsonUtils.getJSONString(jsonReco, "id");

            // awkward since we only have a click handler and not onCheckChanged
            if (TripManager.getInstance().isPartOfDefaultTrip(strRecoId))
                removeFromTrip(v);
            else
                addToTrip(v);
        }
    };

    /**
     * The bookmark animates before the request so the tap feels immediate. The callback reverts it
     * if the add fails.
     */
    void addToTrip(final View v) {
        int position = (Integer) v.getTag();

        // Get all the details about this - id and type
        final JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);
        final String strRecoId = JsonUtils.getJSONString(jsonReco, "id");
        final String strRecoType = JsonUtils.getJSONString(jsonReco, "type");

        // Send mixpanel stuff
        JSONObject jsonProperties = new JSONObject();

        JsonUtils.putJSONString(jsonProperties, "Action", "bookmark");
        JsonUtils.putJSONString(jsonProperties, "Type", strRecoType);
        JsonUtils.putJSONString(jsonProperties, "From", "full list");
        JsonUtils.putJSONString(jsonProperties, "Item ID", strRecoId);
        JsonUtils.putJSONString(jsonProperties, "Region", mTravelUnit);
        MixPanelHelper.sendMixpanelEvent("Mobile weekly recommendations", jsonProperties);

        // Animate the bookmark first so it feels responsive
        animateBookmark(v, 1);

        ZalrezaAPI.getInstance().addPlaceToTrip(mContext, null, strRecoId, strRecoType, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // If there was a problem, reset the image and show them a generic error
                if (status.getError() != null && status.getCode() != 500) {
                    // Only an error whose code is not 500 counts as a failure. An error with code
                    // 500 goes down the success path like no error at all.
                    setBookmark(v, 1);

                    Toast.makeText(mContext, mContext.getString(R.string.add_place_problems), Toast.LENGTH_SHORT).show();
                } else {
                    // we can both show the message and tell the trip manager to save the object in its array
                    Toast.makeText(mContext, mContext.getString(R.string.trip_place_success), Toast.LENGTH_SHORT).show();

                    TripManager.getInstance().addPlaceToDefaultTrip(strRecoId, jsonReco);

                    // Send mixpanel stuff
                    JSONObject jsonProperties = new JSONObject();

                    JsonUtils.putJSONString(jsonProperties, "Item type", strRecoType.toLowerCase());
                    JsonUtils.putJSONString(jsonProperties, "Item ID", strRecoId);
                    JsonUtils.putJSONString(jsonProperties, "Added from", "wr carousel");
                    MixPanelHelper.sendMixpanelEvent("Mobile add success", jsonProperties);

                    // Let them rate it
                    NudgeHelper.nudgeRatingAfterBookmark(mParentFragment.getActivity());
                }
            }
        });
    }

    void removeFromTrip(final View v) {
        int position = (Integer) v.getTag();

        JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);
        final String strRecoId = JsonUtils.getJSONString(jsonReco, "id");

        // Animate the bookmark first so it feels responsive
        animateBookmark(v, 2);

        // Errors with code 500 or 404 are treated as a successful removal. Any other error
        // restores the in-trip image.
        ZalrezaAPI.getInstance().removePlaceFromTrip(mContext, null, strRecoId, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // If there was a problem, reset the image and show them a generic error
                if (status.getError() != null && status.getCode() != 500 && status.getCode() != 404) {
                    setBookmark(v, 2);

                    Toast.makeText(mContext, mContext.getString(R.string.cannot_remove_place), Toast.LENGTH_SHORT).show();
                } else {
                    // show the message and tell the trip manager to drop the place
                    Toast.makeText(mContext, mContext.getString(R.string.place_remove_success_trip), Toast.LENGTH_SHORT).show();

                    TripManager.getInstance().removePlaceFromDefaultTrip(strRecoId);
                }
            }
        });
    }

    /**
     * iAction 1 plays the forward animation, used when adding; 2 plays the reverse, used when
     * removing. The image ends on the animation's own last frame until setBookmark replaces it.
     */
    private void animateBookmark(View v, int iAction) {
        int iAnimationId = R.drawable.bookmark_animation;
        if (iAction == 2)
            iAnimationId = R.drawable.bookmark_animation_reverse;

        AnimationDrawable adAnimation = (AnimationDrawable) ContextCompat.getDrawable(mContext, iAnimationId);
        // get the image view for the animation
        ImageView ivBookmark = (ImageView) v.findViewById(R.id.reco_details_page_bookmark_image);
        ivBookmark.setImageDrawable(adAnimation);
        adAnimation.start();
    }

    /**
     * image 2 shows bookmark_00014, the in-trip state; any other value shows bookmark_00000. The
     * view must contain reco_details_page_bookmark_image, and both the page view and the bookmark
     * button qualify.
     */
    void setBookmark(View view, int image) {
        int iImageId = R.drawable.bookmark_00000;
        if (image == 2)
            iImageId = R.drawable.bookmark_00014;

        Drawable dBookmark = ContextCompat.getDrawable(mContext, iImageId);
        ImageView ivBookmark = (ImageView) view.findViewById(R.id.reco_details_page_bookmark_image);
        ivBookmark.setImageDrawable(dBookmark);
    }

    /**
     * The view's tag must hold its position as an Integer, as instantiateItem sets it. The
     * bookmark image is then refreshed from the default trip's current state.
     */
    public void updateBookmark(View viewReco) {
        int position = (Integer) viewReco.getTag();
        JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);
        String strRecoId = JsonUtils.getJSONString(jsonReco, "id");

        // No matter what we want to show an image - trip or not
        if (TripManager.getInstance().isPartOfDefaultTrip(strRecoId))
            setBookmark(viewReco, 2);
        else
            setBookmark(viewReco, 1);
    }

    private class RecoMapLoadedCallback implements GoogleMap.OnMapLoadedCallback {
        int mPosition = 0;
        GoogleMap mMap = null;

        RecoMapLoadedCallback(int iPosition, GoogleMap map) {
            mPosition = iPosition;
            mMap = map;
        }

        /**
         * mCurrentMapPosition moves on as soon as another page's map is set up, so a map that has
         * been replaced meanwhile is not snapshotted.
         */
        @Override
        public void onMapLoaded() {
            // Has this map been skipped?
            if (mCurrentMapPosition == mPosition)
                // MAKE A SNAPSHOT!
                mMap.snapshot(new RecoSnapshotReadyCallback(mPosition));
        }
    }

    private class RecoSnapshotReadyCallback implements GoogleMap.SnapshotReadyCallback {
        int mPosition = 0;

        RecoSnapshotReadyCallback(int iPosition) {
            mPosition = iPosition;
        }

        @Override
        public void onSnapshotReady(Bitmap bitmap) {
            // Keep the snapshot only if this page is still the current one
            if (mCurrentPosition == mPosition) {
                // The bitmap is cached per position, so the next setupMap for this page shows the
                // image instead of building a map again. The holder was hidden while the map
                // loaded and is revealed here.
                mapImages.put(mPosition, bitmap);

                RelativeLayout rlHolder = mapHolders.get(mPosition);
                showMapHolder(rlHolder);
            }
        }

    }

    private class MapSetupRunnablePart1 implements Runnable {
        int mPosition = 0;

        public MapSetupRunnablePart1(int position) {
            mPosition = position;
        }

        /**
         * The runnable is posted with a delay, so the parent fragment may no longer be added by
         * the time it runs; in that case nothing is built. mContext must be a FragmentActivity for
         * the cast below.
         */
        @Override
        public void run() {
            // Can't set up a map if it doesn't exist as a fragment!!
            if (mParentFragment.isAdded() == false)
                return;

            String strRecoType = "";

            LatLng llRecoLocation = null;

            JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, mPosition);
            if (jsonReco != null) {
                strRecoType = JsonUtils.getJSONString(jsonReco, "type");

                JSONObject addressObj = JsonUtils.getJSONObject(jsonReco, "address");
                float lat = (float) JsonUtils.getJSONDouble(addressObj, "lat");
                float lng = (float) JsonUtils.getJSONDouble(addressObj, "lng");
                llRecoLocation = new LatLng(lat, lng);
            }

            // BUT before we can build the map, we need to clear the old one
            // away
            FragmentActivity activity = (FragmentActivity) mContext;
            // FragmentActivity gives the support fragment manager that holds the map fragments.
            FragmentManager fm = activity.getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();

            // Only one live map fragment exists at a time. The previous page's map is removed in
            // the same transaction that adds the new one.
            if (mCurrentMapPosition != NO_MAP_DISPLAYED) {
                if (mMapFragment != null)
                    ft.remove(mMapFragment);
            }

            // Now build the new map
            GoogleMapOptions options = new GoogleMapOptions().liteMode(true);
            options.mapToolbarEnabled(false);
            // Lite mode plus the gestures disabled below give a static, non-interactive preview.
            // Once loaded, it is snapshotted and the bitmap is cached in mapImages.
            mMapFragment = SupportMapFragment.newInstance(options);

            // This is the same id formula as in instantiateItem. The holder view with this id must
            // be attached when the transaction runs, since replace looks the container up by id.
            int iHolderId = mPosition + 100;

            ft.replace(iHolderId, mMapFragment);

            // And that's me.
            mCurrentMapPosition = mPosition;

            // mCurrentMapPosition is set before the commit so the load and snapshot callbacks can
            // tell whether a newer map has replaced this one since. This runnable is posted with a
            // delay, so it can run after the activity has saved its state; plain commit would
            // throw there, and commitAllowingStateLoss does not.
            ft.commitAllowingStateLoss();

            final LatLng latLngReco = llRecoLocation;
            final String recoType = strRecoType;
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            // getMapAsync calls back later still, so the fragment check is
                            // repeated here.
                            if (mParentFragment.isAdded() == false)
                                return;

                            UiSettings uiSettings = map.getUiSettings();
                            uiSettings.setZoomControlsEnabled(false);
                            uiSettings.setAllGesturesEnabled(false);

                            if (latLngReco != null) {
                                // Camera and marker are fixed at zoom 17 on the reco's location.
                                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLngReco).zoom(17).build();
                                int iMarkerResourceId = GogoMapMarker.getStarMapPin(recoType);
                                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(iMarkerResourceId);

                                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(latLngReco);
                                markerOptions.icon(markerIcon);

                                map.addMarker(markerOptions);
                                // The snapshot is taken only after the tiles have loaded. Without
                                // a location there is no camera move, no marker and no load
                                // callback, so mapImages never gets a bitmap for this page.
                                map.setOnMapLoadedCallback(new RecoMapLoadedCallback(mPosition, map));
                            }
                        }
                    });
        }
    }

    /**
     * Only the view is removed here. The cached snapshot and the holder entry for the position are
     * kept.
     */
    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        View view = (View) o;
        collection.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * This must be called before any page is built. It resets the cached snapshots, the holders
     * and the once-only first map setup.
     */
    public void setContext(Context context) {
        mContext = context;
        mAq = new AQuery(mContext);
        // This initialises the maps library, so BitmapDescriptorFactory can be used later when the
        // marker icon is built.
        MapsInitializer.initialize(mContext);

        mFirstMapSetup = false;
        mapImages.clear();
        mapHolders.clear();

        mDisplayMode = new DisplayHelper(mContext);
    }

    public void setRecos(JSONArray recos) {
        mRecos = recos;
    }

    public void setTravelUnit(String strTravelUnit) {
        mTravelUnit = strTravelUnit;
    }

    public void setRegionId(String strRegionId) {
        mRegionId = strRegionId;
    }

    /**
     * This sets the current position as well, so the start page can pass the check for its first
     * map setup.
     */
    public void setStartPosition(int iStartPosition) {
        mStartPosition = iStartPosition;
        mCurrentPosition = iStartPosition;
    }

    public void setCurrentPosition(int iCurrentPosition) {
        mCurrentPosition = iCurrentPosition;
    }

    /**
     * These are the on-screen bounds of the card the page was opened from. A width and height of
     * both zero mean there is no card, and no page then runs the entry animation.
     */
    public void setImageStartData(int iLeft, int iTop, int iWidth, int iHeight) {
        mImageStartLeft = iLeft;
        mImageStartTop = iTop;
        mImageStartWidth = iWidth;
        mImageStartHeight = iHeight;
    }

    /**
     * This must be called before any page scrolls, since the scroll listener uses the action bar
     * and its helper. The host activity must be an AppCompatActivity.
     */
    public void setParentFragment(Fragment parentFragment) {
        mParentFragment = parentFragment;

        mABBackground = ContextCompat.getDrawable(mParentFragment.getActivity(), R.color.reco_ab_background);
        // mutate keeps the alpha changes from reaching other users of the same drawable resource.
        // The bar then starts fully transparent.
        mABBackground.mutate();
        mABBackground.setAlpha(0);

        mAB = ((AppCompatActivity)mParentFragment.getActivity()).getSupportActionBar();
        if (mAB != null) {
            mAB.setBackgroundDrawable(mABBackground);

            String title = "";
            if (mAB.getTitle() != null) {
                title = mAB.getTitle().toString();
            }

            mABHelper = new ActionBarTitleHelper(title, ContextCompat.getColor(mParentFragment.getContext(), R.color.default_white));
            mABHelper.setAlpha(mParentFragment, 0);
        }
    }
}// end class
