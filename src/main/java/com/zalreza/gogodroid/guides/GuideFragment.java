/*
 * Shows one user's guide: a header with cover photo, title, author, review and spot counts and an
 * expertise icon, above a list of guide entries fed by a PassportGuideEndlessAdapter. The first
 * values come from the hosting activity's intent extras, which newIntent writes and onCreate
 * reads, and displayContent binds them to the views. While attached, two broadcast receivers are
 * registered. A review update schedules refreshGuide one second later, and a successful response
 * overwrites the fields, rebuilds the adapter and redraws. A new postcard only rebuilds the list
 * adapter. The instance is retained, so fields survive while views are recreated.
 */
package com.zalreza.gogodroid.guides;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.globalsearch.GlobalSearchFragment;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.GogoUIUtils;

import org.json.JSONObject;

public class GuideFragment extends GogoFragment {
    /**
     * Intent extra keys shared by newIntent and onCreate; a key renamed on one side alone makes
     * that value read back as null or 0.
     */
    private static final String ARG_GUIDE_ID = "guideId";
    private static final String ARG_GUIDE_TYPE = "guideType";
    private static final String ARG_GUIDE_NAME = "guideName";
    private static final String ARG_GUIDE_SPOTS = "guideSpots";
    private static final String ARG_GUIDE_REVIEWS = "guideReviews";
    private static final String ARG_GUIDE_THUMB = "guideImageUrl";
    private static final String ARG_GUIDE_USER_IMAGE = "guideUserImage";
    private static final String ARG_USER_ID = "userId";
    private static final String ARG_USER_NAME = "userName";
    private static final String ARG_EXPERTISE_INDEX = "guideExpertiseIndex";
    /**
     * JSON field name read from the guide response in guideCallback, unlike ARG_EXPERTISE_INDEX,
     * which names an intent extra.
     */
    public static final String EXPERTISE_LEVEL_INDEX = "expertise_level_index";

    private GogoActivity mActivity = null;

    AQuery mAQ = null;
    PassportGuideEndlessAdapter mAdapter = null;

    String mThumbUrl = null;
    String mTitle = null;
    String mUserId = null;
    private String mUserName = null;
    String mGuideType = null;
    String mGuideId = null;

    /**
     * Bundle.getInt yields 0 for a missing key, so a launch through the short newIntent overload
     * leaves reviews and expertise at 0.
     */
    int mExpertiseIndex = 0;
    int mSpotsCount = 0;
    int mReviewsCount = 0;

    private FrameLayout flHeader = null;
    ListView lvGuide = null;
    private TextView tvTitle = null;
    private TextView tvReviewCount = null;
    private TextView tvSpotsCount = null;
    private TextView tvUserName = null;
    private ImageView ivCoverPhoto = null;
    private ImageButton ibExpertise = null;
    private TextView tvEmpty = null;
    private Button btnReview = null;

    private UpdateReviewReceiver updateReviewReceiver = null;
    private NewPostcardReceiver newPostcardReceiver = null;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment; onDetach clears its pending refreshes.
     */
    Handler mHandler = new Handler();
    /**
     * Counts consecutive failed refreshes; it goes back to 0 on success and when the retry limit
     * is reached.
     */
    int mRefreshTries = 0;
    static int MAX_RETRIES = 5;

    /**
     * The same Runnable instance serves both the review receiver and the retry path, which lets
     * one removeCallbacks call cancel every pending refresh.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshGuide();
        }
    };

    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The activity is read when the click happens, so it is the current host even after a
            // configuration change.
            final Activity activity = getActivity();
            if (ProfileManager.isLoggedIn()) {
                MixPanelHelper.sendCreateMobileEvent("review", "guide");
                // 2 opens the global search in review mode
                Intent intentGlobalSearchReview = GlobalSearchFragment
                        .getSearchIntent(activity,
                                2, false,
                                mGuideId, null);
                startActivity(intentGlobalSearchReview);
            } else {
                String strMessage = getString(R.string.upsell_message_review);
                AccountHelper.logInUpsellWithMessage(activity, strMessage);
            }
        }
    };

    /**
     * Writes only id, type, name, user id, user name and spots; onCreate then reads reviews as 0,
     * the thumbnail as null and the expertise index as 0.
     */
    public static Intent newIntent(Context context, String guideId, String guideType, String guideName, String userName, String userId, int spots) {
        Intent guideIntent = new SimpleFragmentActivity.IntentBuilder(context, GuideFragment.class).create();
        guideIntent.putExtra(ARG_GUIDE_ID, guideId);
        guideIntent.putExtra(ARG_GUIDE_TYPE, guideType);
        guideIntent.putExtra(ARG_GUIDE_NAME, guideName);
        guideIntent.putExtra(ARG_USER_ID, userId);
        guideIntent.putExtra(ARG_USER_NAME, userName);
        guideIntent.putExtra(ARG_GUIDE_SPOTS, spots);
        return guideIntent;
    }

    /**
     * Builds on the short overload, then adds the fields that overload leaves out.
     */
    public static Intent newIntent(Context context, String guideId, String guideType, String guideName, String userName, String userId, String userImage, String thumbUrl, int reviews, int spots, int expertiseIndex, String previousScreen) {
        Intent guideIntent = newIntent(context, guideId, guideType, guideName, userName, userId, spots);
        guideIntent.putExtra(ARG_GUIDE_REVIEWS, reviews);
        guideIntent.putExtra(ARG_GUIDE_THUMB, thumbUrl);
        guideIntent.putExtra(ARG_EXPERTISE_INDEX, expertiseIndex);
        guideIntent.putExtra("previous_screen", previousScreen);
        guideIntent.putExtra(ARG_GUIDE_USER_IMAGE, userImage);

        return guideIntent;
    }

    public GuideFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras come from the hosting activity's intent, not from fragment arguments, because
        // newIntent puts them on the intent that starts that activity.
        mActivity = (GogoActivity) getActivity();
        mAQ = new AQuery(mActivity);

        Bundle extras = mActivity.getIntent().getExtras();
        if (extras != null) {
            mGuideId = extras.getString(ARG_GUIDE_ID);
            mGuideType = extras.getString(ARG_GUIDE_TYPE);
            mTitle = extras.getString(ARG_GUIDE_NAME);
            mSpotsCount = extras.getInt(ARG_GUIDE_SPOTS);
            mReviewsCount = extras.getInt(ARG_GUIDE_REVIEWS);
            mUserId = extras.getString(ARG_USER_ID);
            mUserName = extras.getString(ARG_USER_NAME);
            mThumbUrl = extras.getString(ARG_GUIDE_THUMB);
            mExpertiseIndex = extras.getInt(ARG_EXPERTISE_INDEX);

            // The list shows guide-style entries only when the type is exactly "Guide". With no
            // extras, mAdapter stays null until a refresh succeeds.
            mAdapter = new PassportGuideEndlessAdapter(getActivity(), mAQ, mGuideId, mUserId, mGuideType.equals("Guide"));
        }

        // Flags the activity as owned by the signed-in user when the guide's user id matches
        // theirs.
        if (mUserId != null)
            mActivity.setOwnByMe(ProfileManager.isCurrentUser(mUserId));

        // Because the instance is retained, onCreate runs once across rotations, and the extras
        // read above persist with the adapter.
        setRetainInstance(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.guide, container, false);

        // Reassigned because a retained fragment can be attached to a new activity after a
        // configuration change.
        mActivity = (GogoActivity) getActivity();

        flHeader = (FrameLayout) rootView.findViewById(R.id.guide_header);
        lvGuide = (ListView) rootView.findViewById(R.id.guide_listview);
        tvTitle = (TextView) rootView.findViewById(R.id.guide_name);
        tvReviewCount = (TextView) rootView.findViewById(R.id.guide_reviews_count);
        tvSpotsCount = (TextView) rootView.findViewById(R.id.guide_spots_count);
        tvUserName = (TextView) rootView.findViewById(R.id.guide_username);
        ivCoverPhoto = (ImageView) rootView.findViewById(R.id.guide_cover_photo);
        ibExpertise = (ImageButton) rootView.findViewById(R.id.guide_expertise_icon);
        tvEmpty = (TextView) rootView.findViewById(R.id.guide_empty_text);
        btnReview = (Button) rootView.findViewById(R.id.guide_write_review);

        // Needs every view field above to be assigned first, since displayContent writes to all of
        // them.
        displayContent();

        return rootView;
    }

    @Override
    protected void onNewScreenView() {
        mActivity.sendMixPanelScreenView("guide");
    }

    /**
     * Binds the current field values to the views; it runs on each view creation and again after a
     * successful refresh. With mSpotsCount 0 the whole header is hidden. Otherwise the plural
     * resource is picked by count: reviews 1 takes the singular form, String.format puts 1 into
     * it, and the text is parsed as HTML.
     */
    void displayContent() {
        ActionBar ab = getGogoActionBar();
        if (ab != null) {
            String guideTitle = getString(R.string.user_guide, StringUtils.getPossessiveName(getResources(), mUserName), mTitle);
            ab.setTitle(guideTitle);
        }

        if (mSpotsCount == 0) {
            flHeader.setVisibility(View.GONE);
        } else {
            flHeader.setVisibility(View.VISIBLE);
            ((AQuery) mAQ.id(ivCoverPhoto)).image(mThumbUrl, false, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN);
            tvTitle.setText(mTitle);
            tvUserName.setText(getString(R.string.by_username, mUserName));
            tvReviewCount.setText(Html.fromHtml(String.format(getResources().getQuantityText(R.plurals.reviews_plurals, mReviewsCount).toString(), mReviewsCount)));
            tvSpotsCount.setText(Html.fromHtml(String.format(getResources().getQuantityText(R.plurals.spots_count, mSpotsCount).toString(), mSpotsCount)));
            ibExpertise.setImageDrawable(ContextCompat.getDrawable(getActivity(), GogoUIUtils.getExpertiseLevelLarge(mExpertiseIndex)));
        }

        // Set on every call so that an adapter rebuilt by guideCallback replaces the old one. The
        // empty text appears while the adapter has no rows.
        lvGuide.setAdapter(mAdapter);
        lvGuide.setEmptyView(tvEmpty);

        btnReview.setOnClickListener(reviewClickListener);
    }

    @Override
    public void onAttach(Context context) {
        // Registered on the context being attached. Each attach creates new receiver instances,
        // and onDetach unregisters them.
        IntentFilter intentFilterReview = new IntentFilter("com.zalreza.gogodroid.update_review");
        updateReviewReceiver = new UpdateReviewReceiver();
        context.registerReceiver(updateReviewReceiver, intentFilterReview);

        IntentFilter intentFilterPostcard = new IntentFilter("com.zalreza.gogodroid.new_postcard");
        newPostcardReceiver = new NewPostcardReceiver();
        context.registerReceiver(newPostcardReceiver, intentFilterPostcard);

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // The null checks and the nulling afterwards keep a receiver from being unregistered
        // twice.
        if (updateReviewReceiver != null) {
            Activity activity = getActivity();
            activity.unregisterReceiver(updateReviewReceiver);
            updateReviewReceiver = null;
        }

        if (newPostcardReceiver != null) {
            Activity activity = getActivity();
            activity.unregisterReceiver(newPostcardReceiver);
            newPostcardReceiver = null;
        }

        // Drops queued refreshes so none runs after the fragment leaves its activity.
        mHandler.removeCallbacks(refreshRunnable);
        super.onDetach();
    }

    private class UpdateReviewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // Each broadcast posts its own delayed run, so two broadcasts within a second lead to
            // two refetches.
            mHandler.postDelayed(refreshRunnable, 1000);
        }
    }

    private class NewPostcardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // Replaces the list adapter with a new one, which discards the rows already loaded.
            // The header fields are not touched here.
            mAdapter = new PassportGuideEndlessAdapter(getActivity(), mAQ, mGuideId, mUserId, mGuideType.equals("Guide"));
            lvGuide.setAdapter(mAdapter);
        }
    }

    private AjaxCallback<JSONObject> guideCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            final int statusCode = status.getCode();
            if (statusCode == 200) {
                // A success ends the current failure streak.
                mRefreshTries = 0;

                JSONObject jsonMedia = JsonUtils.getJSONObject(json, "media");

                mGuideId = JsonUtils.getJSONString(json, "id");
                mGuideType = JsonUtils.getJSONString(json, "type");
                mTitle = JsonUtils.getJSONString(json, "name");
                mReviewsCount = JsonUtils.getJSONInt(json, "recommendations_count");
                mSpotsCount = JsonUtils.getJSONInt(json, "spots_count");
                mThumbUrl = JsonUtils.getJSONString(jsonMedia, "medium");
                mExpertiseIndex = JsonUtils.getJSONInt(json, EXPERTISE_LEVEL_INDEX);

                // Built before displayContent so that its setAdapter call shows the list for the
                // values just read.
                mAdapter = new PassportGuideEndlessAdapter(getActivity(), mAQ, mGuideId, mUserId, mGuideType.equals("Guide"));

                displayContent();
            } else {
                // Skips retries once the fragment has been removed.
                if (isAdded()) {
                    boolean retry = false;
                    // Trace: a first failure at tries 0 schedules a retry and tries becomes 1, and
                    // so on up to tries 4, which becomes 5. When the fifth retry fails, 5 is not
                    // below 5, so no retry is posted and the count resets. That makes at most six
                    // requests in one streak.
                    if (mRefreshTries < MAX_RETRIES) {
                        mHandler.postDelayed(refreshRunnable, 1 * 1000);
                        retry = true;
                    }

                    if (retry) {
                        mRefreshTries++;
                    } else {
                        mRefreshTries = 0;
                    }
                }
            }
        }
    };

    /**
     * Requests this user's guide by mUserId and mGuideId. The response, or the failure, is handled
     * in guideCallback.
     */
    void refreshGuide() {
        final ZalrezaAPI api = ZalrezaAPI.getInstance();
        api.getUserGuide(mAQ, mUserId, mGuideId, guideCallback);
    }
}
