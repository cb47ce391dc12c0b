/*
 * Shows a full-screen celebration of last month's top three leaderboard entries for one region or
 * for the global board, then animates them in. newIntent puts the region, the user's rank and
 * score, and a JSON leaderboard into extras under the same keys that onCreate reads back from the
 * arguments. onCreate parses the JSON into mWinners and marks this region's celebration as seen
 * for the month. onCreateView fills in texts, photos and the background and starts most views at
 * zero alpha. A one-shot pre-draw listener then calls performAnimations once layout is done. Ranks
 * 1 to 3 get a winner message with a share layout, and everyone else gets a general message plus
 * their own rank row; either button sends a poke and shows a custom toast.
 */
package com.zalreza.gogodroid.leaderboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.GsonManager;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.gogodroid.writereview.ReviewHelper;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.GogoImageUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.TranslucentFragmentActivity;
import com.zalreza.utilities.ui.RoundedImageView;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class LeaderboardCelebrationFragment extends GogoFragment{

    /**
     * Region id that marks the worldwide board. It is compared against mRegionId to pick the
     * global message variants instead of ones that name mRegionName.
     */
    public static final String GLOBAL_LEADERBOARD = "global";

    /**
     * Durations are in milliseconds. FADE_IN_DURATION is used for each podium name, and
     * FAST_FADE_IN_DURATION for each text and button in the staggered fade-in after the podium.
     */
    static final int FADE_IN_DURATION = 500;
    static final int FAST_FADE_IN_DURATION = 200;

    /**
     * These keys are shared by newIntent and onCreate, so renaming one side alone makes onCreate
     * read null or 0.
     */
    private static final String REGION_NAME = "regionName";
    private static final String REGION_ID = "regionId";
    private static final String RANK = "rank";
    private static final String SCORE = "score";
    private static final String LEADERBOARD_INFO = "leaderboardInfo";

    View mRootView;
    /**
     * Copied from the application in onCreate and replaced by a blurred bundled cover when
     * mCityguideImage is set. If it is null, the background is plain black.
     */
    private Bitmap mBlurredBitmap = null;
    private boolean mCityguideImage = false;

    /**
     * Parsed from the leaderboard JSON. onCreateView reads indexes 0 to 2, so the list must hold
     * at least three entries.
     */
    private List<LeaderboardItem> mWinners;
    private String mRegionName;
    String mRegionId;
    private int mRank;
    private String mScore;

    TextView mCongratsText;
    View mCongratsBtn;
    View mReviewLayout;
    private View mPodium;
    /**
     * Set only in the non-winner branch of onCreateView; performAnimations skips its fade-in step
     * when this is null.
     */
    View mMyUserLayout;
    PlaceView mFirstPlace;
    PlaceView mSecondPlace;
    PlaceView mThirdPlace;


    /**
     * rank chooses the variant: 1 to 3 shows the winner layout, and any other value, including 0
     * or a negative, shows the message for everyone else. leaderboardInfo must be JSON holding a
     * leaderboard array of at least three items.
     */
    public static Intent newIntent(Context context, String regionName, String regionId, int rank, String score,
                                String leaderboardInfo) {
        Intent intent = new TranslucentFragmentActivity.IntentBuilder(context, LeaderboardCelebrationFragment.class)
                .create();
        intent.putExtra(REGION_NAME, regionName);
        intent.putExtra(REGION_ID, regionId);
        intent.putExtra(RANK, rank);
        intent.putExtra(SCORE, score);
        intent.putExtra(LEADERBOARD_INFO, leaderboardInfo);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mRegionName = args.getString(REGION_NAME);
        mRegionId = args.getString(REGION_ID);
        mRank = args.getInt(RANK);
        mScore = args.getString(SCORE);
        String leaderboardInfo = args.getString(LEADERBOARD_INFO);

        // The JSON must contain a leaderboard array, because onCreateView indexes mWinners without
        // a null check.
        Gson gson = GsonManager.getGson();
        LeaderboardItems items = gson.fromJson(leaderboardInfo, LeaderboardItems.class);
        mWinners = items.leaderboard;

        // The blurred backdrop and its flag come from application fields, not from the intent.
        GogoDroidApplication app = GogoDroidApplication.getApp();
        mBlurredBitmap = app.mBlurredBitmap;
        mCityguideImage = app.mCityguideImage;

        // Storing the current year-month here makes shouldCheckCelebration return false for this
        // region for the rest of the month, as soon as the screen is created.
        LeaderboardHelper.setCelebrationChecked(mRegionId);
    }

    @Nullable
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.leaderboard_celebration, container, false);
        final Activity activity = getActivity();
        Resources res = getResources();

        // Closing finishes the host activity rather than removing the fragment alone.
        View closeBtn = mRootView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                activity.finish();
            }
        });

        View viewAllCities = mRootView.findViewById(R.id.show_all);
        viewAllCities.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the podium in layout, so it has a measured height when
        // the pre-draw listener sets its pivot.
        mPodium = mRootView.findViewById(R.id.podium);
        mPodium.setVisibility(View.INVISIBLE);

        View congratsOthers = mRootView.findViewById(R.id.congrats_others_layout);
        View fbShareLayout = mRootView.findViewById(R.id.fb_share_layout);

        mCongratsText = (TextView) mRootView.findViewById(R.id.congrats_message);
        mCongratsText.setAlpha(0f);
        // Month names use the app's saved locale. add(MONTH, -1) on a January date rolls back to
        // December of the previous year, so lastMonth names the month being celebrated and
        // thisMonth the one now under way.
        Locale localeApp = LanguageManager.getSavedLocale();
        GregorianCalendar now = new GregorianCalendar();
        GogoDateUtils.normalizeDate(now);
        String thisMonth = now.getDisplayName(Calendar.MONTH, Calendar.LONG, localeApp);
        now.add(Calendar.MONTH, -1);
        String lastMonth = now.getDisplayName(Calendar.MONTH, Calendar.LONG, localeApp);

        UserItem user = ProfileManager.getUserItem();
        String userName = user.getFullName();
        String congratsString = null;

        // Only ranks 1, 2 and 3 count as winners. For rank 2, rankString is "2" followed by
        // whatever suffix StringUtils returns for 2.
        if(mRank > 0 && mRank < 4) {
            // This is the winner Congrats message
            congratsOthers.setVisibility(View.GONE);
            fbShareLayout.setVisibility(View.VISIBLE);

            String rankString = mRank +
                    StringUtils.getSuffixForRank(activity, mRank);
            // The winner message uses only the first name, while the non-winner row below shows
            // the full name.
            String displayName = StringUtils.getFirstName(userName);
            if (GLOBAL_LEADERBOARD.equals(mRegionId)) {
                congratsString = getString(R.string.leaderboard_congrats_you_global,
                    displayName, rankString, lastMonth);
            } else {
                congratsString = getString(R.string.leaderboard_congrats_you,
                    displayName, rankString, mRegionName, lastMonth);
            }
            mCongratsText.setText(congratsString);

            // Each layout has its own button, but both share mPokeListener. mCongratsBtn always
            // refers to the visible one, so performAnimations fades in the right view.
            mCongratsBtn = mRootView.findViewById(R.id.fb_congrats_button);
            mCongratsBtn.setOnClickListener(mPokeListener);
            mCongratsBtn.setAlpha(0f);

        } else {
            // We have a message for everyone else
            fbShareLayout.setVisibility(View.GONE);
            congratsOthers.setVisibility(View.VISIBLE);

            mCongratsText.setText(getString(R.string.leaderboard_congrats_others, lastMonth,
                GLOBAL_LEADERBOARD.equals(mRegionId) ? getString(R.string.zalreza_worldwide) : mRegionName));

            mCongratsBtn = mRootView.findViewById(R.id.congrats_button);
            mCongratsBtn.setOnClickListener(mPokeListener);
            mCongratsBtn.setAlpha(0f);

            // The user's own rank, score and photo stay at alpha 0 until performAnimations fades
            // this row in after the button. The score string is shown exactly as passed.
            mMyUserLayout = mRootView.findViewById(R.id.my_user_layout);
            mMyUserLayout.setAlpha(0f);
            TextView rank = (TextView) mRootView.findViewById(R.id.rank_text);
            TextView tvUserMe = (TextView) mRootView.findViewById(R.id.user_name);
            RoundedImageView userPhoto = (RoundedImageView) mRootView.findViewById(R.id.user_photo);
            TextView points = (TextView) mRootView.findViewById(R.id.my_points);
            rank.setText(String.valueOf(mRank));
            points.setText(mScore);
            tvUserMe.setText(userName);

            String photo = user.getPictureLarge();
            Glide.with(this)
                .load(photo)
                .crossFade()
                .into(userPhoto);
        }

        // Invites the user to compete in the current month, named by thisMonth from above.
        TextView letsGo = (TextView) mRootView.findViewById(R.id.next_month);
        letsGo.setText(getString(R.string.next_month_go, thisMonth));

        View reviewBtn = mRootView.findViewById(R.id.review_button);
        reviewBtn.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             // Starts a review from this fragment, tagged with the
                                             // same screen label used for analytics.
                                             ReviewHelper.startReview(
                                               LeaderboardCelebrationFragment.this,
                                               "leaderboard winners modal");
                                         }
                                     });

        mReviewLayout = mRootView.findViewById(R.id.review_layout);
        mReviewLayout.setAlpha(0f);

        // Entries 0, 1 and 2 are shown as first, second and third place in list order;
        // leaderboardRank is not consulted.
        LeaderboardItem winner1 = mWinners.get(0);
        LeaderboardItem winner2 = mWinners.get(1);
        LeaderboardItem winner3 = mWinners.get(2);

        TextView tvUser1 = (TextView) mRootView.findViewById(R.id.user_name1);
        TextView tvUser2 = (TextView) mRootView.findViewById(R.id.user_name2);
        TextView tvUser3 = (TextView) mRootView.findViewById(R.id.user_name3);
        tvUser1.setText(winner1.displayName);
        tvUser2.setText(winner2.displayName);
        tvUser3.setText(winner3.displayName);

        TextView points1 = (TextView) mRootView.findViewById(R.id.points1);
        TextView points2 = (TextView) mRootView.findViewById(R.id.points2);
        TextView points3 = (TextView) mRootView.findViewById(R.id.points3);
        // relevanceScore is a String, so setText shows it verbatim instead of treating it as a
        // resource id.
        points1.setText(winner1.relevanceScore);
        points2.setText(winner2.relevanceScore);
        points3.setText(winner3.relevanceScore);

        // Each PlaceView hides its three views when constructed, so they stay invisible until
        // performAnimations reaches them.
        mFirstPlace = new PlaceView(
            mRootView.findViewById(R.id.user_1_layout),
            mRootView.findViewById(R.id.photo_1_layout),
            mRootView.findViewById(R.id.gold_rank));
        mSecondPlace = new PlaceView(
            mRootView.findViewById(R.id.user_2_layout),
            mRootView.findViewById(R.id.photo_2_layout),
            mRootView.findViewById(R.id.silver_rank));
        mThirdPlace = new PlaceView(
            mRootView.findViewById(R.id.user_3_layout),
            mRootView.findViewById(R.id.photo_3_layout),
            mRootView.findViewById(R.id.bronze_rank));

        RoundedImageView userPhoto1 = (RoundedImageView) mRootView.findViewById(R.id.user_photo1);
        RoundedImageView userPhoto2 = (RoundedImageView) mRootView.findViewById(R.id.user_photo2);
        RoundedImageView userPhoto3 = (RoundedImageView) mRootView.findViewById(R.id.user_photo3);

        Glide.with(this)
          .load(winner1.pictureLarge)
          .crossFade()
          .into(userPhoto1);
        Glide.with(this)
          .load(winner2.pictureLarge)
          .crossFade()
          .into(userPhoto2);
        Glide.with(this)
          .load(winner3.pictureLarge)
          .crossFade()
          .into(userPhoto3);

        // Do some blurring
        ImageView ivBackground = (ImageView) mRootView.findViewById(R.id.background_image);
        // When the flag is set, the bundled cover is decoded and blurred, and the result overrides
        // any bitmap taken from the application.
        if (mCityguideImage) {
            Bitmap bmTemp = BitmapFactory.decodeResource(res, R.drawable.welcome_cover);
            mBlurredBitmap = GogoImageUtils.fastBlur(activity, bmTemp);
        }
        if (mBlurredBitmap != null) {
            ivBackground.setImageBitmap(mBlurredBitmap);
        }
        else {
            // Without a bitmap, a solid colour resource is used as the background.
            ivBackground.setBackgroundResource(R.color.default_black);
        }


        // Animations start on the first pre-draw so view sizes are known; starting them directly
        // here would see a podium height of 0.
        mRootView.getViewTreeObserver().addOnPreDrawListener(mLoadListener);

        return mRootView;
    }

	/**
	 * Reports the screen together with the region id and name and the current user id.
	 */
	@Override
	protected void onNewScreenView() {
		GogoDroidApplication app = GogoDroidApplication.getApp();
        MixPanelHelper.sendScreenView("Leaderboard winners modal", null, false, mRegionId, mRegionName, app.getUserId_2());		
	}

    /**
     * A field initializer, so it exists before onCreateView attaches it to either button. It sends
     * one poke for mRegionId with the current user id and shows the toast. It then disables the
     * tapped button so repeated taps send nothing more.
     */
    private View.OnClickListener mPokeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AQuery aq = new AQuery(getActivity());
            MixPanelHelper.sendMixpanelAction("Leaderboard winners modal", "poke");

            GogoDroidApplication app = GogoDroidApplication.getApp();
            ZalrezaAPI.getInstance().sendPoke(aq, 1, true, 4, app.getUserId_2(), mRegionId);
            showPokeToast();

            view.setEnabled(false);
        }
    };

    /**
     * Runs once, from the pre-draw listener. After the 750 ms podium growth, each step is delayed
     * from that moment: third place at 0 ms, second at 200, first at 400, congrats text at 1200
     * and the button at 1400. The own-user row follows at 1600 when present, and the review layout
     * at 1800, or at 1600 for a winner.
     */
    void performAnimations() {
        // Grow the podium up from its base
        mPodium.setPivotY(mPodium.getHeight());
        mPodium.setScaleY(0.1f);
        mPodium.setVisibility(View.VISIBLE);
        mPodium.animate().scaleY(1.0f).setDuration(750).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                int startDelay = 0;
                mThirdPlace.animate(startDelay);
                startDelay += 200;
                mSecondPlace.animate(startDelay);
                startDelay += 200;
                mFirstPlace.animate(startDelay);
                // The extra 800 ms leaves room for first place: its photo spin ends at 400 + 600 =
                // 1000 ms and its badge fade at 1200, which is when the text starts.
                startDelay += 800;
                AnimationHelper.fadeInView(mCongratsText, startDelay, FAST_FADE_IN_DURATION, null);
                startDelay += FAST_FADE_IN_DURATION;
                AnimationHelper.fadeInView(mCongratsBtn, startDelay, FAST_FADE_IN_DURATION, null);
                if (mMyUserLayout != null) {
                    startDelay += FAST_FADE_IN_DURATION;
                    AnimationHelper.fadeInView(mMyUserLayout, startDelay, FAST_FADE_IN_DURATION, null);
                }
                startDelay += FAST_FADE_IN_DURATION;
                AnimationHelper.fadeInView(mReviewLayout, startDelay, FAST_FADE_IN_DURATION, null);
            }
        }).start();
    }

    private ViewTreeObserver.OnPreDrawListener mLoadListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Removing the listener first stops the animations from restarting on every later
            // frame; returning true lets this frame draw.
            mRootView.getViewTreeObserver().removeOnPreDrawListener(this);
            performAnimations();
            return true;
        }
    };

    /**
     * Builds a short, full-width toast at the bottom with a cheer image and a message naming last
     * month. Last month is computed the same way as in onCreateView.
     */
    void showPokeToast() {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.poke_toast, (ViewGroup) activity.findViewById(R.id.toast_root));

        // Set up image
        ImageView toastImage = (ImageView) layout.findViewById(R.id.toaster_emoji);
        toastImage.setImageResource(R.drawable.emoji_cheer_toaster);

        // Get last month
        GregorianCalendar now = new GregorianCalendar();
        GogoDateUtils.normalizeDate(now);
        now.add(Calendar.MONTH, -1);
        Locale localeApp = LanguageManager.getSavedLocale();
        String lastMonth = now.getDisplayName(Calendar.MONTH, Calendar.LONG, localeApp);

        TextView tvToaster = (TextView) layout.findViewById(R.id.toaster_text);
        tvToaster.setText(activity.getString(R.string.congrats_toaster, lastMonth));

        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Groups one podium slot's name row, photo and place badge so they animate together.
     */
    private static class PlaceView {
        /**
         * Milliseconds for the photo's spin, fade and growth.
         */
        private static final int SPIN_DURATION = 600;

        View userLayout;
        View photoLayout;
        View placeLayout;

        public PlaceView(View name, View photo, View place) {
            userLayout = name;
            photoLayout = photo;
            placeLayout = place;

            // Start hidden until animated in
            userLayout.setAlpha(0f);

            photoLayout.setAlpha(0f);
            photoLayout.setScaleX(0.4f);
            photoLayout.setScaleY(0.4f);

            placeLayout.setAlpha(0f);
        }

        /**
         * Fades in the name over FADE_IN_DURATION. After the same delay, it spins the photo around
         * Y while growing it from 0.4 to 1 and fading it in over SPIN_DURATION. The badge fades in
         * over 200 ms only when that ends, so each slot finishes at delay + 800 ms.
         */
        public void animate(int delay) {
            AnimationHelper.fadeInView(userLayout, delay, FADE_IN_DURATION, null);

            ViewPropertyAnimator imageAnimator = photoLayout.animate();
            imageAnimator.alpha(1f);
            // rotationY targets the absolute angle 360, so from the default 0 this is one full
            // turn.
            imageAnimator.rotationY(360);
            imageAnimator.scaleX(1f);
            imageAnimator.scaleY(1f);
            imageAnimator.setStartDelay(delay);
            imageAnimator.setDuration(SPIN_DURATION);
            imageAnimator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    AnimationHelper.fadeInView(placeLayout, 0, 200, null);
                }
            });
            imageAnimator.start();
        }
    }
}
