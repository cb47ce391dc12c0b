/*
 * Lists the reviews written by one user, given by id and name through intent extras or fragment
 * arguments. isMyReviews compares that id with the logged-in user's id, and this chooses the
 * empty-list behaviour. For one's own empty list, the empty button starts a new review. For
 * another user's, the follow status is fetched and the empty view shows either a Follow button or
 * a title alone. Pages come from getReviewByUser in blocks of 20, and the raw first-page response
 * is cached in the inherited mNetworkResultsJson.
 */
package com.zalreza.gogodroid.reviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.GsonManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.FollowingStatusResponseItem;
import com.zalreza.gogodroid.writereview.ReviewHelper;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import org.json.JSONObject;

public class UserReviewsFragment extends BaseReviewsFragment {

	/**
	 * Keys shared by both entry points below and read back in parseArguments. The key strings must
	 * stay identical across all three.
	 */
	private static final String USER_ID = "USED_ID";
	private static final String USER_NAME = "USER_NAME";

	private String mUserId;
    private String mUserName;

    /**
     * The action-bar title uses the possessive of the user's first name, while the full name is
     * passed on for the empty-view title.
     */
    public static Intent createUserReviewIntent(Context context, String userId, String strUserName) {

        String strFirstName = StringUtils.getFirstName(strUserName);
        String strNamePossessive = StringUtils.getPossessiveName(context.getResources(), strFirstName);
        String strABTitle = context.getString(R.string.profile_reviews, strNamePossessive);

        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, UserReviewsFragment.class)
                .setTitle(strABTitle).create();

        intent.putExtra(USER_ID, userId);
        intent.putExtra(USER_NAME, strUserName);

        return intent;
    }

    /**
     * Fills the same two keys as createUserReviewIntent, but sets no title.
     */
    public static UserReviewsFragment newInstance(String userId, String strUserName) {
        UserReviewsFragment frag = new UserReviewsFragment();
        Bundle args = new Bundle();
        args.putString(USER_ID, userId);
        args.putString(USER_NAME, strUserName);
        frag.setArguments(args);

        return frag;
    }


    @Override
    protected void parseArguments() {
        mUserId = getArguments().getString(USER_ID);
        mUserName = getArguments().getString(USER_NAME);
    }

    @Override
    protected void onNewScreenView() {
        MixPanelHelper.sendScreenView(
                "profile reviews", null, false, null, null,
                mUserId);
    }

    @Override
    protected boolean isMyReviews() {
        // Needs a logged-in user item, because its id is compared with mUserId.
        return mUserId.equals(ProfileManager.getUserItem().getId());
    }

    /**
     * For one's own list the loader stops at once. For another user it stops in the follow-status
     * callback.
     */
    @Override
    protected void emptyViewLogic(View viewEmpty) {
        if (!isMyReviews()) {
            checkIfIAmFollowingThisUser();
        } else {
            showEmptyViewMe(viewEmpty);
            stopLoader();
        }
    }

    @Override
    protected void getFirstPageOfReviews() {
        // The raw response is cached and parsed as-is, without the reshaping the topic list
        // applies.
        if (mNetworkResultsJson == null) {
            ZalrezaAPI.getInstance().getReviewByUser(new AQuery(getActivity()),
                    mUserId, 20, 1, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            if (status.getCode() == 200) {
                                mNetworkResultsJson = object.toString();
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
        // Page size and page number are passed in the reverse order from the place-reviews call.
        // Failed pages are ignored.
        ZalrezaAPI.getInstance().getReviewByUser(new AQuery(getActivity()),
                mUserId, 20, page, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        if (status.getCode() == 200) {

                            parseJsonAndAddItemsToAdapter(object.toString());


                        }
                    }
                });
    }



	/**
	 * The button and description are hidden before the request. If the call fails, they stay hidden
	 * and only the loader is stopped; if the activity is gone, nothing more is done.
	 */
	private void checkIfIAmFollowingThisUser() {
        // Views are looked up through the activity, not the empty view.
        getActivity().findViewById(R.id.empty_feed_button).setVisibility(
                View.GONE);
        getActivity().findViewById(R.id.empty_feed_description).setVisibility(
                View.GONE);
        ZalrezaAPI.getInstance().getFollowStatus(new AQuery(getActivity()),
                mUserId, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object,
                                         AjaxStatus status) {
                        // getActivity() is checked because the fragment may have left its activity
                        // before the response arrives.
                        if (status.getCode() == 200 && getActivity() != null) {
                            FollowingStatusResponseItem item = GsonManager
                                    .getGson().fromJson(object.toString(),
                                            FollowingStatusResponseItem.class);
                            // true means the current user already follows this user, so only the
                            // title is shown.
                            if (item.getResult()) {
                                // User following other user case
                                showEmptyViewOtherUserAndIAmFollowingHim();
                                stopLoader();
                            } else {
                                // empty review list of a user other than "me"
                                showEmptyViewOtherUser();
                                stopLoader();
                            }
                        } else if (getActivity() != null) {
                            stopLoader();
                        }
                    }
                });
    }

	/**
	 * Only wires the click listener. Visibility and text of the empty view are left as the layout
	 * defines them.
	 */
	private void showEmptyViewMe(View viewEmpty) {

        View viewEmptyButton = viewEmpty.findViewById(R.id.empty_feed_button);

        viewEmptyButton.setOnClickListener(createSelfEmptyViewClickListener());

	}

	/**
	 * Shows the description and a Follow button under a title naming the user, or a generic label
	 * from getThisUser.
	 */
	void showEmptyViewOtherUser() {


        View viewEmpty = getActivity().findViewById(R.id.reviewEmptyView);

        String strEmptyTitle = getActivity().getResources().getString(R.string.reviews_empty_title_other_user, getThisUser());

        TextView tvTitle = (TextView) viewEmpty.findViewById(R.id.empty_feed_title);
        tvTitle.setText(strEmptyTitle);

        TextView tvDescription = (TextView) viewEmpty.findViewById(R.id.empty_feed_description);
        tvDescription.setVisibility(View.VISIBLE);
        tvDescription.setText(R.string.empry_review_descriotion_other_user);

        Button btnFollow = (Button) viewEmpty
                .findViewById(R.id.empty_feed_button);
        btnFollow.setVisibility(View.VISIBLE);
        btnFollow.setText(R.string.follow);
        btnFollow.setOnClickListener(createOtherUserEmptyViewClickListener());

    }

	/**
	 * Keeps the title but hides the button and description, since there is nothing left to act on.
	 */
	void showEmptyViewOtherUserAndIAmFollowingHim() {

        Activity activity = getActivity();

        String strEmptyTitle = getActivity().getResources().getString(R.string.reviews_empty_title_other_user, getThisUser());

        TextView tvTitle = (TextView) activity.findViewById(R.id.empty_feed_title);
        tvTitle.setText(strEmptyTitle);

        activity.findViewById(R.id.empty_feed_button).setVisibility(View.GONE);
        activity.findViewById(R.id.empty_feed_description).setVisibility(
                View.GONE);
    }



	private View.OnClickListener createSelfEmptyViewClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The string passed along labels where the review was started from.
                ReviewHelper.startReview(UserReviewsFragment.this, "profile reviews");
			}
		};
	}
	
	private View.OnClickListener createOtherUserEmptyViewClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				followUserOrUpsellLogin();
			}
		};
	}

	/**
	 * A logged-in user always sends a follow request (true), never an unfollow. The view switches
	 * to the following state only when a 200 response reports result true, otherwise the Follow
	 * button stays. A logged-out user sees a login prompt instead.
	 */
	void followUserOrUpsellLogin() {
		if (ProfileManager.isLoggedIn()) {
			ZalrezaAPI.getInstance().toggleFollow(new AQuery(getActivity()),
                    mUserId, true, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            if (status.getCode() == 200 && getActivity() != null) {
                                boolean bFollowing = JsonUtils.getJSONBool(object, "result");
                                if (bFollowing) {
                                    showEmptyViewOtherUserAndIAmFollowingHim();
                                }
                            }
                        }
                    });
		} else {
			String strMessage = getActivity().getString(
                    R.string.upsell_message_follow);
			AccountHelper.logInUpsellWithMessage(getActivity(), strMessage);
		}
	}

    private String getThisUser() {
        // A null or blank name falls back to a generic string, so the title never shows an empty
        // name.
        if (StringUtils.isNullOrBlank(mUserName)) {
            return getActivity().getString(R.string.this_user);
        }
        return mUserName;
    }

}
