/*
 * Shows a paged list of reviews in a RecyclerView and leaves fetching, argument parsing and the
 * empty-state view to subclasses through four abstract methods. onViewCreated builds a
 * ReviewsAdapter over the shared mReviewItemList and asks for the first page.
 * parseJsonAndAddItemsToAdapter turns a page of JSON into rows, and the scroll listener requests
 * further pages, using mLoading, mNextPage and mReachedEnd to pace itself. Two broadcast
 * receivers, registered in onAttach and unregistered in onDetach, edit or remove rows in place.
 * Editing works in two steps: startReviewActivity records the row position in mReviewToEdit, and
 * the later update broadcast applies the new review data to that row only.
 */
package com.zalreza.gogodroid.reviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.friendslist.FriendsListActivity;
import com.zalreza.gogodroid.managers.GsonManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.AddressItem;
import com.zalreza.gogodroid.models.PlaceItem;
import com.zalreza.gogodroid.models.ReviewItem;
import com.zalreza.gogodroid.models.TribeItem;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.StringResourceArrayList;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Subclasses must implement parseArguments, emptyViewLogic, getReviewsForPage and
 * getFirstPageOfReviews; the page type is chosen by checking whether the instance is a
 * UserReviewsFragment.
 */
public abstract class BaseReviewsFragment extends GogoFragment {

   /**
    * Only two page types exist; the user type hides the row separator and turns off the tap on the
    * author photo that opens their profile.
    */
   private static final int REVIEW_PAGE_TYPE_USER = 0;
   private static final int REVIEW_PAGE_TYPE_TOPIC = 1;
   /**
    * Measured in dp and converted to pixels in setPlaceNameAndAddress, where it becomes the
    * location tag's top padding when a review's place has no address line.
    */
   private static final float LOCATION_TAG_PADDING_WHEN_AT_NO_ADDRESS_MODE = 7;
   /**
    * Bundle key under which mNetworkResultsJson is saved and restored.
    */
   private static final String REVIEWS_STATE = "REVIEWS_STATE";
   protected static final int PAGE_SIZE = 20;
   private static final String TAG = "ReviewsFragment";
   /**
    * Item type sent with every helpful vote to markAsHelpful.
    */
   private static final String RECOMMENDATION = "Recommendation";

   private ReviewsFragmentBroadCastReceiver mReviewFragmentBroadcastReceiver;
   private DeleteReviewReceiver mDeleteReviewReceiver;
   protected LinearLayoutManager mLayoutManager;
   /**
    * The ProgressBar shown while the first page of reviews is loading.
    */
   ProgressBar mLoader;

   /**
    * Raw JSON kept for instance state; it is written only when non-null and read back in onCreate.
    */
   protected String mNetworkResultsJson;
   /**
    * Set to null in onDestroyView, so code that runs after the view is gone must not touch it.
    */
   protected RecyclerView mRecyclerView;
   ReviewsAdapter mReviewsAdapter;
   /**
    * True from the moment the scroll listener requests a page until parseJsonAndAddItemsToAdapter
    * handles the response, so only one page request is in flight at a time.
    */
   boolean mLoading = false;
   /**
    * Starts at 1 for the first page and is increased before each next-page request, so the first
    * scroll-triggered request asks for page 2.
    */
   int mNextPage = 1;
   /**
    * Set once a later page comes back empty, which stops any further scroll-triggered requests.
    */
   boolean mReachedEnd = false;
   /**
    * The adapter receives this same list instance, so adding, removing or updating items here
    * changes the adapter's data directly; it holds ReviewItem objects plus at most one footer
    * marker.
    */
   List<Object> mReviewItemList = new ArrayList<Object>();
   protected int mReviewToEdit = -1; // Position of the review being edited: -1 is none
   /**
    * Read in onCreate after parseArguments has run, to pick mTheme.
    */
   String mDisplayType = null;
   /**
    * Supplies the place colour, the rating bar drawable and the background of the marked helpful
    * button for every row.
    */
   GogoUIUtils.ThemeColors.ThemeColor mTheme = null;
   int mReviewPageType = REVIEW_PAGE_TYPE_TOPIC;
   private ViewStub mEmptyViewStub;

   /**
    * Gson target for one page of results: a JSON object whose "results" array holds the reviews.
    */
   public class ResultItemWrapper {
      List<ReviewItem> results;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Subclasses parse their arguments only when arguments exist, and this happens before the
      // theme lookup that depends on mDisplayType.
      if (getArguments() != null) {
         parseArguments();
      }
      // A retained instance keeps mReviewItemList and the paging fields across configuration
      // changes, and onViewCreated relies on that to skip refetching.
      setRetainInstance(true);

      if (savedInstanceState != null) {
         mNetworkResultsJson = savedInstanceState.getString(REVIEWS_STATE);
      }
      // Looked up after parseArguments so that a display type set by the subclass takes effect.
      mTheme = GogoUIUtils.ThemeColors.get(mDisplayType);
      // The concrete class alone decides the page type; any subclass other than
      // UserReviewsFragment is treated as a topic page.
      if (this instanceof UserReviewsFragment) {
         mReviewPageType = REVIEW_PAGE_TYPE_USER;
      } else {
         mReviewPageType = REVIEW_PAGE_TYPE_TOPIC;
      }
      setRetainInstance(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_reviews, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);

      mLoader = (ProgressBar) view.findViewById(R.id.loader);
      mEmptyViewStub = (ViewStub) view.findViewById(R.id.reviewEmptyView);
      mLayoutManager = new LinearLayoutManager(getActivity());
      mRecyclerView.setLayoutManager(mLayoutManager);
      // Row content changes never resize the RecyclerView itself, so it skips relayout on adapter
      // changes.
      mRecyclerView.setHasFixedSize(true);
      // The adapter wraps mReviewItemList itself, not a copy, so a retained list reappears at once
      // when the view is rebuilt.
      mReviewsAdapter = new ReviewsAdapter(mReviewItemList);
      mRecyclerView.setAdapter(mReviewsAdapter);
      // The scroll listener drives paging; see createOnScrollListener for the trigger rule.
      mRecyclerView.addOnScrollListener(createOnScrollListener());

      mReviewsAdapter.notifyDataSetChanged();

      // The loader is shown only on a fresh creation, not when state is being restored.
      if (savedInstanceState == null) {
         startLoader();
      }

      // An empty list means nothing was kept from an earlier view, so the first page is fetched;
      // otherwise the retained rows are made fully visible at once.
      if (mReviewItemList.size() == 0) {
         getFirstPageOfReviews();
      } else {
         mRecyclerView.setAlpha(1.0f);
      }
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // Both receivers are registered with the attaching context on every attach; onDetach
      // unregisters them and clears the fields.
      mReviewFragmentBroadcastReceiver = new ReviewsFragmentBroadCastReceiver();
      // The action string is built by concatenation; ReviewsFragmentBroadCastReceiver compares
      // against the same concatenated string.
      context.registerReceiver(mReviewFragmentBroadcastReceiver, new IntentFilter("com.zalreza.gogodroid." + "update_review"));
      mDeleteReviewReceiver = new DeleteReviewReceiver();
      context.registerReceiver(mDeleteReviewReceiver, new IntentFilter("com.zalreza.gogodroid." + "delete_review"));
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Nothing is saved until a JSON result has been stored, so a null value never reaches the
      // bundle.
      if (mNetworkResultsJson != null) {
         outState.putString(REVIEWS_STATE, mNetworkResultsJson);
      }
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Views and the adapter are dropped here while the retained fragment lives on; onViewCreated
      // creates new ones.
      mReviewsAdapter = null;
      mRecyclerView = null;
   }

   @Override
   public void onDestroy() {
      // After this the list is gone, so the receivers and the adapter must not run past onDestroy.
      mReviewItemList = null;
      super.onDestroy();
   }

   @Override
   public void onDetach() {
      // Each unregister runs in its own try block, so a failure on the first still lets the second
      // run; a failed receiver keeps its field set and only the exception text is logged.
      if (mReviewFragmentBroadcastReceiver != null) {
         try {
            getActivity().unregisterReceiver(mReviewFragmentBroadcastReceiver);
            mReviewFragmentBroadcastReceiver = null;
         } catch (Exception e) {
            Log.d(TAG, e.toString());
         }
      }
      if (mDeleteReviewReceiver != null) {
         try {
            getActivity().unregisterReceiver(mDeleteReviewReceiver);
            mDeleteReviewReceiver = null;
         } catch (Exception e) {
            Log.d(TAG, e.toString());
         }
      }
      super.onDetach();
   }

   /**
    * Default for the base class; the value is passed to setDescription on every review row.
    */
   protected boolean isMyReviews() {
      return false;
   }

   //==============================================================================================
   // SUBCLASSES, INTERNAL, HELPER, CALLBACKS
   //==============================================================================================

   private RecyclerView.OnScrollListener createOnScrollListener() {
      // The two counters are refreshed on each scroll event; they are fields only so they can live
      // inside the anonymous listener.
      return new RecyclerView.OnScrollListener() {

         private int totalItemCount;
         private int firstVisibleItem;

         @Override
         public void onScrolled(RecyclerView recyclerview, int dx, int dy) {
            // Example: with 20 rows loaded and row 11 as the first visible one, 20 - 11 = 9, which
            // is below 10, so the next page is requested.
            totalItemCount = mLayoutManager.getItemCount();
            firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
            // Load the next page when fewer than 10 items remain below the first visible one
            if (!mReachedEnd && !mLoading && mLoader.getVisibility() == View.GONE && totalItemCount - firstVisibleItem < 10) {
               // The page number and mLoading are set before the request, so later scroll events
               // during the request see mLoading and do nothing.
               mNextPage++;
               mLoading = true;

               // The footer goes in before the request; parseJsonAndAddItemsToAdapter removes it
               // as the last list element when the page arrives.
               mReviewsAdapter.addLoaderFooter();
               getReviewsForPage(mNextPage);
            }
         }
      };
   }

   /**
    * Updates this fragment's list of review data
    * This is triggered by messages from this or other fragments
    * (see the ReviewsFragmentBroadCastReceiver BroadCast Receiver).
    *
    * @param intent The intent that informed us of the update;
    *               contains the updated review as JSON.
    */
   protected void updateReviewData(Intent intent) {
      // Only one row is tracked, so a broadcast received while no row is marked is ignored.
      if (mReviewToEdit != -1) { // Update only the review marked as potentially
                                 // needing changes (set when the review was
                                 // opened for editing)
         String strReview = intent.getStringExtra("review");

         // The mark is cleared before the checks, so each update broadcast uses it up even when
         // the update is then skipped.
         int iReviewToEdit = mReviewToEdit;
         mReviewToEdit = -1;

         // The bounds check guards against the list having shrunk, for example through a delete
         // broadcast, since the position was recorded.
         if (mReviewItemList.size() > iReviewToEdit && iReviewToEdit >= 0) {
            // The footer marker, or a broadcast without a "review" extra, leaves the row
            // unchanged.
            if (mReviewItemList.get(iReviewToEdit) instanceof ReviewItem && strReview != null) {
               ReviewItem r = (ReviewItem) mReviewItemList.get(iReviewToEdit);

               Gson gson = GsonManager.getGson();
               ReviewItem newReviewItem = gson.fromJson(strReview, ReviewItem.class);

               // Comparing ids makes sure that a row that moved to another position is not
               // overwritten with a different review's data.
               if (r.getId().equals(newReviewItem.getId())) {
                  r.updateReview(newReviewItem);
                  // Only the changed row is rebound, not the whole list.
                  mReviewsAdapter.notifyItemChanged(iReviewToEdit);
               }
            }
         }
      }
   }

   protected void startLoader() {
      mLoader.setVisibility(View.VISIBLE);
   }

   /**
    * The loader is faded only if it is not already transparent, and it becomes GONE only when the
    * fade ends, which is the state the scroll listener waits for.
    */
   protected void stopLoader() {
      if (mLoader.getAlpha() != 0) {
         mLoader.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
               mLoader.setVisibility(View.GONE);
            }
         });
      }
   }

   public void showList() {
      stopLoader();
      // The list fades in while the loader fades out.
      mRecyclerView.animate().alpha(1f);
   }

   /**
    * The stub exists in the hierarchy only until its first inflate, so later calls find nothing
    * and do nothing; emptyViewLogic therefore runs at most once per view.
    */
   private void showEmptyView() {
      if (getView() != null) {
         // This checks if Empty View is uninitialized or not..
         mEmptyViewStub = (ViewStub) getView().findViewById(R.id.reviewEmptyViewStab);
         if (mEmptyViewStub != null) {
            mEmptyViewStub.inflate();
            View emptyView = getView().findViewById(R.id.reviewEmptyView);
            emptyView.setAlpha(0f);
            // The inflated view starts transparent and fades in before the subclass fills it in.
            emptyView.animate().alpha(1f);
            emptyViewLogic(emptyView);
         }
      }
   }

   protected void parseJsonAndAddItemsToAdapter(String networkResultsJson) {
      // Paging is reopened and the footer removed before parsing, so an empty page still leaves
      // the list in a state that can load again.
      mLoading = false;
      // On the first page the list is empty and removeLoaderFooter does nothing; on later pages it
      // takes away the footer added by the scroll listener.
      mReviewsAdapter.removeLoaderFooter();

      List<ReviewItem> results = parseReviews(networkResultsJson);
      if (results != null) {
         if (results.size() > 0) {
            // got results add them & stuff
            addItemsToAdapter(results);
            // A fully transparent list means these are the first results, so the loader is swapped
            // for the list.
            if (mRecyclerView.getAlpha() == 0f) {
               showList();
            }
         } else {
            // got no results
            emptyResultsLogic();
         }
      } else {
         // got no results
         emptyResultsLogic();
      }
   }

   /**
    * Returns the wrapper's results list, which is null when the JSON has no "results" field; the
    * caller treats that the same as an empty page.
    */
   protected List<ReviewItem> parseReviews(String networkResultsJson) {
      Gson gson = GsonManager.getGson();
      ResultItemWrapper wrapper = gson.fromJson(networkResultsJson, ResultItemWrapper.class);
      return wrapper.results;
   }

   protected void emptyResultsLogic() {
      // Transparency tells an empty first page, which shows the empty view, apart from an empty
      // later page, which only ends paging.
      if (mRecyclerView.getAlpha() == 0f) {
         showEmptyView();
      } else {
         // Only used when we're trying to get other pages after the first one
         mReachedEnd = true;
      }
   }

   /**
    * Given a list of results, add them to the adapter that handles the RecyclerView;
    * currently, this includes reviews only.
    *
    * @param results The reviews to append to the list.
    */
   private void addItemsToAdapter(List<ReviewItem> results) {
      // Appends through the adapter, which writes into the shared mReviewItemList and refreshes
      // every row.
      mReviewsAdapter.addItems(results);
   }

   /**
    * Open the write review screen to edit a given review
    *
    * @param review              The review item whose place, saved as JSON,
    *                            is passed to the write review screen
    * @param currentItemPosition position of review in mReviewItemList
    */
   protected void startReviewActivity(ReviewItem review, int currentItemPosition) {
      MixPanelHelper.sendCreateMobileEvent("review", "profile reviews");

      // Only the review's place is serialised and passed to the write screen, not the review
      // itself.
      String currentLocationInfo = GsonManager.getGson().toJson(review.getPlace());
      // The position is stored before leaving, so the update broadcast sent after editing can find
      // this row; see updateReviewData.
      mReviewToEdit = currentItemPosition;

      Intent intent = WriteReviewFragment.newEditReviewIntent(getActivity(), currentLocationInfo);
      startActivity(intent);
   }

   /**
    * Stores the review on the holder so its click listeners act on the current row's data after
    * recycling.
    */
   void bindReviewItem(final UserReviewViewHolder holder, ReviewItem review) {
      if (review != null) {
         holder.currentReviewItem = review;
         // set place name and address
         AddressItem placeAddress = review.getPlace().getAddress();
         // A missing address object or address string becomes "", which setPlaceNameAndAddress
         // treats as "no address line".
         setPlaceNameAndAddress(holder, review.getPlace().getName(), placeAddress == null || placeAddress.getAddress() == null ? "" : placeAddress.getAddress());
         String travelUnit = review.getUserData().getTravelUnit();

         holder.reviewUserView.updateLocalText(review.isLocal(), travelUnit);

         final UserItem user = review.getUser();

         // The author photo is loaded only when a large picture URL exists.
         if (review.getUser().getPictureLarge() != null) {
            Glide.with(getContext()).load(user.getPictureLarge()).crossFade().into(holder.reviewUserView.userPhoto);
         }

         // On a user's own review page every row has the same author, so the photo gets no profile
         // click listener.
         if (mReviewPageType != REVIEW_PAGE_TYPE_USER) {
            holder.reviewUserView.userPhoto.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  Intent intent = ProfileFragment.newProfileIntent(getActivity(), user.getId());
                  startActivity(intent);
               }
            });
         }

         holder.reviewUserView.updateUserName(review.getUser().getDisplayName());

         applyReviewTextLogic(holder, review);

         holder.ratingDescriptionView.setRating(review.getRating());

         // A review with no update time is shown as "now" instead of a relative time.
         if (review.getUpdatedAt() == null) {
            holder.reviewRowTimestamp.setText(R.string.now);
         } else {
            holder.reviewRowTimestamp.setText(GogoDateUtils.returnFuzzyTimeStamp(getActivity(), review.getUpdatedAt()));
         }

         applyLikeLogic(holder, review);

         // A new menu listener bound to this row's review is set on every bind.
         holder.reviewRowOverflowMenu.setOnClickListener(createMenuOnClickListener(review));
         holder.reviewUserView.updatePro(review.getUser().isPro());

         List<TribeItem> tribes = review.getTribes();
         List<TribeItem> userTribes = review.getUserTribes();
         String strFirstName = StringUtils.getFirstName(review.getUser().getDisplayName());

         // Review tribes take priority: the label says the author recommends for them; if there
         // are none, the author's own tribes are shown with a member label; with neither, the
         // whole tribes area is hidden.
         if (tribes.size() > 0) {
            holder.tribesWrapper.setVisibility(View.VISIBLE);
            displayTribes(holder, tribes, false, strFirstName);
         } else if (userTribes.size() > 0) {
            holder.tribesWrapper.setVisibility(View.VISIBLE);
            displayTribes(holder, userTribes, true, strFirstName);
         } else {
            holder.tribesWrapper.setVisibility(View.GONE);
         }

      }
   }

   /**
    * At most four tribes are listed, separated by ", ", and a tribe is bold when its short name is
    * in ProfileManager's list of the current user's tribes. Example: tribes A, B, C, D, E with the
    * user in B gives "A, B, C, D" with only B bold; E is dropped.
    */
   public void displayTribes(UserReviewViewHolder holder, List<TribeItem> tribes, boolean bIsUserTribe, String strFirstname) {
      Resources res = getResources();

      List<String> listUserTribes = ProfileManager.getUserTribes();

      String strRecOrMember;
      if (bIsUserTribe) {
         // The label names the review's author by first name, with wording that depends on which
         // tribe list is being shown.
         strRecOrMember = res.getString(R.string.name_is_a_member_of, strFirstname);
      } else {
         strRecOrMember = res.getString(R.string.name_recommends_for, strFirstname);
      }
      holder.recommendedForLabel.setText(strRecOrMember);

      int iNumTribes = tribes.size();
      // create a spannableString with a list of Tribes
      SpannableStringBuilder builder = new SpannableStringBuilder();
      SpannableString strSpannedString;
      boolean bFirstTribe = true;
      // The four-item cap and the iNumTribes bound together guard the loop for lists both shorter
      // and longer than four.
      for (int iIndex = 0; iIndex < iNumTribes && iIndex < 4; iIndex++) {
         TribeItem tribeItem = tribes.get(iIndex);
         String strTribe = tribeItem.getShortName();

         if (!bFirstTribe) {
            builder.append(", ");
         }

         // Make this tribe bold if it is one the user is a member of
         strSpannedString = new SpannableString(strTribe);
         if (listUserTribes.contains(strTribe)) {
            strSpannedString.setSpan(new StyleSpan(Typeface.BOLD), 0, strSpannedString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
         builder.append(strSpannedString);
         bFirstTribe = false;
      }

      holder.tribesList.setText(builder);
   }

   //===========================
   // UI
   //=================
   private void displayTribes(UserReviewViewHolder holder, ReviewItem review) {
      // Display the tribe list if not 0
      // handles usecase of user, place reviews
      if (0 < review.getTribes().size()) {
         // Unlike the public overload, boldness here comes from each tribe's own isMember flag,
         // and it is the list and label that are shown or hidden rather than the wrapper.
         holder.tribesList.setVisibility(View.VISIBLE);
         holder.recommendedForLabel.setVisibility(View.VISIBLE);

         // create a spannableString with a list of Tribes
         SpannableStringBuilder builder = new SpannableStringBuilder();
         SpannableString strSpannedString;
         boolean bFirstTribe = true;
         for (int iIndex = 0; iIndex < review.getTribes().size() && iIndex < 4; iIndex++) {
            TribeItem tribeItem = review.getTribes().get(iIndex);
            String strTribe = tribeItem.getShortName();
            boolean bIsMember = tribeItem.isMember();

            if (!bFirstTribe) {
               builder.append(", ");
            }
            strSpannedString = new SpannableString(strTribe);

            // Make this tribe bold if it is one the user is a member of
            if (bIsMember) {
               strSpannedString.setSpan(new StyleSpan(Typeface.BOLD), 0, strSpannedString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.append(strSpannedString);
            bFirstTribe = false;
         }

         holder.tribesList.setText(builder);
      } else {
         holder.tribesList.setVisibility(View.GONE);
         holder.recommendedForLabel.setVisibility(View.GONE);
      }
   }

   /**
    * bindReviewItem never passes a null address, so in practice only a null place name hides the
    * place area.
    */
   private void setPlaceNameAndAddress(UserReviewViewHolder holder, String placeName, String placeAddress) {
      if (placeName != null && placeAddress != null) {
         holder.tagImageView.setVisibility(View.VISIBLE);
         holder.placeBackGround.setVisibility(View.VISIBLE);
         holder.reviewPlaceName.setText(placeName);
         holder.reviewPlaceAddress.setText(placeAddress);
         // The address line is hidden when empty, and the tag padding below keeps the tag aligned
         // for both layouts.
         holder.reviewPlaceAddress.setVisibility(placeAddress.length() > 0 ? View.VISIBLE : View.GONE);
         if (placeAddress.length() > 0) {
            // With an address, the tag's top padding is zeroed while its left, right and bottom
            // padding are kept.
            holder.tagImageView.setPadding(holder.tagImageView.getPaddingLeft(), 0,
                  holder.tagImageView.getPaddingRight(), holder.tagImageView.getPaddingBottom());
         } else {
            // No address line: add top padding to the location tag
            holder.tagImageView.setPadding(holder.tagImageView.getPaddingLeft(),
                  GogoUIUtils.convertDpToPixel(LOCATION_TAG_PADDING_WHEN_AT_NO_ADDRESS_MODE, getActivity()),
                  holder.tagImageView.getPaddingRight(), holder.tagImageView.getPaddingBottom());
         }
      } else {
         // With no place name the place background and tag are both hidden, and the name and
         // address texts keep their previous values.
         holder.placeBackGround.setVisibility(View.GONE);
         holder.tagImageView.setVisibility(View.GONE);
      }
   }

   /**
    * Base holder for any row of the reviews list.
    */
   public abstract class ViewHolder extends RecyclerView.ViewHolder {

      /**
       * Concrete holders decide how to show the object they are given, which is a ReviewItem or
       * the footer marker.
       */
      public ViewHolder(View itemView) {
         super(itemView);
      }

      /**
       * Called from onBindViewHolder with the raw list element, so each subclass casts to the type
       * its view type implies.
       */
      abstract void bindItem(Object reviewItem);
   }

   /**
    * A review. Any kind of review. For example, one row's union of children views that contain review information.
    */
   public class UserReviewViewHolder extends ViewHolder implements View.OnClickListener {

      /**
       * Written by bindReviewItem and read by the click handlers, which therefore always act on
       * the review most recently bound to this row.
       */
      public ReviewItem currentReviewItem;
      final ReviewUserView reviewUserView;
      final RatingDescriptionView ratingDescriptionView;
      final TextView reviewRowTimestamp;
      final ImageView reviewRowOverflowMenu;
      final TextView reviewPlaceName;
      final View tagImageView;
      final View tribesWrapper;
      final TextView tribesList;
      final TextView recommendedForLabel;
      final TextView reviewPlaceAddress;
      final View placeBackGround;
      final View helpfulWrapper;
      final TextView helpfulButton;
      final TextView helpfulCount;
      final View helpfulSeparator;
      final View reviewSeparator;

      /**
       * The row position is looked up with indexOf at click time, because earlier inserts or
       * removals may have moved the row since it was bound.
       */
      private View.OnClickListener emptyClickListener = new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            startReviewActivity(currentReviewItem, mReviewItemList.indexOf(currentReviewItem));
         }
      };

      public UserReviewViewHolder(final View itemView) {
         super(itemView);

         // The two helper views find their own children inside the row's item view.
         reviewUserView = new ReviewUserView(itemView);
         ratingDescriptionView = new RatingDescriptionView(itemView);
         reviewRowTimestamp = (TextView) itemView.findViewById(R.id.review_row_timestamp);
         reviewRowOverflowMenu = (ImageView) itemView.findViewById(R.id.review_row_overflow_menu);
         reviewPlaceName = (TextView) itemView.findViewById(R.id.place_name);
         tagImageView = itemView.findViewById(R.id.place_tag_image_view);
         tribesWrapper = itemView.findViewById(R.id.review_row_tribes_wrapper);
         tribesList = (TextView) itemView.findViewById(R.id.review_row_tribelist);
         recommendedForLabel = (TextView) itemView.findViewById(R.id.review_row_recommend_or_member);
         reviewPlaceAddress = (TextView) itemView.findViewById(R.id.place_address);
         placeBackGround = itemView.findViewById(R.id.place_background);
         helpfulWrapper = itemView.findViewById(R.id.review_row_helpful_wrapper);
         helpfulButton = (TextView) itemView.findViewById(R.id.review_row_helpful_button);
         helpfulCount = (TextView) itemView.findViewById(R.id.review_row_helpful_count);
         helpfulSeparator = itemView.findViewById(R.id.review_row_helpful_separator);
         reviewSeparator = itemView.findViewById(R.id.review_row_separator);

         // Every part of the place area uses this holder's onClick, which opens the place's topic
         // screen.
         reviewPlaceName.setOnClickListener(this);
         reviewPlaceAddress.setOnClickListener(this);
         tagImageView.setOnClickListener(this);
         placeBackGround.setOnClickListener(this);

         ratingDescriptionView.setEmptyClickListener(emptyClickListener);

         // The theme must already be set; onCreate assigns mTheme before any view or holder
         // exists.
         int iRecommendedBlue = ContextCompat.getColor(getContext(), mTheme.placeColor);

         ratingDescriptionView.setRatingBarDrawable(mTheme.getTopicV5RatingBar());
         tribesList.setTextColor(iRecommendedBlue);
         // User pages hide the separator that topic pages show between rows.
         if (mReviewPageType == REVIEW_PAGE_TYPE_USER) {
            reviewSeparator.setVisibility(View.GONE);
         }

      }

      /**
       * The cast relies on getItemViewType sending only ReviewItem rows to this holder.
       */
      @Override
      void bindItem(Object reviewItem) {
         bindReviewItem(this, (ReviewItem) reviewItem);
      }

      /**
       * All four place views open the topic for the bound review's place, using its id and type.
       */
      @Override
      public void onClick(View v) {
         switch (v.getId()) {
            case R.id.place_address:
            case R.id.place_background:
            case R.id.place_name:
            case R.id.place_tag_image_view: {

               PlaceItem currentPlaceItem = currentReviewItem.getPlace();
               Intent intentTopic = TopicActivity.newIntent(getActivity(), currentPlaceItem.getId(), currentPlaceItem.getType());
               startActivity(intentTopic);
               break;
            }
         }
      }
   }

   /**
    * Adds and removes loader footer when loading next page.
    */
   public class FooterViewHolder extends ViewHolder {

      /**
       * Faded in by bindItem and faded out by removeLoaderFooter through the adapter's stored
       * holder.
       */
      public final ProgressBar loader;

      public FooterViewHolder(View view) {
         super(view);
         loader = (ProgressBar) view.findViewById(R.id.loader);
      }

      /**
       * Item model doesn't matter. Just animate the loader in.
       */
      @Override
      void bindItem(Object reviewItem) {
         // Only the alpha is animated, so a recycled footer whose loader was faded out becomes
         // visible again.
         loader.animate().alpha(1f);
      }
   }

   /**
    * Show reviews and footer
    */
   public class ReviewsAdapter extends RecyclerView.Adapter<ViewHolder> {

      /**
       * View types: any element that is a FooterItem gets FOOTER, and everything else is drawn as
       * a review.
       */
      private static final int REVIEW = 0;
      private static final int FOOTER = 1;
      /**
       * The most recently created footer holder is kept so removeLoaderFooter can fade out its
       * loader.
       */
      private FooterViewHolder mFooterViewHolder;
      /**
       * One marker instance is reused for every footer insertion.
       */
      private FooterItem mFooterItem = new FooterItem();

      /**
       * The empty list here is replaced in the constructor by the caller's list, which the adapter
       * then shares with the fragment.
       */
      private List<Object> mReviewItems = new ArrayList<Object>();

      public ReviewsAdapter(List<Object> reviewItems) {
         mReviewItems = reviewItems;
      }

      /**
       * Appends to the shared list and refreshes the whole list rather than just the inserted
       * range.
       */
      public void addItems(List<ReviewItem> items) {
         mReviewItems.addAll(items);
         notifyDataSetChanged();
      }

      /**
       * Each footer created here replaces the stored mFooterViewHolder; the return value would be
       * null for any view type other than the two constants.
       */
      @Override
      public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         ViewHolder viewHolder = null;

         View v;
         // create a new view
         switch (viewType) {
            case REVIEW:
               v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_review_cell, parent, false);
               viewHolder = new UserReviewViewHolder(v);
               break;
            case FOOTER:
               mFooterViewHolder = new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loader_footer, parent, false));
               viewHolder = mFooterViewHolder;
               break;
         }
         return viewHolder;

      }

      @Override
      public void onBindViewHolder(ViewHolder holder, int position) {
         // The holder's own bindItem decides how the element is shown, so this method needs no
         // type switch.
         holder.bindItem(getReviewItem(position));

      }

      private Object getReviewItem(int position) {
         return mReviewItems.get(position);
      }

      @Override
      public int getItemCount() {
         return mReviewItems.size();
      }

      @Override
      public int getItemViewType(int position) {
         int viewType;

         // The instanceof ReviewItem test is followed by the FooterItem test; only a FooterItem
         // element becomes FOOTER.
         if (!(getReviewItem(position) instanceof ReviewItem) && (getReviewItem(position) instanceof FooterItem)) {
            viewType = FOOTER;
         } else {
            viewType = REVIEW;
         }

         return viewType;
      }

      @Override
      public long getItemId(int position) {
         // The id is just the position, so an id changes whenever rows move.
         return position;
      }

      class FooterItem {
      }

      /**
       * Removes whatever element is last, which relies on addLoaderFooter having put the footer at
       * the end; on an empty list nothing happens.
       */
      public void removeLoaderFooter() {
         if (0 != mReviewItems.size()) {
            if (mFooterViewHolder != null) {
               mFooterViewHolder.loader.animate().alpha(0f);
            }

            mReviewItems.remove(mReviewItems.size() - 1);
            notifyDataSetChanged();
         }
      }

      public void addLoaderFooter() {
         // The footer is always appended at the end, which is the position removeLoaderFooter
         // removes from.
         mReviewItems.add(mReviewItems.size(), mFooterItem);
         notifyDataSetChanged();
      }
   }

   //==============================================================================================
   // EVENTS, ONCLICK, ADAPTERS, LISTENERS
   //==============================================================================================

   private View.OnClickListener createMenuOnClickListener(final ReviewItem review) {
      // The menu is rebuilt on each tap from the review's current state. Example: the user's own
      // review with 3 helpful votes shows "who liked this" and "edit"; another person's review
      // with 0 votes shows only "report".
      return new View.OnClickListener() {
         @Override
         public void onClick(final View view) {
            final StringResourceArrayList items = new StringResourceArrayList(getResources());
            if (review.getHelpfulVotes() > 0) {
               items.add(R.string.who_liked_this);
            }

            String strUserId = review.getUser().getId();

            // Comparing with the logged-in user's id decides between editing the review and
            // reporting it; the two options are never offered together.
            if (strUserId.equals(ProfileManager.getUserItem().getId())) {
               items.add(R.string.edit_review);
            } else {
               items.add(R.string.report_this_post);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.feed_more_menu_item, items);

            // The popup is sized to its widest item so that labels are not cut off.
            int contentWidth = GogoUIUtils.measureListContentWidth(adapter, getContext());

            final ListPopupWindow popup = new ListPopupWindow(getContext());
            popup.setAdapter(adapter);
            popup.setAnchorView(view);
            popup.setWidth(contentWidth);
            popup.setModal(true);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  // Actions are matched by string resource id rather than position, because the
                  // list length and order vary from review to review.
                  switch (items.getResourceId(position)) {
                     case R.string.edit_review:
                        // The position is found at selection time so that mReviewToEdit points at
                        // the row's current index.
                        startReviewActivity(review, mReviewItemList.indexOf(review));
                        break;
                     case R.string.report_this_post:
                        reportingPostAction(review.getId(), review.getUser().getDisplayName());
                        break;
                     case R.string.who_liked_this:
                        openWhoLikedThis(review);
                        break;
                  }
                  // The popup closes after any choice, including an id that matches no case.
                  popup.dismiss();
               }
            });
            popup.show();
         }
      };
   }

   /**
    * Opens the list of users who voted, keyed by the review id and the type "Review".
    */
   void openWhoLikedThis(ReviewItem reviewItem) {
      // open whoLiked fragment ReviewItem.id, "Review"
      FriendsListActivity.startActivityWithItem(reviewItem.getId(), "Review", getActivity());
   }

   /**
    * Logged-out users get the log-in prompt instead of a dialog; logged-in users must confirm
    * before the flag request is sent.
    */
   void reportingPostAction(String id, String strDisplayName) {
      final String reviewId = id;
      // ask to confirm
      final Activity activity = getActivity();

      if (ProfileManager.isLoggedIn()) {
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle(activity.getString(R.string.flag_review)).setMessage(activity.getString(R.string.flag_review_description, StringUtils.getPossessiveName(activity.getResources(), strDisplayName))).setPositiveButton(R.string.yes,
               new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                     // Uses the activity captured when the dialog was built, so the callback does
                     // not depend on the fragment still being attached.
                     ZalrezaAPI.getInstance().flagReview(activity, reviewId, new AjaxCallback<JSONObject>() {
                        public void callback(String url, JSONObject json, AjaxStatus status) {
                           // The confirmation toast appears only on HTTP 200; other statuses pass
                           // through silently.
                           if (status.getCode() == 200) {
                              Toast toastSearch = Toast.makeText(activity, activity.getString(R.string.review_flagged), Toast.LENGTH_LONG);
                              toastSearch.show();
                           }
                           // The base callback runs after the toast check for every status.
                           super.callback(url, json, status);
                        }
                     });
                  }
               }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               // User canceled
               dialog.cancel();
            }
         }).show();
      } else {
         AccountHelper.logInUpsell(activity);
      }
   }

   private void applyReviewTextLogic(final UserReviewViewHolder holder, final ReviewItem review) {
      // Whether this is the user's own review page is passed along with the text and the author's
      // first name.
      holder.ratingDescriptionView.setDescription(review.getDescription(), review.getUser().getFirstName(), isMyReviews());
      // The folded state is kept on the ReviewItem, so a recycled row gets the correct line limit
      // when it is bound again.
      if (review.isFolded()) {
         // Folded text is limited to the integer resource's line count; unfolded text is limited
         // to Integer.MAX_VALUE lines.
         holder.ratingDescriptionView.setDescriptionMaxLines(getActivity().getResources().getInteger(R.integer.topic_reviews_description_number_of_lines));
      } else {
         holder.ratingDescriptionView.setDescriptionMaxLines(Integer.MAX_VALUE);
      }
      holder.ratingDescriptionView.setDescriptionClickListener(createReviewDescriptionOnClickListener(review, holder.ratingDescriptionView));
   }

   /**
    * Each tap flips the review's fold flag and sets the matching line limit directly, without
    * rebinding the row.
    */
   private View.OnClickListener createReviewDescriptionOnClickListener(final ReviewItem review, final RatingDescriptionView ratingDescriptionView) {
      return new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (review.isFolded()) {
               review.setIsFolded(false);
               ratingDescriptionView.setDescriptionMaxLines(Integer.MAX_VALUE);
            } else {
               review.setIsFolded(true);
               ratingDescriptionView.setDescriptionMaxLines(getActivity().getResources().getInteger(R.integer.topic_reviews_description_number_of_lines));
            }
         }
      };
   }

   /**
    * Called on bind and again after every helpful toggle, so it must fully reset colours, icon,
    * listener and count visibility from the review's state.
    */
   void applyLikeLogic(final UserReviewViewHolder holder, final ReviewItem reviewItem) {
      final Activity activity = getActivity();

      int iHelpfulTextColorId;
      int iHelpfulWrapperId;
      int iHelpfulButtonDrawableId;
      // A marked review uses white text on the theme's rounded background; an unmarked one uses
      // grey text on a pale grey background.
      if (reviewItem.isMarkedByUser()) {
         iHelpfulTextColorId = ContextCompat.getColor(activity, R.color.default_white);
         iHelpfulWrapperId = mTheme.topicRoundedBackground;
         iHelpfulButtonDrawableId = R.drawable.topic_helpful_white_icon;
      } else {
         iHelpfulTextColorId = ContextCompat.getColor(activity, R.color.light_bluish_grey);
         iHelpfulWrapperId = R.drawable.pale_grey_rounded_6dp;
         iHelpfulButtonDrawableId = R.drawable.topic_helpful_icon;
      }
      holder.helpfulWrapper.setBackgroundResource(iHelpfulWrapperId);
      holder.helpfulButton.setTextColor(iHelpfulTextColorId);
      holder.helpfulButton.setCompoundDrawablesWithIntrinsicBounds(iHelpfulButtonDrawableId, 0, 0, 0);

      // A new listener bound to this holder and review is attached on every call, replacing the
      // earlier one.
      holder.helpfulButton.setOnClickListener(new HelpfulClickListener(holder, reviewItem));

      int iHelpfulCount = reviewItem.getHelpfulVotes();
      // A count of zero or less hides both the count and its separator; a positive count is shown
      // in the same colour as the button and opens the list of voters.
      if (iHelpfulCount > 0) {
         holder.helpfulCount.setVisibility(View.VISIBLE);
         holder.helpfulSeparator.setVisibility(View.VISIBLE);
         holder.helpfulCount.setTextColor(iHelpfulTextColorId);
         holder.helpfulCount.setText(String.valueOf(iHelpfulCount));
         holder.helpfulCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openWhoLikedThis(reviewItem);
            }
         });
      } else {
         holder.helpfulCount.setVisibility(View.GONE);
         holder.helpfulSeparator.setVisibility(View.GONE);
      }

   }

   /**
    * iState 1 marks the review as helpful and 0 unmarks it; the analytics event is sent after the
    * base callback, whatever the response status.
    */
   void updateServerWithHelpfulVotes(int iState, String reviewId, Activity activity) {
      ZalrezaAPI.getInstance().markAsHelpful(new AQuery(activity), reviewId, RECOMMENDATION, iState, new AjaxCallback<JSONObject>() {
         @Override
         public void callback(String url, JSONObject json, AjaxStatus status) {
            super.callback(url, json, status);
            MixPanelHelper.sendReviewHelpfulVote();
         }
      });
   }

   /**
    * Holds the row and review it was made for; applyLikeLogic replaces it on each bind.
    */
   private class HelpfulClickListener implements View.OnClickListener {

      private ReviewItem mReview;
      private UserReviewViewHolder mHolder;

      public HelpfulClickListener(UserReviewViewHolder holder, ReviewItem review) {
         mHolder = holder;
         mReview = review;
      }

      @Override
      public void onClick(View view) {
         int iState;
         // The count and flag change locally before the server call returns. Example: 4 votes and
         // not marked becomes 5 votes and marked, and iState 1 is sent.
         if (mReview.isMarkedByUser()) {
            iState = 0;
            mReview.setHelpfulVotes(mReview.getHelpfulVotes() - 1);
            mReview.setMarkedByUser(false);
         } else {
            iState = 1;
            mReview.setHelpfulVotes(mReview.getHelpfulVotes() + 1);
            mReview.setMarkedByUser(true);
         }
         updateServerWithHelpfulVotes(iState, mReview.getId(), getActivity());
         // The row is redrawn at once from the changed local state, without waiting for the
         // server.
         applyLikeLogic(mHolder, mReview);
      }
   }

   private class ReviewsFragmentBroadCastReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         // The action is checked again even though the receiver's filter already limits it to this
         // action.
         if (intent.getAction().equals("com.zalreza.gogodroid." + "update_review")) {
            // Update the review's information from the received intent
            updateReviewData(intent);
         }
      }
   }

   private class DeleteReviewReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         // See if the review to be deleted is in the current list
         // If so, delete it and refresh the list
         String strDeletedPlaceId = intent.getStringExtra("placeid");
         // The size is read once, before the loop, and nothing is removed during the loop.
         int iNumReviews = mReviewItemList.size();
         boolean bFoundReview = false;
         int iFoundPosition = 0;

         for (int iIndex = 0; iIndex < iNumReviews; iIndex++) {
            // Skip the loader footer
            if (!(mReviewItemList.get(iIndex) instanceof ReviewItem)) {
               continue;
            }
            ReviewItem reviewItem = (ReviewItem) mReviewItemList.get(iIndex);
            UserItem userItem = reviewItem.getUser();
            String strUserId = userItem.getId();
            PlaceItem placeItem = reviewItem.getPlace();
            String strPlaceId = placeItem.getId();
            // A row matches only when its place id equals the deleted place id and its author is
            // the current user; if several rows match, the last one found is removed.
            if (strDeletedPlaceId.equals(strPlaceId)) {
               if (ProfileManager.isCurrentUser(strUserId)) {
                  bFoundReview = true;
                  iFoundPosition = iIndex;
               }
            }
         }
         if (bFoundReview) {
            mReviewItemList.remove(iFoundPosition);
            // The list is changed even with no view; the adapter is refreshed only when it still
            // exists, since onDestroyView sets it to null.
            if (mReviewsAdapter != null) {
               mReviewsAdapter.notifyDataSetChanged();
            }
         }
      }
   }

   //==============================================================================================
   // ABSTRACT METHODS
   //==============================================================================================

   protected abstract void parseArguments();

   /**
    * The View that the List will replace. The logic here is specific to the
    * reviews type.
    *
    * @param view In the Place Review case, this View contains the information that the user
    *             can select to begin writing a review
    */
   protected abstract void emptyViewLogic(View view);

   /**
    * Get the reviews at a given page number from the network.
    *
    * @param nextPage The page of reviews to retrieve, 1 being the first page
    */
   protected abstract void getReviewsForPage(int nextPage);

   /**
    * Called from onViewCreated only when mReviewItemList is empty; later pages go through
    * getReviewsForPage, starting from page 2.
    */
   protected abstract void getFirstPageOfReviews();
}
