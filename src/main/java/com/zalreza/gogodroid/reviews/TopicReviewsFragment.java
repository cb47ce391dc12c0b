/*
 * Lists the reviews of one place and lets the logged-in user write a review or edit their own.
 * Place id, type and display type come from a JSON string argument. onCreate asks the server for
 * the user's own review, and its callback stores it in mMyReview and relabels the write button.
 * launchReview sends either that review or a blank template to the write-review screen, and sets
 * mDoingNewReview so that updateReviewData can adopt the returned review as the user's own. Each
 * page of place reviews is reshaped by resultToResults into a {"results": [...]} object before the
 * inherited parser adds it to the adapter.
 */
package com.zalreza.gogodroid.reviews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.ReviewItem;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicReviewsFragment extends BaseReviewsFragment {

    /**
     * Kept whole so launchReview can pass the same place JSON on to the write-review screen.
     */
    private JSONObject mPlaceInfo;
    private String mPlaceId;

    private String mPlaceType;


    private static final String ARG_PLACE_INFO = "PLACE_INFO";

	private AQuery mAQ;

    Button btnWriteReview;
    View vWriteReviewWrapper;

    /**
     * The current user's review for this place, or null if they have none or aren't logged in.
     */
    JSONObject mMyReview;

    /**
     * True only between launching a blank review and receiving its result, so that a returned
     * review is taken as the user's new one.
     */
    private boolean mDoingNewReview = false;


	public TopicReviewsFragment() {
	}


    /**
     * The title is formatted from the place name. The place info travels as a raw JSON string
     * under ARG_PLACE_INFO.
     */
    public static Intent newIntent(Context context, String strPlaceInfo, String strPlaceName) {

        String strABTitle = context.getString(R.string.topic_reviews, strPlaceName);

        Intent intent =  new SimpleFragmentActivity.IntentBuilder(context, TopicReviewsFragment.class)
                .setTitle(strABTitle).create();

        intent.putExtra(ARG_PLACE_INFO, strPlaceInfo);

        return intent;

    }

    @Override
    protected void parseArguments() {
        String strPlaceInfo = getArguments().getString(ARG_PLACE_INFO);
        mPlaceInfo = JsonUtils.createJSONObject(strPlaceInfo);

        mPlaceId = JsonUtils.getJSONString(mPlaceInfo, "id");
        mPlaceType = JsonUtils.getJSONString(mPlaceInfo,
                "type");

        // mDisplayType is an inherited field, filled here from the place JSON.
        mDisplayType = JsonUtils.getJSONString(mPlaceInfo, "display_type");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAQ = new AQuery(getActivity());

        // Logged-out users skip the lookup, so mMyReview stays null and the button keeps its
        // default text.
        if (ProfileManager.isLoggedIn()) {
            ZalrezaAPI.getInstance().getMyPlaceReview(mAQ, mPlaceId, mPlaceType, new MyReviewAjaxCallback());
        }


    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vWriteReviewWrapper = view.findViewById(R.id.write_review_wrapper);
        btnWriteReview = (Button) view.findViewById(R.id.write_review);
        vWriteReviewWrapper.setVisibility(View.VISIBLE);
        btnWriteReview.setOnClickListener(writeReviewClickListener);

    }


    @Override
    protected void onNewScreenView() {
        MixPanelHelper.sendScreenView("topic reviews", null, false, null,
                null, mPlaceId);
    }

    @Override
    protected boolean isMyReviews() {
        return false;
    }

    @Override
    protected void emptyViewLogic(View viewEmpty) {
        stopLoader();
    }

    @Override
    protected void getFirstPageOfReviews() {
        // A cached first page is reparsed without a network call. Only a 200 response fills the
        // cache.
        if (mNetworkResultsJson == null) {
            ZalrezaAPI.getInstance().getPlaceReviewsAsync(mAQ, mPlaceId, mPlaceType,
                    1, 20, null, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            // A response that is not 200 adds nothing and stops the loader.
                            if (status.getCode() == 200) {
                                JSONObject jsonResults = resultToResults(object);
                                // The reshaped form is cached, so the else branch can feed it to
                                // the parser unchanged.
                                mNetworkResultsJson = jsonResults.toString();
                                parseJsonAndAddItemsToAdapter(mNetworkResultsJson);
                            } else {
                                stopLoader();
                            }
                        }
                    });
        } else {
            parseJsonAndAddItemsToAdapter(mNetworkResultsJson);
        }
    }

    @Override
    protected void getReviewsForPage(int page) {
        // Later pages use the same 20-item size. A failed response is dropped without stopping the
        // loader.
        ZalrezaAPI.getInstance().getPlaceReviewsAsync(mAQ, mPlaceId, mPlaceType,
                page, 20, null, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        if (status.getCode() == 200) {
                            JSONObject jsonResults = resultToResults(object);
                            parseJsonAndAddItemsToAdapter(jsonResults.toString());
                        }
                    }
                });
    }


    @Override
    protected void updateReviewData(android.content.Intent data) {
        // update 'my' review data, if necessary

        if (ProfileManager.isLoggedIn()) {
            String strReview = data.getStringExtra("review");
            JSONObject updatedReview = JsonUtils.createJSONObject(strReview);

            // An existing own review is replaced only when the returned review has the same id.
            // For example, editing a different review from the list leaves mMyReview as it was.
            if (mMyReview != null) {
                String strUpdatedId = JsonUtils.getJSONString(updatedReview, "id");
                String strMyReviewId = JsonUtils.getJSONString(mMyReview, "id");
                if (StringUtils.stringsEqual(strMyReviewId, strUpdatedId)) {
                    mMyReview = updatedReview;
                }
            }  else if (mDoingNewReview) {
                mMyReview = updatedReview;
                mDoingNewReview = false;

                String strEditReview = getString(R.string.edit_your_review);
                btnWriteReview.setText(strEditReview);
            }
        }

        super.updateReviewData(data);
    }


    private View.OnClickListener writeReviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            launchReview();
        }
    };

    @Override
    protected void startReviewActivity(ReviewItem review, int currentItemPosition) {
        // The list position is stored in the inherited mReviewToEdit. launchReview itself opens
        // only the user's own review or a blank one.
        mReviewToEdit = currentItemPosition;
        mDoingNewReview  = false;

        launchReview();

    }




    /**
     * Turns {"result":{"reviews":[r1,r2]}} into {"results":[r1,r2]}, the shape
     * parseJsonAndAddItemsToAdapter receives here.
     */
    JSONObject resultToResults(JSONObject jsonResult) {

        JSONArray jaReviews = JsonUtils.getJSONArray(JsonUtils.getJSONObject(jsonResult, "result"), "reviews");

        JSONObject jsonResults = new JSONObject();
        JsonUtils.putJSONArray(jsonResults, "results", jaReviews);

        return jsonResults;

    }


    void launchReview()
    {
        MixPanelHelper.sendCreateMobileEvent("review", "region reviews");

        // Reset first, so the flag is true only when the blank-template branch below runs.
        mDoingNewReview = false;

        JSONObject jsonReview = new JSONObject();

        // A blank template with zero rating, empty description, zero helpful votes and no tribes
        // stands in for a review the user hasn't written yet.
        if (mMyReview == null) {
            JsonUtils.putJSONInt(jsonReview, "rating", 0);
            JsonUtils.putJSONString(jsonReview, "description", "");
            JsonUtils.putJSONInt(jsonReview, "helpful_votes", 0);
            JsonUtils.putJSONBool(jsonReview, "marked_by_user", false);
            JSONArray jsonTribes = new JSONArray();
            JsonUtils.putJSONArray(jsonReview, "tribes", jsonTribes);
            mDoingNewReview = true;
        } else {
            // The stored review object itself is passed on, not a new one.
            jsonReview = mMyReview;
        }

        // Falls back to an empty string when the place arguments could not be parsed.
        String strPlaceInfo = "";
        if (mPlaceInfo != null) {
            strPlaceInfo = mPlaceInfo.toString();
        }

        Intent writeReview = WriteReviewFragment.newTopicReviewIntent(getContext(), strPlaceInfo, mPlaceType, jsonReview, mDoingNewReview);
        startActivity(writeReview);


    }

    /**
     * The response status is not checked. Any "result" object counts as the user's review and
     * relabels the button set up in onViewCreated.
     */
    class MyReviewAjaxCallback extends AjaxCallback<JSONObject> {

        @Override
        public void callback(String url, JSONObject jsonResult, AjaxStatus status) {
            mMyReview = JsonUtils.getJSONObject(jsonResult, "result");
            if (mMyReview != null) {
                String strEditReview = getString(R.string.edit_your_review);
                btnWriteReview.setText(strEditReview);
            }
        }
    }

}
