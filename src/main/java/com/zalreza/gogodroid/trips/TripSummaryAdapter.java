/*
 * Feeds a vertical RecyclerView on the trip summary screen. It can show up to four kinds of rows
 * in order: a dismissable education card, one row holding a horizontal list of recent trips, a
 * header for places, and one row per place in the default trip held by TripManager. getItemCount
 * works out which sections are shown and stores their positions in index fields. getItemViewType
 * and onBindViewHolder read those fields, so they rely on the counts taken in getItemCount. Each
 * place row stores its place index as a tag. Click listeners use that tag to open the place, move
 * it to another trip or remove it through ZalrezaAPI.
 */
package com.zalreza.gogodroid.trips;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.topic.TopicUtils;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.StringResourceArrayList;

import org.json.JSONObject;

public class TripSummaryAdapter extends RecyclerView.Adapter {

    /**
     * View type ids returned by getItemViewType; onCreateViewHolder inflates one layout for each.
     */
    public static final int VIEW_TYPE_EDUCATION = 1;
    public static final int VIEW_TYPE_RECENT_TRIPS = 2;
    public static final int VIEW_TYPE_RECENT_PLACE_HEADER = 3;
    public static final int VIEW_TYPE_RECENT_PLACE = 4;

    /**
     * Boolean preference; true means the education card has been dismissed.
     */
    public static final String PREF_TRIP_SUMMARY_EDUCATION = "trip_summary_education";

    private Fragment mFragment;
    /**
     * Replaced with a new adapter each time the trip row is bound.
     */
    private RecentTripsAdapter recentTripsAdapter;

    /**
     * Adapter positions of the single-row sections; -1 means the section is hidden, and -1 never
     * matches a position in getItemViewType.
     */
    private int mEducationIndex = -1;
    private int mTripRowIndex = -1;
    private int mPlaceHeaderIndex = -1;

    TripSummaryAdapter ( Fragment fragment ) {
        mFragment = fragment;
    }

    /**
     * Builds the holder for each type from its own layout; the holder constructors attach the
     * click listeners once per view.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder = null;
        if ( viewType == VIEW_TYPE_EDUCATION ) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_education_row,parent,false);
            holder = new EducationRowHolder(view);
        } else if ( viewType == VIEW_TYPE_RECENT_TRIPS ) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_trip_row,parent,false);
            holder = new TripRowHolder(view);
        } else if ( viewType == VIEW_TYPE_RECENT_PLACE_HEADER ) {
            view = LayoutInflater.from(parent.getContext()).inflate( R.layout.recent_place_row_header,parent,false);
            holder = new PlaceHeaderRowHolder(view);
        } else if ( viewType == VIEW_TYPE_RECENT_PLACE ) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_place_row,parent,false);
            holder = new PlaceRowHolder(view);
        }

        return holder;
    }

    /**
     * The education and place header rows have fixed content, so only trip and place rows need
     * binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if ( holder instanceof  EducationRowHolder ) {

        }
        if ( holder instanceof TripRowHolder ) {
            TripRowHolder tripRowHolder = (TripRowHolder)holder;
            RecyclerView rvTripHolder = tripRowHolder.rvTripRow;
            // A new RecentTripsAdapter is made on every bind of the trip row, so the horizontal
            // list always reads the current recent trips.
            recentTripsAdapter = new RecentTripsAdapter(mFragment);
            rvTripHolder.setAdapter(recentTripsAdapter);
        }
        if ( holder instanceof PlaceHeaderRowHolder ) {

        }
        if ( holder instanceof PlaceRowHolder ) {
            PlaceRowHolder placeRowHolder = (PlaceRowHolder)holder;
            // Converts the adapter position into an index into the default trip's places. With no
            // education card, a trip row at 0 and the header at 1, position 3 maps to place index
            // 3 - 1 - 1 = 1.
            int iPlaceIndex = position - mPlaceHeaderIndex - 1;
            JSONObject jsonPlace = TripManager.getInstance().getDefaultPlaceInfo(iPlaceIndex);
             if ( jsonPlace != null ) {
                 String strName = JsonUtils.getJSONString(jsonPlace, "name");
                 JSONObject jsonMedia = JsonUtils.getJSONObject(jsonPlace,"media");
                 String strImageUrl = JsonUtils.getJSONString(jsonMedia,"topic");
                 float fUserAvgRating = (float)JsonUtils.getJSONDouble(jsonPlace, "user_avg_rating");
                 // A place with no average rating is drawn with 3 stars rather than an empty bar.
                 float fRating = (fUserAvgRating==0)? 3.0f: fUserAvgRating;
                 int iReviewCount = JsonUtils.getJSONInt(jsonPlace,"review_count");
                 String strPlaceType = JsonUtils.getJSONString(jsonPlace,"type");
                 TopicUtils.TopicTypeInfo ttInfo = TopicUtils.getTopicTypeInfo(placeRowHolder.ivPlaceImage.getContext(),jsonPlace,strPlaceType);
                 int iCategoryType = GogoGlobals.getCategoryIdForString(strPlaceType);
                 // The star drawable depends on the place's category, taken from its "type"
                 // string.
                 Drawable ratingBarStar = GogoUIUtils.getForYouListRatingBarDrawable(placeRowHolder.rbPlaceRating.getContext(),iCategoryType);
                 placeRowHolder.rbPlaceRating.setProgressDrawable(ratingBarStar);

                 Glide.with(placeRowHolder.ivPlaceImage.getContext()).load(strImageUrl).crossFade().into(placeRowHolder.ivPlaceImage);
                 placeRowHolder.tvPlaceName.setText(strName);
                 placeRowHolder.rbPlaceRating.setRating(fRating);
                 placeRowHolder.tvPlaceInfo.setText(ttInfo.strSubType);
                 Resources res = placeRowHolder.tvPlaceReviews.getResources();
                 // The plural form is picked by the review count, and the count is also passed
                 // into the format.
                 String strNumReviews = String.format(res.getQuantityText(R.plurals.reviews_search, iReviewCount).toString(), iReviewCount);
                 placeRowHolder.tvPlaceReviews.setText(strNumReviews);
                 // The review text is hidden when there are no reviews, and shown again otherwise
                 // because recycled holders may have hidden it.
                 if ( iReviewCount == 0){
                     placeRowHolder.tvPlaceReviews.setVisibility(View.GONE);
                 } else {
                     placeRowHolder.tvPlaceReviews.setVisibility(View.VISIBLE);
                 }
                 // The place index is stored as a tag on both clickable views so the shared
                 // listeners know which place was tapped.
                 placeRowHolder.vPlaceWrapper.setTag(Integer.valueOf(iPlaceIndex));
                 placeRowHolder.ivPlaceMenu.setTag(Integer.valueOf(iPlaceIndex));

             }
        }
    }

    /**
     * Recomputes every section index on each call. For example, with the card dismissed, 2 recent
     * trips and 3 default places, the trip row is 0, the header is 1, the places are 2 to 4, and
     * the count is 5.
     */
    @Override
    public int getItemCount() {
        int iCount = 0;
        mEducationIndex = -1;
        if ( showEducation() ) {
            mEducationIndex = iCount;
            iCount++;
        }
        mTripRowIndex = -1;
        if ( showRecentTrips() ) {
            mTripRowIndex = iCount;
            iCount++;
        }
        mPlaceHeaderIndex = -1;
        if ( showRecentPlaces() ) {
            mPlaceHeaderIndex = iCount;
            int iDefaultTripPlaces = TripManager.getInstance().getNumDefaultPlaces();
            // The header is counted only when there is at least one place, plus one row per place.
            iCount += iDefaultTripPlaces + 1;
        }
        return iCount;
    }

    /**
     * Every position that is not one of the stored single-row indices is treated as a place row.
     */
    @Override
    public int getItemViewType(int position) {
        return ( position == mEducationIndex ) ? VIEW_TYPE_EDUCATION :
                ( position == mTripRowIndex ) ? VIEW_TYPE_RECENT_TRIPS :
                ( position == mPlaceHeaderIndex ) ? VIEW_TYPE_RECENT_PLACE_HEADER :
                        VIEW_TYPE_RECENT_PLACE;
    }

    /**
     * The card is shown until the dismiss button stores true in the preference.
     */
    private boolean showEducation () {
        boolean educationDismissed = GogoDroidApplication.getApp().getBooleanPreference(PREF_TRIP_SUMMARY_EDUCATION);

        return !educationDismissed;
    }


    /**
     * The trip row is shown only when TripManager reports at least one recent trip.
     */
    private boolean showRecentTrips () {
        boolean bShowRecentTripsRow = false;
        int iNumTrips = TripManager.getInstance().getNumRecentTrips();
        if ( iNumTrips > 0 ) bShowRecentTripsRow = true;
        return bShowRecentTripsRow;
    }

    /**
     * The place header and rows are shown only when the default trip has at least one place.
     */
    private boolean showRecentPlaces () {
        boolean bShowRecentPlaces = false;
        int iNumPlaces = TripManager.getInstance().getNumDefaultPlaces();
        if ( iNumPlaces > 0 ) bShowRecentPlaces=true;
        return bShowRecentPlaces;
    }

    public class EducationRowHolder extends RecyclerView.ViewHolder {

        View vDismiss;

        public EducationRowHolder(View itemView) {
            super(itemView);

            vDismiss = itemView.findViewById(R.id.trip_education_dismiss);

            vDismiss.setOnClickListener(dismissClickListener);
        }
    }

    /**
     * The nested RecyclerView scrolls horizontally. Tapping its header opens the full trip list.
     */
    public class TripRowHolder extends RecyclerView.ViewHolder {

        View vHeader;
        RecyclerView rvTripRow;

        public TripRowHolder(View itemView) {
            super(itemView);

            vHeader = itemView.findViewById(R.id.trip_row_header);
            rvTripRow = (RecyclerView)itemView.findViewById(R.id.trip_row_recycler);

            LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(),LinearLayoutManager.HORIZONTAL,false);
            rvTripRow.setLayoutManager(layoutManager);
            rvTripRow.setHasFixedSize(true);

            vHeader.setOnClickListener(tripHeaderClickListener);
        }
    }


    public class PlaceHeaderRowHolder extends RecyclerView.ViewHolder {

        public PlaceHeaderRowHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Both the whole row and the menu icon are clickable; each reads the place index from its own
     * tag.
     */
    public class PlaceRowHolder extends RecyclerView.ViewHolder {

        View vPlaceWrapper;
        ImageView ivPlaceImage;
        TextView tvPlaceName;
        RatingBar rbPlaceRating;
        TextView tvPlaceReviews;
        TextView tvPlaceInfo;
        ImageView ivPlaceMenu;

        public PlaceRowHolder(View itemView) {
            super(itemView);

            vPlaceWrapper = itemView.findViewById(R.id.trip_place_wrapper);
            ivPlaceImage = (ImageView)itemView.findViewById(R.id.trip_place_image);
            tvPlaceName = (TextView)itemView.findViewById(R.id.trip_place_name);
            rbPlaceRating = (RatingBar)itemView.findViewById(R.id.trip_place_ratingbar);
            tvPlaceReviews = (TextView)itemView.findViewById(R.id.trip_place_num_reviews);
            tvPlaceInfo = (TextView)itemView.findViewById(R.id.trip_place_info);
            ivPlaceMenu = (ImageView)itemView.findViewById(R.id.trip_place_menu);

            vPlaceWrapper.setOnClickListener(wrapperClickListener);
            ivPlaceMenu.setOnClickListener(menuClickListener);

        }
    }


    /**
     * Storing the preference makes showEducation return false, and notifyDataSetChanged makes
     * getItemCount drop the card and shift the other indices.
     */
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GogoDroidApplication.getApp().setBooleanPreference(PREF_TRIP_SUMMARY_EDUCATION,true);
            notifyDataSetChanged();
        }
    };

    /**
     * Opens the full trips screen through the intent built by MyTripsFragment.newIntent.
     */
    private View.OnClickListener tripHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            Intent intentSeeAll = MyTripsFragment.newIntent(context);
            context.startActivity(intentSeeAll);
        }
    };

    private View.OnClickListener wrapperClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is always set in onBindViewHolder before the row can be tapped.
            int iPlaceIndex = (Integer)v.getTag();
            launchTopic(iPlaceIndex,v.getContext());
        }
    };


    /**
     * Shows a popup anchored on the menu icon with three actions for the tapped place.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int iPlaceIndex = (Integer)v.getTag();
            final Context context = v.getContext();


            // Keeps the resource id of each entry, so the click handler can switch on the id
            // instead of the list position.
            final StringResourceArrayList items = new StringResourceArrayList(context.getResources());
            items.add(R.string.more_info);
            items.add(R.string.move_to);
            items.add(R.string.remove);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,R.layout.feed_more_menu_item,items);

            // The popup width is measured from the item text so the longest entry fits.
            int iWidth = GogoUIUtils.measureListContentWidth(adapter,context);

            final ListPopupWindow popup = new ListPopupWindow(context);
            popup.setAdapter(adapter);
            popup.setAnchorView(v);
            popup.setWidth(iWidth);
            popup.setModal(true);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    switch (items.getResourceId(position)) {
                        case R.string.more_info: {
                            launchTopic(iPlaceIndex,context);
                        }
                        break;
                        case R.string.move_to: {
                            moveToTrip(iPlaceIndex,context);
                        }
                        break;
                        case R.string.remove: {
                            removeFromTrip(iPlaceIndex,context);

                        }
                        break;


                    }
                    // The popup is closed after any item is picked.
                    popup.dismiss();
                }
            });
            popup.show();

        }
    };

    /**
     * Opens the place screen by its id and type. Nothing happens if TripManager returns no place
     * for the index.
     */
    private void launchTopic (int iPlaceIndex, Context context ) {
        JSONObject jsonPlace = TripManager.getInstance().getDefaultPlaceInfo(iPlaceIndex);
        if ( jsonPlace != null ) {
            String strPlaceId = JsonUtils.getJSONString(jsonPlace,"id");
            String strPlaceType = JsonUtils.getJSONString(jsonPlace,"type");
            Intent intentTopic = TopicActivity.newIntent(context,strPlaceId,strPlaceType);
            context.startActivity(intentTopic);
        }
    }

    /**
     * Hands the place id, type and "travel_unit" to the trips screen built by
     * MyTripsFragment.newMyTripIntent, passing false as the last argument.
     */
    private void moveToTrip (int iPlaceIndex, Context context) {

        JSONObject jsonPlace = TripManager.getInstance().getDefaultPlaceInfo(iPlaceIndex);
        if ( jsonPlace != null ) {
            String strPlaceId = JsonUtils.getJSONString(jsonPlace,"id");
            String strPlaceType = JsonUtils.getJSONString(jsonPlace,"type");
            String strTravelUnit = JsonUtils.getJSONString(jsonPlace,"travel_unit");
            Intent intentMoveTo = MyTripsFragment.newMyTripIntent(context,strPlaceId,strPlaceType,strTravelUnit,false);
            context.startActivity(intentMoveTo);
        }
    }

    /**
     * Asks the server to remove the place. The local default trip is updated only in the response
     * callback, not before the request.
     */
    private void removeFromTrip (int iPlaceIndex, final Context context) {
        JSONObject jsonPlace = TripManager.getInstance().getDefaultPlaceInfo(iPlaceIndex);
        if ( jsonPlace != null ) {
            final String strPlaceId = JsonUtils.getJSONString(jsonPlace, "id");
            ZalrezaAPI.getInstance().removePlaceFromTrip(context, null, strPlaceId, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    // Only errors other than 500 and 404 count as failure. A response with no
                    // error, or with code 500 or 404, shows the success message and removes the
                    // place locally.
                    if (status.getError() != null && status.getCode() != 500 && status.getCode() != 404) {
                        Toast.makeText(context, context.getString(R.string.cannot_remove_place), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.place_remove_success_trip), Toast.LENGTH_SHORT).show();
                        // The place is removed from TripManager's default trip by its id; this
                        // adapter is not notified here.
                        TripManager.getInstance().removePlaceFromDefaultTrip(strPlaceId,0);

                    }
                }
            });
        }
    }
}
