/*
 * Builds one swipeable page per recommendation in a JSON array and fills in its image, title,
 * location, event time, tribe tags, editorial text, corner flag and bookmark icon. The host must
 * call setContext before any page is built. It should also supply the recommendations, region,
 * travel unit and parent fragment, because page building and the click listeners both read these
 * fields. Each clickable view is tagged with its page position, and every listener uses that tag
 * to look the recommendation up again in the array. A page tap opens a detail screen and a share
 * tap hands off to the sharing helper. A bookmark tap animates at once, then asks the server to
 * add or remove the item from the default trip, and restores the icon if the server reports a
 * failure.
 */
package com.zalreza.gogodroid.recommendations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.zalreza.gogodroid.models.TribeItem;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.RoundedImageView2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page object returned by instantiateItem is the inflated view itself, so isViewFromObject
 * compares by identity and destroyItem removes that same view.
 */
public class RecoFullListAdapter extends PagerAdapter {

    private static final String TAG = "RecoFullListAdapter";

    /**
     * Keys read from each recommendation object when its page is built.
     */
    public static final String THUMB = "thumb";
    public static final String TITLE = "editorial_title";
    public static final String EDITORIAL = "zalreza_editorial";
    public static final String NEIGHBORHOOD = "event_neighborhood";
    public static final String EVENT_TIME = "event_time";
    public static final String EVENT_URL = "event_url";
    public static final String PLAN_AHEAD = "plan_ahead";
    public static final String RECURRING = "recurring_event";
    public static final String NEW_IN_TOWN = "is_new_in_town";

    /**
     * Animation direction for animateBookmark. These share values with the image constants below:
     * BOOKMARK_ADD (1) equals IMAGE_BOOKMARK and BOOKMARK_REMOVE (2) equals IMAGE_CHECKMARK when
     * passed to setBookmark.
     */
    public static final int BOOKMARK_ADD = 1;
    public static final int BOOKMARK_REMOVE = 2;
    /**
     * Selects the still image setBookmark shows; only 2 selects the check mark.
     */
    public static final int IMAGE_BOOKMARK = 1;
    public static final int IMAGE_CHECKMARK = 2;

    /**
     * Must be an Activity, because the page tap casts it to one to suppress the window transition.
     */
    Context mContext = null;
    JSONArray mRecos = null;
    String mRegionId = null;
    /**
     * Created in setContext from the same context and used to load each page's image.
     */
    private AQuery mAq = null;
    String mTravelUnit = null;
    /**
     * Stops the detail screen opening twice. A page tap clears it, and only setClickEnabled sets
     * it back, so the host must re-enable it after returning.
     */
    boolean mClickEnabled = true;
    private String mLastTripPlaceAdded = null;
    Fragment mParentFragment = null;
    /**
     * Short names of the signed-in user's tribes, captured once in the constructor. It stays empty
     * if nobody was logged in then, and it is not refreshed later.
     */
    private List<String> userTribeList = new ArrayList<String>();

    /**
     * Fills userTribeList from the profile only when logged in; a null tribe list leaves it empty.
     */
    public RecoFullListAdapter() {

        if (ProfileManager.isLoggedIn()) {
            List<TribeItem> tribes = ProfileManager.getUserItem().getTribes();

            if (tribes != null) {
                for (TribeItem tribe : tribes) {
                    userTribeList.add(tribe.getShortName());
                }
            }
        }

    }

    @Override
    public int getCount() {
        // There are zero pages until setRecos supplies an array.
        return (mRecos == null ? 0 : mRecos.length());
    }

    /**
     * Must run before instantiateItem, which inflates through mContext and loads images through
     * mAq.
     */
    public void setContext(Context context) {
        mContext = context;
        mAq = new AQuery(mContext);
    }

    /**
     * The array is kept by reference, and instantiateItem later writes a "position" key into its
     * objects.
     */
    public void setRecos(JSONArray recos) {
        mRecos = recos;
    }

    public void setmTravelUnit(String strTravelUnit) {
        mTravelUnit = strTravelUnit;
    }

    public void setClickEnabled(boolean clickEnabled) {
        mClickEnabled = clickEnabled;
    }

    public void setRegionId(String regionId) {
        mRegionId = regionId;
    }

    public void setParentFragment(Fragment parentFragment) {
        mParentFragment = parentFragment;
    }

    /**
     * Reads the recommendation at position into locals that default to empty strings and false, so
     * a missing object still yields a page with blank fields. It then inflates reco_page, fills
     * it, adds it to the container and returns it as the page key.
     */
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        String strRecoId = "";
        String strRecoTitle = "";
        String strRecoPlaceName = "";
        String strRecoType = "";
        String strRecoImage = "";
        String strRecoEditorial = "";
        String strRecoEventNeighborhood = "";
        String strRecoEventTime = "";
        List<String> recoTribeList = new ArrayList<>();
        boolean bPlanAhead = false;
        boolean bRecurring = false;
        boolean bNewInTown = false;

        JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);

        if (jsonReco != null) {
            strRecoId = JsonUtils.getJSONString(jsonReco, "id");
            strRecoTitle = JsonUtils.getJSONString(jsonReco, TITLE);
            strRecoPlaceName = JsonUtils.getJSONString(jsonReco, "name");
            strRecoType = JsonUtils.getJSONString(jsonReco, "type");
            strRecoEditorial = JsonUtils.getJSONString(jsonReco, EDITORIAL);
            strRecoEventNeighborhood = JsonUtils.getJSONString(jsonReco, NEIGHBORHOOD);
            strRecoEventTime = JsonUtils.getJSONString(jsonReco, EVENT_TIME);
            bPlanAhead = JsonUtils.getJSONBool(jsonReco, PLAN_AHEAD, false);
            bRecurring = JsonUtils.getJSONBool(jsonReco, RECURRING, false);
            bNewInTown = JsonUtils.getJSONBool(jsonReco, NEW_IN_TOWN, false);
            strRecoImage = JsonUtils.getJSONString(jsonReco, THUMB);

            //put user tribe tags on top, keeping the order of the others

            JSONArray jsonRecoTribes = JsonUtils.getJSONArray(jsonReco, "tribes");
            int iNumRecoTribes = jsonRecoTribes.length();

            // Puts the user's tribes first in their original order, followed by the rest. Example:
            // for reco tribes [A, B, C, D] where the user has A and C, A goes to slot 0, B is
            // appended, C is inserted at slot 1 and D is appended, giving [A, C, B, D].
            int iNumMembers = 0;
            for (int i = 0; i < iNumRecoTribes; i++) {
                String strTribeName = JsonUtils.getJSONString(jsonRecoTribes, i);

                if (this.userTribeList != null && this.userTribeList.contains(strTribeName)) {
                    //If the user has the tribe, then add the tribe
                    //at the top of the list.
                    recoTribeList.add(iNumMembers, strTribeName);
                    ++iNumMembers;
                } else {
                    recoTribeList.add(strTribeName);
                }
            }

        }

        // Inflating without attaching lets the view be added explicitly further down, at index 0
        // of the container.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Here we inflate our xml
        View viewReco = inflater.inflate(R.layout.reco_page, collection, false);

        View vRecoWrapper = viewReco.findViewById(R.id.reco_page_content_wrapper);
        RoundedImageView2 ivRecoImage = (RoundedImageView2) viewReco.findViewById(R.id.reco_page_place_image);
        TextView tvRecoTitle = (TextView) viewReco.findViewById(R.id.reco_page_title);
        TextView tvRecoPlaceName = (TextView) viewReco.findViewById(R.id.reco_page_place_name);
        TextView tvRecoEventTime = (TextView) viewReco.findViewById(R.id.reco_page_event_time);
        TextView tvEditorialHeading = (TextView) viewReco.findViewById(R.id.reco_page_editorial_heading);
        TextView tvEditorial = (TextView) viewReco.findViewById(R.id.reco_page_editorial);
        LinearLayout llBookmark = (LinearLayout) viewReco
                .findViewById(R.id.reco_page_bookmark);
        LinearLayout llShare = (LinearLayout) viewReco
                .findViewById(R.id.reco_page_share);
        RoundedImageView2 ivCornerFlag = (RoundedImageView2) viewReco.findViewById(R.id.reco_page_corner_flag);
        View vTribesWrapper = viewReco.findViewById(R.id.reco_page_tribe_wrapper);
        TextView tvTribes = (TextView) viewReco.findViewById(R.id.reco_page_tribes);

        // Color for the item's type, later applied to the editorial heading. The image load below
        // caches in memory and on file, uses the theme's placeholder attribute as its fallback,
        // and fades in only on network loads.
        int iThemeColor = GogoUIUtils.getColorForPlaceType(mContext, strRecoType);

        ((AQuery) mAq.id(ivRecoImage)).image(strRecoImage, true, true, 0,
                GogoUIUtils.getAttrId(R.attr.placeholder, mContext), null, AQuery.FADE_IN_NETWORK);

        // The editorial title wins, and the place name fills in when the title is blank.
        if (StringUtils.isNullOrBlank(strRecoTitle)) {
            tvRecoTitle.setText(strRecoPlaceName);
        } else {
            tvRecoTitle.setText(strRecoTitle);
        }

        // An event's neighborhood replaces the place name when present.
        if (StringUtils.isNullOrBlank(strRecoEventNeighborhood)) {
            tvRecoPlaceName.setText(strRecoPlaceName);
        } else {
            tvRecoPlaceName.setText(strRecoEventNeighborhood);
        }

        // The event time row collapses entirely when empty, so no blank gap is left.
        if (StringUtils.isNullOrBlank(strRecoEventTime)) {
            tvRecoEventTime.setVisibility(View.GONE);
        } else {
            tvRecoEventTime.setVisibility(View.VISIBLE);
            tvRecoEventTime.setText(strRecoEventTime);
        }

        // The tribe row stays hidden unless at least one tribe was found.
        vTribesWrapper.setVisibility(View.GONE);
        int iNumPlaceTribes = recoTribeList.size();
        if (iNumPlaceTribes > 0) {
            vTribesWrapper.setVisibility(View.VISIBLE);
        }

        if (iNumPlaceTribes > 0) {
            // Reads the profile's tribes again here, shadowing the field. Bolding and the second
            // reordering therefore follow the current profile rather than the snapshot from
            // construction.
            List<String> userTribeList = ProfileManager.getUserTribes();

            List<String> tribesToDisplay = new ArrayList<String>();
            for (int i = 0; i < iNumPlaceTribes; ++i) {
                String strTribeName = recoTribeList.get(i);
                tribesToDisplay.add(strTribeName);
            }

            //Put user tribes first

            int foundTribes = 0;
            // Moves at most three user tribes to the front, in the profile list's order. Example:
            // with [A, C, B, D] and a profile list of [C, A], C moves to slot 0 giving [C, A, B,
            // D], and moving A to slot 1 leaves that unchanged.
            if (userTribeList != null) {
                for (String tribeName : userTribeList) {
                    if (tribesToDisplay.contains(tribeName))
                    {
                        tribesToDisplay.remove(tribeName);
                        tribesToDisplay.add(foundTribes,tribeName);

                        foundTribes++;

                        if (foundTribes == 3)
                        {
                            break;
                        }
                    }
                }
            }

            int iNumTribes = tribesToDisplay.size();

            SpannableStringBuilder builder = new SpannableStringBuilder();

            boolean bFirstTribe = true;
            // Shows at most three tribes joined by ", " and bolds the ones the user belongs to. In
            // the example above the text is "C, A, B", with C and A bold.
            for (int i = 0; i < iNumTribes; ++i) {
                if (i == 3) {
                    break;
                }
                String strShortName = tribesToDisplay.get(i);
                if (!bFirstTribe) {
                    builder.append(", ");
                }
                SpannableString spanShortName = new SpannableString(strShortName);
                if (userTribeList != null && userTribeList.contains(strShortName)) {
                    // This is my tribe, so make it bold
                    spanShortName
                            .setSpan(new StyleSpan(Typeface.BOLD), 0, spanShortName
                                    .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                builder.append(spanShortName);
                bFirstTribe = false;
            }

            tvTribes.setText(builder);
        }

        // Heading and body are hidden together when there is no editorial. Newlines become spaces
        // so the text flows as a single paragraph.
        if (StringUtils.isNullOrBlank(strRecoEditorial)) {
            tvEditorialHeading.setVisibility(View.GONE);
            tvEditorial.setVisibility(View.GONE);
        } else {
            tvEditorialHeading.setVisibility(View.VISIBLE);
            tvEditorial.setVisibility(View.VISIBLE);
            tvEditorialHeading.setTextColor(iThemeColor);
            // remove line breaks from editorial
            strRecoEditorial = strRecoEditorial.replace('\n', ' ');
            tvEditorial.setText(strRecoEditorial);
        }

        // The initial bookmark image reflects whether the item is already in the default trip.
        if (TripManager.getInstance().isPartOfDefaultTrip(strRecoId)) {
            setBookmark(viewReco, IMAGE_CHECKMARK);
        } else {
            setBookmark(viewReco, IMAGE_BOOKMARK);
        }

        // Only one corner flag shows, checked in the order plan-ahead, recurring, new-in-town. An
        // item that is both recurring and new in town gets the recurring flag.
        if (bPlanAhead) {
            ivCornerFlag.setVisibility(View.VISIBLE);
            ivCornerFlag.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.wr_future_event_flag));
        } else if (bRecurring) {
            ivCornerFlag.setVisibility(View.VISIBLE);
            ivCornerFlag.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.wr_recurring_flag));
        } else if (bNewInTown) {
            ivCornerFlag.setVisibility(View.VISIBLE);
            ivCornerFlag.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.wr_new_town_flag));
        } else {
            ivCornerFlag.setVisibility(View.GONE);
        }

        // Every listener reads its position back with an Integer cast, so each clickable view must
        // carry this tag.
        llBookmark.setTag(position);
        llBookmark.setOnClickListener(bookmarkClickListener);

        llShare.setTag(position);
        llShare.setOnClickListener(shareClickListener);

        collection.addView(viewReco, 0);

        // Records the page index inside the shared recommendation object, so the index travels
        // with the array when it is serialized for the detail screen.
        JsonUtils.putJSONInt(jsonReco, "position", position);
        vRecoWrapper.setTag(position);
        vRecoWrapper.setOnClickListener(recoClickListener);
        // The root view's tag lets updateBookmark find this page's recommendation.
        viewReco.setTag(position);

        return viewReco;
    }

    /**
     * Opens the detail screen for the tapped page. Here v is the content wrapper, so the image
     * looked up below must sit inside it.
     */
    private View.OnClickListener recoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The flag is cleared first so that further taps are ignored until the host re-enables
            // clicks.
            if (mClickEnabled) {
                mClickEnabled = false;
                int position = (Integer) v.getTag();
                JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);
                String strRecoId = JsonUtils.getJSONString(jsonReco, "id");
                String strRecoType = JsonUtils.getJSONString(jsonReco, "type");

                JSONObject jsonProperties = new JSONObject();
                JsonUtils.putJSONString(jsonProperties, "Action", "expand full");
                JsonUtils.putJSONString(jsonProperties, "Type", strRecoType);
                JsonUtils.putJSONString(jsonProperties, "From", "full list");
                JsonUtils.putJSONString(jsonProperties, "Item ID", strRecoId);
                JsonUtils.putJSONString(jsonProperties, "Region", mTravelUnit);
                MixPanelHelper.sendMixpanelEvent("Mobile weekly recommendations", jsonProperties);

                RoundedImageView2 ivRecoImage = (RoundedImageView2) v
                        .findViewById(R.id.reco_page_place_image);

                // The thumbnail's on-screen position and size are sent to the detail activity.
                int[] locationXY = new int[2];
                ivRecoImage.getLocationOnScreen(locationXY);
                int iLeft = locationXY[0];
                int iTop = locationXY[1];
                int iWidth = ivRecoImage.getWidth();
                int iHeight = ivRecoImage.getHeight();

                Intent intent = new Intent(mContext,
                        RecoDetailsActivity.class);
                // The whole array is serialized along with the start position, so the detail
                // screen receives every item, not just the tapped one.
                String strRecos = mRecos.toString();
                intent.putExtra("recos", strRecos);

                intent.putExtra("start_position", position);
                intent.putExtra("image_left", iLeft);
                intent.putExtra("image_top", iTop);
                intent.putExtra("image_width", iWidth);
                intent.putExtra("image_height", iHeight);
                intent.putExtra("travel_unit", mTravelUnit);
                intent.putExtra("regionid", mRegionId);
                mContext.startActivity(intent);
                // Passing zero for both transition resources turns off the default window
                // animation; this cast throws if mContext is not an Activity.
                Activity activity = (Activity) mContext;
                activity.overridePendingTransition(0, 0);

            }

        }
    };

    /**
     * Toggles the tapped item's membership in the default trip. Signed-out users get a login
     * prompt with the trip upsell message instead.
     */
    private View.OnClickListener bookmarkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean bLoggedIn = ProfileManager.isLoggedIn();

            if (bLoggedIn) {
                GogoDroidApplication app = GogoDroidApplication.getApp();
                int position = (Integer) v.getTag();
                JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);
                String strRecoId = JsonUtils.getJSONString(jsonReco, "id");

                // The local trip state decides the direction: an item already in the trip is
                // removed, otherwise it is added.
                boolean bPartOfTrip = TripManager.getInstance().isPartOfDefaultTrip(strRecoId);

                if (bPartOfTrip) {
                    removeFromTrip(v);
                } else {
                    addToTrip(v);
                }
            } else {
                String strMessage = mContext.getString(R.string.upsell_message_trips);
                AccountHelper.logInUpsellWithMessage(mContext,strMessage);
            }

        }
    };

    /**
     * Passes the page's recommendation, the region and the parent fragment to the sharing helper.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);
            RecoSharingUtils.shareReco(jsonReco, mContext, mRegionId, mParentFragment);
        }
    };

    /**
     * Removes the view that instantiateItem returned as the page key.
     */
    @Override
    public void destroyItem(ViewGroup collection, int position,
                            Object o) {
        View view = (View) o;
        collection.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Logs a bookmark event and plays the add animation immediately, then asks the server to add
     * the item; local trip state changes only in the callback. Here v is the bookmark layout,
     * whose tag gives the position and which must contain the bookmark image.
     */
    void addToTrip(final View v) {
        int position = (Integer) v.getTag();
        final JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);
        final String strRecoId = JsonUtils.getJSONString(jsonReco, "id");
        final String strRecoType = JsonUtils.getJSONString(jsonReco, "type");

        JSONObject jsonProperties = new JSONObject();
        JsonUtils.putJSONString(jsonProperties, "Action", "bookmark");
        JsonUtils.putJSONString(jsonProperties, "Type", strRecoType);
        JsonUtils.putJSONString(jsonProperties, "From", "full list");
        JsonUtils.putJSONString(jsonProperties, "Item ID", strRecoId);
        JsonUtils.putJSONString(jsonProperties, "Region", mTravelUnit);
        MixPanelHelper.sendMixpanelEvent("Mobile weekly recommendations",
                jsonProperties);

        animateBookmark(v, BOOKMARK_ADD);

        // The trip id sent to the server is null.
        String selectedTripID = null;

        ZalrezaAPI.getInstance().addPlaceToTrip(
                mContext,
                selectedTripID,
                strRecoId,
                strRecoType,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object,
                                         AjaxStatus status) {
                        // A response with no error, or with status 500, is handled as success: a
                        // toast, the item's JSON added to the local default trip, and a success
                        // event logged.
                        if (status.getError() == null
                                || status.getCode() == 500) {
                            Toast.makeText(mContext,
                                    mContext.getString(R.string.trip_place_success),
                                    Toast.LENGTH_SHORT).show();

                            TripManager.getInstance().addPlaceToDefaultTrip(
                                    strRecoId, jsonReco);

                            JSONObject jsonProperties = new JSONObject();
                            JsonUtils.putJSONString(
                                    jsonProperties,
                                    "Item type",
                                    strRecoType.toLowerCase());
                            JsonUtils.putJSONString(jsonProperties, "Item ID",
                                    strRecoId);
                            JsonUtils.putJSONString(jsonProperties,
                                    "Added from", "wr carousel");
                            MixPanelHelper.sendMixpanelEvent(
                                    "Mobile add success", jsonProperties);

                            // Requires setParentFragment to have been called, since the rating
                            // nudge reads the fragment's activity.
                            NudgeHelper.nudgeRatingAfterBookmark(mParentFragment.getActivity());
                        } else {
                            // On any other failure, BOOKMARK_ADD has the value 1, the same as
                            // IMAGE_BOOKMARK, so the icon returns to the plain bookmark.
                            setBookmark(v, BOOKMARK_ADD);
                            Toast.makeText(mContext,
                                    mContext.getString(R.string.add_place_problems),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * Mirrors addToTrip for removal: the reverse animation plays first, the server call is sent
     * with a null trip id, and local state is updated only in the callback.
     */
    void removeFromTrip(final View v) {
        int position = (Integer) v.getTag();
        JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);
        final String strRecoId = JsonUtils.getJSONString(jsonReco, "id");

        animateBookmark(v, BOOKMARK_REMOVE);

        ZalrezaAPI.getInstance().removePlaceFromTrip(mContext, null, strRecoId, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, com.androidquery.callback.AjaxStatus status) {

                // If failed, toggle bookmark back
                if (status.getError() != null) {
                    // A 500 or 404 still counts as removed from the default trip.
                    if (status.getCode() == 500 || status.getCode() == 404) {
                        Toast.makeText(mContext, mContext.getString(R.string.place_remove_success_trip), Toast.LENGTH_SHORT).show();

                        TripManager.getInstance().removePlaceFromDefaultTrip(strRecoId);
                    } else {
                        // BOOKMARK_REMOVE has the value 2, the same as IMAGE_CHECKMARK, so the
                        // check mark returns after a failed removal.
                        setBookmark(v, BOOKMARK_REMOVE);
                        Toast.makeText(mContext, mContext.getString(R.string.cannot_remove_place), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // With no error the outcome is the same as the 500 and 404 case.
                    Toast.makeText(mContext, mContext.getString(R.string.place_remove_success_trip), Toast.LENGTH_SHORT).show();

                    TripManager.getInstance().removePlaceFromDefaultTrip(strRecoId);
                }
            }

        });
    }

    /**
     * Swaps in the forward or reverse animation and starts it. The resource must be an
     * AnimationDrawable, or the cast fails.
     */
    private void animateBookmark(View v, int iAction) {
        int iAnimationId = R.drawable.bookmark_animation;
        if (iAction == BOOKMARK_REMOVE) {
            iAnimationId = R.drawable.bookmark_animation_reverse;
        }

        Drawable dAnimation = ContextCompat.getDrawable(mContext,iAnimationId);
        ImageView ivBookmark = (ImageView) v
                .findViewById(R.id.reco_page_bookmark_image);
        ivBookmark.setImageDrawable(dAnimation);
        AnimationDrawable adAnimation = (AnimationDrawable) ivBookmark.getDrawable();
        adAnimation.start();
    }

    /**
     * Replaces any running animation with a static drawable. Any value other than IMAGE_CHECKMARK
     * (2) gives bookmark_00000, so passing BOOKMARK_ADD (1) gives it too.
     */
    void setBookmark(View v, int image) {
        int iImageId = R.drawable.bookmark_00000;
        if (image == IMAGE_CHECKMARK) {
            iImageId = R.drawable.bookmark_00014;
        }

        Drawable dBookmark = ContextCompat.getDrawable(mContext,iImageId);
        ImageView ivBookmark = (ImageView) v
                .findViewById(R.id.reco_page_bookmark_image);
        ivBookmark.setImageDrawable(dBookmark);
    }

    /**
     * Refreshes one page's bookmark icon from the trip state. The view passed must be a page root,
     * which instantiateItem tagged with its position.
     */
    public void updateBookmark(View view) {

        int position = (Integer) view.getTag();
        JSONObject jsonReco = JsonUtils.getJSONObject(mRecos, position);
        String strRecoId = JsonUtils.getJSONString(jsonReco, "id");

        if (TripManager.getInstance().isPartOfDefaultTrip(strRecoId)) {
            setBookmark(view, IMAGE_CHECKMARK);
        } else {
            setBookmark(view, IMAGE_BOOKMARK);
        }

    }

}
