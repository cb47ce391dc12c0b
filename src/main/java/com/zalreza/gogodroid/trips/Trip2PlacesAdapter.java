/*
 * Backs a reorderable list of a trip's places and text labels from a shared List of
 * TripPlaceModel, inflating a different row layout for each of the two view types. The
 * DynamicListAdapter hooks drive all edits. Adding a label goes through addElement, which inserts
 * a placeholder, then addProgress, which grows it, then addFinish, which either asks the server to
 * create the header or drops the placeholder; headerAddCallback then swaps in the real label.
 * Removal and drops update the local list and call ZalrezaAPI. Label text edits are debounced
 * through LabelTextWatcher and UpdateHeaderRunnable on mHandler. Fields such as mAddingIndex,
 * mPercentAddDone, mMobileId and mJustAddedLabelId carry state from these hooks into getView.
 */
package com.zalreza.gogodroid.trips;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.DynamicListAdapter;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.SimpleTextWatcher;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * List adapter for the places and labels of a trip.
 */
public class Trip2PlacesAdapter extends DynamicListAdapter {
    /**
     * This is the debounce delay in milliseconds before an edited label name is sent to the
     * server.
     */
    static final int UPDATE_HEADER_DELAY = 500;
    /**
     * This is the fraction of the full label height a swipe must pass for the new label to be
     * kept; 0.85 keeps it and 0.6 discards it.
     */
    private static final float SWIPE_ADD_THRESHOLD = 0.8f;
    public static final int INVALID_INDEX = -1;
    public static final int VIEW_TYPE_PLACE = 0;
    public static final int VIEW_TYPE_LABEL = 1;
    public static final int NUM_VIEW_TYPES = 2;
    private Context mContext = null;
    String mTripId = null;
    AQuery mAQ = null;
    Handler mHandler = null;
    /**
     * Holds the id of the item being dragged; getView hides the row with this id, and itemDropped
     * resets it to 0.
     */
    private long mMobileId = 0;
    /**
     * Holds the id of a label just created on the server; its row takes focus and opens the
     * keyboard once, then this goes back to -1.
     */
    long mJustAddedLabelId = -1;
    private float mPercentAddDone = 0;
    /**
     * Holds the full pixel height of a label row, read from a dimension resource; placeholder rows
     * are drawn at a fraction of it.
     */
    private int mLabelFullSize = 0;
    /**
     * Holds the list index of the placeholder label while an add is in progress, or INVALID_INDEX
     * when no add is pending.
     */
    int mAddingIndex = INVALID_INDEX;

    List<TripPlaceModel> mTripPlaces = null;

    public Trip2PlacesAdapter(List<TripPlaceModel> tripPlaceModels, Context context, String tripId) {
        mContext = context;
        mTripId = tripId;
        mAQ = new AQuery(context);
        mTripPlaces = tripPlaceModels;
        mHandler = new Handler();

        Resources resources = context.getResources();
        mLabelFullSize = resources.getDimensionPixelSize(R.dimen.trip_plan_label_size);
    }

    @Override
    public int getCount() {
        int iCount = 0;

        if (mTripPlaces != null) {
            iCount = mTripPlaces.size();
        }
        return iCount;
    }

    @Override
    public int getViewTypeCount() {
        return NUM_VIEW_TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside the list, or a null list, fall back to the place type.
        int iViewType = VIEW_TYPE_PLACE; // default

        if (mTripPlaces != null && position >= 0 && position < mTripPlaces.size()) {
            TripPlaceModel tripPlace = mTripPlaces.get(position);
            if (tripPlace.isLabel()) {
                iViewType = VIEW_TYPE_LABEL;
            }
        }

        return iViewType;
    }

    @Override
    public Object getItem(int i) {
        return mTripPlaces != null && i >= 0 && i < mTripPlaces.size() ? mTripPlaces.get(i) : null;
    }

    @Override
    public long getItemId(int position) {
        // -1 means no item; addFinish and itemDropped treat -1 as "no previous item".
        long id = -1;
        if (mTripPlaces != null && position >= 0 && position < mTripPlaces.size()) {
            TripPlaceModel tripPlace = mTripPlaces.get(position);
            id = tripPlace.getId();
        }
        return id;
    }

    @Override
    public void swapElements(int indexOne, int indexTwo) {
        // Swaps only the local list; the server order changes later through itemDropped.
        TripPlaceModel temp = mTripPlaces.get(indexOne);
        mTripPlaces.set(indexOne, mTripPlaces.get(indexTwo));
        mTripPlaces.set(indexTwo, temp);
        notifyDataSetChanged();
    }

    @Override
    public void addElement(int index) {
        int iSize = mTripPlaces.size();
        if (index >= 0 && index <= iSize) {
            // The placeholder gets id -2, which createLabelView uses to draw the shrunk "swipe to
            // add" row; it starts at 10% progress.
            TripPlaceModel tpmNewLabel = new TripPlaceModel();
            tpmNewLabel.setName("");
            tpmNewLabel.setDisplayTypeLabel();
            tpmNewLabel.setId(-2);
            mPercentAddDone = 0.1f;
            mAddingIndex = index;
            mTripPlaces.add(index, tpmNewLabel);
            notifyDataSetChanged();
        } else {
            mAddingIndex = INVALID_INDEX;
        }
    }

    @Override
    public int addProgress(float percentDone) {
        // Returns the placeholder height for this progress; for example, 0.5 of a 120 px label
        // gives 60 px.
        int iReturnSize = (int) (mLabelFullSize * percentDone);
        mPercentAddDone = percentDone;

        notifyDataSetChanged();
        return iReturnSize;
    }

    @Override
    public void addFinish() {
        if (mAddingIndex != INVALID_INDEX) {
            if (mPercentAddDone > SWIPE_ADD_THRESHOLD) {
                String strPrevId = null;
                // A label inserted at index 0 has no previous item, so a null previous id is sent;
                // otherwise the id of the row above is used, unless that id is -1.
                if (mAddingIndex != 0) {
                    long lPrevId = getItemId(mAddingIndex - 1);
                    if (lPrevId != -1) {
                        strPrevId = Long.toString(lPrevId);
                    }
                }
                // The placeholder stays in the list until headerAddCallback replaces or removes
                // it, and mAddingIndex must stay valid until then.
                ZalrezaAPI.getInstance().addTripHeader(mAQ, mTripId, strPrevId, "", headerAddCallback);
            } else {
                // Adding was aborted -- remove the placeholder label
                mTripPlaces.remove(mAddingIndex);
                notifyDataSetChanged();
                mAddingIndex = INVALID_INDEX;
            }
        }
    }

    @Override
    public void removeFinish(int index, View view) {
        // The type must be read before the item is removed from the list, because afterwards the
        // index points at another row.
        int iType = this.getItemViewType(index);

        if (iType == VIEW_TYPE_LABEL) {
            if (view != null) {
                LabelViewHolder viewHolder = (LabelViewHolder) view.getTag();
                if (viewHolder != null) {
                    // Flagging the holder stops createLabelView from recycling this removed label
                    // view for another row.
                    viewHolder.bDeleted = true;
                }
            }
        }

        if (mTripPlaces != null) {
            if (index < mTripPlaces.size()) {
                TripPlaceModel tpmRemove = mTripPlaces.get(index);
                long lPlaceId = tpmRemove.getId();
                String strPlaceId = Long.toString(lPlaceId);
                // The server call, the TripManager update and the local removal all happen at
                // once; the list does not wait for the server reply.
                ZalrezaAPI.getInstance().removePlaceFromTrip(mContext, mTripId, strPlaceId, placeRemoveCallback);
                TripManager.getInstance().removePlaceFromTrip(mTripId, strPlaceId);
                TripManager.getInstance().broadcastDefaultTripUpdate();
                mTripPlaces.remove(index);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void itemDropped(long itemId, long prevId) {
        String strItemId = Long.toString(itemId);
        String strPrevId = null;
        // A previous id of -1 is sent as null, meaning no item comes before the dropped one.
        if (prevId != -1) {
            strPrevId = Long.toString(prevId);
        }
        ZalrezaAPI.getInstance().reorderTrip(mAQ, mTripId, strItemId, strPrevId, reorderCallback);
        // Clearing the dragged id lets the dropped row become visible again on the next getView.
        mMobileId = 0;
    }

    @Override
    public void setMobileId(long draggedItem) {
        mMobileId = draggedItem;
    }

    private AjaxCallback<JSONObject> reorderCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject result, AjaxStatus status) {
            if (status.getCode() == HttpURLConnection.HTTP_OK) {
            }
        }
    };

    AjaxCallback<JSONObject> headerUpdateCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject result, AjaxStatus status) {
            if (status.getCode() == HttpURLConnection.HTTP_OK) {
            }
        }
    };

    private AjaxCallback<JSONObject> placeRemoveCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject result, AjaxStatus status) {
            if (status.getCode() == HttpURLConnection.HTTP_OK) {
            }
        }
    };

    /**
     * Handles the server reply to addTripHeader and always ends by clearing mAddingIndex.
     */
    private AjaxCallback<JSONObject> headerAddCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject result, AjaxStatus status) {
            long lPlaceId = -1;
            boolean bSuccessfullyAdded = false;
            if (status.getCode() == HttpURLConnection.HTTP_OK) {
                // Header was added --
                JSONObject jsonObject = ZalrezaAPI.getResult(result);
                if (jsonObject != null) {
                    JSONObject jsonTripPlace = JsonUtils.getJSONObject(jsonObject, "trip_place");
                    if (jsonTripPlace != null) {
                        // The placeholder with id -2 is replaced by a label carrying the server's
                        // place_id, so later renames and removals use the real id.
                        lPlaceId = JsonUtils.getJSONLong(jsonTripPlace, "place_id");
                        mTripPlaces.remove(mAddingIndex);
                        TripPlaceModel tpmNewLabel = new TripPlaceModel();
                        tpmNewLabel.setName("");
                        tpmNewLabel.setDisplayTypeLabel();
                        tpmNewLabel.setId(lPlaceId);
                        mTripPlaces.add(mAddingIndex, tpmNewLabel);
                        notifyDataSetChanged();
                        // Setting this makes createLabelView focus the new label and show the
                        // keyboard when it is next drawn.
                        mJustAddedLabelId = lPlaceId;
                        bSuccessfullyAdded = true;
                    }
                }
            }

            if (bSuccessfullyAdded == false) {
                // Failure
                mTripPlaces.remove(mAddingIndex);
                notifyDataSetChanged();
            }


            mAddingIndex = INVALID_INDEX;
        }
    };

    /**
     * A single runnable is shared by every label, so only one header update can be pending at a
     * time.
     */
    UpdateHeaderRunnable updateHeaderRunnable = new UpdateHeaderRunnable();

    class LabelTextWatcher extends SimpleTextWatcher {
        private TripPlaceModel mPlaceModel;

        public void setPlace(TripPlaceModel placeModel) {
            mPlaceModel = placeModel;
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            // Debounce: each edit cancels the pending update, so the request goes out only after
            // UPDATE_HEADER_DELAY ms without further typing. The runnable is shared, so at most
            // one update is pending across all labels. A pending update for another label is sent
            // at once instead of being dropped.
            if (updateHeaderRunnable.mPlaceModel != null && updateHeaderRunnable.mPlaceModel != mPlaceModel) {
                updateHeaderRunnable.run();
            }
            mHandler.removeCallbacks(updateHeaderRunnable);
            String strNewText = "";
            if (editable != null) {
                strNewText = editable.toString();
            }
            // Only a real change schedules an update; text equal to the stored name, such as text
            // set while rebinding a row, is ignored.
            String strOriginalText = mPlaceModel.getName();

            if (strNewText.equals(strOriginalText) == false) {
                updateHeaderRunnable.mPlaceModel = mPlaceModel;
                updateHeaderRunnable.mNewText = strNewText;
                // The model name is updated right away so that rebinding the row shows the edited
                // text before the server call goes out.
                mPlaceModel.setName(strNewText);
                mHandler.postDelayed(updateHeaderRunnable, UPDATE_HEADER_DELAY);
            }
        }
    }

    /**
     * Sends the pending label rename. Clearing mPlaceModel after sending tells LabelTextWatcher
     * that nothing is pending.
     */
    class UpdateHeaderRunnable implements Runnable {
        TripPlaceModel mPlaceModel;
        String mNewText;

        public void run() {
            String strLabelId = Long.toString(mPlaceModel.getId());
            ZalrezaAPI.getInstance().updateTripHeader(mAQ, mTripId, strLabelId, mNewText,
                    headerUpdateCallback);
            mPlaceModel = null;
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View rootView = null;

        int iViewType = getItemViewType(position);
        if (iViewType == VIEW_TYPE_PLACE) {
            rootView = createPlaceView(position, convertView, parent);
        } else {
            rootView = createLabelView(position, convertView, parent);
        }

        return rootView;
    }

    private View createPlaceView(final int position, final View convertView, final ViewGroup parent) {
        TripPlaceModel placeModel = mTripPlaces.get(position);

        View rootView = null;
        PlaceViewHolder viewHolder = null;

        if (convertView == null) {
            LayoutInflater lInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = lInflater.inflate(R.layout.trip_plan_row, parent, false);

            viewHolder = new PlaceViewHolder();
            viewHolder.tvTitle = (TextView) rootView.findViewById(R.id.trip_plan_row_place_name);
            viewHolder.ivPlaceImage = (ImageView) rootView.findViewById(R.id.trip_plan_row_place_image);
            viewHolder.rbAverageRating = (RatingBar) rootView.findViewById(R.id.trip_plan_row_place_ratings);
            viewHolder.tvType = (TextView) rootView.findViewById(R.id.trip_plan_row_place_type);
            viewHolder.vColorBar = rootView.findViewById(R.id.trip_plan_row_place_color);
            rootView.setTag(viewHolder);
        } else {
            rootView = convertView;
            viewHolder = (PlaceViewHolder) rootView.getTag();
            // Recycled rows may have been hidden, shifted or switched to their secondary view, so
            // they are reset to the normal visible state.
            rootView.setVisibility(View.VISIBLE); // Just in case
            View primaryView = rootView.findViewById(R.id.trip_plan_row_primary);
            View secondaryView = rootView.findViewById(R.id.trip_plan_row_secondary);
            primaryView.setVisibility(View.VISIBLE);
            primaryView.setTranslationX(0);
            secondaryView.setVisibility(View.GONE);
        }

        // Binding is skipped when the holder already shows this place id; a new holder starts at
        // 0, so it always binds unless the place id is 0.
        if (viewHolder.lPlaceId != placeModel.getId()) {
            String strTitle = placeModel.getEditorialTitle();
            // If the editorial title is null or blank, the place name is used instead.
            if (StringUtils.isNullOrBlank(strTitle)) {
                strTitle = placeModel.getName();
            }

            String strType = placeModel.getType();
            int iCategoryType = GogoGlobals.getCategoryIdForString(strType);
            Drawable ratingBarStarLoader = GogoUIUtils.getTopicUserReviewRatingBarDrawable(
                    mContext, iCategoryType);
            viewHolder.rbAverageRating.setProgressDrawable(ratingBarStarLoader);

            int iColor = GogoUIUtils.getColorForPlaceType(mContext, strType);
            viewHolder.vColorBar.setBackgroundColor(iColor);

            viewHolder.tvTitle.setText(strTitle);
            viewHolder.rbAverageRating.setProgressDrawable(ratingBarStarLoader);
            viewHolder.rbAverageRating.setRating((float) placeModel.getUserAvgRating());
            viewHolder.tvType.setText(placeModel.getTopicTypeInfo(mContext));

            if (placeModel.getThumbURL() != null) {
                mAQ.id(viewHolder.ivPlaceImage).image(
                        placeModel.getThumbURL(), false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN);
            }

            viewHolder.lPlaceId = placeModel.getId();
        }

        // Keep the hidden item always hidden
        if (placeModel.getId() == mMobileId) {
            rootView.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    private View createLabelView(final int position, View convertView, final ViewGroup parent) {
        TripPlaceModel placeModel = mTripPlaces.get(position);
        View rootView = null;
        LabelViewHolder viewHolder = null;

        if (convertView != null) {
            viewHolder = (LabelViewHolder) convertView.getTag();
            // A view flagged as deleted in removeFinish is thrown away and a fresh row is inflated
            // in its place.
            if (viewHolder.bDeleted) {
                // A deleted label view is never reused
                convertView = null;
            }
        }
        if (convertView == null) {
            LayoutInflater lInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = lInflater.inflate(R.layout.trip_plan_label_row, parent, false);

            viewHolder = new LabelViewHolder();
            viewHolder.etLabel = (EditText) rootView.findViewById(R.id.trip_plan_label_row_edittext);
            viewHolder.tvInstructions = (TextView) rootView.findViewById(R.id.trip_plan_label_row_instructions);
            viewHolder.ltWatcher = new LabelTextWatcher();
            rootView.setTag(viewHolder);
        } else {
            rootView = convertView;
            viewHolder = (LabelViewHolder) rootView.getTag();
            rootView.setVisibility(View.VISIBLE); // Just in case
            // A recycled label row gets its focusability back and its horizontal offset cleared.
            rootView.setFocusable(true);
            viewHolder.etLabel.setFocusable(true);

            View primaryView = rootView.findViewById(R.id.trip_plan_row_primary);
            primaryView.setTranslationX(0);
        }

        String strLabelText = placeModel.getName();
        // The watcher is detached before setText so that filling in this row's text does not count
        // as an edit of the label the watcher last pointed at.
        viewHolder.etLabel.removeTextChangedListener(viewHolder.ltWatcher);
        if (strLabelText != null) {
            viewHolder.etLabel.setText(strLabelText);
        } else {
            viewHolder.etLabel.setText("");
        }
        viewHolder.ltWatcher.setPlace(placeModel);
        viewHolder.etLabel.addTextChangedListener(viewHolder.ltWatcher);
        long lLabelId = placeModel.getId();

        if (lLabelId == mMobileId) {
            rootView.setVisibility(View.INVISIBLE);
        }

        // Id -2 marks the placeholder from addElement; its height and hint follow mPercentAddDone.
        if (lLabelId == -2) {
            // New label
            viewHolder.etLabel.setVisibility(View.GONE);
            viewHolder.tvInstructions.setVisibility(View.VISIBLE);

            // The hint changes to "release" once progress passes the threshold at which addFinish
            // keeps the label.
            if (mPercentAddDone < SWIPE_ADD_THRESHOLD) {
                viewHolder.tvInstructions.setHint(R.string.swipe_right_to_add_item);
            } else {
                viewHolder.tvInstructions.setHint(R.string.release_to_add_item);
            }

            if (convertView != null) {
                // Only a recycled view is resized; for example, 0.5 progress on a 120 px label
                // gives a 60 px row.
                int height = (int) (mPercentAddDone * mLabelFullSize);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(rootView.getWidth(), height);
                rootView.setLayoutParams(params);
            }

            viewHolder.tvInstructions.setScaleY(mPercentAddDone);
        } else {
            int currentHeight = 0;
            if (convertView != null) {
                currentHeight = convertView.getHeight();
            }
            // A new view, or one left at a placeholder height such as 60 px, is set back to the
            // full label height just before its next draw.
            if (convertView == null || currentHeight != mLabelFullSize) {
                // newly-created view or has come from small view -- restore full height
                ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
                if (viewTreeObserver != null) {
                    viewTreeObserver.addOnPreDrawListener(
                            new TempLabelLayoutObserver(rootView, mLabelFullSize));
                }
            }

            viewHolder.etLabel.setVisibility(View.VISIBLE);
            viewHolder.tvInstructions.setVisibility(View.GONE);

            // This runs only once per new label, because mJustAddedLabelId is reset right after
            // focusing.
            if (mJustAddedLabelId == placeModel.getId()) {
                viewHolder.etLabel.requestFocus();
                viewHolder.etLabel.setSelection(0);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(viewHolder.etLabel, InputMethodManager.SHOW_IMPLICIT);
                mJustAddedLabelId = -1;
            }
        }

        return rootView;
    }

    static class PlaceViewHolder {
        long lPlaceId;
        TextView tvTitle;
        ImageView ivPlaceImage;
        Button btnUndo;
        RatingBar rbAverageRating;
        TextView tvType;
        View vColorBar;
    }

    static class LabelViewHolder {
        EditText etLabel;
        LabelTextWatcher ltWatcher;
        TextView tvInstructions;
        boolean bDeleted = false;
    }

    /**
     * Sets a view's height in the pre-draw pass. It removes itself on the first call so it runs
     * only once, and returning true lets that frame draw.
     */
    private class TempLabelLayoutObserver implements ViewTreeObserver.OnPreDrawListener {
        View mLabelView;
        int mHeight = 0;

        TempLabelLayoutObserver(View labelView, int height) {
            mLabelView = labelView;
            mHeight = height;
        }

        @Override
        public boolean onPreDraw() {
            mLabelView.getViewTreeObserver().removeOnPreDrawListener(this);
            ViewGroup.LayoutParams params = mLabelView.getLayoutParams();
            params.height = mHeight;
            mLabelView.setLayoutParams(params);

            return true;
        }
    }
}
