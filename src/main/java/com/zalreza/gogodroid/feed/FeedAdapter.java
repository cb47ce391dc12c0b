/*
 * Shows a feed of postcards as a list in which each row holds two feed items side by side, so row
 * r shows items 2r and 2r+1. load() fetches one page on the worker thread that loadAsync starts.
 * processLatestJSON then runs on the main thread and merges that page into the shared items array
 * and into the reviews, users and likers maps, which are keyed by id. getItem joins those pieces
 * into one object per item, and bindView and every click action read that object. Likes, review
 * edits and review deletions change the shared JSON in place, whether they come from local clicks
 * or from broadcasts hooked up by registerReceivers, and the adapter then asks the list to redraw.
 */
package com.zalreza.gogodroid.feed;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.ListPopupWindow;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.friendslist.FriendsListActivity;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.gogodroid.postcardgallery.GalleryFragment;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.gogodroid.reviews.RatingDescriptionView;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.ModalHelper;
import com.zalreza.utilities.ShareHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ViewHelper;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.ui.GogoAdapterListener;
import com.zalreza.utilities.ui.GogoBaseAdapter;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.StringResourceArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

public class FeedAdapter extends GogoBaseAdapter {
	/**
	 * Key that getItem sets on the joined object, true when the item id appears in mylikes;
	 * LIKE_COUNT is the count key inside each likers entry.
	 */
	final static String ME_LIKEY = "melikey";
	final static String LIKE_COUNT = "count";
	/**
	 * Stored inside a review's own JSON, so a review stays folded or unfolded when its row is
	 * recycled and bound again.
	 */
	public static final String FOLDED = "folded";
	/**
	 * Written onto a raw item by addLikeForPostcardId (the item id) and removeLikeForPostcardId
	 * (the string "null").
	 */
	public static final String USER_LIKE = "user_like";

	/**
	 * Only entries of type "Postcard" that carry a media object, appended page after page; an
	 * index into this array is the item index that every click action and listener uses.
	 */
	JSONArray items = null;
	/**
	 * Both maps are keyed by postcard id: reviews holds each item's review, and likers holds an
	 * object with the LIKE_COUNT key.
	 */
	JSONObject reviews = null, likers = null;
	private JSONObject users = null;
	/**
	 * Ids of postcards the current user liked; entries are appended without a duplicate check, and
	 * readers only ask whether an id is present.
	 */
	private JSONArray mylikes = null;
	Context context = null;
	protected AQuery aq = null;
	protected Location location = null;
	protected JSONObject latestJSON = null;
	/**
	 * Next page to request: refresh resets it to 1, and processLatestJSON increments it after each
	 * merged page.
	 */
	public int page = 1;
	public boolean isNetworkFeed = false;
	public boolean mMomentFeed = false;
	protected String userId = null;
	/**
	 * Selects the "ipad" media key when true and "medium" when false; "topic" is the fallback in
	 * both cases.
	 */
	boolean shouldDisplayHighRes = true;

	private String mRegionId = null;
	private int mFeedType = -1;

	/**
	 * Static, so it is shared by every adapter in the process; once dismissed it stays false, and
	 * ModalHelper records the dismissal so later processes start with it false.
	 */
	static boolean sShowEducation = !ModalHelper.hasModalHappened("feed_education");

	/**
	 * Set by load on a non-200 status, so LoadAsyncRunnable can tell a failed request apart from
	 * an empty page and skip noMoreData.
	 */
	boolean bErrorOnLoad = false;

	GogoAdapterListener mAdapterListener = null;
	FeedAdapterListener mFeedAdapterListener = null;
	/**
	 * Id and item index of the postcard last opened in the gallery; LikeUpdateReceiver applies one
	 * like change to it and then clears it.
	 */
	Pair<String, Integer> mDisplayedPostcard;

	static final String TAG = "FeedAdapter";

	/**
	 * Lets loadAsync keep a single load running at a time.
	 */
	private Thread threadLoadAsync = null;

	/**
	 * Each receiver is null while it is not registered; registerReceivers and unregisterReceivers
	 * test for null so they never register or unregister one twice.
	 */
	ReviewUpdateReceiver reviewUpdateReceiver = null;
	ReviewDeleteReceiver reviewDeleteReceiver = null;
	LikeUpdateReceiver likeUpdateReceiver = null;

	/**
	 * Feed type 8 turns on moment mode. The network flag and userId decide which endpoint load
	 * calls. changeType can later change the type and the network flag, but it leaves mMomentFeed
	 * as set here.
	 */
	public FeedAdapter(Context context, String userId, boolean network, int feedType) {
		this.context = context;
		aq = new AQuery(context);
		this.userId = userId;
		mFeedType = feedType;
		isNetworkFeed = network;
		mMomentFeed = (mFeedType == 8);
		shouldDisplayHighRes = GogoDroidApplication.getApp().shouldDisplayHighRes();
	}

	/**
	 * Returns the "_an" string resource when StringUtils reports that the text starts with a
	 * vowel, and the plain one otherwise.
	 */
	public static int getExpertiseResourceId(String strExpertise) {
		return StringUtils.isEnglishFirstLetterVowel(strExpertise) ? R.string.feed_expertise_level_an
				: R.string.feed_expertise_level;
	}

	public void setAdapterListeners(GogoAdapterListener adapterListener, FeedAdapterListener feedAdapterListener) {
		mAdapterListener = adapterListener;
		mFeedAdapterListener = feedAdapterListener;
	}

	public void setGogoAdapterListener(GogoAdapterListener listener) {
		mAdapterListener = listener;
	}

	/**
	 * Requests page `page` and reads the status and result from the callback right after the API
	 * call. It returns true only for status 200 with a non-empty result.combined. A 200 with no
	 * result or an empty combined returns false without setting the error flag, and the caller
	 * treats that as the end of the data. Because combined can hold entries that are not
	 * postcards, a true result can still add zero items.
	 */
	@Override protected boolean load() {
		bErrorOnLoad = false;

		// A fresh AQuery is built for each load from the current context, which setContext may
		// have replaced.
		aq = new AQuery(context);

		AQUtility.setDebug(false);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.type(JSONObject.class);

		// Network feed without a userId uses the current user's network feed; network feed with a
		// userId uses the featured feed for that user with no region; any other feed uses the
		// featured feed filtered by mRegionId, which may be null.
		if (isNetworkFeed) {
			if (userId == null) {
				ZalrezaAPI.getInstance().getCurrentUserNetworkFeed(aq, page, cb);
			} else {
				ZalrezaAPI.getInstance().getFeaturedPassportFeed(aq, page, null, userId, cb);
			}
		} else {
			ZalrezaAPI.getInstance().getFeaturedPassportFeed(aq, page, mRegionId, null, cb);
		}

		boolean bHasData = false;
		AjaxStatus status = cb.getStatus();
		if (status.getCode() == 200) {
			latestJSON = cb.getResult();
			if (latestJSON != null) {
				JSONObject result = JsonUtils.getJSONObject(latestJSON, "result");
				if (result == null) {
					bHasData = false;
				} else {
					JSONArray combined = JsonUtils.getJSONArray(result, "combined");
					bHasData = (combined != null && combined.length() != 0);
				}
			}
		} else {
			// This runs on the thread that called load, which is the worker thread when the load
			// was started by loadAsync, so the listener must not touch views directly.
			if (mAdapterListener != null) {
				mAdapterListener.onAPIError();
			}
			bErrorOnLoad = true;

			bHasData = false;
		}

		return bHasData;
	}

	/**
	 * Clears every shared collection and resets the page, so getCount drops to zero rows until a
	 * new page is merged. It does not start a load itself; the caller must call loadAsync.
	 */
	@Override public void refresh() {
		page = 1;
		latestJSON = null;
		items = null;
		reviews = null;
		users = null;
		mylikes = null;
		likers = null;

		this.notifyDataSetChanged();
	}

	/**
	 * Merges the page held in latestJSON and then increments the page. It must run on the main
	 * thread because it changes data the list is reading; LoadAsyncRunnable posts it there.
	 * Example: a page whose combined holds three entries, one of which is not of type "Postcard",
	 * adds two items. If latestJSON is null, neither the data nor the page changes.
	 */
	@Override public void processLatestJSON() {
		if (latestJSON != null) {
			JSONObject result = JsonUtils.getJSONObject(latestJSON, "result");
			// Get postcards
			JSONArray combined = JsonUtils.getJSONArray(result, "combined");
			// Created on first use, so the first page after a refresh appends into a new empty
			// array.
			if (items == null) {
				setItems(new JSONArray());
			}
			if (combined != null) {
				for (int i = 0; i < combined.length(); i++) {
					JSONObject obj = null;
					try {
						obj = combined.getJSONObject(i);
					} catch (JSONException e) {
					}
					JSONObject jsonMedia = null;
					String strType = "";
					// strType stays "" for an entry that failed to parse, so the equals check
					// below skips it instead of failing.
					if (obj != null) {
						jsonMedia = JsonUtils.getJSONObject(obj, "media");
						strType = JsonUtils.getJSONString(obj, "type");
					}

					if (jsonMedia != null && strType.equals("Postcard")) {
						items.put(obj);
					}
				}
			}

			// Get reviews
			JSONObject reviewsObject = JsonUtils.getJSONObject(result, "reviews_by_postcard_id");
			// The first page adopts the server's object as it is; later pages are merged into it
			// with JsonUtils.mergeJSON.
			if (reviews == null) {
				reviews = reviewsObject;
			} else {
				JsonUtils.mergeJSON(reviews, reviewsObject);
			}

			// Get users
			JSONObject usersObject = JsonUtils.getJSONObject(result, "users_by_id");
			if (users == null) {
				users = usersObject;
			} else {
				JsonUtils.mergeJSON(users, usersObject);
            }

			// Get likes
			JSONObject likersObject = JsonUtils.getJSONObject(result, "liker_user_ids_by_postcard_id");
			if (likers == null) {
				likers = likersObject;
			} else {
				JsonUtils.mergeJSON(likers, likersObject);
			}
			JSONArray jaMyLikes = JsonUtils.getJSONArray(result, "current_user_liked_postcard_ids");
			// When the first page has no liked-ids array, mylikes stays null, and ids from later
			// pages are then not collected.
			if (mylikes == null) {
				mylikes = jaMyLikes;
			} else {
				if (jaMyLikes != null) {
					for (int i = 0; i < jaMyLikes.length(); i++) {
						String strItemId = null;
						try {
							strItemId = jaMyLikes.getString(i);
						} catch (JSONException e) {
						}
						if (strItemId != null) {
							mylikes.put(strItemId);
						}
					}
				}
			}

			this.notifyDataSetChanged();

			page++;
		}
	}

	/**
	 * Records a like locally without waiting for the server. It expects items to be non-null,
	 * which holds once a page has been processed. When mylikes is null the id is not kept, so
	 * getItem goes on reporting the item as not liked. A missing likers entry gets a stub with
	 * count 1; an existing one goes up by one, for example 4 becomes 5.
	 */
	public void addLikeForPostcardId(String itemId) {
		if (mylikes != null) {
			mylikes.put(itemId);
		}
		int size = items.length();
		for (int i = 0; i < size; i++) {
			try {
				JSONObject item = items.getJSONObject(i);
				if (item.get("id").equals(itemId)) {
					item.put(USER_LIKE, itemId);
					// Setting i to size ends the loop after the first matching item.
					i = size;
				}
			} catch (JSONException e) {
			}
		}
		if (likers != null) {
			JSONObject likeItem = JsonUtils.getJSONObject(likers, itemId);
			try {
				if (likeItem == null) {
					JSONObject stub = new JSONObject();
					stub.put(LIKE_COUNT, 1);
					likers.put(itemId, stub);
				} else {
					likeItem.put(LIKE_COUNT, likeItem.getInt(LIKE_COUNT) + 1);
				}
			} catch (JSONException e) {}
		}
	}

	/**
	 * Rebuilds mylikes without any copy of the id, which also removes duplicates. The count drops
	 * by one but never below zero: 1 becomes 0, and 0 stays 0. All of this happens only when
	 * mylikes is non-null.
	 */
	public void removeLikeForPostcardId(String itemId) {
		JSONArray list = new JSONArray();
		if (mylikes != null) {
			int size = mylikes.length();
			for (int i = 0; i < size; i++) {
				try {
					String item = mylikes.getString(i);
					if (!item.equals(itemId)) {
						list.put(item);
					}
				} catch (JSONException e) {
				}
			}
			mylikes = list;

			try {
				// getJSONObject throws when the id has no likers entry, and the catch then skips
				// the count change.
				JSONObject likeItem = likers.getJSONObject(itemId);
				if (likeItem != null) {
					int iNumLikes = likeItem.getInt(LIKE_COUNT);
					if (iNumLikes > 0) {
						iNumLikes--;
					}
					likeItem.put(LIKE_COUNT, iNumLikes);
				}
			} catch (JSONException e) {
			}

			size = items.length();
			for (int i = 0; i < size; i++) {
				try {
					JSONObject myItem = items.getJSONObject(i);
					if (myItem.getString("id").equals(itemId)) {
						myItem.put(USER_LIKE, "null");
					}
				} catch (JSONException e) {
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------------
	// Adapter stuff

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		// Standard view-holder reuse: a new row inflates the two-item layout and stores its holder
		// as the tag, and a recycled row reads the holder back from its tag.
		View rowView = null;
		FeedAdapterViewHolder holder = null;

		if (convertView == null) {
			rowView = ViewHelper.inflateView(context, R.layout.feed_vertical_double, parent);

			holder = new FeedAdapterViewHolder(rowView);

			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (FeedAdapterViewHolder) convertView.getTag();
		}

		// Converts the row position to item indexes, for example row 2 shows items 4 and 5. With
		// an odd item count, the second slot of the last row gets a null item, and bindView hides
		// that slot.
		int iItemIndex = position * 2;
		bindView(iItemIndex, holder.item1);
		bindView(iItemIndex + 1, holder.item2);

		return rowView;
	}

	/**
	 * Reads every field from the joined getItem object first, then fills the slot only when both
	 * that object and its media exist; otherwise the slot is set to GONE. All listeners are set
	 * again on every bind because rows are recycled, and each listener holds the item index rather
	 * than the view.
	 */
	private void bindView(int iItemIndex, FeedAdapterViewHolder.ItemViewHolder vh) {
		JSONObject object = this.getItem(iItemIndex);
		JSONObject itemObj = JsonUtils.getJSONObject(object, "item");
		JSONObject place = JsonUtils.getJSONObject(itemObj, "place");
		JSONObject media = JsonUtils.getJSONObject(itemObj, "media");
		String strDate = JsonUtils.getJSONString(itemObj, "created_at");
		JSONObject user = JsonUtils.getJSONObject(object, "user");
		String strUserId = JsonUtils.getJSONString(user, "id");
		String userName = JsonUtils.getJSONString(user, "display_name");
		String userPictureUrl = JsonUtils.getJSONString(user, "picture_large");
		JSONObject userdata = JsonUtils.getJSONObject(itemObj, "user_data");
		boolean bIsPro = JsonUtils.getJSONBool(userdata, "is_pro", false);

		String placeId = (place == null ? "" : JsonUtils.getJSONString(place, "id"));
		String placeName = (place == null ? "" : JsonUtils.getJSONString(place, "name"));
		String placeLocation = (place == null ? "" : JsonUtils.getJSONString(place, "travel_unit"));

		JSONObject review = JsonUtils.getJSONObject(object, "review");
		double rating = (review == null ? 0.0 : JsonUtils.getJSONDouble(review, "rating"));
		boolean isLocal = (review == null ? false : JsonUtils.getJSONBool(review, "local"));

		// Tries the resolution key first and falls back to "topic" when it is absent;
		// getPostcardUrl and share pick the URL the same way.
		final String topicImageType = shouldDisplayHighRes ? "ipad" : "medium";
		String postcardUrl = JsonUtils.getJSONString(media, topicImageType);
		if (postcardUrl == null) {
			postcardUrl = JsonUtils.getJSONString(media, "topic");
		}

		if (object != null && media != null) {
			vh.itemView.setVisibility(View.VISIBLE);

			// Postcard image
			if (!StringUtils.isNullOrBlank(postcardUrl)) {
				((AQuery) aq.id(vh.postcardView)).image(postcardUrl, true, true, 0, R.drawable.empty_photo, null,
						AQuery.FADE_IN_NETWORK);
			} else {
				vh.postcardView.setImageResource(R.drawable.empty_photo);
			}

			// User image
			((AQuery) aq.id(vh.userView.userPhoto)).image(userPictureUrl, true, true, 0, R.drawable.default_avatar, null,
					AQuery.FADE_IN_NETWORK);

			// The education banner shows only on item 0, only outside moment mode, and only when
			// the poster is not the user this adapter was built for; tapping it dismisses it for
			// good.
			if (sShowEducation && iItemIndex == 0 && !mMomentFeed && !strUserId.equals(userId)) {
				vh.feedEducation.setVisibility(View.VISIBLE);
				final RelativeLayout feedBanner = vh.feedEducation;
				vh.feedEducation.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						dismissEducationBanner(feedBanner);
					}
				});
			} else {
				vh.feedEducation.setVisibility(View.GONE);
			}

			vh.userView.updatePro(bIsPro);

			// Place name
			vh.placeNameView.setText(placeName);
			vh.placeLocationView.setText(placeLocation);

			// Place click listener
			vh.vPlaceWrapper.setOnClickListener(new PlaceClickListener(iItemIndex));

			final String strItemId = JsonUtils.getJSONString(itemObj, "id");
			final TextView tvLikeCount = vh.tvLikeCount;

			setLikeCountText(strItemId, tvLikeCount);

			tvLikeCount.setOnClickListener(new LikeCountClickListener(iItemIndex));

			// User click listener
			if (mFeedType != 1 && mFeedType != 2) {
				vh.rlUserWrapper.setOnClickListener(new UserClickListener(strUserId));
			}

			// User's name
			vh.userView.updateUserName(userName);

			// Rating
			vh.ratingDescriptionView.setRating((float) rating);

			// Postcard time stamp
			if (!StringUtils.isNullOrBlank(strDate)) {
				vh.tvTimeStamp.setVisibility(View.VISIBLE);
				vh.tvTimeStamp.setText(GogoDateUtils.returnRelativeTimeStamp(strDate));
			} else {
				vh.tvTimeStamp.setVisibility(View.GONE);
			}

			String strTravelUnit = JsonUtils.getJSONString(userdata, "travel_unit");
			vh.userView.updateLocalText(isLocal, strTravelUnit);

			// Description
			String strFullName = JsonUtils.getJSONString(user, "full_name");
			String strFirstName = StringUtils.getFirstName(strFullName);
			applyReviewTextLogic(vh, strFirstName, review);

			// A final copy so the anonymous gallery listener below can capture the index.
			final int iItemIndex2 = iItemIndex;

			boolean bFakePostcard = JsonUtils.getJSONBool(itemObj, "fake", false);
			// Fake postcards get no like button and no menu, and a single tap opens the gallery at
			// once; real postcards go through the double-tap listener instead.
			if (bFakePostcard) {
				vh.ivLike.setVisibility(View.GONE);
				final String placeId2 = placeId;
				vh.postcardView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						launchGallery(iItemIndex2, itemObj, placeId2, media, userName);
					}
				});
				vh.rlTribesMenuWrapper.setVisibility(View.GONE);
			} else {
				vh.ivLike.setVisibility(View.VISIBLE);

				// Like click listener
				vh.ivLike.setOnClickListener(
						new LikeClickListener(iItemIndex2, vh.flBigLikeView, vh.tvLikeCount, vh.feedEducation));

				// Like image
				boolean bMeLikey = JsonUtils.getJSONBool(object, ME_LIKEY);
				if (bMeLikey) {
					vh.ivLike.setImageResource(R.drawable.feed_heart_full_ic);
				} else {
					vh.ivLike.setImageResource(R.drawable.feed_heart_empty_ic);
				}

				// Open gallery and like button onClick overlap when double tapping onto the postcard
				vh.postcardView
						.setOnClickListener(new DoubleClickListener(vh.ivLike, iItemIndex2, itemObj, placeId, media, userName));

				vh.rlTribesMenuWrapper.setVisibility(View.VISIBLE);

				// Tribes
				JSONArray jaTribes = JsonUtils.getJSONArray(review, "tribes");
				if (jaTribes != null && jaTribes.length() > 0) {
					vh.rlTribesWrapper.setVisibility(View.VISIBLE);
					displayTribes(vh.tvTribeList, jaTribes);
				} else {
					vh.rlTribesWrapper.setVisibility(View.GONE);
				}

				// More menu
				vh.ivMoreMenu.setOnClickListener(new MoreClickListener(iItemIndex2));
			}
		} else {
			vh.itemView.setVisibility(View.GONE);
		}
	}

	/**
	 * The first time a review is bound it is marked folded, so descriptions start collapsed. The
	 * flag lives on the review JSON, so the state survives recycling. A folded description is
	 * capped at the line count in the resource; an unfolded one has no limit.
	 */
	private void applyReviewTextLogic(FeedAdapterViewHolder.ItemViewHolder holder, String strFirstName, JSONObject review) {
		final String reviewTxt = (review == null ? null : JsonUtils.getJSONString(review, "description"));

		if (review != null && !review.has(FOLDED)) {
			JsonUtils.putJSONBool(review, FOLDED, true);
		}
		boolean bFolded = JsonUtils.getJSONBool(review, FOLDED);

		holder.ratingDescriptionView.setDescription(reviewTxt, strFirstName, false);

		if (bFolded) {
			holder.ratingDescriptionView.setDescriptionMaxLines(
					context.getResources().getInteger(R.integer.topic_reviews_description_number_of_lines));
		} else {
			holder.ratingDescriptionView.setDescriptionMaxLines(Integer.MAX_VALUE);
		}

		holder.ratingDescriptionView
				.setDescriptionClickListener(createReviewDescriptionOnClickListener(review, holder.ratingDescriptionView));
	}

	/**
	 * Each tap flips the review's folded flag and applies the matching line limit; when there is
	 * no review the tap does nothing.
	 */
	private View.OnClickListener createReviewDescriptionOnClickListener(final JSONObject review,
			final RatingDescriptionView ratingDescriptionView) {

		return new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (review != null) {
					boolean bFolded = JsonUtils.getJSONBool(review, FOLDED);
					if (bFolded) {
						JsonUtils.putJSONBool(review, FOLDED, false);
						ratingDescriptionView.setDescriptionMaxLines(Integer.MAX_VALUE);
					} else {
						JsonUtils.putJSONBool(review, FOLDED, true);
						ratingDescriptionView.setDescriptionMaxLines(
								context.getResources().getInteger(R.integer.topic_reviews_description_number_of_lines));
					}
				}
			}
		};
	}

	/**
	 * Reads the count from likers by item id; a count of zero or less hides the text. Otherwise
	 * the plural resource is picked for the count and formatted with it, for example 3 gives the
	 * quantity string for 3 with 3 filled in.
	 */
	void setLikeCountText(String strItemId, TextView tvLikeCount) {
		JSONObject jsonLikers = JsonUtils.getJSONObject(likers, strItemId);
		int iLikeCount = JsonUtils.getJSONInt(jsonLikers, LIKE_COUNT);
		if (iLikeCount > 0) {
			tvLikeCount.setVisibility(View.VISIBLE);
			String strLikeCountFormatString = context.getResources().getQuantityString(R.plurals.likes, iLikeCount);
			String strLikeCount = String.format(strLikeCountFormatString, iLikeCount);
			tvLikeCount.setText(strLikeCount);
		} else {
			tvLikeCount.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows at most the first four tribes, separated by ", ", with the ones the user belongs to in
	 * bold. Example: six tribes where only the second is a membership give "A, B, C, D" with only
	 * B bold.
	 */
	private void displayTribes(TextView tvTribeList, JSONArray jaTribes) {
		int iNumTribes = jaTribes.length();
		boolean bFirstTribe = true;
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (int i = 0; i < iNumTribes && i < 4; i++) {
			JSONObject jsonTribe = JsonUtils.getJSONObject(jaTribes, i);
			String strShortName = JsonUtils.getJSONString(jsonTribe, "short_name");
			boolean bIsMember = JsonUtils.getJSONBool(jsonTribe, "member");
			if (!bFirstTribe) {
				builder.append(", ");
			}
			SpannableString spanShortName = new SpannableString(strShortName);
			if (bIsMember) {
				spanShortName.setSpan(new StyleSpan(Typeface.BOLD), 0, spanShortName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			builder.append(spanShortName);
			bFirstTribe = false;
		}
		tvTribeList.setText(builder);
	}

	public JSONArray getItems() {
		return items;
	}

	public void setItems(JSONArray items) {
		this.items = items;
	}

	/**
	 * Returns the number of rows, not items, rounding up: 5 items give 2 + 1 = 3 rows, and 4 items
	 * give 2 rows.
	 */
	@Override public int getCount() {
		int i = 0;
		if (items != null) {
			int len = items.length();
			int iPartialRow = (len % 2 > 0 ? 1 : 0);
			i = len / 2 + iPartialRow;
		}
		return i;
	}

	/**
	 * The raw item count, which is what the item-index methods work with.
	 */
	public int getFeedItemCount() {
		return (items != null ? items.length() : 0);
	}

	/**
	 * Returns true if the last row is filled by two items.
	 *
	 * @return If there are an even number of items.
	 */
	public boolean isLastViewFull() {
		int iFeedItemCount = getFeedItemCount();
		return (iFeedItemCount % 2 == 0);
	}

	/**
	 * Despite the override, position here is an item index, not a row. It returns a new object
	 * that joins the raw item, its user looked up by user_id, its review and likers entries looked
	 * up by id, and ME_LIKEY. It returns null when the index is past the end, since getJSONObject
	 * throws and the catch leaves item null, and also when the users map is null. It expects items
	 * to be non-null.
	 */
	@Override public JSONObject getItem(int position) {
		JSONObject object = new JSONObject();
		JSONObject item = null;
		try {
			item = items.getJSONObject(position);
		} catch (JSONException e) {}
		if (item == null) {
			object = null;
		} else {
			if (users == null) {
				object = null;
			} else {
				JSONObject user = JsonUtils.getJSONObject(users, JsonUtils.getJSONString(item, "user_id"));
				JSONObject review = JsonUtils.getJSONObject(reviews, JsonUtils.getJSONString(item, "id"));
				JSONObject likes = JsonUtils.getJSONObject(likers, JsonUtils.getJSONString(item, "id"));
				try {
					object.put("item", item);
					object.put("user", user);
					boolean bFound = false;
					if (mylikes != null) {
						for (int i = 0; i < mylikes.length(); i++) {
							// Scans the whole list; a duplicate id just sets the same flag again.
							if (mylikes.getString(i).equals(JsonUtils.getJSONString(item, "id"))) {
								object.put(ME_LIKEY, true);
								bFound = true;
							}
						}
					}
					if (!bFound) {
						object.put(ME_LIKEY, false);
					}
					object.put("likers", likes);
					object.put("review", review);
				} catch (JSONException e) {}
			}
		}
		return object;
	}

	/**
	 * The id is the row position, so ids are not stable across refreshes.
	 */
	@Override public long getItemId(int position) {
		return position;
	}

	public String getPostcardUrl(int iItemIndex) {
		JSONObject item = getItem(iItemIndex);
		JSONObject itemObj = JsonUtils.getJSONObject(item, "item");
		JSONObject media = JsonUtils.getJSONObject(itemObj, "media");
		String postcardUrl = JsonUtils.getJSONString(media, shouldDisplayHighRes ? "ipad" : "medium");
		if (postcardUrl == null) {
			postcardUrl = JsonUtils.getJSONString(media, "topic");
		}
		return postcardUrl;
	}

	/**
	 * Lets a caller supply a page, which is merged on the next processLatestJSON call.
	 */
	public void setLatestJSON(JSONObject latest) {
		latestJSON = latest;
	}

	public void setRegionId(String regionId) {
		mRegionId = regionId;
	}

	/**
	 * Only type 4 counts as a network feed here; mMomentFeed keeps the value the constructor set.
	 */
	public void changeType(int feedType) {
		this.mFeedType = feedType;
		isNetworkFeed = (feedType == 4);
	}

	public void setContext(Context context) {
		this.context = context;
		// aq is rebuilt with the new context, since it was created from the old one.
		aq = new AQuery(context);
	}

	/**
	 * Persists the dismissal through ModalHelper and clears the shared flag, so other rows hide
	 * their banner the next time they are bound.
	 */
	static void dismissEducationBanner(RelativeLayout banner) {
		ModalHelper.setModalShown("feed_education");
		sShowEducation = false;
		banner.setVisibility(View.GONE);
	}

	//--------------------------------------------------------------------------------------------------------------
	// Click actions

	void launchWhoLiked(int iItemIndex) {
		JSONObject item = getItem(iItemIndex);
		JSONObject itemObj = JsonUtils.getJSONObject(item, "item");
		String strItemId = JsonUtils.getJSONString(itemObj, "id");

		Intent intent = new Intent(context, FriendsListActivity.class);
		intent.putExtra("itemId", strItemId);
		intent.putExtra("itemType", "Postcard");
		intent.putExtra("previous_screen", "feed");
		context.startActivity(intent);
	}

	/**
	 * Toggles the post's place in the user's default trip, choosing remove or add by the local
	 * TripManager state; a user who is not logged in gets a login upsell instead. When removing,
	 * an error is reported only for codes other than 500 and 404, so those two codes count as
	 * success. When adding, only code 500 is excused. On success the local TripManager is updated
	 * so the menu label flips.
	 */
	void bookmark(int iItemIndex) {
		Resources res = context.getResources();
		if (ProfileManager.isLoggedIn()) {
			JSONObject topLevel = getItem(iItemIndex);
			JSONObject item = JsonUtils.getJSONObject(topLevel, "item");
			final JSONObject jsonPlace = JsonUtils.getJSONObject(item, "place");
			final String strPlaceId = JsonUtils.getJSONString(jsonPlace, "id");
			final String strPlaceType = JsonUtils.getJSONString(jsonPlace, "type");
			JsonUtils.getJSONString(jsonPlace, "travel_unit");

			TripManager tripManager = TripManager.getInstance();
			if (tripManager.isPartOfDefaultTrip(strPlaceId)) {
				// Remove from default trip.
				ZalrezaAPI.getInstance().removePlaceFromTrip(context, null, strPlaceId, new AjaxCallback<JSONObject>() {
					@Override public void callback(String url, JSONObject object, AjaxStatus status) {
						if (status.getError() != null && status.getCode() != 500 && status.getCode() != 404) {
							Toast.makeText(context, context.getString(R.string.cannot_remove_place), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, context.getString(R.string.place_remove_success_trip), Toast.LENGTH_SHORT)
									.show();
							TripManager.getInstance().removePlaceFromDefaultTrip(strPlaceId);
						}
					}
				});
			} else {
				// Add to default trip.
				ZalrezaAPI.getInstance().addPlaceToTrip(context, null, strPlaceId, strPlaceType, new AjaxCallback<JSONObject>() {
					@Override public void callback(String url, JSONObject object, AjaxStatus status) {
						if (status.getError() != null && status.getCode() != 500) {
							Toast.makeText(context, context.getString(R.string.add_place_problems), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, context.getString(R.string.trip_place_success), Toast.LENGTH_SHORT).show();
							TripManager.getInstance().addPlaceToDefaultTrip(strPlaceId, jsonPlace);

							// Track success
							JSONObject jsonProperties = new JSONObject();
							// The place type is lowercased before it is sent with the tracking
							// event.
							JsonUtils.putJSONString(jsonProperties, "Item type", strPlaceType.toLowerCase());
							JsonUtils.putJSONString(jsonProperties, "Item ID", strPlaceId);
							JsonUtils.putJSONString(jsonProperties, "Added from", "feed");
							MixPanelHelper.sendMixpanelEvent("Mobile add success", jsonProperties);
						}
					}
				});
			}
		} else {
			String strMessage = res.getString(R.string.upsell_message_trips);
			AccountHelper.logInUpsellWithMessage(context, strMessage);
		}
	}

	/**
	 * Builds a share chooser for the postcard link, formatted with the poster's possessive name.
	 * An image is attached only when AQuery already has the postcard image cached; otherwise
	 * imageUri stays null and only text is shared.
	 */
	void share(int iItemIndex) {
		Resources res = context.getResources();
		JSONObject jsonTopLevel = getItem(iItemIndex);
		JSONObject jsonItem = JsonUtils.getJSONObject(jsonTopLevel, "item");
		String strShareLink = JsonUtils.getJSONString(jsonItem, "url");
		JSONObject media = JsonUtils.getJSONObject(jsonItem, "media");
		String strImageUrl = JsonUtils.getJSONString(media, shouldDisplayHighRes ? "ipad" : "medium");
		if (strImageUrl == null) {
			strImageUrl = JsonUtils.getJSONString(media, "topic");
		}
		final JSONObject jsonUser = JsonUtils.getJSONObject(jsonTopLevel, "user");
		final String strUserName = JsonUtils.getJSONString(jsonUser, "display_name");
		String strNamePossessive = StringUtils.getPossessiveName(res, strUserName);
		Uri imageUri = null;

		// A local AQuery that shadows the field; it is used only to look up the cached bitmap.
		AQuery aq = new AQuery(context);
		Bitmap image = aq.getCachedImage(strImageUrl);

		if (null != (image)) {
			imageUri = ImageHelper.getShareImageUri(image);
		}

		String subject = String.format(res.getString(R.string.feed_share_subject), strNamePossessive);
		String body = String.format(res.getString(R.string.feed_share_body), strNamePossessive, strShareLink);

		Intent sharingIntent = ShareHelper.getShareIntent(subject, body, body, imageUri);

		context.startActivity(Intent.createChooser(sharingIntent, res.getString(R.string.share_with)));
	}

	/**
	 * Asks for confirmation and then flags the item by its id; a toast appears only on status 200.
	 * Users who are not logged in get the login upsell.
	 */
	void report(int iItemIndex) {
		if (ProfileManager.isLoggedIn()) {
			JSONObject jsonTopLevel = getItem(iItemIndex);
			JSONObject jsonItem = JsonUtils.getJSONObject(jsonTopLevel, "item");
			final String strId = JsonUtils.getJSONString(jsonItem, "id");
			final JSONObject jsonUser = JsonUtils.getJSONObject(jsonTopLevel, "user");
			String strUserName = JsonUtils.getJSONString(jsonUser, "display_name");
			String strNamePossessive = StringUtils.getPossessiveName(context.getResources(), strUserName);

			// Alert to confirm
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.flag_review)).setMessage(
					context.getString(R.string.flag_review_description, strNamePossessive)).setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ZalrezaAPI.getInstance().flagReview(context, strId, new AjaxCallback<JSONObject>() {
								@Override public void callback(String url, JSONObject object, AjaxStatus status) {
									if (status.getCode() == 200) {
										Toast toast = Toast.makeText(context, context.getString(R.string.review_flagged),
												Toast.LENGTH_LONG);
										toast.show();
									}

									// Passes the response on to the base callback after the toast.
									super.callback(url, object, status);
								}
							});
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).show();
		} else {
			AccountHelper.logInUpsell(context);
		}
	}

	/**
	 * Asks for confirmation, then deletes by id. On status 200 it tells the listener and clears
	 * all data through refresh, which leaves the list empty until the caller loads again. There is
	 * no login check here; the menu offers delete only on the current user's own posts.
	 */
	void deletePostcard(int iItemIndex) {
		JSONObject jsonTopLevel = getItem(iItemIndex);
		JSONObject jsonItem = JsonUtils.getJSONObject(jsonTopLevel, "item");
		final String strId = JsonUtils.getJSONString(jsonItem, "id");

		// Alert to confirm
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.delete_postcard_title)).setMessage(
				context.getString(R.string.delete_postcard)).setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ZalrezaAPI.getInstance().deletePostcard(aq, strId, new AjaxCallback<JSONObject>() {
							@Override public void callback(final String url, final JSONObject object, final AjaxStatus status) {
								if (status.getCode() == 200) {
									if (mFeedAdapterListener != null) {
										mFeedAdapterListener.onPostcardDeleted();
									}
									FeedAdapter.this.refresh();
									notifyDataSetChanged();
									Toast toast = Toast.makeText(context, context.getString(R.string.delete_postcard_successful),
											Toast.LENGTH_LONG);
									toast.show();
								}
								super.callback(url, object, status);
							}
						});
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Opens the place's topic screen using the place id and type from the item.
	 */
	void launchTopic(int iItemIndex) {
		JSONObject item = getItem(iItemIndex);
		JSONObject itemObj = JsonUtils.getJSONObject(item, "item");
		JSONObject jsonPlace = JsonUtils.getJSONObject(itemObj, "place");
		String strPlaceId = JsonUtils.getJSONString(jsonPlace, "id");
		String strPlaceType = JsonUtils.getJSONString(jsonPlace, "type");

		Intent intentTopic = TopicActivity.newIntent(context, strPlaceId, strPlaceType);
		context.startActivity(intentTopic);
	}

	//--------------------------------------------------------------------------------------------------------------
	// Click listeners

	void launchGallery(int index, JSONObject itemObj, String placeId, JSONObject media, String userName) {
		String strItemId = JsonUtils.getJSONString(itemObj, "id");
		JSONObject jsonLikers = JsonUtils.getJSONObject(likers, strItemId);
		int iLikeCount = JsonUtils.getJSONInt(jsonLikers, LIKE_COUNT);
		Intent galleryIntent = GalleryFragment.getSinglePhotoIntent(context, placeId, itemObj, media, userName, iLikeCount,
				mFeedType);
		context.startActivity(galleryIntent);
		mDisplayedPostcard = new Pair<String, Integer>(strItemId, index);
	}

	/**
	 * Tells a single tap apart from a double tap on the postcard image. The Handler belongs to the
	 * main looper, since bindView creates this listener there. firstClickTime set to 0 means no
	 * tap is pending.
	 */
	private class DoubleClickListener implements View.OnClickListener {
		private static final long DOUBLE_CLICK_TIME_DELTA = 300;

		Handler mHandler = new Handler();
		long firstClickTime = 0;
		View mLikeButton;
		int mIndex;
		JSONObject mItemObj;
		JSONObject mMedia;
		String mPlaceId;
		String mUserName;

		Runnable singleClickRunnable = new Runnable() {
			@Override public void run() {
				singleClick();
			}
		};

		public DoubleClickListener(View vLikeButton, int index, JSONObject itemObj, String placeId, JSONObject media,
				String userName) {
			mLikeButton = vLikeButton;
			mIndex = index;
			mItemObj = itemObj;
			mMedia = media;
			mPlaceId = placeId;
			mUserName = userName;
		}

		/**
		 * Example: a tap at 1000 ms schedules the gallery for 1300 ms; a second tap at 1200 ms is
		 * 200 ms later, under 300, so the gallery is cancelled and a like is done instead. A later
		 * tap that is not within 300 ms and comes before the runnable has reset the time is
		 * ignored.
		 */
		@Override public void onClick(View v) {
			long clickTime = System.currentTimeMillis();
			if (firstClickTime == 0) {
				// Use a handler to schedule the click in the future
				mHandler.postDelayed(singleClickRunnable, DOUBLE_CLICK_TIME_DELTA);
				firstClickTime = clickTime;
			} else if (clickTime - firstClickTime < DOUBLE_CLICK_TIME_DELTA) {
				// Cancel the scheduled single click and do the double click
				mHandler.removeCallbacks(singleClickRunnable);
				doubleClick();
			}
		}

		public void singleClick() {
			firstClickTime = 0;
			launchGallery(mIndex, mItemObj, mPlaceId, mMedia, mUserName);
		}

		/**
		 * A double tap only ever likes, never unlikes. It works by clicking the like button, so
		 * LikeClickListener does the work; when the user is not logged in nothing happens.
		 */
		public void doubleClick() {
			firstClickTime = 0;
			if (mLikeButton != null && ProfileManager.isLoggedIn()) {
				boolean bMeLikey = JsonUtils.getJSONBool(getItem(mIndex), ME_LIKEY);
				if (!bMeLikey) {
					mLikeButton.performClick();
				}
			}
		}
	}

	private class PlaceClickListener implements View.OnClickListener {
		private int mItemIndex = 0;

		public PlaceClickListener(int iItemIndex) {
			mItemIndex = iItemIndex;
		}

		@Override public void onClick(View view) {
			launchTopic(mItemIndex);
		}
	}

	private class UserClickListener implements View.OnClickListener {
		private String mUserId;

		public UserClickListener(String strUserId) {
			mUserId = strUserId;
		}

		@Override public void onClick(View view) {
			Intent profileIntent = ProfileFragment.newProfileIntent(context, mUserId);
			context.startActivity(profileIntent);
		}
	}

	/**
	 * Toggles the like from the ME_LIKEY state the item had before the tap. It sends the toggle
	 * with no callback and updates the heart, local data and count at once without waiting for the
	 * response. Users who are not logged in get the like upsell.
	 */
	private class LikeClickListener implements View.OnClickListener {
		private int mItemIndex = 0;
		FrameLayout mBigLikeView;
		private TextView mLikeCount;
		private RelativeLayout mFeedEducation;

		public LikeClickListener(int itemIndex, FrameLayout vBigLikeView, TextView tvLikeCount,
				RelativeLayout feedEducation) {
			mItemIndex = itemIndex;
			mBigLikeView = vBigLikeView;
			mLikeCount = tvLikeCount;
			mFeedEducation = feedEducation;
		}

		@Override public void onClick(View view) {
			if (ProfileManager.isLoggedIn()) {
				JSONObject jsonTopLevel = getItem(mItemIndex);
				JSONObject jsonItem = JsonUtils.getJSONObject(jsonTopLevel, "item");
				String strItemId = JsonUtils.getJSONString(jsonItem, "id");
				String strType = JsonUtils.getJSONString(jsonItem, "type");

				ZalrezaAPI.getInstance().toggleLikeForAPostcard(aq, strItemId, strType, null);

				// Any like tap also dismisses the education banner for good.
				if (sShowEducation) {
					FeedAdapter.dismissEducationBanner(mFeedEducation);
				}

				ImageView ivLike = (ImageView) view.findViewById(R.id.feed_item_like_image);
				boolean bMeLikey = JsonUtils.getJSONBool(jsonTopLevel, ME_LIKEY);

				if (!bMeLikey) {
					bMeLikey = true;
				} else {
					bMeLikey = false;
				}

				if (bMeLikey) {
					ivLike.setImageResource(R.drawable.feed_heart_full_ic);
					addLikeForPostcardId(strItemId);
				} else {
					ivLike.setImageResource(R.drawable.feed_heart_empty_ic);
					removeLikeForPostcardId(strItemId);
				}

				// Runs after the add or remove, so the count text shows the new value.
				setLikeCountText(strItemId, mLikeCount);

				AnimatorSet asSmallHeartBeat = (AnimatorSet) AnimatorInflater
						.loadAnimator(context, R.animator.heart_animator);
				asSmallHeartBeat.setTarget(ivLike);
				asSmallHeartBeat.start();

				// Only a new like plays the big heart: it fades in over 400 ms, beats, and fades
				// out over 300 ms once the beat ends; the listener removes itself so it fires only
				// once.
				if (bMeLikey) {
					final ImageView ivBigLike = (ImageView) mBigLikeView.findViewById(R.id.feed_item_like_image_big);
					AnimationHelper.fadeInView(mBigLikeView, 0, 400, null);

					AnimatorSet asBigHeartBeat = (AnimatorSet) AnimatorInflater
							.loadAnimator(context, R.animator.heart_animator);
					asBigHeartBeat.setTarget(ivBigLike);
					asBigHeartBeat.addListener(new AnimatorListenerAdapter() {
						@Override public void onAnimationEnd(Animator animator) {
							animator.removeListener(this);
							AnimationHelper.fadeOutView(mBigLikeView, 0, 300, null);
						}
					});

					asBigHeartBeat.start();

					MixPanelHelper.sendPostcardLike();
				}
			} else {
				String strMessage = context.getString(R.string.upsell_message_like);
				AccountHelper.logInUpsellWithMessage(context, strMessage);
			}
		}
	}

	private class LikeCountClickListener implements View.OnClickListener {
		private int mItemIndex = 0;

		public LikeCountClickListener(int itemIndex) {
			mItemIndex = itemIndex;
		}

		@Override public void onClick(View view) {
			launchWhoLiked(mItemIndex);
		}
	}

	/**
	 * Builds a popup menu whose entries depend on who posted, moment mode and the like count.
	 * Example: another user's post on a feed outside moment mode with 2 likes gives who liked,
	 * save or remove place, share, and report; the user's own post with no likes gives edit,
	 * share, and delete.
	 */
	private class MoreClickListener implements View.OnClickListener {
		int mItemIndex = 0;

		public MoreClickListener(int iItemIndex) {
			mItemIndex = iItemIndex;
		}

		@Override public void onClick(View view) {
			JSONObject jsonTopLevel = getItem(mItemIndex);
			JSONObject jsonItem = JsonUtils.getJSONObject(jsonTopLevel, "item");
			JSONObject jsonUser = JsonUtils.getJSONObject(jsonTopLevel, "user");
			final JSONObject jsonPlace = JsonUtils.getJSONObject(jsonItem, "place");
			final String strPlaceId = JsonUtils.getJSONString(jsonPlace, "id");
			String strItemId = JsonUtils.getJSONString(jsonItem, "id");
			JSONObject jsonLikers = JsonUtils.getJSONObject(likers, strItemId);
			int iLikeCount = JsonUtils.getJSONInt(jsonLikers, LIKE_COUNT);
			final String strUserId = JsonUtils.getJSONString(jsonUser, "id");
			boolean bCurrentUser = ProfileManager.isCurrentUser(strUserId);

			// A local list that shadows the items field; it holds string resource ids for the menu
			// entries.
			final StringResourceArrayList items = new StringResourceArrayList(context.getResources());
			if (bCurrentUser) {
				items.add(R.string.edit_review);
			}
			if (!bCurrentUser && mMomentFeed) {
				items.add(R.string.learn_more_about_place);
			}
			if (iLikeCount > 0) {
				items.add(R.string.who_liked_this);
			}
			if (!bCurrentUser && mMomentFeed) {
				items.add(R.string.learn_more_about_user);
			}
			if (!bCurrentUser && !mMomentFeed) {
				items.add(TripManager.getInstance().isPartOfDefaultTrip(strPlaceId) ? R.string.remove_this_place_from_list
						: R.string.save_this_place_to_list);
			}
			items.add(R.string.share_this_postcard);
			if (!bCurrentUser) {
				items.add(R.string.report_this_post);
			}
			if (bCurrentUser) {
				items.add(R.string.delete_this_photo);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.feed_more_menu_item, items);

			// The popup width is measured from the entry texts so the longest entry fits.
			int iWidth = GogoUIUtils.measureListContentWidth(adapter, context);

			final ListPopupWindow popup = new ListPopupWindow(context);
			popup.setAdapter(adapter);
			popup.setAnchorView(view);
			popup.setWidth(iWidth);
			popup.setModal(true);
			popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Turns the tapped position back into a resource id, so the switch works
					// whatever entries were added.
					int iResourceId = items.getResourceId(position);
					switch (iResourceId) {
						case R.string.edit_review:
							MixPanelHelper.sendCreateMobileEvent("review", "moment");
							String strLocationInfo = jsonPlace.toString();
							Intent intentReview = WriteReviewFragment.newEditReviewIntent(context, strLocationInfo);
							context.startActivity(intentReview);
							break;
						case R.string.learn_more_about_place:
							launchTopic(mItemIndex);
							break;
						case R.string.learn_more_about_user:
							Intent profileIntent = ProfileFragment.newProfileIntent(context, strUserId);
							context.startActivity(profileIntent);
							break;
						case R.string.who_liked_this:
							launchWhoLiked(mItemIndex);
							break;
						case R.string.save_this_place_to_list:
						case R.string.remove_this_place_from_list:
							bookmark(mItemIndex);
							break;
						case R.string.share_this_postcard:
							share(mItemIndex);
							break;
						case R.string.report_this_post:
							report(mItemIndex);
							break;
						case R.string.delete_this_photo:
							deletePostcard(mItemIndex);
							break;
					}
					// The popup closes after any choice.
					popup.dismiss();
				}
			});
			popup.show();

		}
	}

	//--------------------------------------------------------------------------------------------------------------
	// Tell the adapter about what's going on

	public void registerReceivers() {
		GogoDroidApplication app = GogoDroidApplication.getApp();

		if (reviewUpdateReceiver == null) {
			// Update review receiver
			IntentFilter filter = new IntentFilter("com.zalreza.gogodroid.update_review");
			reviewUpdateReceiver = new ReviewUpdateReceiver();
			app.registerReceiver(reviewUpdateReceiver, filter);
		}

		if (reviewDeleteReceiver == null) {
			// Delete review receiver
			IntentFilter filter = new IntentFilter("com.zalreza.gogodroid.delete_review");
			reviewDeleteReceiver = new ReviewDeleteReceiver();
			app.registerReceiver(reviewDeleteReceiver, filter);
		}

		if (likeUpdateReceiver == null) {
			// Like update
			IntentFilter filter = new IntentFilter("com.zalreza.gogodroid.update_like");
			likeUpdateReceiver = new LikeUpdateReceiver();
			app.registerReceiver(likeUpdateReceiver, filter);
		}
	}

	public void unregisterReceivers() {
		GogoDroidApplication app = GogoDroidApplication.getApp();

		if (reviewUpdateReceiver != null) {
			// Update
			app.unregisterReceiver(reviewUpdateReceiver);
			reviewUpdateReceiver = null;
		}

		if (reviewDeleteReceiver != null) {
			// Delete
			app.unregisterReceiver(reviewDeleteReceiver);
			reviewDeleteReceiver = null;
		}

		if (likeUpdateReceiver != null) {
			app.unregisterReceiver(likeUpdateReceiver);
			likeUpdateReceiver = null;
		}
	}

	/**
	 * Applies a review edit broadcast as JSON strings. Matching items are those with the same
	 * place id and the same user id as the review's user_data. An item with no review gets the
	 * whole new review; an existing review gets its rating, description and tribes replaced.
	 */
	private class ReviewUpdateReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			if (items != null) {
				String strReview = intent.getStringExtra("review");
				String strPlace = intent.getStringExtra("placeInfo");

				JSONObject jsonUpdatedReview = null;
				try {
					jsonUpdatedReview = new JSONObject(strReview);
				} catch (JSONException e) {
					// A parse failure is only logged, leaving the object null and its ids null for
					// the matching below.
					Log.d(TAG, e.toString());
				}

				JSONObject jsonUpdatedPlace = null;
				try {
					jsonUpdatedPlace = new JSONObject(strPlace);
				} catch (JSONException e) {
					Log.d(TAG, e.toString());
				}

				String strUpdatedPlaceId = JsonUtils.getJSONString(jsonUpdatedPlace, "id");

				JSONObject jsonUpdatedUser = JsonUtils.getJSONObject(jsonUpdatedReview, "user_data");
				String strUpdatedUserId = JsonUtils.getJSONString(jsonUpdatedUser, "id");

				String strUpdatedRating = JsonUtils.getJSONString(jsonUpdatedReview, "rating");
				String strUpdatedDescription = JsonUtils.getJSONString(jsonUpdatedReview, "description");
				JSONArray jaUpdatedTribes = JsonUtils.getJSONArray(jsonUpdatedReview, "tribes");

				int iNumItems = items.length();
				boolean bRowChanged = false;
				boolean bSomethingChanged = false;
				for (int i = 0; i < iNumItems; i++) {
					int iRow = i / 2;
					JSONObject jsonTopLevel = getItem(i);
					JSONObject jsonItem = JsonUtils.getJSONObject(jsonTopLevel, "item");
					JSONObject jsonReview = JsonUtils.getJSONObject(jsonTopLevel, "review");
					JSONObject jsonPlace = JsonUtils.getJSONObject(jsonItem, "place");
					String strPlaceId = JsonUtils.getJSONString(jsonPlace, "id");
					String strItemId = JsonUtils.getJSONString(jsonItem, "id");
					String strUserId = JsonUtils.getJSONString(jsonItem, "user_id");

					if (StringUtils.stringsEqual(strPlaceId, strUpdatedPlaceId) && StringUtils
							.stringsEqual(strUserId, strUpdatedUserId)) {

						if (jsonReview == null) {
							JsonUtils.putJSONObject(reviews, strItemId, jsonUpdatedReview);
						} else {
							// The rating is stored as a string, which bindView reads back with
							// getJSONDouble.
							JsonUtils.putJSONString(jsonReview, "rating", strUpdatedRating);
							JsonUtils.putJSONString(jsonReview, "description", strUpdatedDescription);
							JsonUtils.putJSONArray(jsonReview, "tribes", jaUpdatedTribes);
						}

						bRowChanged = true;
						bSomethingChanged = true;
					}

					int iColumn = i % 2;
					// Closes a row at each odd index or at the last item, and reports the row only
					// if one of its two items changed. Example: with 5 items and a match at index
					// 3, row 1 is reported at i = 3, and index 4 on its own closes row 2.
					if (iColumn + 1 == 2 || i == iNumItems - 1) {
						if (bRowChanged && mFeedAdapterListener != null) {
							mFeedAdapterListener.onRowUpdated(iRow);
						}
						bRowChanged = false;
					}
				}

				if (bSomethingChanged) {
					notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles a review deletion for a place id: reviews on the current user's items at that place
	 * are set to null, so getItem then finds no review, and rows are reported the same way as in
	 * ReviewUpdateReceiver.
	 */
	private class ReviewDeleteReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			if (items != null) {
				String strDeletedPlaceId = intent.getStringExtra("placeid");
				int iNumItems = items.length();

				String strPlaceId;
				String strItemId;
				String strUserId;
				boolean bRowChanged = false;
				boolean bSomethingChanged = false;
				for (int i = 0; i < iNumItems; i++) {
					int iRow = i / 2;
					JSONObject jsonTopLevel = getItem(i);
					JSONObject jsonItem = JsonUtils.getJSONObject(jsonTopLevel, "item");
					JSONObject jsonPlace = JsonUtils.getJSONObject(jsonItem, "place");
					strPlaceId = JsonUtils.getJSONString(jsonPlace, "id");
					strItemId = JsonUtils.getJSONString(jsonItem, "id");
					strUserId = JsonUtils.getJSONString(jsonItem, "user_id");

					if (StringUtils.stringsEqual(strPlaceId, strDeletedPlaceId) && ProfileManager.isCurrentUser(strUserId)) {
						JsonUtils.putJSONObject(reviews, strItemId, null);
						bRowChanged = true;
						bSomethingChanged = true;
					}

					int iColumn = i % 2;
					if (iColumn + 1 == 2 || i == iNumItems - 1) {
						if (bRowChanged && mFeedAdapterListener != null) {
							mFeedAdapterListener.onRowUpdated(iRow);
						}
						bRowChanged = false;
					}
				}

				if (bSomethingChanged) {
					notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies a like change made in the gallery only when it is for the postcard last opened from
	 * this adapter. It uses the stored item index to find the row, then clears the record, so
	 * later broadcasts for that item are ignored until the gallery is opened from here again.
	 */
	private class LikeUpdateReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			if (mDisplayedPostcard != null) {
				String savedPlace = mDisplayedPostcard.first;
				String updatedPlace = intent.getStringExtra("item_id");

				if (savedPlace.equals(updatedPlace)) {
					int itemIndex = mDisplayedPostcard.second;

					boolean isLiked = intent.getBooleanExtra("isLiked", false);
					if (isLiked) {
						FeedAdapter.this.addLikeForPostcardId(updatedPlace);
					} else {
						FeedAdapter.this.removeLikeForPostcardId(updatedPlace);
					}

					int iRow = itemIndex / 2;

					if (mFeedAdapterListener != null) {
						mFeedAdapterListener.onRowUpdated(iRow);
					}

					FeedAdapter.this.notifyDataSetChanged();

					mDisplayedPostcard = null;
				}
			}
		}
	}

	/**
	 * Starts a worker only when none is running; calls made while a load is in progress are
	 * dropped, not queued.
	 */
	public void loadAsync() {
		if (threadLoadAsync == null || !threadLoadAsync.isAlive()) {
			Runnable runnableLoadAsync = new LoadAsyncRunnable();
			threadLoadAsync = new Thread(runnableLoadAsync);
			threadLoadAsync.start();
		}
	}

	private class LoadAsyncRunnable implements Runnable {
		LoadAsyncRunnable() {}

		/**
		 * Loads off the main thread, then posts the result handling to the main looper and waits
		 * on the latch. Waiting keeps the thread alive until processLatestJSON has advanced the
		 * page, so loadAsync cannot start a second load for the same page in between.
		 */
		@Override public void run() {
			final boolean bGotNewData = load();
			final CountDownLatch latch = new CountDownLatch(1);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() {
					try {
						if (bGotNewData) {
							processLatestJSON();
							if (mAdapterListener != null) {
								mAdapterListener.onDataReady();
							}
						} else {
							// Empty data without an error means the end of the feed; after a
							// failure onAPIError has already been sent, so noMoreData is skipped.
							if (mAdapterListener != null && !bErrorOnLoad) {
								mAdapterListener.noMoreData();
							}
						}
					} finally {
						latch.countDown();
					}
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the interruption is not lost.
				Thread.currentThread().interrupt();
			}
		}
	}
}
