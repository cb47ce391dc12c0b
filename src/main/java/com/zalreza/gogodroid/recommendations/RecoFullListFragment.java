/*
 * Shows a list of recommendations as pages of a ViewPager, scaled by a carousel transformer over a
 * blurred background. The list comes from a JSON string in the fragment arguments or, on
 * recreation, from saved state. A module list handed over through the static sForYouModules slot
 * fills a spinner in the action bar, and picking a non-events module finishes the activity with a
 * result naming that module. Two broadcast receivers, registered in onAttach and unregistered in
 * onDetach, refresh bookmarks on live pages and jump the pager to a given index. onResume logs a
 * screen view unless only the orientation changed.
 */
package com.zalreza.gogodroid.recommendations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.foryou.ForYouModule;
import com.zalreza.gogodroid.topic.TopicListModuleAdapter;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoImageUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;

import java.util.ArrayList;

import org.json.JSONArray;

public class RecoFullListFragment extends Fragment {

    private static final String TAG = "RecoFullListFragment";

    public static final String FRAGMENT_TAG = "RECO_FULL_LIST";
    public static final String ARG_RECOS = "recos";
    public static final String ARG_START_POS = "start_position";
    public static final String ARG_REGION_ID = "region_id";
    public static final String ARG_TRAVEL_UNIT = "travel_unit";
    public static final String ARG_MODULE_ID = "module_id";
    public static final String ARG_GOTO_TOPICS = "goto_topics";
    private static final String SAVED_RECOS = "saved_recos";
    private static final String SAVED_START_POS = "saved_start_pos";
    private static final String SAVED_REGION_ID = "saved_region_id";
    private static final String SAVED_TRAVEL_UNIT = "saved_travel_unit";

    /**
     * Values of the reco_spacing_formula integer resource that select the wide layout: five
     * off-screen pages instead of two, and horizontal translation in CarouselPageTransformer.
     */
    static final int SPACING_FORMULA_600_LAND = 1;
    static final int SPACING_FORMULA_720_LAND = 2;

    private boolean mCityguideImage;
    private ArrayList<ForYouModule> mForYouModules = null;
    /* Visible modules of type "list" and "events", in same relative position */
    private ArrayList<ForYouModule> mTopicModules = null;
    /**
     * Static hand-off slot: onCreate moves its contents into mForYouModules and clears it,
     * onSaveInstanceState refills it so a new instance can take the modules, and onResume and the
     * onboarding dialog's onCancel clear it again.
     */
    static public ArrayList<ForYouModule> sForYouModules = null;
    TopicListModuleAdapter mModuleSpinnerAdapter = null;
    /**
     * Index into mTopicModules, not mForYouModules; createSpinnerAdapter sets it to the events
     * module's position, and the spinner listener uses it to ignore reselection.
     */
    int mCurrentModulePosition = 0;
    ViewPager vpRecos = null;
    private Spinner moduleSpinner = null;

    private String mRegionId;
    JSONArray mRecos = null;
    private int mStartPosition = 0;
    private Bitmap mBlurredBitmap = null;
    RecoFullListAdapter rflAdapter = null;
    private UpdateDefaultTripReceiver updateDefaultTripReceiver = null;
    private UpdateCurrentRecoIndex updateCurrentRecoIndex = null;
    private boolean mAnimatedOnce = false;
    /**
     * Orientation stored at the last screen-view check; 0 means no screen view has been sent yet.
     */
    private int mMPOrientation = 0;
    private String mTravelUnit = null;

    class UpdateDefaultTripReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (vpRecos!=null) {
                int iNumRecos = mRecos.length();
                // Only pages the pager currently holds are found; i is autoboxed to an Integer, so
                // only views whose tag equals that Integer match.
                for (int i=0; i<iNumRecos; ++i) {
                    View viewReco = vpRecos.findViewWithTag(i);
                    if (viewReco!=null) {
                        rflAdapter.updateBookmark(viewReco);
                    }
                }
            }
        }
    }

    class UpdateCurrentRecoIndex extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((vpRecos!=null) && (mRecos != null)) {
                int iNumRecos = mRecos.length();
                int iCurrentIndex = intent.getIntExtra("index", 0);
                // A missing extra defaults to 0, and indices at or past the list length are
                // ignored; false jumps without a scroll animation.
                if (iCurrentIndex < iNumRecos) {
                    vpRecos.setCurrentItem(iCurrentIndex, false);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments, because the arguments may be stale
        // after recreation.
        if (savedInstanceState != null) {
            String strRecos = savedInstanceState.getString(SAVED_RECOS);
            mRecos = JsonUtils.createJSONArray(strRecos);
            mStartPosition = savedInstanceState.getInt(SAVED_START_POS);
            mTravelUnit = savedInstanceState.getString(SAVED_TRAVEL_UNIT);
            mRegionId = savedInstanceState.getString(SAVED_REGION_ID);
            // We don't want the animation to happen if device is rotated
            mAnimatedOnce = true;
        } else {
            // Get fields from bundle
            Bundle args = getArguments();
            String strRecos = args.getString(ARG_RECOS);
            mRecos = JsonUtils.createJSONArray(strRecos);
            mStartPosition = args.getInt(ARG_START_POS);
            mRegionId = args.getString(ARG_REGION_ID);
            mTravelUnit = args.getString(ARG_TRAVEL_UNIT);
        }

        GogoDroidApplication app = GogoDroidApplication.getApp();
        // The bitmap is taken and the application field cleared, so only this instance consumes
        // it; mCityguideImage is read but left in place.
        mBlurredBitmap = app.mBlurredBitmap;
        app.mBlurredBitmap = null;
        mCityguideImage = app.mCityguideImage;

        mForYouModules = sForYouModules;
        sForYouModules = null;
        if (mForYouModules!=null) {
            createSpinnerAdapter();
        }

        // The instance survives configuration changes, so onCreate and its one-shot hand-offs run
        // only for a new instance, while onCreateView runs again for each new view hierarchy.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mRecos != null) {
            String strRecos = mRecos.toString();
            outState.putString(SAVED_RECOS, strRecos);
            outState.putInt(SAVED_START_POS, mStartPosition);
            outState.putString(SAVED_TRAVEL_UNIT, mTravelUnit);
            outState.putString(SAVED_REGION_ID, mRegionId);
            sForYouModules = mForYouModules;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.reco_full_list_frag, container, false);

        // In cityguide mode the welcome cover is blurred on every view creation, and it replaces
        // any bitmap handed over by the application.
        if (mCityguideImage) {
            Bitmap bmTemp = BitmapFactory.decodeResource(getResources(), R.drawable.welcome_cover);
            mBlurredBitmap = GogoImageUtils.fastBlur(getActivity(), bmTemp);
        }

        if (mBlurredBitmap!=null) {
            ImageView ivBackground = (ImageView)rootView.findViewById(R.id.reco_full_list_background_image);
            ivBackground.setImageBitmap(mBlurredBitmap);
        }

        if (mForYouModules!=null) {
            View vModuleList = inflater.inflate(R.layout.module_select_spinner, container, false);
            Resources r = getContext().getResources();
            int iPadding = r.getDimensionPixelSize(R.dimen.reco_spinner_padding);
            vModuleList.setPadding(0, 0, iPadding, 0);

            moduleSpinner = (Spinner)vModuleList.findViewById(R.id.module_spinner);
            // The cast requires the host to be an AppCompatActivity; the spinner is wired up only
            // when an action bar exists to hold it.
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                actionBar.setCustomView(vModuleList, layout);
                actionBar.setDisplayShowCustomEnabled(true);
                setSpinnerAdapter();
            }
        }

        vpRecos = (ViewPager)rootView.findViewById(R.id.recos_full_list_viewpager);
        rflAdapter = new RecoFullListAdapter();
        rflAdapter.setContext(getActivity());
        rflAdapter.setParentFragment(RecoFullListFragment.this);
        rflAdapter.setRecos(mRecos);
        rflAdapter.setmTravelUnit(mTravelUnit);
        rflAdapter.setRegionId(mRegionId);

        int iViewPagerMargin = getResources().getDimensionPixelOffset(R.dimen.reco_viewpager_margin);

        /* Allow more items off screen on the wide landscape spacing formulas */
        int iSpacingFormula = getResources().getInteger(R.integer.reco_spacing_formula);
        // Example: on a wide landscape formula the pager keeps 5 pages on each side of the current
        // one instead of 2, so the translated neighbours are already laid out.
        int iOffScreenLimit = 2;
        if ((iSpacingFormula == SPACING_FORMULA_600_LAND) || (iSpacingFormula == SPACING_FORMULA_720_LAND)) {
            iOffScreenLimit = 5;
        }

        vpRecos.setAdapter(rflAdapter);
        // setCurrentItem has to follow setAdapter, because a pager without an adapter ignores the
        // request.
        vpRecos.setCurrentItem(mStartPosition);
        vpRecos.setOffscreenPageLimit(iOffScreenLimit);

        vpRecos.setPageMargin(iViewPagerMargin);

        CarouselPageTransformer cpt = new CarouselPageTransformer();
        vpRecos.setPageTransformer(false, cpt);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (!mAnimatedOnce) {
            // Play entrance animation only once.
            mAnimatedOnce = true;
        }

        if (rflAdapter!=null) {
            // Clicks are enabled again each time the screen returns to the front.
            rflAdapter.setClickEnabled(true);
        }

        // Back in front, so the hand-off slot no longer needs this instance's modules.
        if (sForYouModules == mForYouModules) {
            sForYouModules = null;
        }

        sendMixpanelScreenView();
    }

    @Override
    public void onAttach(Context context) {
        IntentFilter intentFilterUpdateTrip = new IntentFilter("com.zalreza.gogodroid.default_trip_update");
        updateDefaultTripReceiver = new UpdateDefaultTripReceiver();
        // Receivers are registered on the context passed to onAttach, before super, so they exist
        // for the whole attached period.
        context.registerReceiver(updateDefaultTripReceiver, intentFilterUpdateTrip);

        IntentFilter intentFilterCurrentIndex = new IntentFilter("com.zalreza.gogodroid.current_reco_index");
        updateCurrentRecoIndex = new UpdateCurrentRecoIndex();
        context.registerReceiver(updateCurrentRecoIndex, intentFilterCurrentIndex);

        super.onAttach(context);
    }

    @Override
    public void onDetach() {

        if (updateDefaultTripReceiver!=null) {
            Activity activity = getActivity();
            try {
                // The field is cleared only if unregistering succeeds; a failure such as the
                // receiver not being registered is only logged.
                activity.unregisterReceiver(updateDefaultTripReceiver);
                updateDefaultTripReceiver = null;
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }

        if (updateCurrentRecoIndex!=null) {
            Activity activity = getActivity();
            try {
                activity.unregisterReceiver(updateCurrentRecoIndex);
                updateCurrentRecoIndex = null;
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Are we returning from sharing?
        if (requestCode == GogoGlobals.SHARE_REQUEST) {
            // The result code is not checked, so the rating nudge follows any return from the
            // share chooser that RecoSharingUtils starts with this request code.
            NudgeHelper.nudgeRatingAfterShare(getActivity());
        }
        // Pass result to super
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the visible "list" and "events" modules in their original order and selects the
     * position of the last events module among them. Example: list(visible), events(hidden),
     * list(visible), events(visible) gives three entries and position 2. With no events module the
     * position stays unchanged (0 on a new instance).
     */
    private void createSpinnerAdapter() {
        mTopicModules = new ArrayList<>();
        int nModulePos = 0;
        for (ForYouModule forYouModule : mForYouModules) {
            if (forYouModule.isVisible()) {
                String strModuleType = forYouModule.getModuleType();
                if (strModuleType.equals("list") || strModuleType.equals("events")) {
                    mTopicModules.add(forYouModule);
                    if (strModuleType.equals("events")) {
                        mCurrentModulePosition = nModulePos;
                    }
                    ++nModulePos;
                }
            }
        }

        mModuleSpinnerAdapter = new TopicListModuleAdapter(getActivity(), R.layout.module_spinner_item, mTopicModules);
        mModuleSpinnerAdapter.setDropDownViewResource(R.layout.module_spinner_dropdown_item);
        mModuleSpinnerAdapter.setSelection(mCurrentModulePosition);
    }

    private void setSpinnerAdapter() {
        // Spinner fires onItemSelected for its initial selection too; because that position equals
        // mCurrentModulePosition, the guard in the listener ignores it.
        moduleSpinner.setAdapter(mModuleSpinnerAdapter);
        moduleSpinner.setSelection(mCurrentModulePosition);

        moduleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position != mCurrentModulePosition) {
                    // Track the newly selected module
                    mCurrentModulePosition = position;
                    mModuleSpinnerAdapter.setSelection(position);
                    mModuleSpinnerAdapter.notifyDataSetChanged();

                    ForYouModule forYouModule = mTopicModules.get(position);
                    // Is this the events module?
                    if (!forYouModule.getModuleType().equals("events")) {
                        String strModuleId = forYouModule.getModuleId();
                        Activity activity = getActivity();
                        Intent i = new Intent();
                        i.putExtra(ARG_GOTO_TOPICS, true);
                        i.putExtra(ARG_MODULE_ID, strModuleId);
                        activity.setResult(Activity.RESULT_OK, i);
                        activity.finish();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Suppresses the screen view when a resume comes only from rotation. Example: first resume in
     * portrait sends and stores portrait; rotating to landscape skips and stores landscape; a
     * later resume still in landscape sends again.
     */
    private void sendMixpanelScreenView() {
        boolean bSend = true;
        int iNewOrientation = getResources().getConfiguration().orientation;
        if (mMPOrientation != 0) {
            // We've sent a screen view already;
            // don't send another if only the orientation has changed
            if (iNewOrientation != mMPOrientation) {
                bSend = false;
            }
        }

        mMPOrientation = iNewOrientation;

        String strScreenType = "weekly recommendation full";
        if (bSend) {
            MixPanelHelper.sendScreenView(strScreenType, null, false, mRegionId, null, null);
        }
    }

    /**
     * CarouselPageTransformer scales down the pages away from the center and, on the wide
     * landscape spacing formulas, shifts them towards the current page.
     */
    public class CarouselPageTransformer implements ViewPager.PageTransformer {

        /* Factors by which to scale and translate the pages */
        private static final float MAX_SCALE_T = 2.0f;
        /**
         * Pages one full position or more from the centre are shown at 70% size.
         */
        private static final float MIN_SCALE = 0.7f;

        @Override
        public void transformPage(View page, float position) {
            float fAbsPosition = Math.abs(position);
            float scaleFactor = MIN_SCALE;
            if (fAbsPosition <= 1) {
                // Example: position 0 gives 1.0, 0.5 gives 0.85, and 1 or beyond gives 0.7.
                scaleFactor = MIN_SCALE + (1 - fAbsPosition) * 0.3f;
            }

            int iSpacingFormula = getResources().getInteger(R.integer.reco_spacing_formula);
            if ((iSpacingFormula == SPACING_FORMULA_600_LAND) || (iSpacingFormula == SPACING_FORMULA_720_LAND)) {
                // The translation factor is 3·|position|−1, clamped to 0..2: 0 up to |position| of
                // 1/3, 0.5 at 0.5, and 2 from 1 on.
                float scaleFactorT = (3.0f * fAbsPosition) - 1;
                if (scaleFactorT < 0) {scaleFactorT = 0;}
                if (scaleFactorT > MAX_SCALE_T) {scaleFactorT = MAX_SCALE_T;}
                View viewContent = page.findViewById(R.id.reco_page_content_wrapper);
                int iWidth = viewContent.getWidth();
                int iScaledWidth = (int) (iWidth * scaleFactor);
                int iBorder = (iWidth - iScaledWidth)/2;
                // Example: width 600 at |position| 1 gives a scaled width of 420, a border of 90
                // and a translation of 180 pixels. Pages to the right (position > 0) move left and
                // pages to the left move right, closing the gap that scaling leaves.
                int iTranslation = (int) (iBorder * scaleFactorT);
                if (position > 0) {iTranslation = 0 - iTranslation;}
                page.setTranslationX(iTranslation);
            }
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        }
    }
}
