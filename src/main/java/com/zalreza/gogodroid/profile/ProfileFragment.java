/*
 * Shows a user's profile: for the viewer's own profile it reads cached data from the application
 * object, and for another user it fetches the details over the network; renderUserData then fills
 * the header counts, trophy tile, tribes and the tap handlers that open related screens. Viewers
 * who are not signed in and open their own profile see a sign-in layout instead. On tablets in
 * landscape, related screens open in an embedded child-fragment pane tracked by
 * ProfileFragmentSelector; otherwise a scroll view hosts an inline postcard feed that FeedAdapter
 * loads in batches as the bottom is reached. Broadcast receivers registered in onAttach and
 * removed in onDetach trigger reloads, and the scroll offset decides the action-bar title.
 */
package com.zalreza.gogodroid.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.achievements.TabbedAchFragment;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.feed.FeedAdapter;
import com.zalreza.gogodroid.feed.FeedAdapterListener;
import com.zalreza.gogodroid.feed.FeedFragment;
import com.zalreza.gogodroid.friendslist.FriendsListFragment;
import com.zalreza.gogodroid.guides.GuidesFragment;
import com.zalreza.gogodroid.leaderboard.LeaderboardFragment;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.reviews.UserReviewsFragment;
import com.zalreza.gogodroid.tribes.SelectTribesActivity;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.gogodroid.writereview.ReviewHelper;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ViewHelper;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.animation.ExpandAnim;
import com.zalreza.utilities.animation.SlideInScrollAnimation;
import com.zalreza.utilities.app.GogoTabFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.network.NetworkConnectivity;
import com.zalreza.utilities.ui.ActionBarTitleHelper;
import com.zalreza.utilities.ui.CompatibilityHelper;
import com.zalreza.utilities.ui.CustomScrollView;
import com.zalreza.utilities.ui.GogoAdapterListener;
import com.zalreza.utilities.ui.TextViewPlus;
import com.weldedor.nanovisor.Nanovisor;
import com.weldedor.nanovisor.analytics.event.EventException;
import com.weldedor.nanovisor.analytics.event.ObjectLoadEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen fragment; as an UpdateTabListener it re-applies its action-bar styling whenever
 * its tab becomes current again through onUpdateTab.
 */
public class ProfileFragment extends GogoTabFragment implements ZalrezaMenuActivity.UpdateTabListener {
    private static final String TAG = "ProfileFragment";
    public static final String FRAGMENT_TAG = "USER";
    /**
     * Argument and intent-extra key for the profiled user's id; when it is absent the fragment
     * treats the profile as the viewer's own, both in onCreate and when deciding in onAttach
     * whether to listen for tribe updates.
     */
    private static final String USER_ID = "userId";

    private View inflatedView = null;
    private View emptyFeedView = null;
    private View feedErrorView = null;

    private View vNormalProfileView;
    private View vLoggedOutProfileView;
    private Button btnFacebookSignin;
    private Button btnGoogleSignin;
    private Button btnSignup;
    /**
     * Assigned only in the phone/portrait branch of onCreateView, so it stays null in tablet
     * landscape; scrollToTop, restoreActionBar and refreshPostcardFeed check it for that reason.
     */
    CustomScrollView mScrollView;
    private LinearLayout llMainContent;
    private LinearLayout llFeedLoaderWrapper;
    private ProgressBar pbLoader;
    private ImageView ivBackgroundPhoto;
    LinearLayout mFollowWrapper;
    private TextViewPlus tvFollow;

    private AQuery aq = null;
    
    /**
     * JSON for the profiled user: the application's cached userInfo for the viewer's own profile,
     * or the "result" object of the user-details call for anyone else. It is null until one of
     * those is available, and several readers pass it straight to JsonUtils.
     */
    JSONObject userData = null;
    private ImageView profileImageView;
    private FrameLayout mProBadge;
    private TextView userNameView;
    private TextView tvLocation;
    private TextView tvWhatIsPro;

    private TextView tvFollowingCount;
    private TextView tvFollowersCount;
    private TextView tvReviewsCount;
    private TextView tvPointsCount;
    private TextView tvPhotosCount;
    private TextView tvBadgesCount;
    private TextView tvFeelsCount;
    private TextView tvGuidesCount;
    LinearLayout mFollowingWrapper;
    LinearLayout mFollowersWrapper;
    LinearLayout mPhotosWrapper;
    LinearLayout mBadgesWrapper;
    LinearLayout mFeelsWrapper;
    LinearLayout mPointsWrapper;
    LinearLayout mGuidesWrapper;
    LinearLayout mReviewsWrapper;

    /**
     * Null for the viewer's own profile; otherwise the id taken from the arguments and used for
     * the details, follow-status and follow-toggle calls.
     */
    String userId = null;
    
    DisplayHelper displayMode = null;
    private TextView tvFeedHeader;
    
    FeedAdapter feedAdapter;
    LinearLayout llFeedHolder;

    /**
     * Set once the adapter reports the end of the data; while true, reaching the bottom of the
     * scroll view does not request another batch.
     */
    boolean bNoMoreFeedData = false;
    /**
     * Set by onAPIError and cleared by hideFeedError; while true, scrolling to the bottom does not
     * retry the load.
     */
    boolean bFeedError = false;
    /**
     * Becomes true on the first onDataReady or noMoreData; setupFeed checks it to decide whether
     * an existing adapter already has something to show.
     */
    boolean bGotOneBatch = false;
    /**
     * Set when the Photos tile is tapped before any batch has arrived, so that displayFeedItems or
     * showEmptyFeed scrolls down to the feed once content exists.
     */
    boolean bWaitingForFirstBatch = false;
    /**
     * Records whether the last row view added to the feed holder was complete; a false value makes
     * the next displayFeedItems rebuild that row.
     */
    private boolean bLastFeedViewFull = true;

    /**
     * Guards the header background so it is set once per feed load; refreshPostcardFeed clears it.
     */
    boolean bBackgroundPhotoSet = false;
    /**
     * The URL chosen for the header background, kept in a field so that onCreateView can apply it
     * again after the view is recreated under the retained instance.
     */
    String strFirstPostcardUrl = null;

    /**
     * Once true, the one-off "profile feed" screen view is not sent again and the scroll listener
     * stops checking the threshold.
     */
    boolean mScrolledToPhotos = false;

    /**
     * Tribes shown in the header; for the viewer's own profile parseTribes keeps only tribes the
     * user is a member of, for others it keeps all.
     */
    List<Tribe> tribeList = new ArrayList<>();

    /**
     * Created only for other users' profiles in the phone layout; the scroll listener forwards
     * scroll events to it when it is not null.
     */
    SlideInScrollAnimation mScrollAnimation = null;

    /**
     * Adapter callbacks post view updates through this handler instead of touching views directly,
     * and delayed scrolls use it too.
     */
    Handler mHandler = new Handler();

    private View selectTribe;
    private TextView tvTrophyPlace;
    private TextViewPlus tvTrophyPosition;
    private ImageView ivTrophyIcon;
    private View vTrophyWrapper;

    /**
     * Request code used to start the tribe selector; onActivityResult matches on it to read back
     * the chosen tribes.
     */
    public final static int TRIBES_ACTIVITY_RESULT = 1001;

    private ProfileFragmentSelector mFragmentSelector = new ProfileFragmentSelector();

    /**
     * True when no user id was supplied, meaning the profile belongs to the viewer.
     */
    boolean mIsMe = true;

    /**
     * Mirrors the button state set by showFollow and showFollowing; the follow listener uses it to
     * choose between confirming an unfollow and following.
     */
    boolean mFollowed = false;

    /**
     * True only for the viewer's own profile while not signed in; it hides the normal layout and
     * skips every data and feed load.
     */
    private boolean mUpsellMode = false;
    /**
     * Set when a screen view is requested before userData exists; the user-details callback sends
     * the deferred event and clears it.
     */
    boolean mMPWaitingForData = false;

    /**
     * Set when the empty-feed title was built without a user name; renderUserData fills the title
     * in once the name is known.
     */
    private boolean mWaitingForUserData = false;
    /**
     * Lets the trophy tile's expand animation run at most once for the fragment's lifetime.
     */
    private boolean bExpandTrophy = true;

    private Drawable mActionBarBackgroundDrawable = null;
    private ActionBarTitleHelper mActionBarHelper = null;

    private TextViewPlus tvFragmentTitle;
    private View fragmentToolbar;

    /**
     * Title shown once the viewer has scrolled past the feed header, built in renderUserData from
     * the possessive form of the first name.
     */
    private String mABTitle = "";
    /**
     * Last vertical scroll offset seen by the scroll listener; it is replayed into
     * handleActionBarFade when the tab is restored, so the title matches the scroll position.
     */
    int mOurLastT = 0;
    private ReloadUserInfoReceiver mReloadReceiver = null;
    private TribesUpdateReceiver mTribesUpdateReceiver = null;
    private PhotosLoadedReceiver mPhotoLoadedReceiver = null;
    private ReviewUpdateReceiver mReviewUpdateReceiver = null;

    /**
     * Timing event started when the view is created; loadBackgroundPhoto reports it and sets it to
     * null, so it is reported at most once.
     */
    private ObjectLoadEvent mLoadEvent = null;

    /**
     * Handles the follow button in three ways: an already-followed user gets a yes/no dialog
     * before unfollowing, a signed-in viewer follows at once, and a signed-out viewer is sent to a
     * sign-in prompt.
     */
    private Button.OnClickListener mFollowListener = new Button.OnClickListener(){
        @Override
        public void onClick(View v){

            if(mFollowed){
                String userName = JsonUtils.getJSONString(userData, "display_name");
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.unfollow_title)
                        .setMessage(getString(R.string.confirm_unfollow, userName))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                followUser(false);
                            }
                        })
                        .setNegativeButton(R.string.no, null).show();
            }
            else if(ProfileManager.isLoggedIn()) {
                followUser(true);
            }
            else{
                String strMessage = getString(R.string.upsell_message_follow);
                AccountHelper.logInUpsellWithMessage(getActivity(), strMessage);
            }
        }
    };

    /**
     * One-shot pre-draw hook added by restoreActionBar: it removes itself so it fires only on the
     * next draw, then re-applies the title for the last known scroll offset.
     */
    private ViewTreeObserver.OnPreDrawListener scrollPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw(){
            // Remove ourselves.
            mScrollView.getViewTreeObserver().removeOnPreDrawListener(this);
            handleActionBarFade(mOurLastT);
            return true;
        }
    };

    /**
     * Creates an empty argument bundle so that getArguments() is never null in onCreate or
     * onAttach; with no user id the fragment shows the viewer's own profile.
     */
    public static ProfileFragment newInstance() {
        Bundle args = new Bundle();
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds an intent that hosts this fragment in SimpleFragmentActivity with the Profile theme
     * and passes the user id under the same key that onCreate reads.
     */
    public static Intent newProfileIntent(Context context, String userId){
        Intent userIntent = new SimpleFragmentActivity.IntentBuilder(context, ProfileFragment.class)
                .setTheme(R.style.Profile)
                .create();
        userIntent.putExtra(USER_ID, userId);
        return userIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user id is read once here; a null value makes mIsMe true for the rest of the
        // fragment's life.
        userId = getArguments().getString(USER_ID);
        mIsMe = userId == null;
        
        // The instance survives configuration changes, so fields such as userData, feedAdapter,
        // the feed flags and strFirstPostcardUrl persist while the views are rebuilt by
        // onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recomputed on every view creation because the sign-in state may have changed since the
        // fragment was first created.
        mUpsellMode = getUpsellMode();

        inflatedView = inflater.inflate(R.layout.profile, container, false);
        vNormalProfileView = inflatedView.findViewById(R.id.profile_normal_layout);

        userNameView = (TextView) inflatedView.findViewById(R.id.profile_username);
        profileImageView = (ImageView) inflatedView.findViewById(R.id.profile_image);
        mProBadge = (FrameLayout) inflatedView.findViewById(R.id.pro_badge);
        tvLocation = (TextView) inflatedView.findViewById(R.id.profile_user_location);

        tvWhatIsPro = (TextView) inflatedView.findViewById(R.id.profile_what_is_pro);

        tvFollowingCount = (TextView) inflatedView.findViewById(R.id.profile_following_count);
        tvFollowersCount = (TextView) inflatedView.findViewById(R.id.profile_followers_count);
        tvReviewsCount = (TextView) inflatedView.findViewById(R.id.profile_reviews_count);
        tvPointsCount = (TextView) inflatedView.findViewById(R.id.profile_points_count);
        tvPhotosCount = (TextView) inflatedView.findViewById(R.id.profile_photos_count);
        tvBadgesCount = (TextView) inflatedView.findViewById(R.id.profile_badges_count);
        tvFeelsCount = (TextView) inflatedView.findViewById(R.id.profile_feels_count);
        tvGuidesCount = (TextView) inflatedView.findViewById(R.id.profile_guides_count);
        mPhotosWrapper = (LinearLayout) inflatedView.findViewById(R.id.profile_photos_wrapper);
        mReviewsWrapper = (LinearLayout) inflatedView.findViewById(R.id.profile_reviews_count_wrapper);
        mGuidesWrapper = (LinearLayout) inflatedView.findViewById(R.id.profile_guides_wrapper);

        mBadgesWrapper = (LinearLayout) inflatedView.findViewById(R.id.profile_badges_wrapper);
        mPointsWrapper = (LinearLayout) inflatedView.findViewById(R.id.profile_points_wrapper);
        mFeelsWrapper = (LinearLayout) inflatedView.findViewById(R.id.profile_feels_wrapper);
        mFollowersWrapper = (LinearLayout) inflatedView.findViewById(R.id.profile_followers_count_wrapper);
        mFollowingWrapper = (LinearLayout) inflatedView.findViewById(R.id.profile_following_count_wrapper);

        llMainContent = (LinearLayout) inflatedView.findViewById(R.id.profile_main_content);
        pbLoader = (ProgressBar) inflatedView.findViewById(R.id.profile_loader);
        ivBackgroundPhoto = (ImageView) inflatedView.findViewById(R.id.profile_background_photo);

        mFollowWrapper = (LinearLayout)inflatedView.findViewById(R.id.profile_follow_layout);

        tvFollow = (TextViewPlus)inflatedView.findViewById(R.id.profile_follow);
        selectTribe = inflatedView.findViewById(R.id.profile_tribe_wrapper);

        vTrophyWrapper = inflatedView.findViewById(R.id.profile_trophy_wrapper);
        tvTrophyPosition = (TextViewPlus) inflatedView.findViewById(R.id.profile_trophy_position);
        tvTrophyPlace = (TextView) inflatedView.findViewById(R.id.profile_trophy_place);
        ivTrophyIcon = (ImageView) inflatedView.findViewById(R.id.profile_trophy_icon);

        vLoggedOutProfileView = inflatedView.findViewById(R.id.profile_logged_out_layout);
        btnFacebookSignin = (Button)  inflatedView.findViewById(R.id.profile_facebook_signin);
        btnGoogleSignin =  (Button)  inflatedView.findViewById(R.id.profile_google_signin);
        btnSignup = (Button) inflatedView.findViewById(R.id.profile_signup);
        btnFacebookSignin.setOnClickListener(facebookSigninClickListener);
        btnGoogleSignin.setOnClickListener(googleSigninClickListener);
        btnSignup.setOnClickListener(signupClickListener);

        // Must run after mUpsellMode is set, because it picks which of the two layouts is visible.
        displayNormalOrUpsell();

        Activity activity = getActivity();
        displayMode = new DisplayHelper(activity);

        aq = new AQuery(activity);

        // The start time is taken at view creation, so the reported duration covers the time until
        // the first header photo is loaded.
        mLoadEvent = new ObjectLoadEvent()
                .setType(ObjectLoadEvent.LoadType.OBJECT)
                .setStartTime(new Date())
                .setTag("profile_load");

        // The current calendar year is formatted into the pro label text.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        TextViewPlus tvProText = (TextViewPlus) inflatedView.findViewById(R.id.pro_text);
        tvProText.setText(getString(R.string.pro_year, year));

        // The viewer's own data comes from the application's cache instead of a network call;
        // getAndParseUserInfo then renders it.
        if(mIsMe) {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            userData = app.userInfo;
        }

        ActionBar ab = getGogoActionBar();
        if (ab != null) {
            mActionBarBackgroundDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ab_white);
            // Mutating gives this drawable its own state, so the alpha changes made later do not
            // affect other drawables loaded from the same resource.
            mActionBarBackgroundDrawable.mutate();
            // The bar is only restyled when this fragment owns the visible title: either it is not
            // hosted by ZalrezaMenuActivity, or that activity's Me tab is showing.
            if (shouldUpdateTitle()) {
                ab.setBackgroundDrawable(mActionBarBackgroundDrawable);
                
                ab.setTitle("");
                ab.setSubtitle(null);
            }
        }

        // The helper starts with an empty title in the default black colour; setupActionBar and
        // handleActionBarFade set its text and alpha later.
        mActionBarHelper = new ActionBarTitleHelper("", ContextCompat.getColor(getContext(), R.color.default_black));
        setupActionBar();

        // Tablet-landscape layout: it has the child-fragment toolbar and shows the user name
        // inline, and none of the feed or scroll views are looked up, so those fields stay null.
        if(displayMode.isTabletLandscape()) {
            tvFragmentTitle = (TextViewPlus) inflatedView.findViewById(R.id.profile_fragment_title);
            fragmentToolbar = inflatedView.findViewById(R.id.profile_fragment_toolbar);

            if(!mIsMe) {
                mFollowWrapper.setVisibility(View.VISIBLE);
            }
            userNameView.setVisibility(View.VISIBLE);
        }
        else{
            tvFeedHeader = (TextView) inflatedView.findViewById(R.id.profile_feed_header);
            llFeedHolder = (LinearLayout)inflatedView.findViewById(R.id.profile_feed_holder);
            llFeedLoaderWrapper = (LinearLayout)inflatedView.findViewById(R.id.profile_feed_loader_wrapper);
            mScrollView = (CustomScrollView) inflatedView.findViewById(R.id.profile_scrollview);

            tvFeedHeader.setVisibility(View.VISIBLE);
            llFeedHolder.setVisibility(View.VISIBLE);
            // The empty-feed and error views are inflated once per view creation and added to the
            // feed holder only when needed.
            emptyFeedView = inflater.inflate(R.layout.empty_feed, container, false);
            feedErrorView = inflater.inflate(R.layout.feed_error, container, false);

            llFeedLoaderWrapper.setVisibility(View.GONE);
            userNameView.setVisibility(View.GONE);

            if(!mIsMe) {
                // For other users' profiles the follow button slides in as the page scrolls.
                // getTranslateY returns the distance from the button's top edge on screen to the
                // bottom of the display, so it starts fully off screen; for example, with a 1920
                // px display and the button top at 1700 px it returns 220.
                mScrollAnimation = new SlideInScrollAnimation(
                        mScrollView,
                        mFollowWrapper,
                        null,
                        mHandler,
                        new SlideInScrollAnimation.ViewReadyListener() {
                            @Override
                            public int getTranslateY() {
                                DisplayMetrics metrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                int screenHeight = metrics.heightPixels;
                                int[] screenLocation = new int[2];
                                mFollowWrapper.getLocationOnScreen(screenLocation);
                                int iTop = screenLocation[1];
                                return screenHeight - iTop;  //Slide it in from below the display (all the way!)
                            }
                        }
                );
                mScrollAnimation.setInitialAnimationDelay(0);
            }
            // The scroll listener drives the analytics threshold, the title swap, loading more
            // feed rows and the follow-button slide-in.
            mScrollView.setOnScrollChangedListener(mOnScrollChangedListener);
        }

        // Runs on every view creation; with a retained adapter it redisplays existing rows instead
        // of starting a new load.
        setupFeed();

        if(!mIsMe) {
            mFollowWrapper.setOnClickListener(mFollowListener);
        }

        // After the view is recreated, re-applies the header background chosen earlier, since
        // bBackgroundPhotoSet stays true and loadBackgroundPhoto would not run again.
        if(strFirstPostcardUrl != null) {
            aq.id(ivBackgroundPhoto).image(strFirstPostcardUrl, true, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
        }

        return inflatedView;
    }

    /**
     * Phone layouts with a signed-in profile get an opaque bar; tablet landscape and the sign-in
     * layout get a transparent bar with an empty, invisible title.
     */
    private void setupActionBar(){
        if(shouldUpdateTitle()) {
            if (!displayMode.isTabletLandscape() && !mUpsellMode) {
                mActionBarBackgroundDrawable.setAlpha(255);
                mActionBarHelper.setAlpha(this, 255);
            } else {
                mActionBarBackgroundDrawable.setAlpha(0);
                mABTitle = "";
                if (mActionBarHelper != null) {
                    mActionBarHelper.setTitleWithAlpha(this, "", 0);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh creation (no saved state) forces a reload; a restore reuses whatever userData
        // the retained instance already holds.
        getAndParseUserInfo((savedInstanceState == null));
    }
    
    @Override
    public void onAttach(Context context) {
        // Both profile-data broadcasts and the review update lead to reloadProfileInfo, and the
        // postcard broadcast can supply the header photo.
        mReloadReceiver = new ReloadUserInfoReceiver();
        context.registerReceiver(mReloadReceiver, new IntentFilter("com.zalreza.gogodroid.update_user"));

        mPhotoLoadedReceiver = new PhotosLoadedReceiver();
        context.registerReceiver(mPhotoLoadedReceiver, new IntentFilter("com.zalreza.gogodroid.postcard_data_ready"));

        mReviewUpdateReceiver = new ReviewUpdateReceiver();
        context.registerReceiver(mReviewUpdateReceiver, new IntentFilter("com.zalreza.gogodroid.update_review"));

        // Checks the argument directly because onAttach runs before onCreate sets mIsMe; only the
        // viewer's own profile listens for saved tribe selections.
        if(getArguments().getString(USER_ID) == null){
            IntentFilter intentFilter = new IntentFilter("com.zalreza.gogodroid.tribes.saved");
            mTribesUpdateReceiver = new TribesUpdateReceiver();
            context.registerReceiver(mTribesUpdateReceiver, intentFilter);
        }

        // A retained adapter that survived a detach re-registers its own receivers when the
        // fragment is attached again.
        if(feedAdapter != null){
            feedAdapter.registerReceivers();
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Each receiver is unregistered from getTopActivity and then nulled, so a later detach
        // does not try to unregister it a second time.
        Activity activity = getTopActivity();

        if(mReloadReceiver != null){
            activity.unregisterReceiver(mReloadReceiver);
            mReloadReceiver = null;
        }

        if(mPhotoLoadedReceiver != null){
            activity.unregisterReceiver(mPhotoLoadedReceiver);
            mPhotoLoadedReceiver = null;
        }

        if(mTribesUpdateReceiver != null){
            activity.unregisterReceiver(mTribesUpdateReceiver);
            mTribesUpdateReceiver = null;
        }

        if(feedAdapter != null){
            feedAdapter.unregisterReceivers();
        }

        if (mReviewUpdateReceiver != null) {
            activity.unregisterReceiver(mReviewUpdateReceiver);
            mReviewUpdateReceiver = null;
        }

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the avatar's drawables and drops the reference when the view hierarchy goes
        // away.
        ViewHelper.unbindDrawables(profileImageView);

        profileImageView = null;
    }

    /**
     * If user data has not arrived yet, the screen view is deferred; the user-details callback in
     * getAndParseUserInfo sends it later.
     */
    @Override
    protected void onNewScreenView() {
        if(userData != null) {
            sendMixpanelScreenView();
        }
        else{
            mMPWaitingForData = true;
        }
    }

    /**
     * A tribe-selector result replaces the shown tribes with the returned list; the two sign-in
     * request codes resume the postcard flow with the "user profile" source.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            switch(requestCode){
                case TRIBES_ACTIVITY_RESULT:
                    String reviewTribeListString = data.getExtras().getString("tagged_tribe_list");
                    parseIntentResults(reviewTribeListString);
                    break;
                case 101:
                case GogoGlobals.GENERIC_SIGNIN_REQUEST:
                    ReviewHelper.startPostcard(this, "user profile");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onUpdateTab() {
        restoreActionBar();
    }

    /**
     * Re-applies the shared action-bar background when returning to this tab. In tablet landscape
     * it also blanks the title, and in phone layouts it schedules a pre-draw pass so the title
     * matches the current scroll offset.
     */
    private void restoreActionBar(){
        if (shouldUpdateTitle() && mActionBarBackgroundDrawable != null) {
            ActionBar ab = getGogoActionBar();
            if (ab != null) {
                ab.setBackgroundDrawable(mActionBarBackgroundDrawable);

                if (displayMode.isTabletLandscape()) {
                    mActionBarBackgroundDrawable.setAlpha(0);
                    ab.setTitle("");
                    ab.setSubtitle(null);
                    mABTitle = "";
                    if (mActionBarHelper != null) {
                        mActionBarHelper.setTitleWithAlpha(this, "", 0);
                    }
                }
            }

            if(mScrollView != null) {
                ViewTreeObserver scrollObserver = mScrollView.getViewTreeObserver();
                scrollObserver.addOnPreDrawListener(scrollPreDrawListener);
            }
        }
    }

    /**
     * Sends the "profile" screen view with whether it is the viewer's own profile and the profiled
     * user's id.
     */
    public void sendMixpanelScreenView() {
        MixPanelHelper.sendScreenView(
                "profile",
                null,
                mIsMe,
                null,
                null,
                getUserId()
        );
    }

    @Override
    public void scrollToTop(){
        // Does nothing in tablet landscape, where there is no scroll view.
        if(mScrollView != null){
            mScrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Opens achievements at the given tab for the profiled user together with the region from the
     * application's splash data. Tablet landscape shows them in the side pane unless the badges
     * pane is already selected; other layouts start a separate activity.
     */
    public void launchAchievements(int tab) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        String strRegionId = app.getSplashRegionId();
        String strRegionName = app.getSplashTravelUnitName();
        String id = JsonUtils.getJSONString(userData, "id");
        String userName = JsonUtils.getJSONString(userData, "display_name");

        if(displayMode.isTabletLandscape()) {
            if(!isFragmentAlreadyShowing(R.string.title_activity_badges)) {
                final TabbedAchFragment fragment = TabbedAchFragment.newInstance(tab, id, userName, strRegionId, strRegionName);
                showFragment(fragment, R.string.title_activity_badges, true);
            }
        }
        else {
            Intent achIntent = TabbedAchFragment.createTabbedAchIntent(getActivity(), R.style.TabbedWhite, tab, id, userName, strRegionId, strRegionName);
            startActivity(achIntent);
        }
    }

    /**
     * Called when the sign-in state or the cached user changes. It refreshes userData for the
     * viewer's own profile and, only if a view exists, recomputes the upsell mode and re-renders
     * the layout, data, feed and action bar without a forced reload.
     */
    public void updateUserInfo(){
        if(mIsMe) {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            userData = app.userInfo;
        }

        if(inflatedView != null) {
            mUpsellMode = getUpsellMode();
            displayNormalOrUpsell();

            getAndParseUserInfo(false);
            setupFeed();
            setupActionBar();
        }
    }

    /**
     * Forced reload of both the header data and the feed; skipped while the fragment is not
     * attached.
     */
    public void reloadProfileInfo(){
        if(isAdded()) {
            getAndParseUserInfo(true);
            refreshPostcardFeed();
        }
    }

    /**
     * Prepares the feed for the profiled user unless in upsell mode or no id is known yet. Tablet
     * landscape shows FeedFragment in the pane (tagged "FEED" so refreshPostcardFeed can find it)
     * and marks photos as seen. Phone layouts clear the holder, then either create an adapter that
     * starts loading, or reuse the retained one and redraw rows, the error view or the empty view
     * depending on what the last batch produced.
     */
    private void setupFeed(){
        if(!mUpsellMode) {
            Activity activity = getTopActivity();

            String id;

            if (mIsMe) {
                id = JsonUtils.getJSONString(userData, "id");
            } else {
                id = userId;
            }

            if (id != null) {

                if (displayMode.isTabletLandscape()) {
                    if (!isFragmentAlreadyShowing(R.string.photos)) {
                        // Reset makes the photos pane count as not selected, so that it is shown
                        // again on this pass.
                        mFragmentSelector.reset();
                        showFragment(FeedFragment.newProfileInstance(id), R.string.photos, "FEED", false);
                    }
                    mScrolledToPhotos = true;
                    mOurLastT = 0;
                } else {
                    llFeedHolder.removeAllViews();

                    if (feedAdapter == null) {
                        bNoMoreFeedData = false;
                        bFeedError = false;
                        bGotOneBatch = false;
                        feedAdapter = new FeedAdapter(activity, id, true, mIsMe ? 1 : 2);
                        feedAdapter.setAdapterListeners(gogoAdapterListener, feedAdapterListener);
                        feedAdapter.loadAsync();
                        feedAdapter.registerReceivers();
                    } else {
                        // The retained adapter is pointed at the current activity, since the
                        // previous one may have been destroyed by a configuration change.
                        feedAdapter.setContext(activity);
                        if (bGotOneBatch) {
                            if (feedAdapter.getCount() > 0) {
                                displayFeedItems();
                            } else if (bFeedError) {
                                showFeedError();
                            } else {
                                showEmptyFeed();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the viewer's own profile can be in upsell mode; other users' profiles display even when
     * signed out.
     */
    private boolean getUpsellMode(){
        return mIsMe && !ProfileManager.isLoggedIn();
    }

    /**
     * Id sent with analytics events: the application's stored id for the viewer's own profile,
     * otherwise the id from the arguments.
     */
    private String getUserId(){
        return mIsMe ? GogoDroidApplication.getApp().getUserId_2() : userId;
    }

    /**
     * Sends the "profile feed" screen view the first time the viewer reaches the photos area, then
     * latches mScrolledToPhotos.
     */
    void sendPhotosMixpanel(){
        if(!mScrolledToPhotos) {
            MixPanelHelper.sendScreenView(
                    "profile feed",
                    null,
                    mIsMe,
                    null,
                    null,
                    getUserId()
            );

            mScrolledToPhotos = true;
        }
    }

    /**
     * Loads and renders the header. When data is missing or a reload is forced, the viewer's own
     * profile re-renders from the cached userData (nothing happens if it is null), while other
     * users are fetched over the network and rendered in the callback. Otherwise existing data is
     * re-rendered without the fade-in. In upsell mode it does nothing.
     */
    void getAndParseUserInfo(boolean bForceUserInfoReload){
        if(!mUpsellMode) {
            if (userData == null || bForceUserInfoReload) {
                if (mIsMe){
                    if(userData != null) {
                        JSONArray jsonTribes = JsonUtils.getJSONArray(userData, "tribes");
                        parseTribes(jsonTribes);
                        renderUserData(true);
                    }
                }
                else {
                    ZalrezaAPI.getInstance().getUserDetails(aq, userId, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            // A non-200 response leaves userData unchanged and nothing is
                            // rendered, but the deferred screen view below is still sent.
                            if (status.getCode() == 200) {
                                userData = JsonUtils.getJSONObject(object, "result");
                                renderUserData(true);
                                JSONArray jsonTribes = JsonUtils.getJSONArray(userData, "tribes");
                                parseTribes(jsonTribes);
                            }
                            if (mMPWaitingForData) {
                                sendMixpanelScreenView();
                                mMPWaitingForData = false;
                            }
                        }
                    });
                }
            } else {
                JSONArray jsonTribes = JsonUtils.getJSONArray(userData, "tribes");
                parseTribes(jsonTribes);
                renderUserData(false);
            }
        }
    }

    /**
     * Fills the header from userData and wires every tile. The isAdded check matters because this
     * runs from network callbacks that can arrive after the fragment has been detached. animate
     * chooses a 500 ms fade-in over showing the content immediately.
     */
    void renderUserData(boolean animate){
        if (isAdded()) {
            if(ProfileManager.isLoggedIn()) {
                // The follow state is fetched only when a signed-in viewer looks at someone else's
                // profile; a response that cannot be read as a boolean is treated as not
                // following.
                if (userId != null && !userId.equals(ProfileManager.getUserItem().getId())) {
                    ZalrezaAPI.getInstance().getFollowStatus(aq, userId, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            if (status.getCode() == 200) {
                                boolean following = false;
                                try {
                                    following = object.getBoolean("result");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (following) {
                                    showFollowing();
                                } else {
                                    showFollow();
                                }
                            }
                            super.callback(url, object, status);
                        }
                    });
                }
            } else {
                // Signed-out viewers always see the Follow label; tapping it routes them to
                // sign-in through mFollowListener.
                showFollow();
            }

            final String id = JsonUtils.getJSONString(userData, "id");
            final String userName = JsonUtils.getJSONString(userData, "display_name");

            userNameView.setText(userName);

            // Fills in an empty-feed title that showEmptyFeed built before the user name was
            // available.
            if(mWaitingForUserData){
                String strTitle = getString(R.string.empty_user_feed_title, userName);
                TextView tvTitle = (TextView) emptyFeedView.findViewById(R.id.empty_feed_title);
                tvTitle.setText(strTitle);
                mWaitingForUserData = false;
            }
            aq.id(profileImageView).image(JsonUtils.getJSONString(userData, "picture_large"),
                    false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);

            // The location line is kept INVISIBLE rather than GONE when empty, so it still takes
            // up its space in the layout.
            String sLocation = JsonUtils.getJSONString(userData, "region");
            if (sLocation != null && !sLocation.isEmpty()) {
                tvLocation.setVisibility(View.VISIBLE);
                tvLocation.setText(JsonUtils.getJSONString(userData, "region"));
            } else {
                tvLocation.setVisibility(View.INVISIBLE);
            }

            // The pro badge and its link text are set only when is_pro is true; nothing here hides
            // them for a non-pro user.
            boolean isPro = JsonUtils.getJSONBool(userData, "is_pro", false);
            if (isPro)
            {
                CompatibilityHelper.showCircularView(mProBadge);
                tvWhatIsPro.setText(R.string.what_is_pro);
            }

            displayTrophyTile();

            // The counts are read as strings and formatted with thousands separators, except the
            // badge count, which is shown as it comes.
            tvFollowingCount.setText(StringUtils.formatNumberWithThousands(JsonUtils.getJSONString(userData, "following_count")));
            tvFollowersCount.setText(StringUtils.formatNumberWithThousands(JsonUtils.getJSONString(userData, "followers_count")));

            tvPointsCount.setText(StringUtils.formatNumberWithThousands(JsonUtils.getJSONString(userData, "relevance_score")));
            tvReviewsCount.setText(StringUtils.formatNumberWithThousands(JsonUtils.getJSONString(userData, "reviews_count")));
            tvPhotosCount.setText(StringUtils.formatNumberWithThousands(JsonUtils.getJSONString(userData, "postcards_count")));
            tvGuidesCount.setText(StringUtils.formatNumberWithThousands(JsonUtils.getJSONString(userData, "total_guides_count")));
            tvBadgesCount.setText(JsonUtils.getJSONString(userData, "badges_count"));
            tvFeelsCount.setText(StringUtils.formatNumberWithThousands(JsonUtils.getJSONString(userData, "helpful_votes_count")));

            // The tap handlers are reassigned on each render and capture the id and name from that
            // render. In tablet landscape each opens its pane unless that pane is already
            // selected; otherwise it starts an activity.
            mFollowingWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (displayMode.isTabletLandscape()) {
                        if (!isFragmentAlreadyShowing(R.string.following_title)) {
                            showFragment(FriendsListFragment.newInstance(false, id, userName), R.string.following_title, false);
                        }
                    } else {
                        startActivity(FriendsListFragment.getIntent(getActivity(), false, id, userName));
                    }
                }
            });

            mFollowersWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (displayMode.isTabletLandscape()) {
                        if (!isFragmentAlreadyShowing(R.string.followers)) {
                            showFragment(FriendsListFragment.newInstance(true, id, userName), R.string.followers, false);
                        }
                    } else {
                        startActivity(FriendsListFragment.getIntent(getActivity(), true, id, userName));
                    }
                }
            });

            mGuidesWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (displayMode.isTabletLandscape()) {
                        if (!isFragmentAlreadyShowing(R.string.title_activity_guides)) {
                            showFragment(GuidesFragment.newInstance(id, userName), R.string.title_activity_guides, false);
                        }
                    } else {
                        startActivity(GuidesFragment.newIntent(getActivity(), id, userName));
                    }
                }
            });

            mPhotosWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (displayMode.isTabletLandscape()) {
                        if (!isFragmentAlreadyShowing(R.string.photos)) {
                            showFragment(FeedFragment.newProfileInstance(id), R.string.photos, false);
                        }
                        mScrolledToPhotos = true;
                    } else {
                        // In phone layouts the Photos tile scrolls to the inline feed; if no batch
                        // has arrived yet, the scroll is deferred until displayFeedItems or
                        // showEmptyFeed runs.
                        if (bGotOneBatch) {
                            int iScrollTo = getTopOfFeed();
                            mScrollView.smoothScrollTo(0, iScrollTo);
                        } else {
                            bWaitingForFirstBatch = true;
                        }
                    }
                }
            });

            mReviewsWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                if (displayMode.isTabletLandscape()) {
                    if (!isFragmentAlreadyShowing(R.string.title_activity_reviews)) {
                        showFragment(UserReviewsFragment.newInstance(id, userName), R.string.title_activity_reviews, false);
                    }
                }
                else {
                    startActivity(UserReviewsFragment.createUserReviewIntent(getActivity(), id, userName));
                }
                }
            });

            mBadgesWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                launchAchievements(1);
                }
            });

            mPointsWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                GogoDroidApplication app = GogoDroidApplication.getApp();
                String strRegionId = app.getSplashRegionId();
                String strRegionName = app.getSplashTravelUnitName();

                if (displayMode.isTabletLandscape()) {
                    if (!isFragmentAlreadyShowing(R.string.points)) {
                        // The points leaderboard pane uses the tabbed toolbar style only for the
                        // viewer's own profile.
                        boolean isTabbed = mIsMe;
                        LeaderboardFragment fragment = LeaderboardFragment.newInstance(
                                getString(R.string.points),
                                0,
                                0,
                                id,
                                userName,
                                strRegionId,
                                strRegionName,
                                false
                        );
                        showFragment(fragment, R.string.points, isTabbed);
                    }
                }
                else {
                    Intent intent = LeaderboardFragment.newIntent(getActivity(),
                            0,
                            0,
                            id,
                            userName,
                            strRegionId,
                            strRegionName);
                    startActivity(intent);
                }
                }
            });

            mFeelsWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                if (displayMode.isTabletLandscape()) {
                    if (!isFragmentAlreadyShowing(R.string.title_activity_likes_received)) {
                        showFragment(TabbedLikesFragment.newInstance(id, userName), R.string.title_activity_likes_received, true);
                    }

                }
                else {
                    Intent intent = TabbedLikesFragment.newIntent(getActivity(), id, userName);
                    startActivity(intent);
                }
                }
            });

            tvWhatIsPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                showWebView(R.string.what_is_pro, ZalrezaAPI.WHAT_IS_PRO_PATH, "what is pro");
                }
            });

            // Other users' tribes open read-only, pre-filled from tribeList; the viewer's own
            // opens the editable selector, and the result comes back through onActivityResult.
            selectTribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent selectTribes = new Intent(getActivity(), SelectTribesActivity.class);
                    if(!mIsMe) {
                        JSONArray tribeJsonArray = new JSONArray();
                        for (Tribe t : tribeList) {
                            JSONObject tribeJson = t.toJson();
                            tribeJsonArray.put(tribeJson);
                        }
                        selectTribes.putExtra("tagged_tribe_list", tribeJsonArray.toString());
                        selectTribes.putExtra("Mode", "ReadOnly");
                    }
                    startActivityForResult(selectTribes, TRIBES_ACTIVITY_RESULT);
                }
            });

            // Both branches hide the spinner; the first fades the content in over 500 ms, the
            // second shows it at full opacity at once.
            if(animate){
                pbLoader.setVisibility(View.GONE);
                AnimationHelper.fadeInView(llMainContent, 0, 500, null);
            }
            else{
                pbLoader.setVisibility(View.GONE);
                llMainContent.setAlpha(1f);
            }

            // Builds the title shown after scrolling into the feed from the possessive of the
            // user's first name.
            String strFirstName = StringUtils.getFirstName(userName);
            String strNamePossessive = StringUtils.getPossessiveName(getResources(), strFirstName);
            mABTitle = getString(R.string.user_recent_activity, strNamePossessive);

            // Applies the title for the current scroll offset right away, instead of waiting for
            // the next scroll event.
            if(userName != null && !displayMode.isTabletLandscape()){
                handleActionBarFade(mOurLastT);
            }
        }
    }

    /**
     * Shows the trophy tile when the "champion" value is positive. Values 1 to 3 pick a place
     * label and a gold, silver or bronze crown; any other positive value gets empty text and image
     * resource 0. Zero or less hides the tile. The tap handler is attached in every case.
     */
    private void displayTrophyTile() {
        JSONObject jsonTrophy = JsonUtils.getJSONObject(userData, "trophy");
        int iTrophyPosition = JsonUtils.getJSONInt(jsonTrophy, "champion");
        if (iTrophyPosition > 0) {
            String strTrophyPosition;
            int iTrophyCrownResource;
            switch (iTrophyPosition) {
                case 1:
                    strTrophyPosition = getString(R.string.first_place);
                    iTrophyCrownResource = R.drawable.crown_gold;
                    break;
                case 2:
                    strTrophyPosition = getString(R.string.second_place);
                    iTrophyCrownResource = R.drawable.crown_silver;
                    break;
                case 3:
                    strTrophyPosition = getString(R.string.third_place);
                    iTrophyCrownResource = R.drawable.crown_bronze;
                    break;
                default:
                    strTrophyPosition = "";
                    iTrophyCrownResource = 0;
                    break;
            }
            String strTrophyPlace = JsonUtils.getJSONString(jsonTrophy, "travel_unit_name");
            tvTrophyPosition.setText(strTrophyPosition);
            tvTrophyPlace.setText(strTrophyPlace);
            ivTrophyIcon.setImageResource(iTrophyCrownResource);

            // The expand animation runs only when the tile is not yet visible and has not expanded
            // before, so later re-renders just update the text.
            if (vTrophyWrapper.getVisibility() != View.VISIBLE && bExpandTrophy) {
                expandTrophyTile();
                bExpandTrophy = false;
            }

            vTrophyWrapper.setVisibility(View.VISIBLE);
        } else {
            vTrophyWrapper.setVisibility(View.GONE);
        }

        vTrophyWrapper.setOnClickListener(trophyClickListener);
    }

    /**
     * The height is forced to 0 before the ExpandAnim grows it to the dimension from resources,
     * starting 200 ms in and lasting 700 ms; without the reset the tile would appear at full
     * height before animating.
     */
    private void expandTrophyTile(){
        int iTargetHeight = getResources().getDimensionPixelSize(R.dimen.profile_trophy_height);
        vTrophyWrapper.getLayoutParams().height = 0;
        vTrophyWrapper.requestLayout();
        ExpandAnim ea = new ExpandAnim(vTrophyWrapper, iTargetHeight, 0);

        ea.setStartOffset(200);
        ea.setDuration(700);

        vTrophyWrapper.startAnimation(ea);
    }

    /**
     * Top edge of the feed holder inside the scroll content; used both as the scroll target and to
     * derive the analytics threshold.
     */
    int getTopOfFeed(){
        return llFeedHolder.getTop();
    }
    
    /**
     * Marks the user as not followed and shows the button with the Follow label; mFollowListener
     * reads mFollowed on the next tap.
     */
    void showFollow(){
        mFollowed = false;
        mFollowWrapper.setVisibility(View.VISIBLE);
        tvFollow.setText(R.string.follow);
    }

    /**
     * The selector stores the title resource of the pane last shown, so comparing titles stops the
     * same pane being replaced again by a repeat tap.
     */
    boolean isFragmentAlreadyShowing(int titleId) {
        return mFragmentSelector.getSelected() == titleId;
    }

    void showFragment(Fragment frag, int titleId, boolean isTabbed){
        showFragment(frag, titleId, null, isTabbed);
    }
    
    /**
     * Replaces the child pane with frag, sets the pane title and highlights the matching tile. It
     * uses fragmentToolbar and tvFragmentTitle, which are assigned only in tablet landscape.
     */
    private void showFragment(Fragment frag, int titleId, String strTag, boolean isTabbed){

        // setElevation exists only from API 21, so older releases keep the toolbar's default
        // background and elevation; tabbed panes get a flat white toolbar, the others grey with
        // elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(isTabbed) {
                fragmentToolbar.setBackgroundResource(R.color.default_white);
                fragmentToolbar.setElevation(0);
            }
            else{
                fragmentToolbar.setBackgroundResource(R.color.default_light_grey);
                float elevation = getResources().getDimension(R.dimen.toolbar_elevation);
                fragmentToolbar.setElevation(elevation);
            }
        }
        
        tvFragmentTitle.setText(titleId);

    	FragmentManager fm = getGogoChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.profile_fragment_holder, frag, strTag);
        // Allows the commit even after the activity has saved its state, at the cost that this
        // pane change may not be restored.
        ft.commitAllowingStateLoss();

        mFragmentSelector.setSelected(titleId);
    }

    /**
     * Shows a web page either in the side pane (tablet landscape) or in a separate activity,
     * passing the analytics name along.
     */
    void showWebView(int title, String url, String mixpanel) {
        if (displayMode.isTabletLandscape()) {
            WebViewFragment frag = WebViewFragment.newInstance(url, mixpanel);
            showFragment(frag, title, false);
        }
        else {
            Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(), url, mixpanel);
            startActivity(intent);
        }
    }

    /**
     * Marks the user as followed and shows the Following label; the next tap then asks to confirm
     * an unfollow.
     */
    void showFollowing(){
        mFollowed = true;
        mFollowWrapper.setVisibility(View.VISIBLE);
        tvFollow.setText(R.string.following);
    }

    /**
     * Asks the server to follow or unfollow the profiled user. When offline it only shows a
     * failure message. On a 200 response the button follows the server's returned state rather
     * than the requested one, and a broadcast carries the user id and new state so other lists can
     * update.
     */
    void followUser(boolean follow){
        if (!NetworkConnectivity.isConnected(getActivity())) {
            GogoUtils.showNetworkFailureMessage(getActivity(), null);
        }
        else {
            ZalrezaAPI.getInstance().toggleFollow(aq, userId, follow, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {

                    if (status.getCode() == 200) {
                        boolean bFollowing = JsonUtils.getJSONBool(object, "result");

                        if (bFollowing) {
                            showFollowing();
                        } else {
                            showFollow();
                        }

                        Intent intentFollow = new Intent("com.zalreza.gogodroid.findfriends.findfriendslistactivity.updatefollowstatus");
                        intentFollow.putExtra("userid", userId);
                        intentFollow.putExtra("state", bFollowing);
                        getActivity().sendBroadcast(intentFollow);
                    }
                    super.callback(url, object, status);
                }
            });
        }
    }

    /**
     * Rebuilds tribeList from the user's JSON. A null array leaves the list and the display
     * unchanged. Entries that cannot be read as objects are logged and skipped, and for the
     * viewer's own profile non-member tribes are dropped.
     */
    void parseTribes(JSONArray jsonTribes){
        if(jsonTribes != null){
            tribeList.clear();
            int numTribes = jsonTribes.length();
            for(int i = 0; i < numTribes; i++){
                Tribe tribe = null;
                JSONObject jsonTribe = null;
                try {
                    jsonTribe = jsonTribes.getJSONObject(i);
                }
                catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
                if(jsonTribe != null){
                    tribe = new Tribe(jsonTribe);
                }
                if(tribe != null && (!mIsMe || tribe.isMember())){
                    tribeList.add(tribe);
                }
            }
            displayTribes();
        }
    }

    /**
     * Replaces tribeList with the tribes returned by the selector. A parse error is logged and
     * keeps the entries read before it, and the display is refreshed either way.
     */
    void parseIntentResults(String tribeString){
        tribeList.clear();
        try {
            JSONArray reviewTribeJsonArray = new JSONArray(tribeString);
            for (int i=0; i < reviewTribeJsonArray.length(); i++){
                Tribe tribe = new Tribe(reviewTribeJsonArray.getJSONObject(i));
                tribeList.add(tribe);
            }
        } 
        catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        displayTribes();
    }

    /**
     * Shows at most the first four tribe icons and hides the rest. With no tribes, another user's
     * profile hides the whole row, while the viewer's own shows the instructions and the add
     * button. For example, a list of two shows icons 1 and 2 only.
     */
    private void displayTribes(){
        if(isAdded()) {
            TextView tvInstructions = (TextView) inflatedView.findViewById(R.id.summary_tag_instructions);
            ImageView ivIcon1 = (ImageView) inflatedView.findViewById(R.id.summary_tribe_1);
            ImageView ivIcon2 = (ImageView) inflatedView.findViewById(R.id.summary_tribe_2);
            ImageView ivIcon3 = (ImageView) inflatedView.findViewById(R.id.summary_tribe_3);
            ImageView ivIcon4 = (ImageView) inflatedView.findViewById(R.id.summary_tribe_4);

            ImageView ivAdd = (ImageView) inflatedView.findViewById(R.id.tribe_add_button);

            tvInstructions.setVisibility(View.GONE);
            ivIcon1.setVisibility(View.GONE);
            ivIcon2.setVisibility(View.GONE);
            ivIcon3.setVisibility(View.GONE);
            ivIcon4.setVisibility(View.GONE);

            int size = tribeList.size();

            if (!mIsMe) {
                ivAdd.setVisibility(View.GONE);
                if (size == 0) {
                    selectTribe.setVisibility(View.GONE);
                    return;
                }
            }

            selectTribe.setVisibility(View.VISIBLE);

            if(size == 0) {
                tvInstructions.setVisibility(View.VISIBLE);
            }

            if(size >= 1){
                ivIcon1.setVisibility(View.VISIBLE);
                // AQuery works on the view selected by id(), so each icon must be selected before
                // its image() call.
                aq.id(ivIcon1);
                aq.image(tribeList.get(0).getIcon(), false, true, 0, R.drawable.no_postcard , null, AQuery.FADE_IN_NETWORK);
            }

            if(size >= 2){
                ivIcon2.setVisibility(View.VISIBLE);
                aq.id(ivIcon2);
                aq.image(tribeList.get(1).getIcon(), false, true, 0, R.drawable.no_postcard , null, AQuery.FADE_IN_NETWORK);
            }

            if(size >= 3){
                ivIcon3.setVisibility(View.VISIBLE);
                aq.id(ivIcon3);
                aq.image(tribeList.get(2).getIcon(), false, true, 0, R.drawable.no_postcard , null, AQuery.FADE_IN_NETWORK);
            }

            if(size >= 4){
                ivIcon4.setVisibility(View.VISIBLE);
                aq.id(ivIcon4);
                aq.image(tribeList.get(3).getIcon(), false, true, 0, R.drawable.no_postcard , null, AQuery.FADE_IN_NETWORK);
            }
        }
    }

    /**
     * The loader row appears when the scroll listener requests another batch and is hidden when
     * data, the end of the data or an error arrives.
     */
    void showFeedLoader(){
        llFeedLoaderWrapper.setVisibility(View.VISIBLE);
    }

    void hideFeedLoader(){
        llFeedLoaderWrapper.setVisibility(View.GONE);
    }

    /**
     * Appends the adapter's rows to the holder. With no rows it requests a load instead. The first
     * postcard's URL becomes the header photo once per load. New rows start at the current child
     * count, except that an incomplete last row is removed and rebuilt. Example: 5 rows shown, the
     * last not full, adapter count 9: row 4 is removed, rows 4 to 8 are built, and the holder ends
     * with 9 children.
     */
    void displayFeedItems() {
        int iTotalRows = feedAdapter.getCount();
        if (iTotalRows == 0) {
            feedAdapter.loadAsync();
        } else {
            hideFeedLoader();
            hideFeedError();

            int iNumRowsShowing = llFeedHolder.getChildCount();
            if(!bBackgroundPhotoSet && iTotalRows > 0) {
                strFirstPostcardUrl = feedAdapter.getPostcardUrl(0);
                loadBackgroundPhoto();
            }
            
            int iStartRow = iNumRowsShowing;

            // A partially filled last row is rebuilt together with the new rows.
            if (iNumRowsShowing > 0 && !bLastFeedViewFull) {
                llFeedHolder.removeViewAt(iNumRowsShowing - 1);
                iStartRow = iNumRowsShowing - 1;
            }

            for (int i = iStartRow; i < iTotalRows; i++) {
                View view = feedAdapter.getView(i, null, llFeedHolder);
                llFeedHolder.addView(view);
            }
            // Remembered so the next batch knows whether the last row must be rebuilt.
            bLastFeedViewFull = feedAdapter.isLastViewFull();
            // Completes a Photos tap that arrived before any data; the half-second delay is given
            // in the posted runnable.
            if(bWaitingForFirstBatch) {
                ScrollToFeedRunnable scrollToFeedRunnable = new ScrollToFeedRunnable();
                mHandler.postDelayed(scrollToFeedRunnable, 500);
                bWaitingForFirstBatch = false;
            }
        }
    }

    /**
     * Sets the header background from strFirstPostcardUrl with a 2-second fade. It also ends and
     * reports the profile-load timing event the first time it runs; a reporting failure is
     * ignored. The header is then marked as set.
     */
    void loadBackgroundPhoto(){
        if (mLoadEvent != null) {
            mLoadEvent.setAborted(false).setEndTime(new Date());
            try {
                Nanovisor.reportEvent(mLoadEvent);
            } catch (EventException e) {
            }
            mLoadEvent = null;
        }

        aq.id(ivBackgroundPhoto).image(strFirstPostcardUrl, true, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);

        AnimationHelper.fadeInView(ivBackgroundPhoto, 0, 2000, null);
        bBackgroundPhotoSet = true;
    }

    /**
     * Restarts the feed from scratch. Tablet landscape refreshes the child FeedFragment found by
     * its "FEED" tag. A phone adapter has the holder, header-photo state and all feed flags reset
     * before refresh and a new load. Any scroll view is returned to the top by a runnable posted
     * 10 ms later.
     */
    void refreshPostcardFeed() {

        if (displayMode.isTabletLandscape()) {
            FeedFragment feedFragment = (FeedFragment) getGogoChildFragmentManager().findFragmentByTag("FEED");
            if (feedFragment != null) {
                feedFragment.refreshAdapter();
            }
        }

        if (feedAdapter != null) {
            bBackgroundPhotoSet = false;
            strFirstPostcardUrl = null;
            bLastFeedViewFull = true;
            llFeedHolder.removeAllViews();

            bNoMoreFeedData = false;
            bFeedError = false;
            bGotOneBatch = false;
            bWaitingForFirstBatch = false;

            mOurLastT = 0;

            feedAdapter.refresh();
            feedAdapter.loadAsync();
        }

        if(mScrollView != null){
            ScrollToTopRunnable scrollToTopRunnable = new ScrollToTopRunnable();
            mHandler.postDelayed(scrollToTopRunnable, 10);
        }
    }

    /**
     * Fills and shows the empty-feed view. The viewer's own profile gets a create-postcard button;
     * another user's gets a title with their name, and if that name is not known yet,
     * renderUserData is flagged to fill it in later. Any rows in the holder are replaced.
     */
    void showEmptyFeed(){
        if(isAdded()) {
            TextView tvTitle = (TextView) emptyFeedView.findViewById(R.id.empty_feed_title);
            TextView tvDesc = (TextView) emptyFeedView.findViewById(R.id.empty_feed_description);
            Button bCreatePostcard = (Button) emptyFeedView.findViewById(R.id.empty_feed_button);

            if (mIsMe) {
                tvTitle.setText(R.string.empty_my_profile_feed_title);
                tvDesc.setText(R.string.empty_my_profile_feed_description);
                bCreatePostcard.setVisibility(View.VISIBLE);
                bCreatePostcard.setOnClickListener(createPostcardClickListener);
            } else {
                String userName = JsonUtils.getJSONString(userData, "display_name");
                String strTitle = getString(R.string.empty_user_feed_title, userName);
                tvTitle.setText(strTitle);
                tvDesc.setText(R.string.empty_user_feed_description);
                bCreatePostcard.setVisibility(View.GONE);

                if (userName == null) {
                    mWaitingForUserData = true;
                }
            }
            llFeedHolder.removeAllViews();
            llFeedHolder.addView(emptyFeedView);

            if(bWaitingForFirstBatch) {
                ScrollToFeedRunnable scrollToFeedRunnable = new ScrollToFeedRunnable();
                mHandler.postDelayed(scrollToFeedRunnable, 500);
                bWaitingForFirstBatch = false;
            }
        }
    }

    /**
     * Looks the error view up by its tag so repeated API errors add it to the holder only once.
     */
    void showFeedError() {
        View vError = llFeedHolder.findViewWithTag("FeedError");
        if(vError == null) {
            feedErrorView.setTag("FeedError");
            llFeedHolder.addView(feedErrorView);
        }
    }

    /**
     * Clearing bFeedError here lets scrolling to the bottom request batches again once rows have
     * been shown.
     */
    private void hideFeedError(){
        bFeedError = false;
        View vError = llFeedHolder.findViewWithTag("FeedError");
        if(vError != null) {
            llFeedHolder.removeView(feedErrorView);
        }
    }

    private void displayNormalOrUpsell(){
        if(mUpsellMode){
            vNormalProfileView.setVisibility(View.GONE);
            vLoggedOutProfileView.setVisibility(View.VISIBLE);
        }
        else{
            vNormalProfileView.setVisibility(View.VISIBLE);
            vLoggedOutProfileView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Scroll handling for the phone layout: analytics threshold, title swap, loading at the
     * bottom, and the follow-button slide-in.
     */
    private CustomScrollView.OnScrollChangedListener mOnScrollChangedListener = new CustomScrollView.OnScrollChangedListener() {
        private int scrollToPhotosThreshold = 0;

        @Override
        public void onScrollChanged(ScrollView scrollView,
                                    int l, int t, int oldl, int oldt) {

            if(!mScrolledToPhotos) {
                if(scrollToPhotosThreshold == 0){
                    // The threshold is computed on the first scroll, after layout, as the feed top
                    // minus a quarter of the viewport height; for example, a feed top at 1200 with
                    // an 800 px viewport gives 1000. A result of exactly 0 is computed again on
                    // the next event.
                    scrollToPhotosThreshold = getTopOfFeed() - (scrollView.getHeight() / 4);
                }
                if(t > scrollToPhotosThreshold){
                    sendPhotosMixpanel();
                }
            }

            handleActionBarFade(t);

            // Load the next batch once the bottom of the content is reached.
            View view = scrollView.getChildAt(0);
            // diff is how far the content's bottom lies below the visible bottom; for example,
            // content bottom 3000, viewport 800 and offset 2200 give 0, the exact bottom. Only
            // that exact 0 triggers a load.
            int diff = (view.getBottom() - (scrollView.getHeight() + t));

            if (diff == 0 && !bNoMoreFeedData && !bFeedError) {
                showFeedLoader();
                if (feedAdapter != null) {
                    feedAdapter.loadAsync();
                }
            }

            if(mScrollAnimation != null){
                mScrollAnimation.onScrollChanged(scrollView, l, t, oldl, oldt);
            }
            mOurLastT = t;
        }
    };

    /**
     * True when the fragment is not hosted by ZalrezaMenuActivity, or when that activity reports
     * the Me tab as showing, so a hidden tab does not overwrite the shared action bar.
     */
    private boolean shouldUpdateTitle(){
        Activity activity = getTopActivity();
        return !(activity instanceof ZalrezaMenuActivity) || ((ZalrezaMenuActivity)activity).isMeTabShowing();
    }

    /**
     * Despite the name, it sets the background alpha only to 0 (sign-in layout) or 255 (phone
     * layout). In phone layouts the title is the "recent activity" title once the offset is past
     * the feed header's top, and otherwise the user's name when one is known. Tablet landscape
     * leaves the bar as it is.
     */
    void handleActionBarFade(int t) {
        if(shouldUpdateTitle()) {
            ActionBar ab = getGogoActionBar();
            if (ab != null) {
                ab.setSubtitle(null);
            }

            if (mUpsellMode) {
                mActionBarBackgroundDrawable.setAlpha(0);
                if (mActionBarHelper != null) {
                    mActionBarHelper.setAlpha(this, 0);
                }
            } else if (!displayMode.isTabletLandscape()) {
                mActionBarBackgroundDrawable.setAlpha(255);

                if (ab != null) {

                    if (t > tvFeedHeader.getTop() && mABTitle != null) {
                        mActionBarHelper.setTitle(this, mABTitle);
                    } else {
                        String userName = JsonUtils.getJSONString(userData, "display_name");
                        if (userName != null) {
                            mActionBarHelper.setTitle(this, userName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the postcard flow from the empty-feed button with the same "user profile" source that
     * the sign-in results use.
     */
    private View.OnClickListener createPostcardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ReviewHelper.startPostcard(ProfileFragment.this, "user profile");
        }
    };

    /**
     * Opens the leaderboard for the trophy's region: a region id of "0" selects leaderboard type
     * 0, anything else type 1. The pane or activity receives the profiled user's id and name.
     */
    private View.OnClickListener trophyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String strUserId = JsonUtils.getJSONString(userData, "id");
            String strUserName = JsonUtils.getJSONString(userData, "display_name");
            JSONObject jsonTrophy = JsonUtils.getJSONObject(userData, "trophy");
            String strRegionId = JsonUtils.getJSONString(jsonTrophy, "travel_unit_id");
            String strRegionName = JsonUtils.getJSONString(jsonTrophy, "travel_unit_name");

            int iLeaderboardType;
            if(strRegionId.equals("0")){
                iLeaderboardType = 0;
            }
            else{
                iLeaderboardType = 1;
            }

            if(displayMode.isTabletLandscape()) {
                if (!isFragmentAlreadyShowing(R.string.points)) {
                    LeaderboardFragment fragment = LeaderboardFragment.newInstance(
                            getString(R.string.points),
                            iLeaderboardType,
                            1,
                            strUserId,
                            strUserName,
                            strRegionId,
                            strRegionName, false);

                    showFragment(fragment, R.string.points, true);
                }
            }
            else {
                Intent intent = LeaderboardFragment.newIntent(
                        getActivity(),
                        iLeaderboardType,
                        1,
                        strUserId,
                        strUserName,
                        strRegionId,
                        strRegionName);
                startActivity(intent);
            }
        }
    };

    /**
     * The three sign-in buttons belong to the sign-in layout and cast the host to
     * ZalrezaMenuActivity to start the matching login flow with the "profile" source.
     */
    private Button.OnClickListener facebookSigninClickListener = new Button.OnClickListener(){
        @Override
        public void onClick(View v){
            ((ZalrezaMenuActivity)getActivity()).loginWithFacebook("profile");
        }
    };

    private Button.OnClickListener googleSigninClickListener = new Button.OnClickListener(){
        @Override
        public void onClick(View v){
            ((ZalrezaMenuActivity)getActivity()).loginWithGooglePlus("profile");
        }
    };

    private Button.OnClickListener signupClickListener = new Button.OnClickListener(){
        @Override
        public void onClick(View v){
            ((ZalrezaMenuActivity)getActivity()).loginWithEmail("profile");
        }
    };

    /**
     * Uses the image from a postcard-data broadcast as the header background, but only while no
     * background has been set for the current feed load.
     */
    private final class PhotosLoadedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!bBackgroundPhotoSet) {
                strFirstPostcardUrl = intent.getStringExtra("image");
                loadBackgroundPhoto();
            }
        }
    }

    /**
     * Registered only for the viewer's own profile; applies tribe selections saved elsewhere in
     * the same way as a selector result.
     */
    private final class TribesUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String reviewTribeListString = intent.getExtras().getString("tagged_tribe_list");
            parseIntentResults(reviewTribeListString);
        }
    }

    /**
     * onRowUpdated swaps the view at the same index so the row's position in the holder is
     * unchanged; a deleted postcard restarts the whole feed.
     */
    private FeedAdapterListener feedAdapterListener = new FeedAdapterListener() {
        @Override
        public void onRowUpdated(int iRowNumber) {

            llFeedHolder.removeViewAt(iRowNumber);
            View view = feedAdapter.getView(iRowNumber, null, llFeedHolder);

            llFeedHolder.addView(view, iRowNumber);
        }

        @Override
        public void onPostcardDeleted() {
            refreshPostcardFeed();
        }
    };

    /**
     * The adapter callbacks set the feed flags immediately but post all view work through
     * mHandler. When the data ends with zero rows, the empty view is shown; an API error hides the
     * loader and adds the error view.
     */
    private GogoAdapterListener gogoAdapterListener = new GogoAdapterListener() {
        @Override
        public void onDataReady() {
            DisplayFeedItemsRunnable displayFeedItemsRunnable = new DisplayFeedItemsRunnable();
            mHandler.post(displayFeedItemsRunnable);
            bGotOneBatch = true;
        }

        @Override
        public void noMoreData() {
            bNoMoreFeedData = true;
            bGotOneBatch = true;

            HideLoaderRunnable hideLoaderRunnable = new HideLoaderRunnable();
            mHandler.post(hideLoaderRunnable);
            if (feedAdapter.getCount() == 0) {
                ShowEmptyFeedRunnable showEmptyFeedRunnable = new ShowEmptyFeedRunnable();
                mHandler.post(showEmptyFeedRunnable);
            }
        }

        @Override
        public void onAPIError() {
            bFeedError = true;
            HideLoaderRunnable hideLoaderRunnable = new HideLoaderRunnable();
            mHandler.post(hideLoaderRunnable);

            ShowFeedErrorRunnable showFeedErrorRunnable = new ShowFeedErrorRunnable();
            mHandler.post(showFeedErrorRunnable);
        }
    };

    /**
     * Runnables posted by the adapter callbacks and delayed scrolls, each wrapping one view
     * operation of the fragment.
     */
    private class DisplayFeedItemsRunnable implements Runnable {
        @Override
        public void run() {
            displayFeedItems();
        }
    }

    private class HideLoaderRunnable implements Runnable {
        @Override
        public void run() {
            hideFeedLoader();
        }
    }

    private class ShowEmptyFeedRunnable implements Runnable {
        @Override
        public void run() {
            showEmptyFeed();
        }
    }

    private class ShowFeedErrorRunnable implements Runnable {
        @Override
        public void run() {
            showFeedError();
        }
    }

    /**
     * Scrolls to the feed top as measured when it runs, so rows laid out during the delay are
     * accounted for.
     */
    private class ScrollToFeedRunnable implements Runnable {
        @Override
        public void run() {
            int iScrollTo = getTopOfFeed();
            mScrollView.smoothScrollTo(0, iScrollTo);
        }
    }

    private class ScrollToTopRunnable implements Runnable {
        @Override
        public void run() {
            mScrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Tracks which tablet pane is showing and highlights the stat tile for it. The colours are
     * read from the application context when the fragment object is constructed, before any view
     * exists.
     */
    private final class ProfileFragmentSelector {
        private final int SELECTED_COLOR;
        private final int UNSELECTED_COLOR;

        private LinearLayout selectedButton;
        private int selectedTitle;

        public ProfileFragmentSelector() {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            SELECTED_COLOR = ContextCompat.getColor(app, R.color.selected_grey);
            UNSELECTED_COLOR = ContextCompat.getColor(app, R.color.transparent);
        }

        /**
         * Clears the recorded title so that isFragmentAlreadyShowing returns false for every title
         * until setSelected runs again.
         */
        void reset() {
            selectedButton = null;
            selectedTitle = 0;
        }

        int getSelected() {
            return selectedTitle;
        }

        /**
         * Removes the highlight from the previous tile, maps the title to its tile and highlights
         * it, then records the title. The "what is pro" page highlights nothing, and any title not
         * listed, such as the photos title, highlights the Photos tile.
         */
        void setSelected(int fragTitle) {
            if (selectedButton != null) {
                selectedButton.setBackgroundColor(UNSELECTED_COLOR);
            }

            switch (fragTitle) {
                case R.string.followers:
                    selectedButton = mFollowersWrapper;
                    break;
                case R.string.following:
                case R.string.following_title:
                    selectedButton = mFollowingWrapper;
                    break;
                case R.string.title_activity_badges:
                    selectedButton = mBadgesWrapper;
                    break;
                case R.string.points:
                    selectedButton = mPointsWrapper;
                    break;
                case R.string.title_activity_guides:
                    selectedButton = mGuidesWrapper;
                    break;
                case R.string.title_activity_likes_received:
                    selectedButton = mFeelsWrapper;
                    break;
                case R.string.title_activity_reviews:
                    selectedButton = mReviewsWrapper;
                    break;
                case R.string.what_is_pro:
                    selectedButton = null;
                    break;
                default:
                    selectedButton = mPhotosWrapper;
                    break;
            }

            if (selectedButton != null) {
                selectedButton.setBackgroundColor(SELECTED_COLOR);
            }

            selectedTitle = fragTitle;
        }
    }

    /**
     * A user-info update broadcast forces a reload of both header and feed through
     * reloadProfileInfo.
     */
    private final class ReloadUserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            reloadProfileInfo();
        }
    }

    /**
     * A review-update broadcast triggers the same forced reload as a user-info update, so the
     * review counts and feed change too.
     */
    private final class ReviewUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            reloadProfileInfo();
        }
    }
}
