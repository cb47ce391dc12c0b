/*
 * Shows one row per region where a user has reviewing expertise, with their level, progress toward
 * the next level, or a top-level banner. The constructor asks ZalrezaAPI for the user's expertise;
 * the reply fills the list, refreshes the rows and tells an optional listener the data is ready.
 * getView binds each row and compares the level it shows with the level saved for that region the
 * last time the current user saw it. When the level has risen, a chain of four animation stages
 * replaces the static layout, and each stage starts the next from its end callback. Tapping a row
 * fetches that region's guide and opens it.
 */
package com.zalreza.gogodroid.achievements;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.guides.GuideFragment;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.animation.BarAnimation;
import com.zalreza.utilities.animation.SimpleAnimationListener;
import com.zalreza.utilities.ui.GogoAdapterListener;
import com.zalreza.utilities.ui.GogoUIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter over the raw JSON objects returned by the expertise request. Its fields and the
 * animation stages are only read and changed from UI callbacks.
 */
class ExpertiseAdapter extends BaseAdapter {

	/**
	 * Prefix of the int preference key that holds the last level shown per region; the region id
	 * is appended, so each region keeps its own value.
	 */
	private static final String EXPERTISE_LEVEL_PREF_PREFIX = "ExpertiseRegionLevel:"; 
	
	ExpertiseFragment mFragment = null;
	List<JSONObject> mExpertiseList = null;
	/**
	 * Set once the expertise reply has been handled, whatever its status, or at once when there is
	 * no user id, in which case the list stays null and the adapter stays empty.
	 */
	boolean bDataReady = false;
	String mUserId = null;
	String mUserName = null;
	AQuery mAq = null;
	/**
	 * Guards against starting a second guide request while one is in flight; set by a row click
	 * and cleared only in guideCallback.
	 */
	boolean mProcessingClick = false;
	
	GogoAdapterListener mListener = null;
	
	/**
	 * Count of level-up animations started but not yet finished, shared by all rows; it staggers
	 * the start of each new level-up so rows don't shake at the same moment.
	 */
	int iNumAnimationsRunning = 0;
	
	/**
	 * Starts the expertise request right away, so the callback may arrive before or after a
	 * listener is set; isDataReady lets a caller check which.
	 */
	ExpertiseAdapter(ExpertiseFragment fragment, String strUserId, String strUserName) {
		
		mFragment      = fragment;
		mUserId        = strUserId;
		mUserName      = strUserName;
		Activity activity = mFragment.getActivity();
		
		mAq            = new AQuery(activity);
		
		if (mUserId != null) {
			
			ZalrezaAPI.getInstance().getUserExpertise(mAq, mUserId, expertiseCallback);
		}
		else {
			
			// no callback needed
			bDataReady = true;
		}
	}
	
	public void setListener(GogoAdapterListener listener) {
		
		mListener = listener;
	}
	
	public boolean isDataReady() {
		
		return bDataReady;
	}
	
	/**
	 * Zero until the expertise reply has filled the list, so the list view shows nothing while
	 * loading.
	 */
	@Override
	public int getCount() {

		int iNumItems = 0;
		
		if (mExpertiseList != null) {
			
			iNumItems = mExpertiseList.size();
		}
		
		return iNumItems;
	}

	@Override
	public Object getItem(int position) {

		// A negative position gives null, but any other position reads the list directly and
		// depends on getCount having bounded it.
		return (position < 0) ? null : mExpertiseList.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Rows have no stable id of their own, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View vRow = convertView;
		ViewHolder holder = null;
		

	    String strTravelUnitId;
		int iCurrentLevelIndex;
		int iPreviousLevel;
		
		
		GogoDroidApplication app = GogoDroidApplication.getApp();
		Resources resources = app.getResources();
		
        
		// Only new rows are inflated and looked up; recycled rows reuse the holder stored in their
		// tag, so every view the row needs must be set on each bind.
		if(convertView == null) {

	        LayoutInflater inflater = (LayoutInflater) mFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        vRow = inflater.inflate(R.layout.expertise_rowview, parent, false);
	        
			holder = new ViewHolder();
			// grab locations and background view 
			holder.tvExpTravelUnit          = (TextView) vRow.findViewById(R.id.exp_travel_unit);
			holder.llExpProgress            = (LinearLayout) vRow.findViewById(R.id.exp_progress_layout);
			holder.flExpCurrentLevelWrapper = (FrameLayout) vRow.findViewById(R.id.exp_current_level_wrapper);
			holder.ivExpCurrentLevel        = (ImageView) vRow.findViewById(R.id.exp_current_level_image);
			holder.tvExpCurrentLevelIndex   = (TextView) vRow.findViewById(R.id.exp_current_level_index);
			holder.vGreyBar                 = vRow.findViewById(R.id.exp_grey_bar);
			holder.vGradient                = vRow.findViewById(R.id.exp_gradient);
			holder.tvExpProgressMessage     = (TextView) vRow.findViewById(R.id.exp_progress_message);
			holder.flExpNextLevelWrapper    = (FrameLayout) vRow.findViewById(R.id.exp_next_level_wrapper);
			holder.ivExpNextLevel           = (ImageView) vRow.findViewById(R.id.exp_next_level_image);
			holder.ivExpNextLevelLock       = (ImageView) vRow.findViewById(R.id.exp_next_level_lock);
			holder.tvExpNextLevelIndex      = (TextView) vRow.findViewById(R.id.exp_next_level_index);
			holder.tvExpCurrentLevelName    = (TextView) vRow.findViewById(R.id.exp_current_level_name);
			holder.tvExpNextLevelName       = (TextView) vRow.findViewById(R.id.exp_next_level_name);
			holder.llExpTopLevel            = (LinearLayout) vRow.findViewById(R.id.exp_top_level_layout);
			holder.ivExpTopLevel            = (ImageView) vRow.findViewById(R.id.exp_top_level_image);
			holder.tvExpTopLevelIndex       = (TextView) vRow.findViewById(R.id.exp_top_level_index);
			holder.llExpTopLevelMessageWrapper = (LinearLayout) vRow.findViewById(R.id.exp_top_level_message_wrapper);
			holder.tvExpTopLevelName        = (TextView) vRow.findViewById(R.id.exp_top_level_name);
			holder.tvExpTopLevelReviewCount = (TextView) vRow.findViewById(R.id.exp_top_level_review_count);
			holder.tvExpTopLevelMessage     = (TextView) vRow.findViewById(R.id.exp_top_level_line2);
			
			vRow.setTag(holder);
		}
		else {
			
			holder = (ViewHolder) vRow.getTag();
		}		
		
		
		JSONObject jsonExpertise = (JSONObject) getItem(position);
		strTravelUnitId = JsonUtils.getJSONString(jsonExpertise, "travel_unit_id");
		String strTravelUnitName    = JsonUtils.getJSONString (jsonExpertise, "travel_unit_name");
		// Missing level index is treated as level 1.
		iCurrentLevelIndex = JsonUtils.getJSONInt(jsonExpertise, "expertise_level_index", 1);

		// Check to see if we should be showing anything but our current level 		
		 iPreviousLevel = getSavedExpertiseLevel(strTravelUnitId);
		
		holder.tvExpTravelUnit.setText(strTravelUnitName);
		
		
		boolean bLevelingUp = false;
		
		// Animates only when a positive saved level is below the current level and the row belongs
		// to the signed-in user. A saved 2 and a current 3 qualify; a saved 3 and a current 3, or
		// a saved value of 0, show the static layout.
		if ((iPreviousLevel > 0) && (iPreviousLevel < iCurrentLevelIndex) && ProfileManager.isCurrentUser(mUserId)) {
			
			// At least one level was earned.
			holder.llExpTopLevel.setVisibility(View.GONE);
			holder.llExpProgress.setVisibility(View.VISIBLE);
			
			// the level-up animation takes the place of the regular gradient setup
			ViewTreeObserver observer = holder.vGreyBar.getViewTreeObserver();
			// The animation needs the grey bar's width, which is only known after layout, so it
			// starts from a pre-draw callback instead of here.
			observer.addOnPreDrawListener(new LevelUpAnimationPart1(holder, jsonExpertise));

			bLevelingUp = true;
							
		}
		
		if (!bLevelingUp) {

			int iReviewsToLevelUp  = JsonUtils.getJSONInt(jsonExpertise, "reviews_needed_to_level_up", 0);
			
			// The next level is always current plus one; the shield, colour and name for it come
			// from that index.
			int iNextLevelIndex        = iCurrentLevelIndex + 1;
			String strCurrentLevelName = JsonUtils.getJSONString (jsonExpertise, "expertise_level");
			String strNextLevelName    = JsonUtils.getJSONString (jsonExpertise, "next_expertise_level");
			int iTotalReviews          = JsonUtils.getJSONInt(jsonExpertise, "total_reviews");

			int iCurrentLevelColorId    = GogoUIUtils.getExpertiseColor(iCurrentLevelIndex);
			int iCurrentLevelColor      = ContextCompat.getColor(app, iCurrentLevelColorId);
			int iNextLevelColorId       = GogoUIUtils.getExpertiseColor(iNextLevelIndex);
			int iNextLevelColor         = ContextCompat.getColor(app, iNextLevelColorId);
			
			// Level 10 is treated as the highest level and gets the single banner with total
			// review count instead of two shields and a bar.
			if (iCurrentLevelIndex == 10) {

				// Show top level.

				holder.llExpTopLevel.setVisibility(View.VISIBLE);
				holder.llExpProgress.setVisibility(View.GONE);
				holder.tvExpTopLevelName.setText(strCurrentLevelName);
				
				// The plural form is picked by the count and the same count is then formatted in,
				// e.g. 1 review versus 12 reviews.
				String strReviewCount = String.format(resources.getQuantityText(R.plurals.reviews_search, iTotalReviews).toString(), iTotalReviews);
				String strReviewWithParenthesis = resources.getString(R.string.parenthesis, strReviewCount);
				holder.tvExpTopLevelReviewCount.setText(strReviewWithParenthesis);
				
				String strTopLevelMessage = resources.getString(R.string.expertise_rock_star, mUserName);
				holder.tvExpTopLevelMessage.setText(strTopLevelMessage);

			}
			else {

				// Show progress to next level. Show two shields and grey bar.
				
				holder.llExpTopLevel.setVisibility(View.GONE);
				holder.llExpProgress.setVisibility(View.VISIBLE);

				int iCurrentLevelImageId = GogoUIUtils.getExpertiseShieldResourceId (iCurrentLevelIndex);
				holder.ivExpCurrentLevel.setImageResource(iCurrentLevelImageId);
				holder.tvExpCurrentLevelIndex.setText(String.valueOf(iCurrentLevelIndex));
				holder.tvExpCurrentLevelName.setText(strCurrentLevelName);
				holder.tvExpCurrentLevelName.setTextColor(iCurrentLevelColor);
				
				// Here the count is the reviews still needed for the next level, not the total
				// written.
				String strReviewCount = String.format(resources.getQuantityText(R.plurals.reviews_search, iReviewsToLevelUp).toString(), iReviewsToLevelUp);
				String strProgressMessage = resources.getString(R.string.expertise_reviews_to_level_up, strReviewCount);
				holder.tvExpProgressMessage.setText(strProgressMessage);
				holder.tvExpProgressMessage.setTextColor(iNextLevelColor);
				
				int iGradientId = GogoUIUtils.getExpertiseSplashGradient(iCurrentLevelIndex);
				holder.vGradient.setBackgroundResource(iGradientId);

				// size the gradient once the width of the grey bar is known
				ViewTreeObserver observer = holder.vGreyBar.getViewTreeObserver();
				// Gradient width is a share of the grey bar's width, so it is set once that width
				// is known, in GradientPredrawListener.
				observer.addOnPreDrawListener( new GradientPredrawListener(holder, jsonExpertise));
				
				int iNextLevelImageId = GogoUIUtils.getExpertiseShieldResourceId (iNextLevelIndex);
				holder.ivExpNextLevel.setImageResource(iNextLevelImageId);
				holder.tvExpNextLevelName.setText(strNextLevelName);
				holder.tvExpNextLevelName.setTextColor(iNextLevelColor);
		
			}
		}
        
		// The first row gets a highlight background.
		if (position == 0) {
			
			vRow.setBackgroundResource (R.color.white_10);
		}
		else {
			
			// Clears the background, since a recycled view may have been row 0 before.
			vRow.setBackgroundResource (0);
		}
		
        // A new listener per bind, so a recycled view always opens the region now at this
        // position.
        vRow.setOnClickListener(new ExpertiseClickListener(position));
        
	    // remember the level shown so it is compared against the next time the row is shown
	    if (ProfileManager.isCurrentUser(mUserId)) {
			
	    	// Saved on every bind, so after one level-up animation the next bind sees equal levels
	    	// and shows the static view; the animation plays once per increase.
	    	setSavedExpertiseLevel (strTravelUnitId, iCurrentLevelIndex);
	    }
		
        return vRow;
	}

	
	
	/**
	 * Reads the last level stored for a region by the key prefix plus region id; the value for a
	 * region never stored comes from the application's preference helper.
	 */
	public static int getSavedExpertiseLevel(String strRegionId) {
		
		String prefName = EXPERTISE_LEVEL_PREF_PREFIX + strRegionId;
		GogoDroidApplication app = GogoDroidApplication.getApp();
		int iLevel = app.getIntPreference(prefName);
		
		return iLevel;
	}
	
	/**
	 * Stores the level for a region under the same key getSavedExpertiseLevel reads.
	 */
	public static void setSavedExpertiseLevel(String strRegionId, int iLevel) {
		
		String prefName = EXPERTISE_LEVEL_PREF_PREFIX + strRegionId;
		GogoDroidApplication app = GogoDroidApplication.getApp();
		app.setIntPreference(prefName, iLevel);
	}
	
	/**
	 * Maps level 1 to 9 to its own name; any other value, including 10, 0 and negatives, gets the
	 * enlightened name.
	 */
	public static String getLevelName(Resources res, int iLevel) {
		
		String strName;
		
		switch (iLevel) {
		
			case 1 : strName = res.getString(R.string.expertise_tourist);       break;
			case 2 : strName = res.getString(R.string.expertise_scout);         break;
			case 3 : strName = res.getString(R.string.expertise_explorer);      break;
			case 4 : strName = res.getString(R.string.expertise_connoisseur);   break;
			case 5 : strName = res.getString(R.string.expertise_expert);        break;
			case 6 : strName = res.getString(R.string.expertise_guru);          break;
			case 7 : strName = res.getString(R.string.expertise_maven);         break;
			case 8 : strName = res.getString(R.string.expertise_master);        break;
			case 9 : strName = res.getString(R.string.expertise_authority);     break;
			
			default : strName = res.getString(R.string.expertise_enlightened);  break;
		}

		return strName;
	}

	// custom class for the animation with listener
	private class LevelUpAnimationPart4 extends SimpleAnimationListener {
		
		/**
		 * Holder and expertise JSON kept so the end callback can restyle the same row.
		 */
		ViewHolder mHolder;
		JSONObject mJSONExpertise;

		LevelUpAnimationPart4(ViewHolder holder, JSONObject jsonExpertise) {

			mHolder = holder;
			mJSONExpertise = jsonExpertise;
		}
		
		/**
		 * Final stage: puts the next level's shield and name on the right, pops the shield from
		 * half size to full with an overshoot, fades the name in, and marks this row's animation
		 * as finished.
		 */
		@Override  public void onAnimationEnd(Animation animation) {

		
			// this is a lock up animation and we get here after the grey bar width goes to 100%
			GogoDroidApplication app     = GogoDroidApplication.getApp();

			int iCurrentLevelIndex      = JsonUtils.getJSONInt(mJSONExpertise, "expertise_level_index", 1);
			int iNextLevelIndex         = iCurrentLevelIndex + 1;

			String strNextLevelName     = JsonUtils.getJSONString (mJSONExpertise, "next_expertise_level");
			
			int iNextLevelColorId       = GogoUIUtils.getExpertiseColor(iNextLevelIndex);
			int iNextLevelColor         = ContextCompat.getColor(app, iNextLevelColorId);
			
			int iNextLevelImageId = GogoUIUtils.getExpertiseShieldResourceId (iNextLevelIndex);
			mHolder.ivExpNextLevel.setImageResource(iNextLevelImageId);
			mHolder.tvExpNextLevelName.setText(strNextLevelName);
			mHolder.tvExpNextLevelName.setTextColor(iNextLevelColor);

			// now show the final part of the LEVEL UP animation
			mHolder.flExpNextLevelWrapper.setScaleX(.5f);
			// The shield wrapper was faded to 0 in stage three, so animating alpha to 1 together
			// with scale brings it back.
			mHolder.flExpNextLevelWrapper.setScaleY(.5f);
			ViewPropertyAnimator vpaFadeInBadge = mHolder.flExpNextLevelWrapper.animate();
			vpaFadeInBadge.scaleX(1f);
			vpaFadeInBadge.scaleY(1f);
			vpaFadeInBadge.alpha(1f);
			vpaFadeInBadge.setInterpolator(new OvershootInterpolator(3));
			vpaFadeInBadge.setStartDelay(0);
			vpaFadeInBadge.setDuration(500);
			vpaFadeInBadge.start();
			

			// fade the next level name back in
			AnimationHelper.fadeInView(mHolder.tvExpNextLevelName, 0, 500, null);
			
			// Balances the increment in LevelUpAnimationPart1, so later level-ups are no longer
			// delayed by this row.
			iNumAnimationsRunning--;
		}
	}

	// custom class for the animation with listener
	private class LevelUpAnimationPart3 extends AnimatorListenerAdapter {

		ViewHolder mHolder;
		JSONObject mJSONExpertise;

		public LevelUpAnimationPart3(ViewHolder holder, JSONObject jsonExpertise) {
			
			mHolder = holder;
			mJSONExpertise = jsonExpertise;
		}		
	
		/**
		 * Third stage, run when the next level's name finishes sliding left: resets the moved
		 * views and then either shows the top-level banner or refills the bar for the new level.
		 */
		@Override public void onAnimationEnd(Animator animation) {
			
			// this is a lock up animation and we get here once the next level name has moved left
			
			mHolder.tvExpNextLevelName.animate().setListener(null); 
			// Clearing the listener first keeps this stage from running again when later
			// animations reuse the name view's animator.
			GogoDroidApplication app = GogoDroidApplication.getApp();
			Resources resources = app.getResources();

			int iCurrentLevelIndex = JsonUtils.getJSONInt(mJSONExpertise, "expertise_level_index", 1);
			int iReviewsToLevelUp  = JsonUtils.getJSONInt(mJSONExpertise, "reviews_needed_to_level_up", 0);
			String strCurrentLevelName  = JsonUtils.getJSONString (mJSONExpertise, "expertise_level");

			int iNextLevelIndex         = iCurrentLevelIndex + 1;
			
			int iTotalReviews          = JsonUtils.getJSONInt(mJSONExpertise, "total_reviews");
			int iProgressPercent  = JsonUtils.getJSONInt(mJSONExpertise, "progress");

			int iCurrentLevelColorId    = GogoUIUtils.getExpertiseColor(iCurrentLevelIndex);
			int iCurrentLevelColor      = ContextCompat.getColor(app, iCurrentLevelColorId);
			int iNextLevelColorId       = GogoUIUtils.getExpertiseColor(iNextLevelIndex);
			int iNextLevelColor         = ContextCompat.getColor(app, iNextLevelColorId);
			
			// set everything up before starting the animation
			mHolder.flExpCurrentLevelWrapper.setAlpha(1f);
			mHolder.tvExpCurrentLevelName.setAlpha(1f);
			mHolder.flExpNextLevelWrapper.setTranslationX(0);
			mHolder.tvExpNextLevelName.setTranslationX(0);
			mHolder.ivExpNextLevelLock.setAlpha(1f);
			// The unlocked index from stage two is hidden again; the lock is restored to full
			// alpha and the shield slid back home.
			mHolder.tvExpNextLevelIndex.setVisibility(View.GONE);
			mHolder.vGradient.setAlpha(1f);
			// Gradient width is set to 0 so the bar can grow from empty for the new level.
			mHolder.vGradient.getLayoutParams().width = 0;
			

			// At level 10 the progress layout is replaced by the top-level banner and the chain
			// ends here, so the counter is decremented in this branch instead of in stage four.
			if (iCurrentLevelIndex == 10) { // reached the top level
					
				mHolder.llExpProgress.setVisibility(View.GONE);
				mHolder.llExpTopLevel.setVisibility(View.VISIBLE);
				mHolder.tvExpTopLevelName.setText(strCurrentLevelName);
				
				String strReviewCount = String.format(resources.getQuantityText(R.plurals.reviews_search, iTotalReviews).toString(), iTotalReviews);
				String strReviewWithParenthesis = resources.getString(R.string.parenthesis, strReviewCount);
				mHolder.tvExpTopLevelReviewCount.setText(strReviewWithParenthesis);
				
				String strTopLevelMessage = resources.getString(R.string.expertise_rock_star, mUserName);
				mHolder.tvExpTopLevelMessage.setText(strTopLevelMessage);
				
				// 2nd to last animation showing top level
				AnimationHelper.fadeInView(mHolder.llExpTopLevelMessageWrapper, 0, 700, null);
				
				// should already set this as 1 but make sure.
				mHolder.tvExpNextLevelName.setAlpha(1);
				
				// Ends the animation for a top-level row, balancing the count taken in stage one.
				iNumAnimationsRunning--;
			}
			else {
				
				// set up before we start the 2nd to last animation and *not* for the top level user
				mHolder.flExpNextLevelWrapper.setAlpha(0f);
				mHolder.tvExpNextLevelName.setAlpha(0f);

				int iCurrentLevelImageId = GogoUIUtils.getExpertiseShieldResourceId (iCurrentLevelIndex);
				mHolder.ivExpCurrentLevel.setImageResource(iCurrentLevelImageId);
				mHolder.tvExpCurrentLevelIndex.setText(String.valueOf(iCurrentLevelIndex));
				mHolder.tvExpCurrentLevelName.setText(strCurrentLevelName);
				mHolder.tvExpCurrentLevelName.setTextColor(iCurrentLevelColor);
				
				
				// grey and gradient bars 
				mHolder.vGreyBar.setAlpha(1f);
				// Setting the layout width to 0 does not change getWidth until the next layout, so
				// the next line still reads the bar's full width and uses it as the target.
				mHolder.vGreyBar.getLayoutParams().width = 0;
				
				// Integer maths below multiplies before dividing: progress 40 and width 300 give
				// 40 * 300 / 100 = 120; progress 150 is capped to 100 and gives 300.
				int iGreyBarSize = mHolder.vGreyBar.getWidth();
				BarAnimation ba = new BarAnimation(mHolder.vGreyBar, iGreyBarSize);
	
				ba.setAnimationListener( new LevelUpAnimationPart4(mHolder, mJSONExpertise) );
				ba.setDuration(500);
				mHolder.vGreyBar.startAnimation(ba);
				
				int iGradientId = GogoUIUtils.getExpertiseSplashGradient(iCurrentLevelIndex);
				mHolder.vGradient.setBackgroundResource(iGradientId);
				
				// make sure the gradient is the right size and capped at 100%
				int iGradientSize = (iProgressPercent > 100 ? 100 : iProgressPercent) * iGreyBarSize/100;
				// The gradient grows alongside the grey bar over the same 500 ms, to the capped
				// share of the full width.
				BarAnimation ba2 = new BarAnimation(mHolder.vGradient, iGradientSize);
				ba2.setDuration(500);
				mHolder.vGradient.startAnimation(ba2);
			
				
				// grab progress message and fade that in as well
				String strReviewCount = String.format(resources.getQuantityText(R.plurals.reviews_search, iReviewsToLevelUp).toString(), iReviewsToLevelUp);
				String strProgressMessage = resources.getString(R.string.expertise_reviews_to_level_up, strReviewCount);
				mHolder.tvExpProgressMessage.setText(strProgressMessage);
				mHolder.tvExpProgressMessage.setTextColor(iNextLevelColor);
				// The message fades in after a 200 ms delay over 400 ms, which overlaps the end of
				// the bar animations.
				AnimationHelper.fadeInView(mHolder.tvExpProgressMessage, 200, 400, null);
			}
		}
	}


	// custom class for the animation with listener
	private class LevelUpAnimationPart2 extends SimpleAnimationListener {
		
		/**
		 * Row state passed on from stage one.
		 */
		ViewHolder mHolder;
		JSONObject mJSONExpertise;
		
		LevelUpAnimationPart2(ViewHolder holder, JSONObject jsonExpertise) {

			mHolder = holder;
			mJSONExpertise = jsonExpertise;
		}

		/**
		 * Second stage, run when the gradient has filled the whole bar: pops and unlocks the next
		 * shield, fades the left side, then slides the right shield and name over the left ones.
		 */
		@Override  public void onAnimationEnd(Animation animation) {

			// this is a lock up animation and we get here at the end of the gradientbar filling.
			GogoDroidApplication app = GogoDroidApplication.getApp();

			int iCurrentLevelIndex      = JsonUtils.getJSONInt(mJSONExpertise, "expertise_level_index", 1);
			
			// Stops the shake started in stage one before the shrink-grow animation replaces it.
			mHolder.flExpNextLevelWrapper.clearAnimation();
			
			// Loaded from the application context; only a context is needed to read the animation
			// resource.
			Animation aShrinkGrow = AnimationUtils.loadAnimation(app, R.anim.shrink_grow);
			mHolder.flExpNextLevelWrapper.startAnimation(aShrinkGrow);
			
			// unlock the next shield and show its level number
			AnimationHelper.fadeOutView(mHolder.ivExpNextLevelLock, 0, 200, null);
			// The new level is the JSON's current index, since stage one showed current minus one
			// on the left.
			mHolder.tvExpNextLevelIndex.setText(String.valueOf(iCurrentLevelIndex));
			AnimationHelper.fadeInView(mHolder.tvExpNextLevelIndex, 200, 200, null);
			
			// after the shake animation on the right
			// fade out the left side except for the shield
			AnimationHelper.fadeOutView(mHolder.vGreyBar, 200, 200, null);
			AnimationHelper.fadeOutView(mHolder.vGradient, 200, 200, null);
			AnimationHelper.fadeOutView(mHolder.tvExpProgressMessage, 200, 200, null);
			
			ViewPropertyAnimator vpaFadeOutLeftSide = mHolder.flExpCurrentLevelWrapper.animate();
			vpaFadeOutLeftSide.alpha(0.0f);
			vpaFadeOutLeftSide.setDuration(200);
			vpaFadeOutLeftSide.setStartDelay(200);
			vpaFadeOutLeftSide.start();
			
			// name fades out separately to accomodate top level setup
			ViewPropertyAnimator vpaFadeOutLeftSideName = mHolder.tvExpCurrentLevelName.animate();
			vpaFadeOutLeftSideName.alpha(0.0f);
			vpaFadeOutLeftSideName.setDuration(200);
			vpaFadeOutLeftSideName.setStartDelay(200);
			vpaFadeOutLeftSideName.start();
			
			// Distance to slide the right shield so it lands where the left shield sits; negative
			// when the right one is further right, e.g. left at 20 and right at 260 give -240.
			int iTranslateX = mHolder.flExpCurrentLevelWrapper.getLeft() - mHolder.flExpNextLevelWrapper.getLeft();
			ViewPropertyAnimator vpaTranslateLeft = mHolder.flExpNextLevelWrapper.animate();
			vpaTranslateLeft.translationX(iTranslateX);
			vpaTranslateLeft.setDuration(700);
			vpaTranslateLeft.setStartDelay(400);
			vpaTranslateLeft.setInterpolator(new OvershootInterpolator(1f));
			vpaTranslateLeft.start();
			
			// name moves separately to accomodate top level setup
			int iTranslateNameX = mHolder.tvExpCurrentLevelName.getLeft() - mHolder.tvExpNextLevelName.getLeft();
			// The name slide carries the listener for stage three, so the chain continues when the
			// name, not the shield, finishes.
			ViewPropertyAnimator vpaTranslateNameLeft = mHolder.tvExpNextLevelName.animate();
			vpaTranslateNameLeft.translationX(iTranslateNameX);
			vpaTranslateNameLeft.setDuration(700);
			vpaTranslateNameLeft.setStartDelay(400);
			// Both slides start 400 ms in, after the 200 ms fades that begin at 200 ms are done.
			vpaTranslateNameLeft.setListener( new LevelUpAnimationPart3(mHolder, mJSONExpertise) );
			vpaTranslateNameLeft.setInterpolator(new OvershootInterpolator(1f));
			
			
			// At level 10 no name moves in to replace it, since stage three swaps in the top-level
			// banner.
			if (iCurrentLevelIndex == 10) {
				
				// on the top level also fade the name out while it moves
				vpaTranslateNameLeft.alpha(0.0f);
			}
			
			// Started last so the alpha for level 10 is part of the same animation as the slide
			// and the listener.
			vpaTranslateNameLeft.start();
		}
	}

	
	/**
	 * First stage, run once before the row is drawn: shows the previous level on the left and the
	 * new one on the right, fills the bar and shakes the new shield.
	 */
	private class LevelUpAnimationPart1 implements ViewTreeObserver.OnPreDrawListener {

		ViewHolder mHolder;
		JSONObject mJSONExpertise;

		LevelUpAnimationPart1(ViewHolder holder, JSONObject jsonExpertise) {

			mHolder = holder;
			mJSONExpertise = jsonExpertise;
		}

		/**
		 * The previous level is always current minus one, even if the saved level was lower, so a
		 * jump from 2 to 4 animates from 3.
		 */
		@Override public boolean onPreDraw() {
			// ensure we don't get called a second time for any reason
			mHolder.vGradient.getViewTreeObserver().removeOnPreDrawListener(this); 
			
			GogoDroidApplication app = GogoDroidApplication.getApp();
			Resources resources = app.getResources();
			
			int iCurrentLevelIndex      = JsonUtils.getJSONInt(mJSONExpertise, "expertise_level_index", 1);
			int iPreviousLevelIndex     = iCurrentLevelIndex - 1;
			String strCurrentLevelName       = JsonUtils.getJSONString (mJSONExpertise, "expertise_level");

			int iPreviousLevelColorId   = GogoUIUtils.getExpertiseColor(iPreviousLevelIndex);
			int iPreviousLevelColor     = ContextCompat.getColor(app, iPreviousLevelColorId);
			int iCurrentLevelColorId    = GogoUIUtils.getExpertiseColor(iCurrentLevelIndex);
			int iCurrentLevelColor      = ContextCompat.getColor(app, iCurrentLevelColorId);
			
			
			// getLevelName is used because the JSON carries only the name of the current and next
			// level, not of the one below.
			String strPreviousLevelName = getLevelName(resources, iPreviousLevelIndex);
			
			int iPreviousLevelImageId = GogoUIUtils.getExpertiseShieldResourceId (iPreviousLevelIndex);
			mHolder.ivExpCurrentLevel.setImageResource(iPreviousLevelImageId);
			mHolder.tvExpCurrentLevelIndex.setText(String.valueOf(iPreviousLevelIndex));
			mHolder.tvExpCurrentLevelName.setText(strPreviousLevelName);
			mHolder.tvExpCurrentLevelName.setTextColor(iPreviousLevelColor);
			
			// Shows zero reviews still needed, matching a bar that is about to be full.
			String strReviewCount = String.format(resources.getQuantityText(R.plurals.reviews_search, 0).toString(), 0);
			String strProgressMessage = resources.getString(R.string.expertise_reviews_to_level_up, strReviewCount);
			mHolder.tvExpProgressMessage.setText(strProgressMessage);
			mHolder.tvExpProgressMessage.setTextColor(iCurrentLevelColor);
			
			int iGradientId = GogoUIUtils.getExpertiseSplashGradient(iPreviousLevelIndex);
			mHolder.vGradient.setBackgroundResource(iGradientId);
			
			// The grey bar is laid out by now, so its width is the target for a full gradient.
			int iGradientSize = mHolder.vGreyBar.getWidth();
			BarAnimation ba = new BarAnimation(mHolder.vGradient, iGradientSize);
			
			ba.setAnimationListener( new LevelUpAnimationPart2(mHolder, mJSONExpertise) );
			
			// offset on the animation so they don't shake at the same time.
			ba.setStartOffset(500 * iNumAnimationsRunning);
			// With two level-ups already counted, the offset is 1000 ms, then the fill runs 800 ms
			// before stage two.
			ba.setDuration(800);
			mHolder.vGradient.startAnimation(ba);
			

			// apply the new shield at the same time as the gradient bar moves up
			int iCurrentLevelImageId = GogoUIUtils.getExpertiseShieldResourceId (iCurrentLevelIndex);
			mHolder.ivExpNextLevel.setImageResource(iCurrentLevelImageId);
			mHolder.tvExpNextLevelName.setText(strCurrentLevelName);
			mHolder.tvExpNextLevelName.setTextColor(iCurrentLevelColor);
			
			// Needs the fragment's activity at this point; the shake plays on the right shield
			// while the bar fills.
			Animation aShake = AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.shake);
			mHolder.flExpNextLevelWrapper.startAnimation(aShake);
			
			// increase the animation counter so we don't shake all the levels at the same time.
			iNumAnimationsRunning++;
			
			// Returning false cancels this frame, so the next frame draws with the new images,
			// text and animations in place.
			return false;
		}
	}

	/**
	 * Sizes the gradient of a static row once the grey bar has been measured.
	 */
	private class GradientPredrawListener implements ViewTreeObserver.OnPreDrawListener {
		
		ViewHolder mHolder;
		JSONObject mJSONExpertise;

		GradientPredrawListener(ViewHolder holder, JSONObject jsonExpertise) {
			
			mHolder = holder;
			mJSONExpertise = jsonExpertise;
		}

		/**
		 * Runs on the first pre-draw after binding and removes itself so later frames don't resize
		 * again.
		 */
		@Override public boolean onPreDraw() {

			// ensure we don't get called a second time for any reason
			mHolder.vGreyBar.getViewTreeObserver().removeOnPreDrawListener(this);

			int iProgressPercent = JsonUtils.getJSONInt(mJSONExpertise, "progress");
			int iExpertiseLevelIndex  = JsonUtils.getJSONInt(mJSONExpertise, "expertise_level_index",1);
			
			// zero progress on the first level is shown as half-way
			if (iExpertiseLevelIndex == 1 && iProgressPercent == 0) {

				iProgressPercent = 50;
			}

			// Zero until the grey bar is laid out; this runs at pre-draw, after layout, so the
			// width is real.
			int iMaxSize = mHolder.vGreyBar.getWidth();

			// adjust for progress, capped at 100%
			int iGradientSize = (iProgressPercent > 100 ? 100 : iProgressPercent) * iMaxSize/100;
			// Width is progress percent of the bar, capped at 100: 50 percent of a 280 pixel bar
			// gives 140, and level 1 with 0 progress also gives 140 after the change above.
			mHolder.vGradient.getLayoutParams().width = iGradientSize; 
			mHolder.vGradient.requestLayout();
			
			// Cancels this frame so the next one draws with the new gradient width after
			// requestLayout.
			return false;
		}
	}

	
	
	/**
	 * Views of one row, looked up once at inflation and stored in the row's tag; the animation
	 * stages also keep a reference to it, so they act on whatever data the recycled view later
	 * shows.
	 */
	class ViewHolder {

		TextView tvExpTravelUnit;
		ImageView ivExpCurrentLevel;
		ImageView ivExpNextLevel;
		ImageView ivExpNextLevelLock;
		TextView tvExpCurrentLevelIndex;
		TextView tvExpNextLevelIndex;
		ImageView ivExpTopLevel;
		TextView tvExpTopLevelIndex;
		TextView tvExpCurrentLevelName;
		TextView tvExpNextLevelName;
		TextView tvExpProgressMessage;
		TextView tvExpTopLevelName;
		TextView tvExpTopLevelReviewCount;
		TextView tvExpTopLevelMessage;
		LinearLayout llExpProgress;
		LinearLayout llExpTopLevel;
		LinearLayout llExpTopLevelMessageWrapper;
		FrameLayout flExpCurrentLevelWrapper;
		FrameLayout flExpNextLevelWrapper;
		View vGreyBar;
		View vGradient;
	}
	
    /**
     * Opens the guide for the row's region, or the sign-in flow when there is no user id.
     */
    private class ExpertiseClickListener implements View.OnClickListener {
   	
    	private int mPosition = -1;
    	
        ExpertiseClickListener(int position) {
        	
           mPosition = position;
        }

		@Override
        public void onClick(View view) {

			// Clicks are ignored while a guide request is in flight.
			if (!mProcessingClick) {

				//
				// If we're not logged in yet, start the login process instead of opening the guide.
				//
				if (!StringUtils.isNullOrBlank(mUserId)) {
	
					// The position is fixed when the row is bound; the list is only replaced as a
					// whole by the expertise reply.
					JSONObject jsonExpertise = mExpertiseList.get (mPosition);
					
					// Set before the request so a second tap made before the reply is dropped.
					mProcessingClick = true;
					
					String strRegionId = JsonUtils.getJSONString(jsonExpertise, "travel_unit_id");
					ZalrezaAPI.getInstance().getUserGuide(mAq, mUserId, strRegionId, guideCallback);
				}
				else {
	
					// Show sign in
					mFragment.startLoginProcess();
				}
			}
		}
    }

	
	
	/**
	 * Handles the expertise reply; a status other than 200 leaves the list untouched, null on the
	 * first load.
	 */
	private AjaxCallback<JSONObject> expertiseCallback = new AjaxCallback<JSONObject>() {
		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {

			// Builds a new list from the reply's results, so a repeat reply replaces rather than
			// appends.
			if (status.getCode() == 200) {
				
				JSONArray jsonExpertiseItems = ZalrezaAPI.getResults(object);

				mExpertiseList = new ArrayList<>();
				int iNumItems = jsonExpertiseItems.length();
				
				for (int i=0; i<iNumItems; i++) {
					
					JSONObject jsonExpertise = JsonUtils.getJSONObject(jsonExpertiseItems, i);
					mExpertiseList.add(jsonExpertise);				
				}				
				
				// Redraws the rows, which runs getView and may start level-up animations.
				notifyDataSetChanged();
			}
			
			// Marked ready and reported even on failure, so a waiting caller is not left waiting;
			// on failure it then sees an empty adapter.
			bDataReady = true;
			
			if (mListener != null) {
				
				mListener.onDataReady();
			}
		}			
	};
	
	
	/**
	 * Handles the guide reply and starts the guide screen with fields read from the JSON.
	 */
	AjaxCallback<JSONObject> guideCallback = new AjaxCallback<JSONObject>() {
		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {
			
			// Only opens the guide if the fragment is still attached; a detached fragment returns
			// null here.
			if (status.getCode() == 200 && mFragment.getActivity() != null) {

				Activity activity = mFragment.getActivity();
				
				//
				// Start the guide activity
				//
				JSONObject jsonUser         = JsonUtils.getJSONObject(object, "user");
				JSONObject jsonMedia        = JsonUtils.getJSONObject(object,"media");
				String strGuideId       	= JsonUtils.getJSONString (object, "id");
				String strGuideType       	= JsonUtils.getJSONString (object, "type");
				String strGuideName    		= JsonUtils.getJSONString (object, "name");
				String strUserImage         = JsonUtils.getJSONString(jsonUser, "picture_medium");
				int dReviewsCount           = JsonUtils.getJSONInt(object, "recommendations_count");
				int dSpotsCount             = JsonUtils.getJSONInt(object, "spots_count");
				String strGuideImage        = JsonUtils.getJSONString(jsonMedia,"medium");
				int expertiseIndex          = JsonUtils.getJSONInt(object, "expertise_level_index");
			
				// The user's own name and id come from the adapter, while the images, counts and
				// expertise index come from the guide reply; the last argument marks this screen
				// as the source.
				Intent guideIntent = GuideFragment.newIntent(activity, strGuideId, strGuideType, strGuideName, 
						mUserName, mUserId, strUserImage, strGuideImage, dReviewsCount, dSpotsCount, expertiseIndex, "expertise");
				
				activity.startActivity(guideIntent);
			}
			
			// Cleared for every reply, success or not, so rows become clickable again.
			mProcessingClick = false;
		}			
	};
}
