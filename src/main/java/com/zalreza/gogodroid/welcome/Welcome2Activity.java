/*
 * Shows a paged welcome carousel that advances on its own and cross-fades a background image for
 * each page, unless the user already has a valid token or has skipped the screen, in which case it
 * routes straight on. onCreate either routes away at once or builds the pager, its indicator and
 * the button. The page-change listener cancels and reposts the nextImage runnable on mHandler, and
 * onResume and onPause start and stop that timer. zalreza() picks the destination: a web view for
 * a "web_url" extra, the menu, or the first-time flow. skipLogin() is the button path.
 */
package com.zalreza.gogodroid.welcome;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.permissions.LocationPermissionFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.GogoImageUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.animation.CrossFade;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.WebViewActivity;
import com.zalreza.utilities.ui.DecoratedPagerAdapter;
import com.zalreza.utilities.ui.GogoViewPager;
import com.zalreza.utilities.ui.ScreenSizeHelper;
import com.viewpagerindicator.CirclePageIndicator;

public class Welcome2Activity extends GogoActivity {
    public static final String ACTION_LAUNCH_BRANCH_WELCOME = "branch.LAUNCH_WELCOME";
    /**
     * Milliseconds, because it is passed to Handler.postDelayed, so the carousel advances after
     * ten seconds without input.
     */
    static final int WELCOME_DELAY = 10000;
    /**
     * The selected page position indexes this array directly, so pager positions must stay below
     * its length of three.
     */
    static final int[] IMAGES = { R.drawable.ftue_discover_image,
            R.drawable.ftue_personalized_image, R.drawable.ftue_share_image };
    private static final int CROSS_FADE_DURATION = 800;
    boolean mWebViewRedirect;
    CrossFade bgCrossFader;
    ImageView backgroundView;
    ImageView oldBackgroundView;
    int mHeight;
    int mWidth;
    /**
     * The larger screen side is used as both target width and height when decoding, so a 1080x1920
     * screen asks for 1920x1920 and the image covers either orientation.
     */
    int mMaxDim;
    Handler mHandler;
    private Button getStartedBtn;
    GogoViewPager mViewPager;
    private CirclePageIndicator mPageIndicator;
    Runnable nextImage = new Runnable() {

        @Override
        public void run() {
            mViewPager.selectNextItem();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Screen size is read before super.onCreate so mMaxDim is ready before any page decodes a
        // background.
        DisplayHelper.forcePortraitForPhone(this);
        ScreenSizeHelper h = ScreenSizeHelper.getScreenSizeHelper(this);
        mWidth = h.getScreenWidth();
        mHeight = h.getScreenHeight();
        mMaxDim = Math.max(mWidth, mHeight);
        super.onCreate(savedInstanceState);

        // A pending URL makes the skip_welcome_screen preference be ignored, so the user sees this
        // screen and the account-required toast instead of being routed past it.
        mWebViewRedirect = getIntent().hasExtra("web_url");

        // A valid token routes away even when a URL is pending. With no token, the skip preference
        // set and no URL, this branch is also taken.
        if (ZalrezaAPI.getInstance().isTokenOk()
                || (mApp.getBooleanPreference("skip_welcome_screen") && !mWebViewRedirect)) {
            zalreza();
            // zalreza() returns without finishing in its first-time-flow branch, so this call
            // still closes the activity in that case.
            finish();
        } else {

            if (mWebViewRedirect) {
                Resources res = getResources();
                String in = res.getString(R.string.account_required);

                Toast t = Toast.makeText(this, in, Toast.LENGTH_LONG);
                t.show();
            }

            setContentView(R.layout.welcome_2);
            backgroundView = (ImageView) findViewById(R.id.background_image);
            oldBackgroundView = (ImageView) findViewById(R.id.old_background_image);
            bgCrossFader = new CrossFade(CROSS_FADE_DURATION, false);
            getStartedBtn = (Button) findViewById(R.id.welcome_letsgo);
            mHandler = new Handler();
            mViewPager = (GogoViewPager) findViewById(R.id.welcome_text_viewpager);
            mPageIndicator = (CirclePageIndicator) findViewById(R.id.welcome_page_indicator);
            DecoratedPagerAdapter decoratedPagerAdapter = new DecoratedPagerAdapter(mViewPager,
                    new WelcomeAdapter(this));
            mViewPager.setAdapter(decoratedPagerAdapter);
            mViewPager.setCurrentItem(0);
            // Keeps two pages on each side alive, so with three pages none is torn down while
            // swiping.
            mViewPager.setOffscreenPageLimit(2);
            mPageIndicator.setViewPager(mViewPager);
            mPageIndicator.setCurrentItem(0);
            mPageIndicator.setSnap(true);
            mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Cancels the pending advance so that a manual swipe restarts the full
                    // WELCOME_DELAY wait instead of jumping early.
                    mHandler.removeCallbacks(nextImage);

                    // Decodes a downsampled bitmap for the new page, bounded by mMaxDim on both
                    // sides.
                    Bitmap newBitmap = GogoImageUtils.decodeSampledBitmapFromResource(getResources(),
                            IMAGES[position], mMaxDim, mMaxDim);
                    // Fades from the previous background to the new one over CROSS_FADE_DURATION,
                    // 800 ms.
                    bgCrossFader.crossFadeImage(backgroundView, oldBackgroundView, newBitmap, true);
                    // Tells the decorating adapter which page is now showing.
                    decoratedPagerAdapter.pageChanged(position);
                    mHandler.postDelayed(nextImage, WELCOME_DELAY);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            getStartedBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    skipLogin();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ZalrezaAPI.getInstance().isTokenOk()) {
            zalreza();
        }
        sendMixpanelScreenView();
        // Starts the carousel timer. onPause removes the same runnable, so no advance fires while
        // the screen is hidden.
        mHandler.postDelayed(nextImage, WELCOME_DELAY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so zalreza() reads the newest "web_url" extra rather than the
        // launch one.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(nextImage);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the app-wide in-use flag when this screen is destroyed.
        GogoDroidApplication.getApp().mAppInUse = false;
        super.onDestroy();
    }

    void zalreza() {
        Intent go;
        // A "web_url" extra takes precedence over both the preference and the token check.
        if (getIntent().hasExtra("web_url")) {
            go = WebViewActivity.getWebViewIntentWithUrl(getIntent().getStringExtra("web_url"),
                    this);
        } else {
            if (GogoDroidApplication.getApp().getBooleanPreference("skip_jointribes_screen")
                    || ZalrezaAPI.getInstance().isTokenOk()) {
                go = new Intent(this, ZalrezaMenuActivity.class);
            } else {
                // Join tribes screen not skipped yet and no valid token: start the first time user experience
                AccountHelper.launchFirstTimeUserExperience(
                        this, 1, false);
                return;
            }
        }

        startActivity(go);
        finish();
        // Zero animations make the hand-off to the next screen instant.
        overridePendingTransition(0, 0);

    }

    void skipLogin() {
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        // Records origin 1 on the application before leaving the welcome screen.
        app.mFTUEOrigin = 1;
        Intent go;
        // Shows the location permission screen first when it is needed, logging that onboarding
        // step. Otherwise the user goes straight to the menu.
        if (LocationPermissionFragment.shouldLaunch(this)) {
            go = LocationPermissionFragment.newIntent(this);
            startActivity(go);
            MixPanelHelper.sendMobileOnboarding("geo 1 permission pop");
        } else {
            go = new Intent(this, ZalrezaMenuActivity.class);
            startActivity(go);
        }
        // Both flags make the next launch skip this screen and send zalreza() to the menu instead
        // of the first-time flow.
        app.setBooleanPreference("skip_welcome_screen", true);
        app.setBooleanPreference("skip_jointribes_screen", true);
        NudgeHelper.resetNudgeOpens();
        finish();
        // Uses the platform fade animations for the exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Send Mixpanel event of screen view
     */
    private void sendMixpanelScreenView() {
        MixPanelHelper.sendScreenView("welcome", null, false, null, null, null);

    }

}
