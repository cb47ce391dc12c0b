/*
 * Builds the expertise panel shown after a review is posted, from a JSON object of level data, and
 * animates it once it has been laid out. buildExpertiseView copies the JSON into fields, inflates
 * one of two layouts depending on the level-up flag, and fills a level-up, top-level (level 10) or
 * progress display. Anything that needs measured sizes is deferred to one-shot pre-draw listeners.
 * The gradient listener sizes the progress bar against the grey bar, while the level-up listener
 * centers, enlarges and spins the shield, then hands over to rotateAnimatorListener, which fades
 * in the text and swoops the shield home. These all read view fields assigned in
 * buildExpertiseView, so it must run first.
 */
package com.zalreza.gogodroid.writereview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.ui.GogoUIUtils;

import org.json.JSONObject;

public class SuccessHelper {
	
	View vExpertise;
	
	String mFirstName;
	int mTotalReviews;
	/**
	 * Chooses both the layout to inflate and the branch used to fill it.
	 */
	boolean mLeveledUp = false;
	/**
	 * Set once the level-up animation has been scheduled and never reset, so a second
	 * buildExpertiseView call on the same instance produces a level-up view with no animation.
	 */
	boolean mAnimatedLevelUp = false;

	/**
	 * Whole percent toward the next level; GradientPreDrawListener caps it at 100 and may raise it
	 * to 50.
	 */
	int mProgressPercent;
	int mCurrentLevel;
	String mCurrentLevelName;
	String mNextLevelName;
	int mReviewsToGo;
	String mTravelUnitName;
	
	TextView tvExpTravelUnit;
	TextView tvExpCurrentLevelIndex;
	TextView tvExpCurrentLevelName;
	TextView tvExpNextLevelName;
	TextView tvExpProgressMessage;
	ImageView ivExpCurrentLevel;
	ImageView ivExpNextLevel;
	LinearLayout llExpProgress;
	View vGreyBar;
	View vGradient;

	TextView tvExpTopLevelLine2;
	TextView tvExpTopLevelDummy;
	TextView tvExpLevelUpIndex;
	ImageView ivExpLevelUp;
	ImageView ivExpTopLevel;
	TextView tvExpTopLevelIndex;
	FrameLayout flExpLevelUpShieldWrapper;
	TextView tvExpTopLevelReviewCount;
	TextView tvExpLevelUpLine1;
	TextView tvExpLevelUpLine2;
    TextView tvExpTopLevelName;
    LinearLayout llExpTopLevel;

	
	public View buildExpertiseView(LayoutInflater inflater,
			ViewGroup container, Context context,JSONObject jsonExpertise) {
		
		// The progress value is read as a double and truncated by the cast, e.g. 62.9 becomes 62.
		mProgressPercent = (int)JsonUtils.getJSONDouble(jsonExpertise, "progress");
		mCurrentLevel = JsonUtils.getJSONInt(jsonExpertise,"expertise_level_index");
		mCurrentLevelName = JsonUtils.getJSONString(jsonExpertise, "expertise_level");
		mNextLevelName = JsonUtils.getJSONString(jsonExpertise, "next_expertise_level");
		mTravelUnitName = JsonUtils.getJSONString(jsonExpertise, "travel_unit_name");
		mLeveledUp = JsonUtils.getJSONBool(jsonExpertise, "is_level_up",false);
		mReviewsToGo = JsonUtils.getJSONInt(jsonExpertise,"reviews_needed_to_level_up");
		mTotalReviews = JsonUtils.getJSONInt(jsonExpertise, "total_reviews");
		
		// A current user item must exist in ProfileManager; its first name fills the
		// congratulation strings.
		mFirstName = ProfileManager.getUserItem().getFirstName();

		// Only the views of the inflated layout are looked up, so each branch below must touch
		// only fields from the same layout.
		if (mLeveledUp) {
			
			vExpertise = inflater.inflate(R.layout.success_expertise_levelup, container, false);

			tvExpTravelUnit = (TextView)vExpertise.findViewById(R.id.exp_levelup_travel_unit);
			flExpLevelUpShieldWrapper = (FrameLayout) vExpertise.findViewById(R.id.exp_levelup_shield_wrapper);
			ivExpLevelUp = (ImageView)vExpertise.findViewById(R.id.exp_levelup_image);
			tvExpLevelUpIndex = (TextView)vExpertise.findViewById(R.id.exp_levelup_index);
			tvExpLevelUpLine1 = (TextView)vExpertise.findViewById(R.id.exp_levelup_line1);
			tvExpLevelUpLine2 = (TextView)vExpertise.findViewById(R.id.exp_levelup_line2);
			
		} else {

			vExpertise = inflater.inflate(R.layout.expertise_rowview,container, false);
			
			tvExpTravelUnit = (TextView)vExpertise.findViewById(R.id.exp_travel_unit);
			llExpProgress = (LinearLayout)vExpertise.findViewById(R.id.exp_progress_layout);
			ivExpCurrentLevel = (ImageView)vExpertise.findViewById(R.id.exp_current_level_image);
			tvExpCurrentLevelIndex = (TextView)vExpertise.findViewById(R.id.exp_current_level_index);
			vGreyBar = vExpertise.findViewById(R.id.exp_grey_bar);
			vGradient = vExpertise.findViewById(R.id.exp_gradient);
			tvExpProgressMessage = (TextView)vExpertise.findViewById(R.id.exp_progress_message);
			ivExpNextLevel = (ImageView)vExpertise.findViewById(R.id.exp_next_level_image);
			tvExpCurrentLevelName = (TextView)vExpertise.findViewById(R.id.exp_current_level_name);
			tvExpNextLevelName = (TextView)vExpertise.findViewById(R.id.exp_next_level_name);
			
			// The top-level block lives in the same row layout as the progress block, and the
			// branches below show one and hide the other.
			llExpTopLevel = (LinearLayout) vExpertise.findViewById(R.id.exp_top_level_layout);
			ivExpTopLevel = (ImageView)vExpertise.findViewById(R.id.exp_top_level_image);
			tvExpTopLevelIndex = (TextView)vExpertise.findViewById(R.id.exp_top_level_index);
			tvExpTopLevelName = (TextView)vExpertise.findViewById(R.id.exp_top_level_name);
			tvExpTopLevelReviewCount = (TextView)vExpertise.findViewById(R.id.exp_top_level_review_count);
			tvExpTopLevelLine2 = (TextView)vExpertise.findViewById(R.id.exp_top_level_line2);
			tvExpTopLevelDummy = (TextView)vExpertise.findViewById(R.id.exp_top_level_dummy);

		}

		Resources res = context.getResources();
		
		// Colors are resolved for both the current and next level before branching, but only the
		// progress branch uses the next-level color.
		int nextLevelIndex = mCurrentLevel + 1;
		
		int expColorId = GogoUIUtils.getExpertiseColor(mCurrentLevel);
		int expColor = ContextCompat.getColor(context, expColorId);
		
		int nextLevelColorId = GogoUIUtils.getExpertiseColor(nextLevelIndex);
		int nextLevelColor = ContextCompat.getColor(context, nextLevelColorId);

		tvExpTravelUnit.setText(mTravelUnitName);
		
		if (mLeveledUp) {

			// Set the level-up shield image and level
			int expShieldId = GogoUIUtils.getExpertiseShieldResourceId(mCurrentLevel);
			ivExpLevelUp.setImageResource(expShieldId);
			tvExpLevelUpIndex.setText(String.valueOf(mCurrentLevel));

			// Set the congrats message and the new expertise level message
			String congrats = context.getString(R.string.expertise_congratulations,mFirstName);
			tvExpLevelUpLine1.setText(congrats);
			// The format's first argument is the color int as decimal text, e.g. 0xFFFF0000
			// becomes "-65536", and the result is parsed as HTML.
			String levelUpMessage = String.format(context.getString(R.string.expertise_level_up),Integer.toString(expColor),mCurrentLevelName);
			tvExpLevelUpLine2.setText(Html.fromHtml(levelUpMessage));
			
			// Keeps the shield animation to a single scheduling per helper instance.
			if (!mAnimatedLevelUp) {
				// Set up the shield animation
				ViewTreeObserver vto = vExpertise.getViewTreeObserver();
				vto.addOnPreDrawListener(new LevelUpPredrawListener());
				mAnimatedLevelUp = true;
			}
			
		} else if (mCurrentLevel == 10) {
			
			// Level 10 counts as the top level: the total review count is shown instead of the
			// reviews still needed.
			llExpTopLevel.setVisibility(View.VISIBLE);
			llExpProgress.setVisibility(View.GONE);
			
			// Set the shield image and level
			int expShieldId = GogoUIUtils.getExpertiseShieldResourceId(mCurrentLevel);
			ivExpTopLevel.setImageResource(expShieldId);
			tvExpTopLevelIndex.setText(String.valueOf(mCurrentLevel));

			// Show the experience level name
			tvExpTopLevelName.setTextColor(expColor);
			tvExpTopLevelName.setText(mCurrentLevelName);

			// Set up the string with total reviews
			String totalReviewString = String.format(res.getQuantityText(R.plurals.reviews_search, mTotalReviews).toString(),mTotalReviews);
			// getQuantityText picks the plural form for mTotalReviews and String.format inserts
			// the number, e.g. 1 gives the singular form and 12 the plural.
			String totalReviews = context.getString(R.string.parenthesis,totalReviewString);
			tvExpTopLevelReviewCount.setText(totalReviews);

			// Message congratulating being a rockstar
			String rockstar = context.getString(R.string.expertise_youre_a_rockstar,mFirstName);
			tvExpTopLevelLine2.setText(rockstar);

			// Hide the dummy text used for layout spacing
			tvExpTopLevelDummy.setVisibility(View.GONE);

		} else {
			
			llExpTopLevel.setVisibility(View.GONE);
			llExpProgress.setVisibility(View.VISIBLE);
			
			// Set the current level image
			int expShieldId = GogoUIUtils.getExpertiseShieldResourceId(mCurrentLevel);
			ivExpCurrentLevel.setImageResource(expShieldId);
			tvExpCurrentLevelIndex.setText(String.valueOf(mCurrentLevel));
			tvExpCurrentLevelName.setText(mCurrentLevelName);
			tvExpCurrentLevelName.setTextColor(expColor);
			
			// Same plural handling, applied to the number of reviews still needed to reach the
			// next level.
			String reviewString = String.format(res.getQuantityText(R.plurals.reviews_search, mReviewsToGo).toString(),mReviewsToGo);
			String progressMessage = context.getString(R.string.expertise_reviews_to_level_up,reviewString);
			tvExpProgressMessage.setText(progressMessage);
			tvExpProgressMessage.setTextColor(nextLevelColor);
			
			int gradientId = GogoUIUtils.getExpertiseSplashGradient(mCurrentLevel);
			vGradient.setBackgroundResource(gradientId);
			ViewTreeObserver vto = vGradient.getViewTreeObserver();
			// The gradient width depends on the grey bar's measured width, which is only known
			// after layout, hence the pre-draw listener.
			vto.addOnPreDrawListener(new GradientPreDrawListener());

			// Set the next level image
			int nextShieldId = GogoUIUtils.getExpertiseShieldResourceId(nextLevelIndex);
			ivExpNextLevel.setImageResource(nextShieldId);
			tvExpNextLevelName.setText(mNextLevelName);
			tvExpNextLevelName.setTextColor(nextLevelColor);

			
		}
		
		return vExpertise;
	}
	
	/**
	 * Resizes the gradient to the progress fraction of the grey bar's width on the first draw
	 * after layout.
	 */
	class GradientPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

		@Override
		public boolean onPreDraw() {
			
			// Removing itself first makes this run once; returning false cancels this draw so the
			// resized gradient appears after the requested layout.
			vGradient.getViewTreeObserver().removeOnPreDrawListener(this);
			
			// If this is a new user, then we want to move the progress so they can see it
			if (mCurrentLevel == 1 && mProgressPercent == 0)
				mProgressPercent = 50;
			
			int maxSize = vGreyBar.getWidth();
			// Multiplying before dividing keeps integer precision: a 400 px bar at 62% gives 400 *
			// 62 / 100 = 248 px, and 150% is capped to the full 400 px.
			maxSize = maxSize * (mProgressPercent <= 100 ? mProgressPercent : 100) / 100;
			
			vGradient.getLayoutParams().width = maxSize;
			vGradient.requestLayout();

			return false;
		}
		
	}
	
	/**
	 * Sets up the shield's starting pose from measured positions, then starts the first animation
	 * stage.
	 */
	class LevelUpPredrawListener implements ViewTreeObserver.OnPreDrawListener {
		@Override
		public boolean onPreDraw() {
			vExpertise.getViewTreeObserver().removeOnPreDrawListener(this);
			
			// Calculate the horizontal travel required to center the shield
			int containerWidth = vExpertise.getWidth();
			int shieldWidth = flExpLevelUpShieldWrapper.getWidth();
			int shieldLeft = (int)flExpLevelUpShieldWrapper.getX();
			
			// Offsets the shield so its center meets the container's center, e.g. container 1000
			// wide, shield 200 wide at x 100: 500 - 100 - 100 = 300.
			int horizontalTravel = (containerWidth / 2) - shieldLeft - (shieldWidth / 2);

			// Calculate the vertical travel required to center the shield
			int containerHeight = vExpertise.getHeight();
			int shieldHeight = flExpLevelUpShieldWrapper.getHeight();
			int shieldTop = (int)flExpLevelUpShieldWrapper.getY();
			
			int verticalTravel = (containerHeight / 2) - shieldTop - (shieldHeight / 2);
			
			// Set the initial position
			flExpLevelUpShieldWrapper.setTranslationX(horizontalTravel);
			flExpLevelUpShieldWrapper.setTranslationY(verticalTravel);

			// Set the initial scale
			flExpLevelUpShieldWrapper.setScaleX(1.5f);
			// The shield starts centered at 1.5x so the second stage can animate it back to its
			// layout position at scale 1.
			flExpLevelUpShieldWrapper.setScaleY(1.5f);

			// Set the initial alphas
			tvExpTravelUnit.setAlpha(0f);
			// The text stays invisible until the spin ends, when rotateAnimatorListener fades it
			// in.
			tvExpLevelUpLine1.setAlpha(0f);
			tvExpLevelUpLine2.setAlpha(0f);

			ViewPropertyAnimator vpaRotate = flExpLevelUpShieldWrapper.animate();
			// 720 degrees is two full turns around the vertical axis over 1000 ms.
			vpaRotate.rotationY(720f);
			vpaRotate.setDuration(1000);
			vpaRotate.setListener(rotateAnimatorListener);
			vpaRotate.start();

			// Cancelling this draw means the first visible frame already shows the shield centered
			// and enlarged.
			return false;
		}
	}
	
	/**
	 * Second stage: once the spin ends, it fades in the text and returns the shield to its
	 * laid-out place and size.
	 */
	Animator.AnimatorListener rotateAnimatorListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animator) {
			
			animator.removeListener(this);

			// The three text views fade in through AnimationHelper with rising first arguments, so
			// they appear one after another.
			AnimationHelper.fadeInView(tvExpTravelUnit, 300, 700, null);
			AnimationHelper.fadeInView(tvExpLevelUpLine1, 400, 700, null);
			AnimationHelper.fadeInView(tvExpLevelUpLine2, 500, 700, null);
			
			ObjectAnimator sizeX = ObjectAnimator.ofFloat(flExpLevelUpShieldWrapper, "scaleX", 1f);
			// Tension 5 makes the scale pass beyond its target of 1, dipping below it, before
			// settling.
			sizeX.setInterpolator(new OvershootInterpolator(5f));
			
			ObjectAnimator sizeY = ObjectAnimator.ofFloat(flExpLevelUpShieldWrapper, "scaleY", 1f);
			sizeY.setInterpolator(new OvershootInterpolator(5f));
			
			ObjectAnimator moveX = ObjectAnimator.ofFloat(flExpLevelUpShieldWrapper, "translationX", 0f);
			moveX.setInterpolator(new DecelerateInterpolator(1.5f));
			
			ObjectAnimator moveY = ObjectAnimator.ofFloat(flExpLevelUpShieldWrapper, "translationY", 0f);
			moveY.setInterpolator(new DecelerateInterpolator(1.5f));
			
			// Scale and translation run together for 800 ms, so the shield shrinks while it moves
			// back to its laid-out position.
			AnimatorSet swoopingMove = new AnimatorSet();
			swoopingMove.playTogether(sizeX,sizeY,moveX,moveY);
			swoopingMove.setDuration(800);
			swoopingMove.start();
		}
	};

}
