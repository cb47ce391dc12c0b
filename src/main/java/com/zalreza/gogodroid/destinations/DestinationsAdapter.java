/*
 * Feeds a RecyclerView with destination rows, taken either from a JSON array the caller passes or
 * from the default top-destinations list. In default mode, the first two entries are turned into a
 * current-location row and a city-guide row. Binding sets the name, a background image and up to
 * two tribe labels. An item with no resource id loads its image from a URL with Glide; otherwise
 * the drawable resource is decoded off the main thread by BitmapWorkerTask, and AsyncDrawable ties
 * each view to its latest task. setCurrentLocation starts a dashboard request, and
 * DashboardCallback rewrites the current-location row and refreshes the list. Row clicks go to
 * TopDestinationListener.
 */
package com.zalreza.gogodroid.destinations;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.globalsearch.RegionSearchDefaults;
import com.zalreza.gogodroid.globalsearch.RegionSearchDefaults.RegionItem;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.GogoImageUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.ui.ScreenSizeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter to hold top destinations objects
 * 
 */
class DestinationsAdapter extends RecyclerView.Adapter {

    /**
     * Read by binding and changed by DashboardCallback, which overwrites the entry at
     * CURRENT_LOCATION_POSITION.
     */
    ArrayList<RegionItem> mRegionItems;
    TopDestinationListener mListener = null;
    private DestinationsFragment mFragment;
    private Location mCurrentLocation = null;
    /**
     * When true, DashboardCallback leaves the items alone, so a caller-supplied list is never
     * rewritten.
     */
    private boolean bLocalDestinationsMode = false; // Destinations list given by the caller

    /**
     * Fixed slots in the default list; the constructor assumes it has at least two items.
     */
    private static final int CITY_GUIDE_POSITION = 1;

    static final int CURRENT_LOCATION_POSITION = 0;

    /**
     * Set in onCreateViewHolder and read by BitmapWorkerTask as the target size for decoding; a
     * holder is always created before it is bound, so both are set before any decode starts.
     */
    int mScreenWidth, mImageHeight;

    DestinationsAdapter(DestinationsFragment f, JSONArray jaDestinations) {
        mFragment = f;

        if (jaDestinations != null) {
            mRegionItems = parseDestinationsData(jaDestinations);
            bLocalDestinationsMode = true;
        } else {
            mRegionItems = RegionSearchDefaults.getTopDestinations();

            RegionItem currentLoc = mRegionItems.get(CURRENT_LOCATION_POSITION);
            currentLoc.name = f.getString(R.string.explore_current_location);
            currentLoc.photoId = R.drawable.default_cover;
            currentLoc.currentLocationItem = true;

            RegionItem cityGuide = mRegionItems.get(CITY_GUIDE_POSITION);
            cityGuide.id = "2000000061196"; // New York City
            cityGuide.name = mFragment.getString(R.string.cityguide, "New York City");
            cityGuide.photoId = R.drawable.welcome_cover;
            cityGuide.cityguideItem = true;
        }
    }


    /**
     * Builds one RegionItem per array element, keeping the array order.
     */
    private ArrayList<RegionItem> parseDestinationsData(JSONArray jaDestinations) {
        ArrayList<RegionItem> items = new ArrayList<RegionItem>();

        int iNumDestinations = jaDestinations.length();
        for (int i=0; i < iNumDestinations; i++) {
            JSONObject jsonDestination = JsonUtils.getJSONObject(jaDestinations, i);
            RegionItem regionItem = new RegionItem(jsonDestination);
            items.add(regionItem);
        }

        return items;
    }


    /**
     * Calls notifyDataSetChanged so that bound rows are refreshed.
     */
    public void setListener(TopDestinationListener listener) {
        mListener = listener;
        notifyDataSetChanged();
    }

    /**
     * Set "current location" item
     * @param location Location
     */
    public void setCurrentLocation (Location location) {
        // Acts only for a non-null location that is not equal to the stored one. The location is
        // stored before the request is sent, so calling again with an equal location sends no new
        // request, even if the first one failed.
        if (location != null && (mCurrentLocation == null || !mCurrentLocation.equals(location))) {
            mCurrentLocation = location;
            AQuery aq = new AQuery(GogoDroidApplication.getApp());
            ZalrezaAPI.getInstance().getDashboard(aq, null, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(),
                    new DashboardCallback());
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mScreenWidth = ScreenSizeHelper.getScreenSizeHelper(mFragment.getActivity()).getScreenWidth();
        mImageHeight = parent.getResources().getDimensionPixelSize(R.dimen.top_destination_row_height);

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_destination_row, parent, false);
        return new DestinationViewHolder(view);
    }


    /**
     * A photoId of 0 means the image comes from photoUrl. Otherwise any pending Glide load into
     * this recycled view is cleared first, so it cannot later overwrite the resource bitmap.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RegionItem item = mRegionItems.get(position);

        DestinationViewHolder vh = (DestinationViewHolder) holder;
        vh.locationName.setText(item.name);
        if (item.photoId == 0) {
            Glide.with(vh.background.getContext()).load(item.photoUrl).crossFade().into(vh.background);
        } else {
            Glide.clear(vh.background);
            loadBitmap(item.photoId, vh.background);
        }

        // The current-location row gets a location icon, hides the tribes and reports clicks
        // without a region id; other rows clear the icon a recycled view may still carry.
        if (item.currentLocationItem) {
            vh.locationName.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mFragment.getActivity(),
                    R.drawable.geo_current_location),null,null,null);
            vh.tribesWrapper.setVisibility(View.GONE);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onCurrentLocationSelected();
                    }
                }
            });

        } else {
            vh.locationName.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
            if (item.cityguideItem) {
                vh.tribesWrapper.setVisibility(View.GONE);

            } else {
                showTribes(vh, item);
            }
            // Captures the id at bind time, so the click reports the item this view was last bound
            // to.
            final String regionId = item.id;
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onDestinationSelected(regionId);
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return mRegionItems.size();
    }


    /**
     * Load bitmap into {@code imageView} view
     *
     * @param resId   Resource identifier
     * @param imageView ImageView
     */
    private void loadBitmap(int resId, ImageView imageView) {
        // cancelPotentialWork returns false when this view is already loading the same resource,
        // so no duplicate task starts. Otherwise the placeholder AsyncDrawable points the view at
        // the new task, which lets older tasks see they are stale.
        if (AsyncDrawable.cancelPotentialWork(resId, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            AsyncDrawable asyncDrawable = new AsyncDrawable(imageView.getResources(), task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(resId);
        }
    }


    /**
     * Show the first two tribes of the destination, the user's own tribes first
     *
     * @param vh View holder
     * @param item The region item
     */
    private void showTribes (DestinationViewHolder vh, RegionItem item) {
        // Puts the user's tribes first, in their original order. Example: tribes [A, B, C] with
        // user tribes [C, A] go A to slot 0, B to the end, then C to slot 1, giving [A, C, B]; the
        // row shows A and C.
        List<String> userTribes = ProfileManager.getUserTribes();
        List<String> commonTribes = new ArrayList<String>();
        int numTribes = item.tribes.size();

        int iNumMembers = 0;
        for (int i = 0; i < numTribes; i++) {
            String strTribeName = item.tribes.get(i);
            if (userTribes != null && userTribes.contains(strTribeName)) {
                // This tribe is also my tribe
                commonTribes.add(iNumMembers, strTribeName);
                iNumMembers++;
            } else {
                commonTribes.add(strTribeName);
            }
        }

        // Both labels are hidden first because a recycled holder may still show labels from
        // another item.
        vh.tribesWrapper.setVisibility(View.VISIBLE);
        vh.tribe1.setVisibility(View.GONE);
        vh.tribe2.setVisibility(View.GONE);
        int numCommon = commonTribes.size();

        if (numCommon >= 1) {
            String strTribeName = commonTribes.get(0);
            vh.tribe1.setVisibility(View.VISIBLE);
            vh.tribe1.setText(strTribeName);
            if (userTribes != null && userTribes.contains(strTribeName)) {
                // -1 is opaque white as an ARGB int. Both branches use white text, and only the
                // background marks a shared tribe.
                vh.tribe1.setTextColor(-1);
                vh.tribe1.setBackgroundResource(R.drawable.button_pink);
            } else {
                vh.tribe1.setTextColor(-1);
                vh.tribe1.setBackgroundResource(R.drawable.bordered_button_white);
            }
        }

        if (numCommon >= 2) {
            String strTribeName = commonTribes.get(1);
            vh.tribe2.setVisibility(View.VISIBLE);
            vh.tribe2.setText(strTribeName);
            if (userTribes != null && userTribes.contains(strTribeName)) {
                vh.tribe2.setTextColor(-1);
                vh.tribe2.setBackgroundResource(R.drawable.button_pink);
            } else {
                vh.tribe2.setTextColor(-1);
                vh.tribe2.setBackgroundResource(R.drawable.bordered_button_white);
            }
        }
    }


    /**
     * Caches the row's child views so binding does not repeat findViewById.
     */
    private static class DestinationViewHolder extends RecyclerView.ViewHolder {

        final ImageView background;
        final TextView locationName;
        final View tribesWrapper;
        final TextView tribe1, tribe2;

        DestinationViewHolder(View itemView) {
            super(itemView);

            background = (ImageView) itemView.findViewById(R.id.destination_image);
            locationName = (TextView) itemView.findViewById(R.id.destination_title);
            tribesWrapper = itemView.findViewById(R.id.destination_tribe_wrapper);
            tribe1 = (TextView) itemView.findViewById(R.id.destination_tribe1);
            tribe2 = (TextView) itemView.findViewById(R.id.destination_tribe2);
        }
    }


    /**
     * AsyncTask to load a {@code Bitmap} from a photo {@code resId}.
     * <p/>
     * Original bitmap is loaded and scaled if necessary to {@code mScreenWidth}
     * and {@code mImageHeight}.
     *
     */
    private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

        /**
         * The view is held weakly so a pending decode does not keep a discarded view alive; the
         * resources are read once in the constructor, on the calling thread.
         */
        private final WeakReference<ImageView> imageViewReference;
        private Resources res;
        private int photoId = 0;

        BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            this.imageViewReference = new WeakReference<ImageView>(imageView);
            res = imageView.getResources();
        }


        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Records the resource id so cancelPotentialWork can compare it. Until this runs,
            // photoId stays 0, which makes a queued task count as replaceable.
            photoId = params[0];
            return GogoImageUtils.decodeSampledBitmapFromResource(res, photoId, mScreenWidth, mImageHeight);
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Drops cancelled results. It also checks that the view's current placeholder still
            // points to this task, so a view rebound to another item never gets this older bitmap.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                ImageView imageView = imageViewReference.get();
                BitmapWorkerTask bitmapWorkerTask = AsyncDrawable.getBitmapWorkerTask(imageView);

                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }


    /**
     * A custom {@code BitmapDrawable} that will be attached to the
     * {@code ImageView} while the {@code BitmapWorkerTask AsyncTask} executes.
     *
     */
    private static class AsyncDrawable extends BitmapDrawable {

        /**
         * Holds the task weakly so the placeholder drawable does not keep a finished or cancelled
         * task alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        AsyncDrawable(Resources res, BitmapWorkerTask bitmapWorkerTask) {
            super(res, (Bitmap) null);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }


        BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }


        /**
         * Returns null for a null view, or for one whose drawable is not an AsyncDrawable, for
         * example after the final bitmap or a Glide image has replaced the placeholder.
         */
        static BitmapWorkerTask getBitmapWorkerTask (ImageView imageView) {
            if (imageView != null) {
                Drawable drawable = imageView.getDrawable();
                if (drawable instanceof AsyncDrawable) {
                    AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                    return asyncDrawable.getBitmapWorkerTask();
                }
            }

            return null;
        }


        /**
         * Cancel potential work.
         *
         * @param data The data to load into the {@code ImageView}
         * @param imageView    The {@code ImageView}
         * @return {@code true} if the {@code AsyncTask} is stopped successfully
         *         or if the {@code BitmapWorkerTask} isn't busy
         */
        static boolean cancelPotentialWork (int data, ImageView imageView) {
            // Example: a task already decoding resource 5 with 5 requested again returns false and
            // keeps running. With 7 requested, or with a task whose photoId is still 0, the task
            // is cancelled and the result is true.
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (bitmapWorkerTask != null) {
                int bitmapData = bitmapWorkerTask.photoId;
                if (bitmapData == 0 || bitmapData != data) {
                    bitmapWorkerTask.cancel(true);
                } else {
                    return false;
                }
            }

            return true;
        }
    }


    /**
     * Handles only HTTP 200 results. It renames the current-location row from the response's place
     * name and sets photoId to 0 with the image URL, so the next bind loads the image through
     * Glide.
     */
    class DashboardCallback extends AjaxCallback<JSONObject> {

        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if (status.getCode() == 200) {
                JSONObject result = ZalrezaAPI.getResult(object);
                if (result != null && !bLocalDestinationsMode) {
                    JSONObject placeInfo = JsonUtils.getJSONObject(result, "splashboard");
                    String placeName = JsonUtils.getJSONString(placeInfo, "name");
                    String image = JsonUtils.getJSONString(placeInfo, "ipad_image");
                    RegionItem currentLoc = mRegionItems.get(CURRENT_LOCATION_POSITION);
                    currentLoc.name = GogoDroidApplication.getApp().getString(R.string.current_location_destination, placeName);
                    currentLoc.photoId = 0; // Will load actual photo from Url
                    currentLoc.photoUrl = image;
                    notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Carries row clicks back to the host: the current-location row calls the first method, and
     * every other row passes its region id to the second.
     */
    interface TopDestinationListener {
        void onCurrentLocationSelected();
        void onDestinationSelected(String regionId);
    }
}
