/*
 * Shows a translucent success screen after a review or postcard is posted, with the points earned
 * drawn inside a ring and a grid that breaks the points down. newIntent packs the place JSON, the
 * review-result JSON and the postcard flag as extras. onCreate parses them and runs processPoints,
 * which fills mScores and mTotalPoints; onCreateView then builds every view from those values, so
 * it depends on onCreate having run first. A pre-draw listener slides the content up once it is
 * laid out, and the scroll position slides the top panel in or out. The breakdown opens on a tap
 * and hides itself after five seconds, or stays open while a long press is held.
 */
package com.zalreza.gogodroid.writereview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.foryou.ForYouCardAdapter;
import com.zalreza.gogodroid.foryou.ForYouModule;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.TranslucentFragmentActivity;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.ui.CustomScrollView;
import com.zalreza.utilities.ui.HistoCircle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Success2Fragment extends GogoFragment {
	private static final String TAG = "Success2Fragment";
	
	/**
	 * Incremented in onAttach and decremented in onDetach, but never below zero, so it counts
	 * attached instances across the whole process.
	 */
	public static int iSuccessFragmentCounter = 0;
	
	private static final String ARG_PLACE_INFO = "place_info";
	private static final String ARG_REVIEW_RESULT = "review_result";
	private static final String ARG_HAS_POSTCARD = "has_postcard";
	
	/**
	 * The cell loop in buildPointsBreakdownView wraps rows at a literal 3 while the padding step
	 * uses this constant, so both have to change together.
	 */
	private static final int BREAKDOWN_POINTS_PER_ROW = 3;
	
	/**
	 * These keys are matched in the breakdown switch; any other key from "scoring" still gets a
	 * cell, but with a null label.
	 */
	private static final String FIRST = "first_review_score";
	private static final String PHOTO = "uploaded_photo";
	private static final String SHARE = "postcard";
	public static final String REVIEW = "review";
	public static final String SCORING = "scoring";

	/**
	 * Treated as dp in showPointsBreakdownView and converted to pixels there; at density 2.0, 12
	 * dp becomes 24 px.
	 */
	private static final int CIRCLE_STROKE_WIDTH = 12;

	
	JSONObject jsonPlaceInfo;
	JSONObject jsonReviewResult;
	
	String mPlaceId;
	String mPlaceName;
	String mFirstName;
	int mTotalPoints;
	boolean mHasPostcard;
	/**
	 * Set by show and cleared by hide; the fade-out end callback checks it, so a show that comes
	 * during a running fade-out keeps the breakdown on screen.
	 */
	boolean mBreakdownShowing = false;
	/**
	 * True only while a long press holds the breakdown open; the touch listener hides the
	 * breakdown on release and then clears the flag.
	 */
	boolean mBreakdownLongClick = false;

	View rootView;
	ImageView ivPointsCircle;
	View vTotalPointsTextWrapper;
	TextView tvTotalPoints;
	TextView tvTotalPointsMessage;
	
	TextView tvTopTitle;
	TextView tvPointsTitle;
	TextView tvPointsMessage;
	
	View vTopCloseButton;
	View vTopPanel;
	View vSuccessContentWrapper;
	View vBackgroundShield;
	View vCloseButton;
	View vInfoButton;
	
	View vPointsBreakdownWrapper;
	LinearLayout llPointsBreakdownRowHolder;
	
	View vExpertise;
	LinearLayout llExpertiseHolder;
	
	TextView tvCreateButton;
	
	LinearLayout llRateItHolder;
	RecyclerView rvRateItCards;

	SuccessHelper successHelper = new SuccessHelper();
	
	private UpdateReviewBroadcastReceiver updateReviewBroadcastReceiver = null;
	
	private List<Score> mScores;
	
	/**
	 * The JSON travels as strings because Intent extras cannot carry a JSONObject; both objects
	 * must be non-null because toString is called on them. The screen is hosted in
	 * TranslucentFragmentActivity with the Success2 theme.
	 */
	public static Intent newIntent(Context context, JSONObject jsonLocation, 
			JSONObject jsonReviewResult, boolean bHasPostcard) {
        Intent intent = new TranslucentFragmentActivity.IntentBuilder(context, Success2Fragment.class)
        		.setTheme(R.style.Success2).create();

		intent.putExtra(ARG_PLACE_INFO, jsonLocation.toString());
		intent.putExtra(ARG_REVIEW_RESULT, jsonReviewResult.toString());
		intent.putExtra(ARG_HAS_POSTCARD, bHasPostcard);
        return intent;
    }
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments come from the host activity's intent, not from fragment arguments, which
		// matches how newIntent builds them.
		Intent intent = getActivity().getIntent();
		Bundle extras = intent.getExtras();
		
		if (extras == null) {
			getActivity().finish();	
		}	
	    else {
	    	String strPlaceInfo = extras.getString(ARG_PLACE_INFO);
	    	String strReviewResult = extras.getString(ARG_REVIEW_RESULT);
	    	mHasPostcard = extras.getBoolean(ARG_HAS_POSTCARD);

	    	jsonPlaceInfo = JsonUtils.createJSONObject(strPlaceInfo);
	    	jsonReviewResult = JsonUtils.createJSONObject(strReviewResult);
	    	
	    	mPlaceId = JsonUtils.getJSONString(jsonPlaceInfo, "id");
	    	mPlaceName = JsonUtils.getJSONString(jsonPlaceInfo, "name");

			// Process reviewResult here
			processPoints();

	    	mFirstName = ProfileManager.getUserItem().getFirstName();
	    	
		    // The retained instance keeps the parsed JSON and scores across configuration changes,
		    // so onCreate does not run again; views are still rebuilt in onCreateView.
		    setRetainInstance(true);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 

		Resources res = getResources();
		
		rootView = inflater.inflate(R.layout.success2, container, false);
		
		vBackgroundShield = rootView.findViewById(R.id.success_background_shield);

		svSuccess = (CustomScrollView)rootView.findViewById(R.id.success_scrollview);

		vTopPanel = rootView.findViewById(R.id.success_top_panel);
		vTopCloseButton = rootView.findViewById(R.id.success_top_close_button);
		tvTopTitle = (TextView)rootView.findViewById(R.id.success_top_title);

		vCloseButton = rootView.findViewById(R.id.success_close_button);
		vInfoButton =  rootView.findViewById(R.id.success_info_button);
		
		ivPointsCircle = (ImageView)rootView.findViewById(R.id.success_points_circle);
		tvTotalPoints = (TextView)rootView.findViewById(R.id.success_total_points);
		tvTotalPointsMessage = (TextView)rootView.findViewById(R.id.success_total_points_message);
		vTotalPointsTextWrapper = rootView.findViewById(R.id.succes_total_points_text_wrapper);

		vPointsBreakdownWrapper = rootView.findViewById(R.id.success_points_breakdown_wrapper);
		llPointsBreakdownRowHolder = (LinearLayout)rootView.findViewById(R.id.success_points_breakdown_row_holder);

		vSuccessContentWrapper = rootView.findViewById(R.id.success_content_wrapper);
		tvPointsTitle = (TextView)rootView.findViewById(R.id.success_points_title);
		tvPointsMessage = (TextView)rootView.findViewById(R.id.success_points_message);
		vAddTextButton = rootView.findViewById(R.id.success_add_text_button);

		llRateItHolder = (LinearLayout)rootView.findViewById(R.id.success_rateit_holder);
		rvRateItCards = (RecyclerView)rootView.findViewById(R.id.success_rateit_recyclerview);

		tvCreateButton = (TextView)rootView.findViewById(R.id.success_write_review);
		
		// When the flag is true the expertise card goes in the lower holder, otherwise in the
		// upper one; only the chosen holder is made visible here.
		if (GogoActivity.sSuccessOrder.get()) {
			llExpertiseHolder = (LinearLayout)rootView.findViewById(R.id.success_expertise_holder_lower);
		}
		else {
			llExpertiseHolder = (LinearLayout)rootView.findViewById(R.id.success_expertise_holder_upper);
		}
		llExpertiseHolder.setVisibility(View.VISIBLE);

		String strTitle = getString(R.string.well_done, mFirstName);
		tvTopTitle.setText(strTitle);
		
		GogoActivity gogoActivity = (GogoActivity)getActivity();
		// Routes back and home presses to backPressedListener for as long as this screen is shown.
		gogoActivity.setNavigationListener(backPressedListener);
		
		vTopCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NudgeHelper.nudgeRatingAfterReview(getActivity());
			}
			
		});
		
		// The top panel follows the scroll offset; see mOnScrollChangedListener.
		svSuccess.setOnScrollChangedListener(mOnScrollChangedListener);
		
		vCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NudgeHelper.nudgeRatingAfterReview(getActivity());
			}
			
		});
	
		
		vInfoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchInfo();
			}
			
		});
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int iCircleForeground = ContextCompat.getColor(getContext(), R.color.success_circle_foreground);
        int iCircleBackground = ContextCompat.getColor(getContext(), R.color.success_circle_background);

		// A full (100%) ring without its percentage text, used as the drawable behind the total.
		HistoCircle pointsCircle = new HistoCircle(displayMetrics);      
		pointsCircle.setPercent(100);
		pointsCircle.setShowPercentage(false);
		pointsCircle.setForegroundColor(iCircleForeground);
		pointsCircle.setBackgroundColor(iCircleBackground);
		pointsCircle.setStrokeWidth(CIRCLE_STROKE_WIDTH);
		ivPointsCircle.setImageDrawable(pointsCircle);
		
        ViewTreeObserver vtoSuccess = vSuccessContentWrapper.getViewTreeObserver();
        // The slide-in needs the root height, which is known only after layout, so it runs from a
        // pre-draw callback.
        vtoSuccess.addOnPreDrawListener(new SuccessPredrawListener());
        
		tvTotalPoints.setText(String.valueOf(mTotalPoints));
		// The plural form follows the total; for example, 1 and 5 can pick different strings.
		String strTotalPointsMessage = res.getQuantityString(R.plurals.points, mTotalPoints);
		tvTotalPointsMessage.setText(strTotalPointsMessage);

		String strPointsTitle = getString(R.string.points_for_place, mPlaceName);
		tvPointsTitle.setText(strPointsTitle);
		
		JSONObject jsonRecommendation = JsonUtils.getJSONObject(jsonReviewResult, "recommendation");
		String strDescription = JsonUtils.getJSONString(jsonRecommendation, "description");

		// A blank description asks for text, a description under 75 characters asks to finish it,
		// and one of 75 or more hides both the message and the add-text button. For example, a
		// 40-character description shows looks_like_review_not_finished.
		if (StringUtils.isNullOrBlank(strDescription)) {
			String strPointsMessage = getString(R.string.win_more_points_75);
			tvPointsMessage.setText(strPointsMessage);
		}
		else if (strDescription.length() < 75) {
			String strPointsMessage = getString(R.string.looks_like_review_not_finished);
			tvPointsMessage.setText(strPointsMessage);
		}
		else {
			tvPointsMessage.setVisibility(View.GONE);
			vAddTextButton.setVisibility(View.GONE);
		}
		
		vAddTextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MixPanelHelper.sendCreateMobileEvent(REVIEW, "create success add text upsell");

				// Reopens the writer in its text-first mode for the same place, passed as a JSON
				// string.
				Intent intentReview = WriteReviewFragment.newTextFirstIntent(getActivity(), jsonPlaceInfo.toString());
				startActivity(intentReview);
			}
			
		});
		
		buildExpertiseView(inflater);
		
		buildRateItView();
		
		// The same mHasPostcard flag picks both the button label and the flow it starts.
		tvCreateButton.setText(mHasPostcard ? getString(R.string.create_another_postcard) : getString(R.string.write_another_review));
		tvCreateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mHasPostcard) {
					ReviewHelper.startPostcard(Success2Fragment.this, "content creation success modal");
				}
				else {
					ReviewHelper.startReview(Success2Fragment.this, "content creation success modal");
				}
			}
			
		});
		
		// The breakdown cells are built hidden, with translation reset, ready for the tap and
		// long-press handlers below.
		buildPointsBreakdownView();
				
		vTotalPointsTextWrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps do nothing when no points were earned, since there are no breakdown cells
				// to show; otherwise the tap toggles the breakdown, and opening it schedules an
				// auto-hide after 5000 ms.
				if (mTotalPoints > 0) {
					if (mBreakdownShowing) {
					    vPointsBreakdownWrapper.removeCallbacks(hidePointsBreakdownRunnable);
					    hidePointsBreakdownView();
					}
					else {
						showPointsBreakdownView();
					    vTotalPointsTextWrapper.postDelayed(hidePointsBreakdownRunnable,5000);
					}
				}
			}
			
		});
		
		vTotalPointsTextWrapper.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press opens the breakdown without scheduling the auto-hide; returning
				// true stops the plain click from also firing.
				if (!mBreakdownShowing) {
					mBreakdownLongClick = true;
					showPointsBreakdownView();
				}
				
				return true;
			}
			
		});
		
		vTotalPointsTextWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
            	// Returns false except on the release that ends a long-press hold, so normal click
            	// and long-press detection keep working.
            	boolean bHandled = false;
            	
                if (mBreakdownLongClick && (motionEvent.getAction() == MotionEvent.ACTION_UP || 
                		motionEvent.getAction() == MotionEvent.ACTION_CANCEL)) {
                	hidePointsBreakdownView(); 
                	mBreakdownLongClick = false;
                	bHandled = true;
                }

                return bHandled;
            }

        });
		
		// Tapping the open breakdown closes it at once.
		vPointsBreakdownWrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vPointsBreakdownWrapper.removeCallbacks(hidePointsBreakdownRunnable);
				hidePointsBreakdownView();
			}
			
		});
		
		return rootView;
	}
	
	/**
	 * Any broadcast with this action finishes the host activity; the receiver is registered on the
	 * attach context and unregistered through getActivity() in onDetach.
	 */
	public void onAttach(Context context) {
		
		iSuccessFragmentCounter++;

		IntentFilter updateReviewIntentFilter = new IntentFilter("com.zalreza.gogodroid.update_review");
		updateReviewBroadcastReceiver = new UpdateReviewBroadcastReceiver();
		context.registerReceiver(updateReviewBroadcastReceiver, updateReviewIntentFilter);
		
		super.onAttach(context);
	}
	
	public void onDetach() {
		if (iSuccessFragmentCounter > 0) {
			iSuccessFragmentCounter--;
		}

		// A failed unregister is only logged, and the field keeps its reference in that case.
		if (updateReviewBroadcastReceiver != null) {
			try {
				getActivity().unregisterReceiver(updateReviewBroadcastReceiver);
				updateReviewBroadcastReceiver = null;
			}
			catch (Exception e) {
				Log.d(TAG,e.toString());
			}
		}
		
		super.onDetach();
	}
	
	@Override
	protected void onNewScreenView() {
		// Region id and name stay null when the result has no "passport" object.
		String strRegionId = null;
		String strRegionName = null;
		
		JSONObject jsonPassport = JsonUtils.getJSONObject(jsonReviewResult, "passport");
		
		if (jsonPassport != null) {
			strRegionId = JsonUtils.getJSONString(jsonPassport, "id");
			strRegionName = JsonUtils.getJSONString(jsonPassport, "name");
		}
		
		MixPanelHelper.sendScreenView("create success", null, false, strRegionId, strRegionName, mPlaceId);
	}
	
	/**
	 * SuccessHelper builds the card from the "expertise" object; tapping it opens the same
	 * achievements page as the info button.
	 */
	private void buildExpertiseView(LayoutInflater inflater) {
		JSONObject jsonExpertise = JsonUtils.getJSONObject(jsonReviewResult, "expertise");
		
		vExpertise = successHelper.buildExpertiseView(inflater, llExpertiseHolder, getContext(), jsonExpertise);
		llExpertiseHolder.addView(vExpertise);

		vExpertise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchInfo();
			}
			
		});
	}
	
	/**
	 * Reuses the adapter held statically by ForYouModule; the section stays hidden unless that
	 * adapter exists and has at least one item, and it is shown as a horizontal list.
	 */
	private void buildRateItView() {
		llRateItHolder.setVisibility(View.GONE);
		
		if (ForYouModule.sRateItModuleCards != null) {
			ForYouCardAdapter adapter = ForYouModule.sRateItModuleCards;
			
			if (adapter.getItemCount() > 0) {
				llRateItHolder.setVisibility(View.VISIBLE);
				
		        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		        rvRateItCards.setLayoutManager(layoutManager);               
		        rvRateItCards.setAdapter(adapter);
			}
		}
	}
	
	/**
	 * Lays out one cell per score in rows of three, in the order of mScores. For example, 4 scores
	 * give one full row and a second row holding one cell plus two invisible ones; 2 scores give a
	 * single row of two with no padding.
	 */
	private void buildPointsBreakdownView() {
		Activity activity = getActivity();
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mBreakdownShowing = false;
		vPointsBreakdownWrapper.setVisibility(View.GONE);
		vPointsBreakdownWrapper.setTranslationY(0);

		int iColumn = 0;
		int iRow = 0;
		
		LinearLayout llPointsRow = null;
		
		for (Score score : mScores) {
			if (iColumn == 0) {
				llPointsRow = new LinearLayout(activity);
				llPointsRow.setOrientation(LinearLayout.HORIZONTAL);
				llPointsBreakdownRowHolder.addView(llPointsRow);
			}
			
			View vPointsCell = inflater.inflate(R.layout.success_points_cell, llPointsRow, false);

			TextView tvPoints = (TextView)vPointsCell.findViewById(R.id.success_breakdown_points);
			TextView tvLabel = (TextView)vPointsCell.findViewById(R.id.success_breakdown_label);

			String strPointLabel = null;
			
			switch (score.mScoreName) {
			case REVIEW:
				// Review points pick the label: 1 point means a star-only review, 2 a short
				// review, and any other value the 75-plus-character review.
				if (score.mScorePoints == 1) {
					strPointLabel = getString(R.string.star_review);
				}
				else if (score.mScorePoints == 2) {
					strPointLabel = getString(R.string.short_review);
				}
				else {
					strPointLabel = getString(R.string.plus_75_review);
				}
				
				break;
			case PHOTO:
				strPointLabel = getString(R.string.cap_postcard);
				break;
			case FIRST:
				strPointLabel = getString(R.string.first_review);
				break;
			case SHARE:
				strPointLabel = getString(R.string.sharing);
				break;
			}
			
			tvPoints.setText(String.valueOf(score.mScorePoints));
			tvLabel.setText(strPointLabel);
			
			llPointsRow.addView(vPointsCell);
			
			if (++iColumn == 3) {
				iColumn = 0;
				iRow++;
			}
		}
		
		// Pad the last row with invisible cells so its cells line up with the full rows above
		if (iRow > 0 && iColumn != 0) {
			// For example, with 4 scores the loop ends with iColumn at 1, so 2 invisible cells are
			// added.
			int iNumDummies = BREAKDOWN_POINTS_PER_ROW - iColumn;
			
			for (int d=0; d < iNumDummies;d++) {
				View vPointsCell = inflater.inflate(R.layout.success_points_cell, llPointsRow, false);

				vPointsCell.setVisibility(View.INVISIBLE);

				llPointsRow.addView(vPointsCell);
			}
		}
	}

    /**
     * Posted by the tap handler to close the breakdown after 5000 ms.
     */
    private Runnable hidePointsBreakdownRunnable = new Runnable() {
        @Override
        public void run() {
        	hidePointsBreakdownView();
        }
    };
 
	/**
	 * Places the breakdown so its top overlaps the ring's bottom by the stroke width. Translation
	 * is reset first so the measured location is the plain layout position. For example, with the
	 * ring bottom at y=800, the wrapper top at y=1000 and a 24 px stroke, the translation is
	 * 800-1000-24 = -224.
	 */
	private void showPointsBreakdownView() {
		mBreakdownShowing = true;
		
		int[] circleLocation = new int[2];
		ivPointsCircle.getLocationOnScreen(circleLocation);
		
		int iCircleBottom = circleLocation[1] + ivPointsCircle.getHeight();
		
		vPointsBreakdownWrapper.setTranslationY(0);
		
		int[] breakdownLocation = new int[2];
		vPointsBreakdownWrapper.getLocationOnScreen(breakdownLocation);
		
		int iBreakdownTranslationY = iCircleBottom - breakdownLocation[1];
		
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float fStrokeWidthPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CIRCLE_STROKE_WIDTH, displayMetrics);

    	iBreakdownTranslationY -= (int)fStrokeWidthPixels;

		vPointsBreakdownWrapper.setTranslationY(iBreakdownTranslationY);

    	AnimationHelper.fadeInView(vPointsBreakdownWrapper, 0, 500, null);

    	vPointsBreakdownWrapper.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The flag is cleared at once, and the end callback acts only if no show came during the 500
	 * ms fade, so a quick re-open is not hidden afterwards.
	 */
	private void hidePointsBreakdownView() {
		mBreakdownShowing = false;
		
    	AnimationHelper.fadeOutView(vPointsBreakdownWrapper, 0, 500, new AnimatorListenerAdapter() {

        	@Override
        	public void onAnimationEnd(Animator animation) {
        		if (!mBreakdownShowing) {
        			vPointsBreakdownWrapper.setTranslationY(0);
        			vPointsBreakdownWrapper.setVisibility(View.GONE);
        		}
        	}
        	
        });
	}
	
	/**
	 * Keeps each "scoring" entry whose key is non-blank and whose value is positive, and sums
	 * those values. For example, {"review":3,"uploaded_photo":2,"postcard":0} yields two scores
	 * and a total of 5. An empty object has null names(), which gives no scores and a total of 0.
	 */
	private void processPoints() {
		JSONObject jsonScoring = JsonUtils.getJSONObject(jsonReviewResult, SCORING);
		
		JSONArray jsonScoringNames = jsonScoring.names();
		int iTotalPoints = 0;

		mScores = new ArrayList<Score>();
		
		int iNumScores = 0;
		
		if (jsonScoringNames != null) {
			iNumScores = jsonScoringNames.length();
		}
		
		for (int i=0;i < iNumScores;i++) {
			String strName = JsonUtils.getJSONString(jsonScoringNames,i);
			int iPoints = JsonUtils.getJSONInt(jsonScoring, strName);
			
			if (!StringUtils.isNullOrBlank(strName) && iPoints > 0) {
				Score score = new Score();
				score.mScoreName = strName;
				score.mScorePoints = iPoints;
				mScores.add(score);
				iTotalPoints += iPoints;
			}
		}
		
		mTotalPoints = iTotalPoints;
	}
	
	/**
	 * Opens the localized about-levels page in a web view, titled with about_achievements and
	 * tagged "expertise" for analytics.
	 */
	void launchInfo() {
		String strMixpanel = "expertise";
		String strTitle = getString(R.string.about_achievements);
		
		Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(), 
				ZalrezaAPI.getLocalizedPath(ZalrezaAPI.ABOUT_LEVELS_PATH), strMixpanel, strTitle);
		startActivity(intent);
	}
	
	/**
	 * Finishes the host activity on any broadcast matching the filter set up in onAttach.
	 */
	private class UpdateReviewBroadcastReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			getActivity().finish();
		}
	}

    /**
     * A back press calls the rating nudge, the same as both close buttons; the boolean results go
     * back to GogoActivity, true for back and false for home.
     */
    private GogoActivity.GogoNavigationListener backPressedListener = new GogoActivity.GogoNavigationListener() {

		@Override
		public boolean onBackPressed() {
			NudgeHelper.nudgeRatingAfterReview(getActivity());
			return true;
		}

		@Override
		public boolean onHomePressed() {
			return false;
		} 
    	
    };
    
    /**
     * Removes itself first, so it acts only on the first pre-draw after it is registered. It then
     * starts the content one root height below its place and slides it to 0 over 500 ms, while the
     * shield fades in. It also resets the scroll and hides the breakdown and the top panel.
     * Returning true lets the frame draw.
     */
    class SuccessPredrawListener implements ViewTreeObserver.OnPreDrawListener {

		@Override
		public boolean onPreDraw() {
			
            vSuccessContentWrapper.getViewTreeObserver().removeOnPreDrawListener(this);

            int iTranslateY = rootView.getHeight();
            vSuccessContentWrapper.setTranslationY(iTranslateY);

            ViewPropertyAnimator vpaSlideUp = vSuccessContentWrapper.animate();
            vpaSlideUp.setDuration(500);
            vpaSlideUp.translationY(0);
            vpaSlideUp.start();

            AnimationHelper.fadeInView(vBackgroundShield, 0, 500, null);
            
            svSuccess.scrollTo(0,0);

			mBreakdownLongClick = false;
			hidePointsBreakdownView();
			hideTopPanel();
			
            return true;
		}
    	
    }
    
    /**
     * Guards hideTopPanel so repeated scroll events at the top do not restart the slide;
     * showTopPanel has no such guard and restarts its animation on each call.
     */
    boolean bTopPanelShowing = false;

	CustomScrollView svSuccess;
	View vAddTextButton;
	
	/**
	 * Slides the panel up by its own height over 250 ms, so it ends just above its layout
	 * position.
	 */
	void hideTopPanel() {
		if (bTopPanelShowing) {
			vTopPanel.clearAnimation();
			
			int iTopPanelHeight = vTopPanel.getHeight();
			
			ViewPropertyAnimator vpaSlideOut = vTopPanel.animate();
			vpaSlideOut.translationY(-iTopPanelHeight);
			vpaSlideOut.setDuration(250);
			vpaSlideOut.start();
			
			bTopPanelShowing = false;
		}
	}
	
	void showTopPanel() {
		vTopPanel.clearAnimation();
		
		ViewPropertyAnimator vpaSlideOut = vTopPanel.animate();
		vpaSlideOut.translationY(0);
		vpaSlideOut.setDuration(250);
		vpaSlideOut.start();
		
		bTopPanelShowing = true;
	}

    private CustomScrollView.OnScrollChangedListener mOnScrollChangedListener = new CustomScrollView.OnScrollChangedListener() {
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
            // t is the new vertical scroll offset: at exactly 0 the panel hides, and at any other
            // offset it shows.
            if (t == 0) {
            	hideTopPanel();
            }
            else {
            	showTopPanel();
            }
        }
    };
    
    /**
     * One positive entry from the "scoring" object: its key and its points.
     */
    class Score {
    	String mScoreName;
    	int mScorePoints;
    }
}
