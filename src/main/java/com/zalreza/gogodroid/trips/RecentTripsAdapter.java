/*
 * Shows the user's most recent trips in a RecyclerView, reading each trip as JSON from the
 * TripManager singleton by row position and capping the list at MAX_TRIPS_TO_SHOW rows. Binding
 * fills one holder per row with the trip image (loaded through Glide), the name and a plural-aware
 * place count. Binding also stores the row position as a tag on the row wrapper. The single shared
 * click listener reads that tag back, looks up the same trip again, parses its id and starts the
 * intent built by Trip2PlacesFragment.newIntent from the fragment's context.
 */
package com.zalreza.gogodroid.trips;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.utilities.JsonUtils;

import org.json.JSONObject;

public class RecentTripsAdapter extends RecyclerView.Adapter {
    private static final int MAX_TRIPS_TO_SHOW = 10;
    private Fragment mFragment;

    /**
     * The fragment is kept only to supply a Context when a row is clicked.
     */
    RecentTripsAdapter(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View tripItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recent_trip_item, parent, false);

        TripItemHolder itemHolder = new TripItemHolder(tripItem);
        return itemHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The only holders this adapter creates are TripItemHolders, so the cast holds for any
        // holder it is given.
        TripItemHolder tripItemHolder = (TripItemHolder) holder;
        JSONObject tripObj = TripManager.getInstance().getRecentTrip(position);
        if (tripObj != null) {

            String mediaUrl = JsonUtils.getJSONString(tripObj, "media_url");
            String tripName = JsonUtils.getJSONString(tripObj, "name");
            int placeCount = JsonUtils.getJSONInt(tripObj, "places_count");

            Glide.with(tripItemHolder.ivTripImage.getContext())
                    .load(mediaUrl)
                    .crossFade()
                    .into(tripItemHolder.ivTripImage);

            tripItemHolder.tvTripName.setText(tripName);

            // getQuantityString picks the plural form that matches placeCount, and String.format
            // then puts the number into it; for example, 3 selects the form for 3 and inserts "3".
            String placedCountStr = tripItemHolder.tvTripPlaceCount.getResources()
                    .getQuantityString(R.plurals.places, placeCount);
            placedCountStr = String.format(placedCountStr, placeCount);
            tripItemHolder.tvTripPlaceCount.setText(placedCountStr);

            // add tag
            tripItemHolder.vTripWrapper.setTag(position);
            tripItemHolder.vTripWrapper.setOnClickListener(wrapperClickListener);
        }
    }

    @Override
    public int getItemCount() {
        // With 14 recent trips this returns 10; with 4 it returns 4.
        int iTrips = TripManager.getInstance().getNumRecentTrips();
        if (iTrips > MAX_TRIPS_TO_SHOW) {
            iTrips = MAX_TRIPS_TO_SHOW;
        }
        return iTrips;
    }

    /**
     * There is one listener for every row; the wrapper tag set in onBindViewHolder is the only
     * thing that tells rows apart.
     */
    private View.OnClickListener wrapperClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the adapter position set during binding, so it indexes the same
            // TripManager list again.
            int iTripIndex = (int) v.getTag();
            JSONObject tripJson = TripManager.getInstance().getRecentTrip(iTripIndex);

            Context context = mFragment.getContext();

            String strTripId = JsonUtils.getJSONString(tripJson, "id");
            Intent tripIntent = Trip2PlacesFragment.newIntent(context,
                    Long.parseLong(strTripId));
            context.startActivity(tripIntent);
        }
    };

    public class TripItemHolder extends RecyclerView.ViewHolder {

        View vTripWrapper;
        ImageView ivTripImage;
        TextView tvTripName;
        TextView tvTripPlaceCount;

        public TripItemHolder(View itemView) {
            super(itemView);
            vTripWrapper = itemView.findViewById(R.id.trip_item_wrapper);
            ivTripImage = (ImageView) itemView.findViewById(R.id.trip_item_image);

            tvTripName = (TextView) itemView.findViewById(R.id.trip_item_name);
            tvTripPlaceCount = (TextView) itemView.findViewById(R.id.trip_item_place_count);

        }
    }
}
