/*
 * Runs the screen where a signed-in or anonymous user rates a place, writes review text, tags up
 * to four tribes, attaches postcard photos and publishes them together. The static factories pack
 * extras into an Intent, onCreate reads them, and then either fetches the user's existing review
 * through MyReviewAjaxCallback or builds a blank one. onCreateView wires the views and calls
 * displayReview once mJSONReview, mTribes and mTribeMap are ready. Edits are mirrored into app
 * preferences as a single draft keyed by place id. checkReview gates publishReview, which posts
 * the review, uploads each photo through the shared MultiPostcardManager, broadcasts the updated
 * review and finishes the activity.
 */
package com.zalreza.gogodroid.writereview;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.FacebookManager;
import com.zalreza.gogodroid.managers.MultiPostcardManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.TribesManager;
import com.zalreza.gogodroid.permissions.PermissionUtils;
import com.zalreza.gogodroid.postcards.CustomizeFragment;
import com.zalreza.gogodroid.postcards.PhotoGalleryFragment;
import com.zalreza.gogodroid.postcards.PostcardRequest;
import com.zalreza.gogodroid.postcards.PostcardUtils;
import com.zalreza.gogodroid.topic.TopicUtils;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.GogoManager;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.photos.PhotoItem;
import com.zalreza.utilities.ui.CompatibilityHelper;
import com.zalreza.utilities.ui.CustomFontButton;
import com.zalreza.utilities.ui.EditTextBackEvent;
import com.zalreza.utilities.ui.FlowLayout;
import com.zalreza.utilities.ui.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is retained across configuration changes (see onCreate), so plain fields such as
 * mJSONReview and the photo adapter survive rotation while every view field is looked up again in
 * onCreateView.
 */
public class WriteReviewFragment extends GogoFragment {
    /**
     * Keys for extras written by the factory methods below; onCreate reads them from the hosting
     * activity's Intent, not from fragment arguments.
     */
    private static final String ARG_REVIEW = "review";
    private static final String ARG_INITIAL_RATING = "initial_rating";
    private static final String ARG_ADD_POINT = "addPoint";
    private static final String ARG_TEXT_FIRST = "text_first";
    private static final String ARG_NEW_REVIEW = "isNewReview";
    private static final String ARG_DISPLAY_TYPE = "display_type";
    public static final int UX_ORDER_NORMAL = 0;
    private static final int UX_ORDER_1_TRIBE = 1;
    private static final int UX_ORDER_TEXT_FIRST = 2;
    /**
     * Used only to build the remaining-characters counter in updateCharsLeft; for example 30 typed
     * characters display 45 left, and anything at or above 75 displays 0.
     */
    private final static int MINIMUM_REVIEW_CHARS = 75;

    // This is a new postcard that needs to be kept in memory after we
    // finish up the flow.
    public static final String KEEP_NEW_POSTCARD = "keepNewPostcard";


    /**
     * Draft preference keys. SAVED_REVIEW_ID holds a place id and marks which place the stored
     * draft belongs to; because the keys are fixed, at most one draft exists at a time and
     * starting a draft for another place overwrites it.
     */
    private static final String SAVED_REVIEW_ID = "savedReviewId";
    private static final String SAVED_REVIEW_LOCATION = "savedReviewLocation";
    private static final String SAVED_REVIEW_RATING = "savedReviewRating";
    private static final String SAVED_REVIEW_TEXT = "savedReviewText";
    private static final String SAVED_REVIEW_TRIBES = "savedReviewTribes";

    /**
     * LOCATION_INFO carries the place JSON string into this screen; UPDATED_REVIEW and
     * UPDATED_REVIEW_PLACE are extras on the broadcast sent after a successful publish, so they
     * share the value "review" with ARG_REVIEW only because they travel on a different Intent.
     */
    public static final String LOCATION_INFO = "locationinfo";
    public static final String UPDATED_REVIEW = "review";
    public static final String UPDATED_REVIEW_PLACE = "placeInfo";

    /**
     * IS_EDIT_MOMENT and SHARED_PHOTO hide the photo list and add-photo buttons in
     * displayPostcards; IS_EDIT_MOMENT also skips the success screen after publishing.
     */
    public static final String IS_EDIT_MOMENT = "isEditMoment";
    public static final String SHARED_PHOTO = "shared_photo";

    /**
     * These postcard keys are written by newSharedPostcardIntent and also read back from the
     * customize screen's result in onActivityResult.
     */
    public static final String PHOTO_CHANGED = "photo_changed";
    public static final String LOCATION_NAME = "postcard_location_name";
    public final static String LOCATION_PLACE = "postcard_location_place";
    /**
     * Limit on the application-wide count of empty-text prompts: with a stored count of 0 or 1
     * checkReview may still ask, and at 2 it publishes without asking.
     */
    private static final int MAX_REVIEW_HESITATIONS = 2;

    public static final String FILTER_TYPE = "filter_type";

    /**
     * Kept so initializeTribes can inflate tribe buttons later, when the tribe catalog finishes
     * loading after onCreateView has returned.
     */
    private LayoutInflater mInflater = null;
    private ViewGroup mContainer = null;
    GogoDroidApplication mApp;

    // Fields for our view.
    RecyclerView rvPhotos = null;
    private TextView tvRatingTitle = null;
    RatingBar rbRating = null;
    private TextView mCharsLeft = null;
    /**
     * Focus sink: requesting focus here pulls focus off etReviewText, which fires its focus
     * listener to hide the keyboard and swap the tooltip back to the publish button.
     */
    EditText etDummy = null;
    EditTextBackEvent etReviewText = null;
    /**
     * The tooltip and publish wrappers are always toggled in opposite directions by the review
     * text's focus listener.
     */
    FrameLayout flTooltipWrapper = null;
    private FlowLayout mRowlayoutTribes = null;
    private View mShareLayout = null;
    CheckBox swFacebookShare = null;
    FrameLayout flPublishWrapper = null;
    private CustomFontButton btnPublish = null;
    View vNoConnection = null;
    /**
     * Overlays shown while no rating exists; updateRatingText shows all three at rating 0 and
     * hides the tribe and button shades once a rating is set, while the description shade is
     * removed only by dismissBottomShade.
     */
    private LinearLayout llTribeShade = null;
    private LinearLayout llDescriptionShade = null;
    private View vButtonShade = null;
    ScrollView mScrollView = null;
    FrameLayout mTribeView = null;
    View mDescriptionView = null;
    WriteReviewPhotoAdapter mPhotoAdapter = null;
    Button btnDelete = null;
    /**
     * Null until onCreateOptionsMenu runs; the focus listener checks for null before toggling it,
     * and it is visible only while the review text has focus.
     */
    MenuItem menuPublish = null;
    /**
     * Two add-photo buttons share one layout: the lower one is shown before any photo has been
     * attached, the upper one after photos were shown once and then all removed.
     */
    View vUpperAddPhotoWrapper = null;
    Button btnUpperAddPhoto = null;
    View vLowerAddPhotoWrapper = null;
    Button btnLowerAddPhoto = null;

    // Key Temp Fields
    JSONObject mJSONLocationInfo = null;
    /**
     * Working review with "rating", "description" and "tribes"; it starts as the server's copy, a
     * blank review or the passed-in one, may be overlaid by the saved draft, and after a publish
     * is replaced by the server's "recommendation" object.
     */
    JSONObject mJSONReview = null;

    /**
     * Read only in publishReview, where a non-null bitmap is handed to the application object when
     * mKeepNewPostcard is set.
     */
    Bitmap mFilteredImage = null;
    /**
     * Data URI from the launching Intent; when non-null it counts as exactly one postcard and is
     * uploaded instead of the manager's photo list.
     */
    Uri mSharedPhotoUri = null;
    boolean mIsEditMoment = false;
    boolean mKeepNewPostcard = false;
    String mPostcardName = null;
    String mPostcardPlace = null;

    /**
     * Chooses where the tribe cloud is placed and whether rating changes lead to the description
     * or to the tribes.
     */
    boolean mTextFirst = false;

    int mFilterType = 0;
    /**
     * When set, reviewChanged reports a change regardless of rating, text or tribes.
     */
    private boolean mPhotoChanged = false;
    /**
     * Snapshot of the description at first display, compared by reviewChanged; mReviewTextSetOnce
     * separates that first display from later redisplays after view recreation.
     */
    private String mOriginalReviewText = null;
    private boolean mReviewTextSetOnce = false;
    /**
     * Last committed rating, where 0 means unrated. It lags the RatingBar during the rating
     * animation and is what the shades, scroll blocking and the zero-rating revert all read.
     */
    float mCurrentRating = 0.0f;

    // This prevents multiple postcard submits.
    boolean mPostcardSubmitted = false;

    private String mDisplayType = null;

    // MinTribes
    private int mMinTribes = 3;

    /**
     * mTribes keeps selection order for the server and the draft, mTribeMap indexes the same Tribe
     * objects by id for lookup; tribeButtonListener updates both together so they stay in step.
     */
    List<Tribe> mTribes = new ArrayList<>();
    HashMap<String, Tribe> mTribeMap = null;
    /**
     * Facebook SDK callback manager; onActivityResult forwards every result to it so the login and
     * permission flows started from the share checkbox complete.
     */
    CallbackManager mCallbackManager;

    /**
     * Recreated in onCreateView because a retained fragment gets a new activity after rotation.
     */
    AQuery mAQ = null;

    // Has the data been got yet?
    boolean mGotData = false;

    // Has a photo been added yet?
    private boolean mPhotosShownOnce = false;

    /**
     * While true the scroll view's touch listener consumes every touch, so the page stays on the
     * rating bar until a rating is given.
     */
    boolean mBlockScroll = false;
    /**
     * False means the tribe section has not been engaged yet: the first tribe tap dismisses the
     * description shade, and a finished rating animation scrolls to the tribes.
     */
    boolean mTribeSelected = true;
    /**
     * mNewTopicReview comes from the Intent, mNewReview is set by createNewReview; isNewReview
     * combines them. mResumedReview marks a restored draft and forces the discard dialog in
     * verifyCancel.
     */
    private boolean mNewTopicReview = false;
    boolean mNewReview = false;
    boolean mResumedReview = false;
    boolean mHesitationShown = false;

    private boolean mSharedPhoto = false;

    /**
     * When set, publishReview adds one to the server's "review" score before showing the success
     * screen.
     */
    private boolean mAddRatingPoint = false;

    /**
     * A count of zero selects the first-time wording of the characters-left message.
     */
    private int mReviewCount;

    // Singletons
    private TribesManager mTribesManager = TribesManager.getInstance();

    /**
     * Returns the stored place JSON only while a draft place id is stored, otherwise null;
     * clearSavedReview makes this return null.
     */
    public static String getSavedLocationInfo() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        String id = app.getStringPreference(SAVED_REVIEW_ID);
        String location = null;
        if (id != null) {
            location = app.getStringPreference(SAVED_REVIEW_LOCATION);
        }
        return location;
    }

    /*
     * Starts WriteReview for the given location info.
     */
    public static Intent newIntent(Context context, String locationInfo) {
        // Passing a null display type lets newBaseReviewIntent take it from the location's "type"
        // field.
        return newBaseReviewIntent(context, locationInfo, null);
    }

    /*
     * Starts WriteReview with the text section placed first.
     */
    public static Intent newTextFirstIntent(Context context, String locationInfo) {
        Intent intentReview = newBaseReviewIntent(context, locationInfo, null);
        intentReview.putExtra(ARG_TEXT_FIRST, true);
        return intentReview;
    }

    /*
     * Starts WriteReview from a place id, type and name.
     */
    public static Intent newIntent(Context context, String strPlaceId, String strPlaceType,
                                   String strPlaceName) {
        // Builds the minimal place JSON the rest of the screen reads; its "type" also becomes the
        // display type through newBaseReviewIntent.
        JSONObject jsonLocationInfo = new JSONObject();
        JsonUtils.putJSONString(jsonLocationInfo, "id", strPlaceId);
        JsonUtils.putJSONString(jsonLocationInfo, "type", strPlaceType);
        JsonUtils.putJSONString(jsonLocationInfo, "name", strPlaceName);
        String strLocationInfo = jsonLocationInfo.toString();

        return newBaseReviewIntent(context, strLocationInfo, null);
    }

    /*
     * Allows WriteReview to be started with the user clicking on a rating.
     */
    public static Intent newRateItIntent(Context context, String locationInfo, float initialRating, boolean addPoint) {
        // The initial rating seeds mCurrentRating, which becomes the blank review's rating when no
        // server review exists, though a saved draft for the same place overrides it; text-first
        // ordering is always set here.
        Intent intentReview = newBaseReviewIntent(context, locationInfo, null);
        intentReview.putExtra(ARG_INITIAL_RATING, initialRating);
        intentReview.putExtra(ARG_TEXT_FIRST, true);
        intentReview.putExtra(ARG_ADD_POINT, addPoint);
        return intentReview;
    }

    /*
     * Allows WriteReview to be started for editing a postcard.
     */
    public static Intent newEditReviewIntent(Context context, String locationInfo) {
        // An edit hides the photo controls and skips the success screen after publishing.
        Intent intentReview = newBaseReviewIntent(context, locationInfo, null);
        intentReview.putExtra(IS_EDIT_MOMENT, true);
        return intentReview;
    }

    /*
     * Starts WriteReview with an existing review object.
     */
    public static Intent newTopicReviewIntent(final Context context, String locationInfo,
                                              String displayType, JSONObject jsonReview,
                                              boolean isNew) {
        // Supplying the review object makes onCreate skip the server fetch and register this place
        // as the saved draft; jsonReview must be non-null because it is serialized here.
        Intent intentReview = newBaseReviewIntent(context, locationInfo, displayType);
        intentReview.putExtra(KEEP_NEW_POSTCARD, true);
        intentReview.putExtra(ARG_NEW_REVIEW, isNew);
        intentReview.putExtra(ARG_REVIEW, jsonReview.toString());
        return intentReview;
    }

    /*
     * Starts WriteReview with a shared, customized postcard photo.
     */
    public static Intent newSharedPostcardIntent(final Context context, String locationInfo,
                                                 int currentFilter, String locationName,
                                                 String locationPlace, boolean isEditMoment,
                                                 boolean keepNewPostcard,
                                                 Uri uriOriginalImage) {
        // Built directly rather than through newBaseReviewIntent, so no display type extra is set
        // and customizeForPlaceType falls back to the location's "type".
        Intent intentReview = new SimpleFragmentActivity.IntentBuilder(context, WriteReviewFragment.class)
                .setTheme(R.style.NormalReview)
                .setTitle(R.string.review_title)
                .create();
        intentReview.putExtra(LOCATION_INFO, locationInfo);
        intentReview.putExtra(PHOTO_CHANGED, true);
        intentReview.putExtra(IS_EDIT_MOMENT, isEditMoment);
        intentReview.putExtra(KEEP_NEW_POSTCARD, keepNewPostcard);
        intentReview.putExtra(FILTER_TYPE, currentFilter);
        intentReview.putExtra(LOCATION_NAME, locationName);
        intentReview.putExtra(LOCATION_PLACE, locationPlace);
        intentReview.putExtra(SHARED_PHOTO, true);
        intentReview.setData(uriOriginalImage);
        // Grants the receiving activity read access to the image URI set as the Intent data, which
        // onCreate stores in mSharedPhotoUri.
        intentReview.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intentReview;
    }

    /*
     * Most review Intents come from this core factory method.
     */
    private static Intent newBaseReviewIntent(Context context, String strLocationInfo,
                                              String displayType) {
        // A parse failure leaves locationInfo null, so no display type is derived, but the raw
        // string is still stored as LOCATION_INFO.
        JSONObject locationInfo = null;
        if (strLocationInfo != null) {
            try {
                locationInfo = new JSONObject(strLocationInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (locationInfo != null && displayType == null) {
            displayType = JsonUtils.getJSONString(locationInfo, "type");
        }

        Intent intentReview = new SimpleFragmentActivity.IntentBuilder(context, WriteReviewFragment.class)
                .setTheme(R.style.NormalReview)
                .setTitle(R.string.review_title)
                .create();
        intentReview.putExtra(LOCATION_INFO, strLocationInfo);
        if (displayType != null) {
            intentReview.putExtra(ARG_DISPLAY_TYPE, displayType);
        }
        return intentReview;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Extras come from the activity's Intent because the factories put them there rather than
        // in fragment arguments.
        Intent intent = getActivity().getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String strLocationInfo = extras.getString(LOCATION_INFO);
            if (strLocationInfo != null) {
                try {
                    mJSONLocationInfo = new JSONObject(strLocationInfo);
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }

            mNewTopicReview = extras.getBoolean(ARG_NEW_REVIEW);
            // Default 0 means unrated, which keeps the shades up and scrolling blocked until the
            // user picks stars.
            mCurrentRating = extras.getFloat(ARG_INITIAL_RATING, 0);
            mAddRatingPoint = extras.getBoolean(ARG_ADD_POINT);
            mTextFirst = (extras.getBoolean(ARG_TEXT_FIRST, false));
            String strReview = extras.getString(ARG_REVIEW);
            if (strReview != null) {
                try {
                    mJSONReview = new JSONObject(strReview);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Get the postcard information.
            mPostcardName = extras.getString(LOCATION_NAME);
            mPostcardPlace = extras.getString(LOCATION_PLACE);
            mFilterType = extras.getInt(FILTER_TYPE, 0);
            mIsEditMoment = extras.getBoolean(IS_EDIT_MOMENT, false);
            mSharedPhoto = extras.getBoolean(SHARED_PHOTO);
            mKeepNewPostcard = extras.getBoolean(KEEP_NEW_POSTCARD, false);
            mPhotoChanged = extras.getBoolean(PHOTO_CHANGED, false);
            mDisplayType = extras.getString(ARG_DISPLAY_TYPE);
        }

        // Among the factories shown, only newSharedPostcardIntent sets Intent data.
        mSharedPhotoUri = intent.getData();

        // Retaining keeps the fragment, and with it the pending API callbacks and their field
        // writes, alive across rotation.
        setRetainInstance(true);
        mAQ = new AQuery(getActivity());
        mApp = GogoDroidApplication.getApp();

        // Three ways to get a review: fetch the user's own review when signed in, build a blank
        // one when signed out, or use the review passed in the Intent.
        if (mJSONReview == null) {
            if (ProfileManager.isLoggedIn()) {
                String strPlaceId = JsonUtils.getJSONString(mJSONLocationInfo, "id");
                String strPlaceType = JsonUtils.getJSONString(mJSONLocationInfo, "type");
                // Asynchronous; the view may be created before the reply, so MyReviewAjaxCallback
                // displays the review itself when a view exists.
                ZalrezaAPI.getInstance().getMyPlaceReview(mAQ, strPlaceId, strPlaceType,
                        new MyReviewAjaxCallback());
            } else {
                // A signed-out user starts from an empty tribe list, and checkReview later asks
                // them to sign in before publishing.
                createNewReview(mCurrentRating);
                mTribes = Tribe.extractTribes(mJSONReview, "tribes");
                mTribeMap = buildTribeHashMap(mTribes);
                mGotData = true;
            }
        } else {
            // The passed review becomes the draft for this place: its id, location and rating are
            // stored, while text and tribes are stored later by the listeners that edit them.
            mTribes = Tribe.extractTribes(mJSONReview, "tribes");
            mTribeMap = buildTribeHashMap(mTribes);
            mGotData = true;

            // This review we just got from the client is our "saved" review.
            String strPlaceId = JsonUtils.getJSONString(mJSONLocationInfo, "id");
            mApp.setStringPreference(SAVED_REVIEW_ID, strPlaceId);
            mApp.setStringPreference(SAVED_REVIEW_LOCATION, mJSONLocationInfo.toString());
            float rating = (float) JsonUtils.getJSONDouble(mJSONReview, "rating");
            mApp.setFloatPreference(SAVED_REVIEW_RATING, rating);
        }

        // Read once here, so the first-time counter wording is fixed for the life of this screen.
        mReviewCount = ProfileManager.getUserItem().getReviewsCount();
        mCallbackManager = CallbackManager.Factory.create();
        // Starts loading the tribe catalog early; displayReview later asks the manager for it and
        // builds the buttons in its callback.
        mTribesManager.preloadData();

        // Created in onCreate rather than onCreateView so the retained adapter, and its listener,
        // outlive view recreation.
        mPhotoAdapter = new WriteReviewPhotoAdapter();
        mPhotoAdapter.setReviewPhotoListener(mReviewPhotoListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mInflater = inflater;
        mContainer = container;
        // A retained instance gets a new activity after a configuration change.
        mAQ = new AQuery(getActivity());

        // The cast requires the host to be a GogoActivity; both back and home are routed to
        // verifyCancel.
        GogoActivity gogoActivity = (GogoActivity) getActivity();
        gogoActivity.setNavigationListener(backPressedListener);

        gogoActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View view = mInflater.inflate(R.layout.write_review_2, mContainer, false);


        // Based on whether or not text-first is enabled, pick a place to
        // add the tribes.
        if (mTextFirst) {
            mTribeView = (FrameLayout) view.findViewById(R.id.lower_tribes_holder);
        } else {
            mTribeView = (FrameLayout) view.findViewById(R.id.upper_tribes_holder);
        }
        View vTribeCloud = mInflater.inflate(R.layout.write_review_tribe_cloud, mTribeView, false);
        mTribeView.addView(vTribeCloud);
        mTribeView.setVisibility(View.VISIBLE);

        // Get all other member variables.
        rvPhotos = (RecyclerView) view.findViewById(R.id.review_photos_recyclerview);
        tvRatingTitle = (TextView) view.findViewById(R.id.rating_title);
        rbRating = (RatingBar) view.findViewById(R.id.write_review_rating);
        etDummy = (EditText) view.findViewById(R.id.write_review_dummy_text);
        etReviewText = (EditTextBackEvent) view.findViewById(R.id.write_review_edit_text);
        mRowlayoutTribes = (FlowLayout) view.findViewById(R.id.write_review_tribes_wrapper);
        mShareLayout = view.findViewById(R.id.share_layout);
        swFacebookShare = (CheckBox) view.findViewById(R.id.write_review_share_on_facebook);
        btnPublish = (CustomFontButton) view.findViewById(R.id.write_review_publish);
        vNoConnection = view.findViewById(R.id.write_review_no_connection);
        llTribeShade = (LinearLayout) view.findViewById(R.id.tribe_shade);
        llDescriptionShade = (LinearLayout) view.findViewById(R.id.description_shade);
        vButtonShade = view.findViewById(R.id.button_shade);
        mScrollView = (ScrollView) view.findViewById(R.id.review_scroll_view);
        mDescriptionView = view.findViewById(R.id.description_holder);
        mCharsLeft = (TextView) view.findViewById(R.id.write_review_chars_left);
        flPublishWrapper = (FrameLayout) view.findViewById(R.id.review_publish_layout);
        flTooltipWrapper = (FrameLayout) view.findViewById(R.id.write_review_tooltip_layout);
        btnDelete = (Button) view.findViewById(R.id.write_review_delete_button);
        vUpperAddPhotoWrapper = view.findViewById(R.id.upper_add_photo_wrapper);
        vLowerAddPhotoWrapper = view.findViewById(R.id.lower_add_photo_wrapper);
        // Both wrappers include the same layout, so each button is found by the same id inside its
        // own wrapper.
        btnUpperAddPhoto = (Button) vUpperAddPhotoWrapper.findViewById(R.id.write_review_add_photo);
        btnLowerAddPhoto = (Button) vLowerAddPhotoWrapper.findViewById(R.id.write_review_add_photo);

        // Runs before displayReview so the hint for the place type is in place when the text is
        // set.
        customizeForPlaceType();

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvPhotos.setLayoutManager(layoutManager);
        rvPhotos.setAdapter(mPhotoAdapter);

        displayPostcards();

        swFacebookShare.setOnCheckedChangeListener(facebookCheckedListener);
        btnPublish.setOnClickListener(publishClickListener);
        // Tapping the description shade removes it only after a rating exists; with rating 0 the
        // tap does nothing.
        llDescriptionShade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mCurrentRating > 0) {
                    dismissBottomShade();
                }
            }
        });
        etReviewText.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                updateCharsLeft();
            }
        });
        // Losing focus hides the keyboard, shows the publish button and hides the menu action;
        // gaining focus shows the tooltip, scrolls to the description and shows the menu action
        // instead, so exactly one publish control is visible.
        etReviewText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    flTooltipWrapper.setVisibility(View.GONE);
                    flPublishWrapper.setVisibility(View.VISIBLE);
                    if (menuPublish != null) {
                        menuPublish.setVisible(false);
                    }
                } else {
                    flTooltipWrapper.setVisibility(View.VISIBLE);
                    flPublishWrapper.setVisibility(View.GONE);
                    mScrollView.smoothScrollTo(0, mDescriptionView.getTop());
                    if (menuPublish != null) {
                        menuPublish.setVisible(true);
                    }
                }
            }
        });
        etReviewText.setKeyboardDismissedListener(mKeyboardDismissedListener);
        // Data is already ready for signed-out users, for a passed-in review, or when the fetch
        // finished before the view existed; otherwise MyReviewAjaxCallback calls displayReview.
        if (mGotData) {
            displayReview();
        }
        // Runs even without data so the shades and scroll blocking match mCurrentRating from the
        // first frame.
        updateRatingText();
        // Attached after displayReview, so the rating set while displaying here does not reach the
        // draft-saving listener; a later displayReview from the fetch callback does.
        rbRating.setOnRatingBarChangeListener(mRatingBarChangeListener);

        mScrollView.setOnTouchListener(mScrollTouchListener);
        btnDelete.setOnClickListener(deleteClickListener);
        btnUpperAddPhoto.setOnClickListener(addPhotoClickListener);
        btnLowerAddPhoto.setOnClickListener(addPhotoClickListener);

        // One-shot listener that scrolls to the top after the first layout.
        ViewTreeObserver obs = mScrollView.getViewTreeObserver();
        obs.addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        return view;
    }

    /**
     * Removes itself on the first layout; with no rating it scrolls to the top after 100 ms so the
     * rating bar is what the user sees first.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    CompatibilityHelper.removeOnGlobalLayoutListener(mScrollView, this);
                    if (mCurrentRating == 0) {
                        mScrollView.postDelayed(new Runnable() {
                            public void run() {
                                mScrollView.smoothScrollTo(0, 0);
                            }
                        }, 100);
                    }
                }
            };

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Added hidden; only the review text's focus listener and the text-first keyboard runnable
        // make it visible.
        menuPublish = menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_PUBLISH, 0, null);
        menuPublish.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuPublish.setTitle(R.string.publish);
        menuPublish.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The menu action and the publish button share the same path through checkReview.
        if (item.getItemId() == GogoGlobals.MENU_PUBLISH) {
            checkReview();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[]
            permissions, @NonNull final int[] grantResults) {
        // On a grant the photo flow resumes through addPhoto; on a denial a dialog offers to ask
        // again or to open the app's settings.
        if (requestCode == GogoGlobals.PERM_REQUEST_PHOTO) {
            final Activity activity = getActivity();
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final GogoDroidApplication app = GogoDroidApplication.getApp();
                app.registerMixpanelSuperProperties();
                addPhoto();
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.are_you_sure)
                        .setMessage(
                                R.string.postcard_permission_message)
                        .setPositiveButton(R.string.update_permissions,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        // When the helper says the system prompt can still be
                                        // shown, permission is requested again; otherwise the user
                                        // is sent to the app details settings page with request
                                        // code 100, which onActivityResult handles.
                                        final boolean shouldWeAsk =
                                                PermissionUtils
                                                        .askForPhotoPermission(getActivity());
                                        if (shouldWeAsk) {
                                            requestPermissions(new String[]
                                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    GogoGlobals.PERM_REQUEST_PHOTO);
                                        } else {
                                            final GogoDroidApplication app = GogoDroidApplication.getApp();
                                            final String strPackageName = app.getPackageName();
                                            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse(
                                                    "package:"
                                                            + strPackageName));
                                            startActivityForResult(intent, 100);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.not_now,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        dialog.cancel();
                                    }
                                }).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returning from the settings page gives no useful result code, so permission is
            // checked again directly before opening the gallery.
            case 100: // Request permissions
                final Activity activity = getActivity();
                if (PermissionUtils.havePhotoPermission(activity)) {
                    final GogoDroidApplication app = GogoDroidApplication.getApp();
                    app.registerMixpanelSuperProperties();
                    addPhoto();
                }
                break;

            // After a successful sign-in the publish attempt is retried from the start.
            case GogoGlobals.GENERIC_SIGNIN_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    checkReview();
                }
                break;

            // The gallery adds its picks to MultiPostcardManager, so only the adapter and the
            // photo layout need refreshing.
            case GogoGlobals.GALLERY_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    mPhotoAdapter.notifyDataSetChanged();
                    displayPostcards();
                    mScrollView.smoothScrollTo(0, 0);
                }
                break;

            // The customize screen returns the text overlay and filter in extras and the filtered
            // bitmap in a static field; they are applied to the item recorded by customizePhoto.
            case GogoGlobals.CUSTOMIZE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    String strPostcardName = extras.getString(LOCATION_NAME);
                    String strPostcardPlace = extras.getString(LOCATION_PLACE);
                    int iFilterType = extras.getInt(FILTER_TYPE, 0);
                    mPhotoChanged = extras.getBoolean(PHOTO_CHANGED, false);

                    MultiPostcardManager postcardMgr = MultiPostcardManager.getInstance();
                    PhotoItem customizingItem = postcardMgr.getCustomizingItem();
                    if (customizingItem != null) {
                        postcardMgr.setFilterImage(customizingItem, CustomizeFragment.sFilteredImage,
                                iFilterType, strPostcardName, strPostcardPlace);
                    }
                    mPhotoAdapter.notifyDataSetChanged();
                    displayPostcards();
                }
                // The static bitmap is cleared whatever the result, so a cancelled customize does
                // not leave it set for a later one.
                CustomizeFragment.sFilteredImage = null;
                break;
        }
        // Every result is also forwarded so Facebook login and permission flows started by the
        // share checkbox can finish.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewScreenView() {
        // Sends an analytics screen view with the place id and the current photo count, where a
        // shared photo counts as one.
        String strPlaceId = JsonUtils.getJSONString(mJSONLocationInfo, "id");
        int iPhotoCount = getNumberOfPhotos();
        MixPanelHelper.sendReviewScreenView("create review", strPlaceId, iPhotoCount);
    }

    /**
     * Removes all five draft keys; afterwards getSavedLocationInfo returns null and isDraftPlace
     * is false, so text edits stop being mirrored until a nonzero rating creates a new draft.
     */
    void clearSavedReview() {
        mApp.removeSharedPreference(SAVED_REVIEW_ID);
        mApp.removeSharedPreference(SAVED_REVIEW_LOCATION);
        mApp.removeSharedPreference(SAVED_REVIEW_RATING);
        mApp.removeSharedPreference(SAVED_REVIEW_TEXT);
        mApp.removeSharedPreference(SAVED_REVIEW_TRIBES);
    }

    /*
     *  This function tells you whether we're creating a new review or not.
     */
    public boolean isNewReview() {
        // True for a review created locally or flagged new by the caller; it hides the delete
        // button and picks the new-review discard title.
        return (mNewTopicReview || mNewReview);
    }

    /**
     * Builds a blank review in the same shape the rest of the screen reads, with empty
     * description, no tribes, zero helpful votes and the current user's id, but no "id", so it
     * cannot be deleted.
     */
    void createNewReview(double initialRating) {
        mJSONReview = new JSONObject();
        JSONArray jsonTribes = new JSONArray();
        String description = "";
        JsonUtils.putJSONDouble(mJSONReview, "rating", initialRating);
        JsonUtils.putJSONString(mJSONReview, "description", description);
        JsonUtils.putJSONArray(mJSONReview, "tribes", jsonTribes);
        JsonUtils.putJSONDouble(mJSONReview, "helpful_votes", 0);
        JsonUtils.putJSONBool(mJSONReview, "marked_by_user", false);

        JSONObject jsonUser = new JSONObject();
        JsonUtils.putJSONString(jsonUser, "id",
                                GogoDroidApplication.getApp().getUserId_2());

        JsonUtils.putJSONObject(mJSONReview, "user_data", jsonUser);

        mCurrentRating = (float) initialRating;
        mNewReview = true;
    }

    /**
     * Starts from "changed" and clears it only when no photo change is flagged, this is not a new
     * topic review, the bar matches the stored rating, the text equals the first-display snapshot
     * and the tribe lists match. Because a restored draft is written into mJSONReview first, it
     * compares as unchanged, which is why verifyCancel also checks mResumedReview. Example: stored
     * 4.0, bar 4.0, same text and tribes gives false; a null snapshot before the first display
     * always gives true.
     */
    public boolean reviewChanged() {
        boolean changed = true;
        if (!mPhotoChanged && !mNewTopicReview) {
            float rating = (float) JsonUtils.getJSONDouble(mJSONReview, "rating");
            float fRating = rbRating.getRating();
            if (rating == fRating) {
                // Rating is the same.
                String strCurrentReviewText = etReviewText.getText().toString();
                if (mOriginalReviewText != null && mOriginalReviewText.equals(strCurrentReviewText)) {
                    // Text the same
                    // Check tribes
                    List<Tribe> origTribes = Tribe.extractTribes(mJSONReview, "tribes");
                    if (Tribe.areListsEqual(origTribes, mTribes)) {
                        // Tribes are the same.
                        changed = false;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * A shared photo URI counts as a postcard on its own; otherwise the manager must hold at least
     * one photo.
     */
    public boolean hasPostcard() {
        boolean result = true;
        if (mSharedPhotoUri == null) {
            MultiPostcardManager postcardMgr = MultiPostcardManager.getInstance();
            int iNumPhotos = postcardMgr.getNumPhotos();
            if (iNumPhotos <= 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Regions are checked before the fixed type names, and any other type keeps the hint from the
     * layout.
     */
    private void customizeForPlaceType() {
        if (mDisplayType == null) {
            mDisplayType = JsonUtils.getJSONString(mJSONLocationInfo, "type");
        }
        if (mDisplayType != null) {
            if (TopicUtils.isRegion(mDisplayType)) {
                etReviewText.setHint(R.string.region_review_hint);
            } else {
                switch (mDisplayType) {
                    case "Restaurant":
                        etReviewText.setHint(R.string.restaurant_review_hint);
                        break;

                    case "Hotel":
                        etReviewText.setHint(R.string.hotel_review_hint);
                        break;

                    case "Attraction":
                        etReviewText.setHint(R.string.attraction_review_hint);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Hides every photo control first and then turns on only what applies, so repeated calls never
     * leave two states visible: photos present shows the list, none after photos were shown shows
     * the upper button, and never any shows the lower one.
     */
    private void displayPostcards() {
        MultiPostcardManager postcardMgr = MultiPostcardManager.getInstance();
        int iNumPhotos = postcardMgr.getNumPhotos();
        mShareLayout.setVisibility(View.GONE);
        rvPhotos.setVisibility(View.GONE);
        vUpperAddPhotoWrapper.setVisibility(View.GONE);
        vLowerAddPhotoWrapper.setVisibility(View.GONE);

        if (!mIsEditMoment && !mSharedPhoto) { // Edit moments and shared photos get no photo list or add-photo buttons.
            if (iNumPhotos > 0) {
                rvPhotos.setVisibility(View.VISIBLE);
                mPhotosShownOnce = true;
            } else if (mPhotosShownOnce) {
                vUpperAddPhotoWrapper.setVisibility(View.VISIBLE);
            } else {
                vLowerAddPhotoWrapper.setVisibility(View.VISIBLE);
            }
        }

        // Sharing is offered whenever something will be uploaded, and the checkbox starts checked
        // only when publish permission is already held.
        if (iNumPhotos > 0 || mSharedPhoto) {
            mShareLayout.setVisibility(View.VISIBLE);
            swFacebookShare.setEnabled(true);
            swFacebookShare.setChecked(FacebookManager.hasPublishPermission());
        }
    }

    /**
     * Setting the bar and text also fires their listeners: the text watcher runs updateCharsLeft,
     * and once the rating listener is attached a nonzero rating writes this place as the draft.
     */
    void displayReview() {
        float rating = (float) JsonUtils.getJSONDouble(mJSONReview, "rating");
        String strReviewText = JsonUtils.getJSONString(mJSONReview, "description");

        rbRating.setRating(rating);
        etReviewText.setText(strReviewText);
        // The first display snapshots the original text and decides the initial scroll; later
        // displays only move focus off the text.
        if (!mReviewTextSetOnce) {
            mOriginalReviewText = strReviewText;
            mCurrentRating = rating;
            updateRatingText();
            updateCharsLeft();
            // A new topic review in the normal order keeps the description shaded and sends the
            // user to the tribes first.
            if (mNewTopicReview && !mTextFirst) {
                llDescriptionShade.setVisibility(View.VISIBLE);
                mTribeSelected = false;
                scrollToTribes();
            } else if (mCurrentRating > 0) {
                dismissBottomShade();
                // Text-first with a rating jumps straight into the description and raises the
                // keyboard 200 ms later, after the scroll has started.
                if (mTextFirst) {
                    scrollToDescription();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(etReviewText, InputMethodManager.SHOW_IMPLICIT);
                            menuPublish.setVisible(true);
                        }
                    }, 200);
                }
            }
            mReviewTextSetOnce = true;
        } else {
            // On a redisplay, such as after rotation, focus is moved off the text after 200 ms so
            // the keyboard does not reappear.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    etReviewText.clearFocus();
                    etDummy.requestFocus();
                }
            }, 200);
        }

        // Old buttons are removed before the catalog callback adds a fresh set, so repeated
        // displays do not duplicate them; on a load error the cloud stays empty.
        mRowlayoutTribes.removeAllViews();
        mTribesManager.getData(new GogoManager.DataLoadedListener() {
            public void onDataLoaded(GogoManager mgr) {
                initializeTribes();
            }

            public void onError(GogoManager mgr) {
            }
        });

        // Deleting needs an existing server review, so the button is hidden for new ones.
        if (isNewReview()) {
            btnDelete.setVisibility(View.GONE);
        } else {
            btnDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One button per catalog tribe, tagged with its Tribe so the click listener can read it back;
     * a button starts selected when its id is in mTribeMap, which must already be built.
     */
    void initializeTribes() {
        List<Tribe> allTribes = mTribesManager.getReviewTribes();
        int iNumTribes = allTribes.size();

        for (int t = 0; t < iNumTribes; t++) {
            Tribe tribe = allTribes.get(t);
            FrameLayout tribeButtonLayout = (FrameLayout) mInflater.inflate(R.layout.tribe_button,
                    mContainer, false);
            Button tribeButton = (Button) tribeButtonLayout.findViewById(R.id.tribe_btn);
            tribeButton.setOnClickListener(tribeButtonListener);
            tribeButton.setTag(tribe);

            //noinspection ConstantConditions
            tribeButton.setText(tribe.getShortName());

            boolean isTagged = mTribeMap.containsKey(tribe.getId());
            if (isTagged) {
                tribeButton.setSelected(true);
            }
            mRowlayoutTribes.addView(tribeButtonLayout);
        }
    }

    /**
     * If two tribes share an id, the later one wins in the map while the list keeps both.
     */
    HashMap<String, Tribe> buildTribeHashMap(List<Tribe> tribeList) {
        HashMap<String, Tribe> tribeMap = new HashMap<>();
        int iNumTribes = tribeList.size();
        for (int t = 0; t < iNumTribes; t++) {
            Tribe tribe = tribeList.get(t);
            tribeMap.put(tribe.getId(), tribe);
        }
        return tribeMap;
    }

    /**
     * A rating above 0 enables publishing, lifts the tribe and button shades and unblocks
     * scrolling; at 0 all shades return and tribe engagement resets. The description shade is
     * lifted only by dismissBottomShade.
     */
    void updateRatingText() {
        String strPlaceName = JsonUtils.getJSONString(mJSONLocationInfo, "name");
        tvRatingTitle.setText(strPlaceName);
        if (mCurrentRating > 0) {
            btnPublish.setEnabled(true);
            llTribeShade.setVisibility(View.GONE);
            vButtonShade.setVisibility(View.GONE);
            mBlockScroll = false;
        } else {
            llTribeShade.setVisibility(View.VISIBLE);
            llDescriptionShade.setVisibility(View.VISIBLE);
            vButtonShade.setVisibility(View.VISIBLE);
            mBlockScroll = true;
            mTribeSelected = false;
        }
    }

    void dismissBottomShade() {
        llDescriptionShade.setVisibility(View.GONE);
        updateCharsLeft();
    }

    /**
     * Example: 30 characters shows 45 left and 80 shows 0. The formatted string is rendered as
     * HTML, and the text is saved to the draft only when the draft belongs to this place.
     */
    void updateCharsLeft() {
        int iStringResource;
        // If this is the first time we're doing a review, we show a custom
        // message encouraging the user.
        if (mReviewCount == 0) {
            iStringResource = R.string.review_chars_left_first_time;
        } else {
            iStringResource = R.string.review_chars_left;
        }

        String reviewText = etReviewText.getText().toString();
        int totalChars = reviewText.length();

        String string = getString(iStringResource, totalChars >= MINIMUM_REVIEW_CHARS ? 0
                : MINIMUM_REVIEW_CHARS - totalChars);
        mCharsLeft.setText(Html.fromHtml(string));
        if (isDraftPlace()) {
            mApp.setStringPreference(SAVED_REVIEW_TEXT, reviewText);
        }
    }

    /** True when the stored draft belongs to the place this writer shows. */
    private boolean isDraftPlace() {
        String strPlaceId = JsonUtils.getJSONString(mJSONLocationInfo, "id");
        return strPlaceId != null && strPlaceId.equals(mApp.getStringPreference(SAVED_REVIEW_ID));
    }

    /**
     * The first tribe tap also lifts the description shade. Tapping a tagged tribe untags it;
     * tagging is capped at four, and a fifth tap shows a toast and returns before the draft is
     * touched.
     */
    private View.OnClickListener tribeButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!mTribeSelected) {
                mTribeSelected = true;
                dismissBottomShade();
            }
            Tribe tribe = (Tribe) v.getTag();
            String strTribeId = tribe.getId();

            boolean bTagged = mTribeMap.containsKey(strTribeId);
            Button button = (Button) v;
            if (bTagged) {
                Tribe tribeToRemove = mTribeMap.get(strTribeId);
                mTribeMap.remove(strTribeId);
                mTribes.remove(tribeToRemove);
                button.setSelected(false);
            } else {
                if (mTribeMap.size() >= 4) {
                    Toast toast = Toast.makeText(getActivity(),
                            getActivity().getString(R.string.max_tagged_tribes),
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                button.setSelected(true);
                mTribeMap.put(strTribeId, tribe);
                mTribes.add(tribe);
                // Reaching exactly three tags in the normal order moves on to the description;
                // going from four back to three does not, since that path removes a tag.
                if (mTribeMap.size() == mMinTribes && !mTextFirst) {
                    scrollToDescription();
                }
            }

            if (isDraftPlace()) {
                mApp.setStringPreference(SAVED_REVIEW_TRIBES,
                        Tribe.createTribesArray(mTribes).toString());
            }
        }
    };

    /**
     * Acts only when the box is checked: without a Facebook connection it starts login, without
     * publish permission it asks for it, and failures or cancels uncheck the box. Each callback
     * first checks that the fragment is still attached.
     */
    private CompoundButton.OnCheckedChangeListener facebookCheckedListener =
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton compoundButton,
                                             final boolean isChecked) {
                    if (isChecked) {
                        if (!FacebookManager.isFacebookConnected()) {
                            FacebookManager.startLoginToFacebookFlow(WriteReviewFragment.this,
                                    mCallbackManager,
                                    new FacebookManager.GogoFacebookLoginCallbacks() {
                                        public void onFaceBookSuccess() {
                                            if (getActivity() != null) {
                                                compoundButton.setChecked(true);
                                            }
                                        }

                                        public void onCancel() {
                                            if (getActivity() != null) {
                                                compoundButton.setChecked(false);
                                            }
                                        }

                                        public void onFail(int failure) {
                                            Activity activity = getActivity();
                                            if (activity != null) {
                                                FacebookManager.showFacebookFailureToast(activity,
                                                        failure);
                                                compoundButton.setChecked(false);
                                            }
                                        }
                                    }
                            );
                        } else if (!FacebookManager.hasPublishPermission()) {
                            FacebookManager.startFacebookFlowWithPublishPerms(WriteReviewFragment.this,
                                    mCallbackManager,
                                    new FacebookManager.GogoFacebookPermissionCallbacks() {
                                        public void onFaceBookSuccess() {
                                            if (getActivity() != null) {
                                                compoundButton.setChecked(true);
                                            }
                                        }

                                        public void onCancel() {
                                            if (getActivity() != null) {
                                                compoundButton.setChecked(false);
                                            }
                                        }


                                        public void onFail() {
                                            Activity activity = getActivity();
                                            if (activity != null) {
                                                FacebookManager.showFacebookFailureToast(activity,
                                                        3);
                                                compoundButton.setChecked(false);
                                            }
                                        }
                                    }
                            );
                        }
                    }
                }
            };

    private View.OnClickListener publishClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            checkReview();
        }
    };

    /**
     * While scrolling is blocked every touch is consumed; otherwise a drag hides the keyboard and
     * parks focus on the dummy field, and returning false lets the scroll view still scroll.
     */
    private View.OnTouchListener mScrollTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            if (mBlockScroll) {
                consumed = true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etReviewText.getWindowToken(), 0);
                etReviewText.clearFocus();
                etDummy.requestFocus();
            }
            return consumed;
        }
    };
    private View.OnClickListener addPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addPhoto();
        }
    };
    /**
     * Deletion runs only when the review has a server id; the draft is cleared at once, and
     * finishing the screen is left to DeleteReviewAjaxCallback.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.delete_review_title))
                    .setMessage(context.getString(R.string.delete_review_confirmation))
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String strReviewId = JsonUtils.getJSONString(mJSONReview,
                                            "id");
                                    if (strReviewId != null) {
                                        ZalrezaAPI.getInstance().deleteReview(mAQ, strReviewId,
                                                new DeleteReviewAjaxCallback());
                                        clearSavedReview();
                                        // Rest of OK is handled in callback.
                                    }
                                }
                            }
                    ).setNegativeButton(R.string.no, null).show();
        }
    };
    /**
     * A zero rating is reverted to mCurrentRating, so once rated the bar cannot return to zero.
     * Any nonzero rating, whether from the user or from code, rewrites the whole draft for this
     * place.
     */
    private RatingBar.OnRatingBarChangeListener mRatingBarChangeListener =
            new RatingBar.OnRatingBarChangeListener() {
                public void onRatingChanged(RatingBar ratingBar, final float rating,
                                            boolean fromUser) {
                    if (rating == 0) {
                        ratingBar.setRating(mCurrentRating);
                    } else {
                        String strPlaceId = JsonUtils.getJSONString(mJSONLocationInfo,
                                "id");
                        mApp.setStringPreference(SAVED_REVIEW_ID, strPlaceId);
                        mApp.setStringPreference(SAVED_REVIEW_LOCATION,
                                mJSONLocationInfo.toString());
                        mApp.setFloatPreference(SAVED_REVIEW_RATING, rating);
                        mApp.setStringPreference(SAVED_REVIEW_TEXT,
                                etReviewText.getText().toString());
                        mApp.setStringPreference(SAVED_REVIEW_TRIBES,
                                Tribe.createTribesArray(mTribes).toString());

                        // For a user change the bar is reset and animated from the old to the new
                        // value over 250 ms; mCurrentRating changes only at the end. Example:
                        // going from 2 to 4, each animated setRating call re-enters this listener
                        // with fromUser false, rewriting the draft without animating again.
                        if (fromUser) {
                            ratingBar.setRating(mCurrentRating);
                            ObjectAnimator anim = ObjectAnimator.ofFloat(ratingBar, "rating",
                                    mCurrentRating, rating);
                            anim.setDuration(250);
                            anim.addListener(new AnimatorListenerAdapter() {
                                // Text-first goes to the description after rating; otherwise the
                                // user is sent to the tribes only if none has been tapped yet.
                                public void onAnimationEnd(Animator animation) {
                                    mCurrentRating = rating;
                                    updateRatingText();
                                    if (mTextFirst) {
                                        dismissBottomShade();
                                        scrollToDescription();
                                    } else if (!mTribeSelected) {
                                        scrollToTribes();
                                    }
                                }
                            });
                            anim.start();
                        }
                    }
                }
            };

    private EditTextBackEvent.KeyboardDismissedListener mKeyboardDismissedListener =
            new EditTextBackEvent.KeyboardDismissedListener() {
                // Closing the keyboard with back also drops focus, so the focus listener restores
                // the publish button.
                public void onKeyboardDismissed(EditTextBackEvent ctrl, String text) {
                    etReviewText.clearFocus();
                    etDummy.requestFocus();
                }
            };
    private GogoActivity.GogoNavigationListener backPressedListener =
            new GogoActivity.GogoNavigationListener() {
                // Returning true consumes the event so the activity only closes through
                // verifyCancel.
                public boolean onBackPressed() {
                    verifyCancel();
                    return true;
                }

                public boolean onHomePressed() {
                    verifyCancel();
                    return true;
                }
            };

    void addPhoto() {
        Activity activity = getActivity();
        // With permission the SD card is checked before opening the gallery; without it permission
        // is requested and onRequestPermissionsResult resumes the flow.
        if (PermissionUtils.havePhotoPermission(activity)) {
            if (!ImageHelper.isSDPresent()) {
                Toast toast = Toast.makeText(activity, getString(R.string.yo_no_sd_card),
                        Toast.LENGTH_LONG);
                toast.show();
            } else {
                Intent selectPhotoIntent =
                        PhotoGalleryFragment.newReviewPhotoInstance(activity,
                                mJSONLocationInfo.toString());
                startActivityForResult(selectPhotoIntent, GogoGlobals.GALLERY_REQUEST);
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, GogoGlobals.PERM_REQUEST_PHOTO);
        }
    }

    // Checks to see that the review is valid.  If so, we can move on to submit
    // the review.  Otherwise, we discontinue with a toast.
    void checkReview() {
        Activity activity = getActivity();
        int toastText = 0;
        if (etReviewText.getText().length() > 0 && rbRating.getRating() == 0) {
            toastText = R.string.rating_missing;
        }

        if (toastText != 0) {
            Toast toast = Toast.makeText(activity, getString(toastText), Toast.LENGTH_LONG);
            toast.show();
        } else if (mJSONReview == null) {
            Toast toast = Toast.makeText(activity, getString(R.string.error_try_again),
                    Toast.LENGTH_LONG);
            toast.show();
        } else if (!ProfileManager.isLoggedIn()) {
            String strMessage = getString(R.string.upsell_message_review);
            // The sign-in result arrives as GENERIC_SIGNIN_REQUEST and, if it succeeded, re-runs
            // this method.
            AccountHelper.logInUpsellWithMessageForResult(this, GogoGlobals.GENERIC_SIGNIN_REQUEST, strMessage);
        } else {
            String strDescription = etReviewText.getText().toString();

            final GogoDroidApplication app = GogoDroidApplication.getApp();
            final int iNumAppReviewHesitations = app.getReviewHesitations();
            // Asks at most once per screen and only while the app-wide count is below the limit.
            // The negative "not now" button publishes anyway, while the positive "leave a tip"
            // button cancels, and the cancel listener then opens the description after 100 ms.
            if ((!mHesitationShown) && (iNumAppReviewHesitations < MAX_REVIEW_HESITATIONS) &&
                    strDescription.length() == 0) {
                mHesitationShown = true;
                app.incrementReviewHesitations();
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                        new ContextThemeWrapper(activity, R.style.ReviewDialogTheme));
                builder.setTitle(activity.getString(R.string.write_a_review_question))
                        .setMessage(activity.getString(R.string.leave_review_or_tip))
                        .setNegativeButton(R.string.no_not_now,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        publishReview();
                                    }
                                }
                        )
                        .setPositiveButton(R.string.yes_leave_a_tip,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }
                        ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        dismissBottomShade();
                                        scrollToDescription();
                                    }
                                }, 100);
                            }
                        })
                        .show();
            } else {
                publishReview();
            }
        }
    }

    /**
     * A shared photo URI always counts as one, whatever the manager holds.
     */
    int getNumberOfPhotos() {
        MultiPostcardManager mgr = MultiPostcardManager.getInstance();
        List<MultiPostcardManager.PostcardData> photos = mgr.getPhotos();
        int totalPostcards = 0;
        if (mSharedPhotoUri != null) {
            totalPostcards = 1;
        } else {
            totalPostcards = photos.size();
        }
        return totalPostcards;
    }

    /**
     * Runs once per attempt. It posts rating, text, share flag, tribe list and photo count, and on
     * a 200 updates the local review, starts one upload task per photo, clears the photo list and
     * the draft, sends analytics, then broadcasts the new review and finishes the activity.
     */
    void publishReview() {
        if (!mPostcardSubmitted) {
            mPostcardSubmitted = true;

            final MultiPostcardManager mgr = MultiPostcardManager.getInstance();
            final List<MultiPostcardManager.PostcardData> photos = mgr.getPhotos();
            final int totalPostcards = getNumberOfPhotos();
            String strPlaceId = JsonUtils.getJSONString(mJSONLocationInfo, "id");
            String strPlaceType = JsonUtils.getJSONString(mJSONLocationInfo, "type");
            final String strDescription = etReviewText.getText().toString();
            final float fRating = rbRating.getRating();
            // The rating is sent as text; an unrated review sends "0.0".
            String strRating = String.valueOf(fRating);
            boolean bShareFacebook = swFacebookShare.isChecked();
            String strTribeList = formTribeList();

            ZalrezaAPI.getInstance().createMoment(mAQ, strPlaceId, strPlaceType, strRating,
                    strDescription, bShareFacebook, strTribeList, totalPostcards,
                    new AjaxCallback<JSONObject>() {
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            Activity activity = getActivity();
                            if (status.getCode() == 200) {
                                Tribe.insertTribes(mJSONReview, mTribes, "tribes");
                                JsonUtils.putJSONDouble(mJSONReview, "rating", fRating);
                                JsonUtils.putJSONString(mJSONReview, "description",
                                        strDescription);

                                // All tasks are built before clearPostcards runs, so each already
                                // holds its URI, overlay text and request; the filter type is
                                // passed as the task's execute parameter.
                                for (int i = 0; i < totalPostcards; i++) {
                                    PostcardRequest request = new PostcardRequest();
                                    request.placeId =
                                            JsonUtils.getJSONString(mJSONLocationInfo,
                                                    "id");
                                    request.placeType =
                                            JsonUtils.getJSONString(mJSONLocationInfo,
                                                    "type");
                                    request.shareFacebook = swFacebookShare.isChecked();
                                    request.featureGallery = true;
                                    request.description = strDescription;

                                    PostcardUtils.PostcardWorkerTask task;
                                    if (mSharedPhotoUri != null) {
                                        task = new PostcardUtils.PostcardWorkerTask(
                                                mSharedPhotoUri, null,
                                                mPostcardName, mPostcardPlace,
                                                request);
                                        task.execute(mFilterType);
                                    } else {
                                        MultiPostcardManager.PostcardData postcardData = photos.get(i);
                                        task = new PostcardUtils.PostcardWorkerTask(
                                                postcardData.getPhotoItem().getFullImageUri(),
                                                null,
                                                postcardData.getPostcardName(), postcardData.getPostcardPlace(),
                                                request);
                                        task.execute(postcardData.getFilter());
                                    }
                                }
                                mgr.clearPostcards();

                                String strCreateType;
                                // Analytics type: rating 0 gives "postcard", a rating with photos
                                // gives "both", a rating alone gives "review".
                                if (fRating == 0) {
                                    strCreateType = "postcard";
                                } else if (totalPostcards > 0) {
                                    strCreateType = "both";
                                } else {
                                    strCreateType = "review";
                                }
                                MixPanelHelper.sendCreateMobileSuccessEvent(
                                        strCreateType,
                                        strDescription.length(),
                                        totalPostcards);
                                clearSavedReview();
                                if (mKeepNewPostcard && (mFilteredImage != null)) {
                                    GogoDroidApplication app = GogoDroidApplication.getApp();
                                    List<Bitmap> bmTempPhotos = new ArrayList<>();
                                    bmTempPhotos.add(mFilteredImage);
                                    app.mNewPostcardBitmaps = bmTempPhotos;
                                }

                                JSONObject jsonResult = ZalrezaAPI.getResult(object);
                                if (!mIsEditMoment) {
                                    // Adds one to the server's "review" points in the result
                                    // before it reaches the success screen, so a rating started
                                    // from a rate-it tap shows one extra point.
                                    if (mAddRatingPoint) {
                                        JSONObject jsonScoring = JsonUtils.getJSONObject(jsonResult,
                                                "scoring");
                                        int points = JsonUtils.getJSONInt(jsonScoring,
                                                "review");
                                        points++;
                                        JsonUtils.putJSONInt(jsonScoring, "review",
                                                points);
                                    }

                                    Intent intentSuccess = Success2Fragment.newIntent(activity,
                                            mJSONLocationInfo, jsonResult, totalPostcards > 0);
                                    startActivity(intentSuccess);
                                }

                                // Finished.  Now that review is published, update place.
                                mJSONReview =
                                        JsonUtils.getJSONObject(jsonResult,
                                                "recommendation");
                                String strReview = mJSONReview.toString();
                                String placeInfo = mJSONLocationInfo.toString();
                                Intent intentReview = new Intent("com.zalreza.gogodroid.update_review");
                                intentReview.putExtra(UPDATED_REVIEW, strReview);
                                intentReview.putExtra(UPDATED_REVIEW_PLACE, placeInfo);
                                activity.sendBroadcast(intentReview);
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            } else {
                                // Clearing the flag lets the user retry after a failed request.
                                mPostcardSubmitted = false;
                                Toast toast = Toast.makeText(activity, getString(R.string
                                        .review_failed), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    });
        }
    }

    /**
     * Returns "-1 ", trailing space included, when no tribe is tagged; otherwise the ids are
     * comma-joined in selection order, for example "12,7,3".
     */
    String formTribeList() {
        String strTribeList = "-1 "; // No tribe
        if (mTribes.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < mTribes.size(); i++) {
                String strTribeId = mTribes.get(i).getId();
                builder.append(strTribeId);
                if (i != mTribes.size() - 1) {
                    builder.append(",");
                }
            }
            strTribeList = builder.toString();
        }
        return strTribeList;
    }

    void scrollToTribes() {
        // Posted so the scroll runs after layout, when the tribe view's top is known.
        mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.smoothScrollTo(0, mTribeView.getTop());
            }
        });
    }

    /**
     * Requesting focus fires the focus listener, which shows the tooltip and the menu action; the
     * cursor is then placed at the end of the text.
     */
    void scrollToDescription() {
        etReviewText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etReviewText, InputMethodManager.SHOW_IMPLICIT);

        etReviewText.setSelection(etReviewText.getText().length());
        mScrollView.smoothScrollTo(0, mDescriptionView.getTop());
    }

    void verifyCancel() {
        boolean bReviewChanged = reviewChanged();
        boolean hasPostcard = hasPostcard();
        boolean bNewReview = isNewReview();
        // Closes without asking only when there is no postcard, nothing changed and no draft was
        // resumed.
        if (!hasPostcard && !bReviewChanged && !mResumedReview) {
            getActivity().finish();
        } else {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(new ContextThemeWrapper(getContext(),
                                                                    R.style.ReviewDialogTheme));

            final View v = View.inflate(getContext(), R.layout.zalreza_review_dialog, null);

            builder.setPositiveButton(R.string.confirm_discard,
                    new DialogInterface.OnClickListener() {
                        // Discarding clears the draft and the pending postcards along with closing
                        // the screen.
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();
                            clearSavedReview();
                            MultiPostcardManager postcardMgr = MultiPostcardManager.getInstance();
                            postcardMgr.clearPostcards();
                        }
                    });
            builder.setNegativeButton(R.string.abort_discard, null);
            TextView tv = (TextView) v.findViewById(R.id.review_text);
            // The title follows priority: pending postcards first, then a new review (which keeps
            // the layout's default text), then changes to an existing review.
            if (hasPostcard) {
                builder.setTitle(R.string.discard_postcard_title);
                tv.setText(R.string.discard_postcard);
            } else if (bNewReview) {
                builder.setTitle(R.string.discard_review_title);
            } else {
                builder.setTitle(R.string.discard_review_changes_title);
                tv.setText(R.string.discard_review_changes);
            }
            builder.setView(v);
            builder.show();
        }
    }


    /**
     * On a 200 it uses the server's review, or a blank one when there is none, then overlays the
     * saved draft if it belongs to this place. The rating is always taken from the draft, the text
     * only when not blank, and the tribes only when stored.
     */
    class MyReviewAjaxCallback extends AjaxCallback<JSONObject> {
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if (status.getCode() == 200) {
                vNoConnection.setVisibility(View.GONE);
                mJSONReview = JsonUtils.getJSONObject(object, "result");
                if (mJSONReview == null) {
                    createNewReview(mCurrentRating);
                }

                // If we have a recently saved review for this location, override.
                String strPlaceId = JsonUtils.getJSONString(mJSONLocationInfo,
                        "id");
                String savedReviewId = mApp.getStringPreference(SAVED_REVIEW_ID);
                if (savedReviewId != null && savedReviewId.equals(strPlaceId)) {
                    mResumedReview = true;
                    double savedRating = mApp.getFloatPreference(SAVED_REVIEW_RATING);
                    JsonUtils.putJSONDouble(mJSONReview, "rating", savedRating);
                    String savedDescription = mApp.getStringPreference(SAVED_REVIEW_TEXT);
                    if (!StringUtils.isNullOrBlank(savedDescription)) {
                        JsonUtils.putJSONString(mJSONReview, "description",
                                savedDescription);
                    }
                    String savedTribes = mApp.getStringPreference(SAVED_REVIEW_TRIBES);
                    if (savedTribes != null) {
                        JsonUtils.putJSONArray(mJSONReview, "tribes",
                                JsonUtils.createJSONArray(savedTribes));
                    }
                }

                mTribes = Tribe.extractTribes(mJSONReview, "tribes");
                mTribeMap = buildTribeHashMap(mTribes);
                // On a non-200 mGotData stays false and only the no-connection view is shown, so
                // nothing is displayed.
                mGotData = true;
                // When the view does not exist yet, onCreateView shows the data later because
                // mGotData is now set.
                if (getView() != null) {
                    displayReview();
                }
            } else {
                vNoConnection.setVisibility(View.VISIBLE);
            }
            super.callback(url, object, status);
        }
    }

    /**
     * On success it broadcasts the deleted place id, closes the screen and clears pending
     * postcards; on failure it only shows a toast.
     */
    class DeleteReviewAjaxCallback extends AjaxCallback<JSONObject> {
        public void callback(String url, JSONObject object, AjaxStatus status) {
            Activity activity = getActivity();
            if (status.getCode() == 200) {
                String strPlaceId = JsonUtils.getJSONString(mJSONLocationInfo,
                        "id");
                Intent intentReview = new Intent("com.zalreza.gogodroid.delete_review");
                intentReview.putExtra("placeid", strPlaceId);
                activity.sendBroadcast(intentReview);
                activity.finish();
                MultiPostcardManager postcardMgr = MultiPostcardManager.getInstance();
                postcardMgr.clearPostcards();
            } else {
                Toast toast = Toast.makeText(activity, getString(R.string.review_delete_failed),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    // Callback functions
    private WriteReviewPhotoAdapter.ReviewPhotoListener mReviewPhotoListener =
            new WriteReviewPhotoAdapter.ReviewPhotoListener() {
                public void allPhotosRemoved() {
                    mShareLayout.setVisibility(View.GONE);
                    mPhotoAdapter.notifyDataSetChanged();
                    displayPostcards();
                }

                public void addPhoto() {
                    WriteReviewFragment.this.addPhoto();
                }

                // Records the item being customized so onActivityResult applies the result to it,
                // and passes the current filtered bitmap through CustomizeFragment's static field
                // rather than the Intent.
                public void customizePhoto(int position) {
                    MultiPostcardManager postcardMgr = MultiPostcardManager.getInstance();
                    List<MultiPostcardManager.PostcardData> postcardList = postcardMgr.getPhotos();
                    MultiPostcardManager.PostcardData postcardData = postcardList.get(position);
                    PhotoItem photoItem = postcardData.getPhotoItem();
                    postcardMgr.setCustomizingItem(photoItem);
                    Uri photoUri = photoItem.getFullImageUri();
                    String strPostcardName = postcardData.getPostcardName();
                    String strPostcardPlace = postcardData.getPostcardPlace();
                    int iFilterType = postcardData.getFilter();
                    Bitmap bmFilteredImage = postcardData.getFilteredImage();
                    CustomizeFragment.sFilteredImage = bmFilteredImage;
                    Intent customizeIntent = CustomizeFragment.newReviewCustomizeInstance(getActivity(),
                            mJSONLocationInfo.toString(), photoUri, strPostcardName,
                            strPostcardPlace, iFilterType);
                    startActivityForResult(customizeIntent, GogoGlobals.CUSTOMIZE_REQUEST);
                }
            };
}
