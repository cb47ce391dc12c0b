/*
 * Runs a rate-it upsell flow for the first upsell card from ForYouModule, hosted in a translucent
 * activity. A front card asks for a star rating, then switches in place to a describe state with a
 * text editor; the save button flips to a back card where the user tags up to four tribes. Done,
 * or closing the back card, calls publishReview. If the user is signed out, publishReview starts a
 * sign-in whose result comes back through onActivityResult and calls publishReview again;
 * otherwise it posts a moment, and publishCallback broadcasts the update and finishes the
 * activity. The card side, the front state, the editing flag, the rating and the description are
 * saved across recreation, while the tagged tribes live in static fields.
 */
package com.zalreza.gogodroid.foryou;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ForYouRateItManager;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.TribesManager;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.animation.ExpandAnim;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.GogoManager;
import com.zalreza.utilities.app.TranslucentFragmentActivity;
import com.zalreza.utilities.ui.EditTextBackEvent;
import com.zalreza.utilities.ui.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForYouRateItUpsellModal extends GogoFragment {
  /**
   * Set in onCreate and cleared in onDestroy, so it is true while an instance of this fragment
   * exists; it is public so other code can check it.
   */
  public static boolean sUpsellShowing = false;

  private final static String RATEIT_UPSELL_MODAL = "rate it upsell modal";
  /**
   * Static, so the seen event is sent from the first onCreateView after the class loads and never
   * again in the same process, even for later instances.
   */
  private static boolean sSendMixpanelSeen = true;

  /**
   * Sub-states of the front card: the star-rating layout or the description layout.
   */
  private final static int FRONTPAGE_STATE_RATE = 1;
  private final static int FRONTPAGE_STATE_DESCRIBE = 2;

  /**
   * Which card face is showing; onCreateView uses it to restore visibility, and the back handler
   * uses it to decide what back does.
   */
  private final static int SIDE_FRONT = 1;
  private final static int SIDE_BACK = 2;

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate.
   */
  private static final String SAVED_RATING = "review_rating";
  private static final String SAVED_DESCRIPTION = "review_description";
  private static final String SAVED_SIDE = "card_side";
  private static final String SAVED_FRONTPAGE_STATE = "frontpage_state";
  private static final String SAVED_EDITING_STATE = "editing_state";

  ViewGroup mContainer;

  ForYouRateItCard mRateItCard;

  View mRootView;
  ImageView ivPlaceImage;
  View vHowWas;
  View vHowWasChinese;
  TextView tvPlaceName;
  TextView tvPlaceAddress;
  TextView tvFrontHeaderName;
  RatingBar rbRating;
  RatingBar rbFrontHeaderRating;
  RatingBar rbBackHeaderRating;
  EditTextBackEvent etDescription;
  TextView tvDescriptionHint;
  Button btnHaventBeen;
  Button btnSaveReview;
  Button btnDone;
  View vCancel;
  FlowLayout flowTribes;
  /**
   * Takes focus each time etDescription gives it up, so focus moves off the editor and the focus
   * listener grows the card back.
   */
  EditText etDummy;

  View vFrontCard;
  View vFrontCardClose;
  View vRateWrapper;
  View vDescribeWrapper;

  View vBackCard;
  View vBackCardClose;
  TextView tvbackHeaderName;

  String mDescription;

  float mCurrentRating = 0f;

  LayoutInflater mInflater = null;

  /**
   * Set while a flip runs and cleared by the out card's fade-out listener, so flipCard ignores
   * calls that arrive mid-flip.
   */
  boolean bDisableClick = false;

  int iFrontPageState = FRONTPAGE_STATE_RATE;

  int iCurrentSide = SIDE_FRONT;

  /**
   * True only while the editor has focus in the describe state; onResume reads it to decide
   * whether to hide the keyboard.
   */
  boolean bEditingState = false;

  /**
   * Becomes 1 once a signed-in rating is sent to the server; showSuccessToast adds it to the
   * points from the server's scoring object.
   */
  int mRatingPoints = 0;

  /**
   * mReviewSubmitted stops publishReview from posting twice and is cleared again only when a post
   * fails and the user did not cancel; mUserCanceled is set by the back card's close button so
   * that a failed post just finishes.
   */
  boolean mReviewSubmitted = false;
  boolean mUserCanceled = false;

  TribesManager mTribesManager = TribesManager.getInstance();

  /**
   * Builds an intent that hosts this fragment in a TranslucentFragmentActivity; the caller starts
   * it to show the modal.
   */
  public static Intent newIntent(Context context) {
    Intent intent = new TranslucentFragmentActivity.IntentBuilder(context, ForYouRateItUpsellModal.class).create();
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DisplayHelper.forcePortraitForPhone(getActivity());

    sUpsellShowing = true;

    // Later code dereferences the card without a null check, so a first upsell card must exist
    // before this modal is launched.
    mRateItCard = ForYouModule.getFirstUpsellCard();

    // On a fresh start the rating is seeded from the card and the static tribe selection is
    // replaced with an empty one, dropping any earlier instance's tags. On restore the selection
    // is kept unless the process was recreated and the static list is null.
    if (savedInstanceState == null) {
      mCurrentRating = mRateItCard.getRating();

      mTribes = new ArrayList<>();
      mTribeMap = buildTribeHashMap(mTribes);
    } else {
      mCurrentRating = savedInstanceState.getFloat(SAVED_RATING);
      mDescription = savedInstanceState.getString(SAVED_DESCRIPTION);
      iCurrentSide = savedInstanceState.getInt(SAVED_SIDE);
      iFrontPageState = savedInstanceState.getInt(SAVED_FRONTPAGE_STATE);
      bEditingState = savedInstanceState.getBoolean(SAVED_EDITING_STATE);

      if (mTribes == null) {
        mTribes = new ArrayList<>();
        mTribeMap = buildTribeHashMap(mTribes);
      }
    }

    // Starts loading tribe data early; displayTribes later asks for the same data through getData.
    mTribesManager.preloadData();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  
    sUpsellShowing = false;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // need to flag the window to be adjustable for keyboard to be shown
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    // Kept so that the asynchronous tribe callback in displayTribes can inflate buttons after this
    // method has returned.
    mInflater = inflater;
    mContainer = container;

    mRootView = inflater.inflate(R.layout.foryou_rateit_upsell_modal, container, false);

    vFrontCard = mRootView.findViewById(R.id.rateit_front_card);
    vFrontCardClose = mRootView.findViewById(R.id.rateit_front_close);
    vRateWrapper = mRootView.findViewById(R.id.rateit_rate_wrapper);
    vDescribeWrapper = mRootView.findViewById(R.id.rateit_describe_wrapper);
    ivPlaceImage = (ImageView) mRootView.findViewById(R.id.rateit_place_image);
    vHowWas = mRootView.findViewById(R.id.rateit_how_was);
    vHowWasChinese = mRootView.findViewById(R.id.rateit_how_was_chinese);
    tvPlaceName = (TextView) mRootView.findViewById(R.id.rateit_place_name);
    tvPlaceAddress = (TextView) mRootView.findViewById(R.id.rateit_place_address);
    rbRating = (RatingBar) mRootView.findViewById(R.id.rateit_rating);
    etDummy = (EditText) mRootView.findViewById(R.id.rateit_dummy_text);
    etDescription = (EditTextBackEvent) mRootView.findViewById(R.id.rateit_description);
    tvDescriptionHint = (TextView) mRootView.findViewById(R.id.rateit_description_hint);
    tvFrontHeaderName = (TextView) mRootView.findViewById(R.id.rateit_front_header_name);
    rbFrontHeaderRating = (RatingBar) mRootView.findViewById(R.id.rateit_front_header_rating);
    vCancel = mRootView.findViewById(R.id.rateit_cancel);
    btnHaventBeen = (Button) mRootView.findViewById(R.id.rateit_havent_been);
    btnSaveReview = (Button) mRootView.findViewById(R.id.rateit_save_review);
    vBackCard = mRootView.findViewById(R.id.rateit_back_card);
    vBackCardClose = mRootView.findViewById(R.id.rateit_back_close);
    tvbackHeaderName = (TextView) mRootView.findViewById(R.id.rateit_back_header_name);
    rbBackHeaderRating = (RatingBar) mRootView.findViewById(R.id.rateit_back_header_rating);
    flowTribes = (FlowLayout) mRootView.findViewById(R.id.rateit_tribes_wrapper);
    btnDone = (Button) mRootView.findViewById(R.id.rateit_done);

    // The host must be a GogoActivity; back presses are routed to backPressedListener so the modal
    // can unwind its own states.
    GogoActivity gogoActivity = (GogoActivity)getActivity();
    gogoActivity.setNavigationListener(backPressedListener);

    // Restores the visible face from iCurrentSide, which is SIDE_FRONT on a fresh start.
    if (iCurrentSide == SIDE_FRONT) {
      vFrontCard.setVisibility(View.VISIBLE);
      vBackCard.setVisibility(View.GONE);
    } else {
      vFrontCard.setVisibility(View.GONE);
      vBackCard.setVisibility(View.VISIBLE);
    }

    if (iFrontPageState == FRONTPAGE_STATE_RATE) {
      vRateWrapper.setVisibility(View.VISIBLE);
      vDescribeWrapper.setVisibility(View.GONE);
    } else {
      vRateWrapper.setVisibility(View.GONE);
      vDescribeWrapper.setVisibility(View.VISIBLE);
    }

    if (mRateItCard.strImageUrl != null) {
      Glide.with(getContext()).load(mRateItCard.strImageUrl).crossFade().into(ivPlaceImage);
    }

    String strCallToAction;

    Locale localeApp = LanguageManager.getSavedLocale();

    // Simplified Chinese uses its own heading view and shows the bare place name; every other
    // locale formats the name into the generic question string.
    if (localeApp.equals(Locale.SIMPLIFIED_CHINESE)) {
      vHowWas.setVisibility(View.GONE);
      vHowWasChinese.setVisibility(View.VISIBLE);

      strCallToAction = mRateItCard.strCardName;
      tvPlaceName.setText(strCallToAction);
    } else {
      vHowWas.setVisibility(View.VISIBLE);
      vHowWasChinese.setVisibility(View.GONE);

      strCallToAction = getString(R.string.generic_question, mRateItCard.strCardName);
      tvPlaceName.setText(strCallToAction);
    }

    tvPlaceAddress.setText(mRateItCard.strAddress);
    tvFrontHeaderName.setText(mRateItCard.strCardName);

    // Only a positive rating is pushed into the three bars; at zero the layout's defaults stay.
    // The change listener is attached later, so these calls do not trigger it.
    if (mCurrentRating > 0) {
      rbRating.setRating(mCurrentRating);
      rbFrontHeaderRating.setRating(mCurrentRating);
      rbBackHeaderRating.setRating(mCurrentRating);
    }

    // A restored description goes both into the preview text and into the editor.
    if (mDescription != null) {
      tvDescriptionHint.setText(mDescription);
      etDescription.setText(mDescription);
    }

    tvbackHeaderName.setText(mRateItCard.strCardName);

    displayTribes();

    rbRating.setOnRatingBarChangeListener(mRatingBarChangeListener);

    // Returns the front card to the rating layout; switchToRateView also sets the state itself.
    vCancel.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        iFrontPageState = FRONTPAGE_STATE_RATE;
        switchToRateView();
      }
    });

    // Closing from the front marks the upsell dismissed, logs it and finishes without setting a
    // result.
    vFrontCardClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ForYouRateItManager.setUpsellDismissed();

        MixPanelHelper.sendUpsellEvent(RATEIT_UPSELL_MODAL,"dismiss");

        getActivity().finish();
      }
    });

    // Tells the server through the card and finishes with RESULT_OK plus ARG_HAVENT_BEEN, which
    // lets the caller tell this apart from a published review, whose RESULT_OK carries no extras.
    btnHaventBeen.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mRateItCard.haventBeenHere(getActivity(), dismissCallback);

        ForYouRateItManager.setUpsellDismissed();

        MixPanelHelper.sendUpsellEvent(RATEIT_UPSELL_MODAL,"didn't go here");

        GogoActivity gogoActivity = (GogoActivity)getActivity();

        Intent i = new Intent();
        i.putExtra(ARG_HAVENT_BEEN, true);

        gogoActivity.setResult(Activity.RESULT_OK, i);
        gogoActivity.finish();
      }
    });

    // A rating is required before flipping. Clearing the editor's focus fires its focus listener,
    // which grows the front card back and clears bEditingState before the back card is shown.
    btnSaveReview.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (rbRating.getRating() > 0) {
          InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
          etDescription.clearFocus();
          etDummy.requestFocus();

          flipCard(FLIP_DIRECTION_FORWARD);
          iCurrentSide = SIDE_BACK;
        } else {
          showRateToast();
        }
      }
    });

    // The hint is a scrollable preview of the description; tapping it opens the describe state,
    // but only once a star has been chosen.
    tvDescriptionHint.setMovementMethod(new ScrollingMovementMethod());
    tvDescriptionHint.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (rbRating.getRating() > 0) {
          switchToDescribeView();
        } else {
          showRateToast();
        }
      }
    });

    // When the back key closes the keyboard, focus moves to the dummy field so the focus listener
    // restores the full-height card.
    etDescription.setKeyboardDismissedListener(new EditTextBackEvent.KeyboardDismissedListener() {
      @Override
      public void onKeyboardDismissed(EditTextBackEvent ctrl, String text) {
        etDescription.clearFocus();
        etDummy.requestFocus();
      }
    });

    // The card shrinks only in the describe state, leaving room for the keyboard; losing focus
    // always grows it and ends editing, whatever the state.
    etDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (view.hasFocus()) {
          if (iFrontPageState == FRONTPAGE_STATE_DESCRIBE) {
            shrinkFrontCard();
            bEditingState = true;
          }
        } else {
          growFrontCard();
          bEditingState = false;
        }
      }
    });

    btnDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        publishReview();
      }
    });

    // Marks the close as a cancel so a failed post just finishes. A signed-in user publishes right
    // away; a signed-out user is asked whether to sign in and save first.
    vBackCardClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mUserCanceled = true;

        if (ProfileManager.isLoggedIn()) {
          publishReview();
        } else {
          verifyLoggedOutCancel();
        }
      }
    });

    // Records the seen event once per process, as described at sSendMixpanelSeen.
    if (sSendMixpanelSeen) {
      ForYouRateItManager.sendMobileUpsellSeen(RATEIT_UPSELL_MODAL);
      sSendMixpanelSeen = false;
    }

    return mRootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // On returning to the describe state while not editing, after VIEW_SWITCH_TIME (250 ms) the
    // keyboard is hidden if the dummy field still holds focus.
    if (iFrontPageState == FRONTPAGE_STATE_DESCRIBE && !bEditingState) {
      etDummy.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (etDummy.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etDummy.getWindowToken(), 0);
          }
        }
      }, VIEW_SWITCH_TIME);
    }
  }

  /**
   * Saves the editor's current text rather than mDescription, so unsaved typing survives
   * recreation and is restored into both views in onCreateView.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    String strDescription = etDescription.getText().toString();

    outState.putFloat(SAVED_RATING, mCurrentRating);
    outState.putString(SAVED_DESCRIPTION, strDescription);
    outState.putInt(SAVED_SIDE, iCurrentSide);
    outState.putInt(SAVED_FRONTPAGE_STATE, iFrontPageState);
    outState.putBoolean(SAVED_EDITING_STATE, bEditingState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Coming back from log in
    if (requestCode == GogoGlobals.GENERIC_SIGNIN_REQUEST) {
      if (resultCode == Activity.RESULT_OK) {
        if (ProfileManager.isLoggedIn()) {
          mRateItCard.setRating(mCurrentRating);

          ForYouModule.sRateItCardListener.modalOrUpsellCardRated(mRateItCard, mCurrentRating);
        }

        // Log in and perform action we initially wanted to do before log in upsell
        publishReview();
      }
    }
  }

  /**
   * Flip timing: FLIP_TIME is 2 × 250 = 500 ms of rotation, and the faces swap at the 250 ms
   * midpoint, when both cards are edge-on.
   */
  private final static float FLIP_SCALE_FACTOR = .75F;
  private final static int VIEW_SWITCH_TIME = 250;
  private final static int FLIP_TIME = (2*VIEW_SWITCH_TIME);
  private final static int FLIP_DIRECTION_FORWARD = 1;
  private final static int FLIP_DIRECTION_BACKWARD = -1;

  /**
   * Animates the front card from its current height to the shrunk dimension over 200 ms;
   * ExpandAnim takes the target height before the starting height.
   */
  private void shrinkFrontCard() {
    int iStartingHeight = vFrontCard.getHeight();
    int iTargetHeight = getResources().getDimensionPixelSize(R.dimen.modal_rateit_upsell_height_shrunk);
    ExpandAnim ea = new ExpandAnim(vFrontCard, iTargetHeight, iStartingHeight);
    ea.setDuration(200);

    vFrontCard.startAnimation(ea);
  }

  /**
   * The reverse of shrinkFrontCard: from the current height back to the full modal height, also
   * over 200 ms.
   */
  private void growFrontCard() {
    int iStartingHeight = vFrontCard.getHeight();
    int iTargetHeight = getResources().getDimensionPixelSize(R.dimen.modal_rateit_upsell_height);
    ExpandAnim ea = new ExpandAnim(vFrontCard, iTargetHeight, iStartingHeight);
    ea.setDuration(200);

    vFrontCard.startAnimation(ea);
  }

  /**
   * Cross-rotates the two faces. For a forward flip the back card starts at rotationY 180, alpha 0
   * and scale 0.75, while the front card starts at 0, alpha 1 and scale 1. Over 500 ms the back
   * card turns 180→0 and the front card turns 0→-180. At 250 ms both stand at 90°, and the alphas
   * swap in 1 ms, so neither card's reverse side is ever seen. The out card shrinks during the
   * first half and the in card grows during the second. A backward flip mirrors the signs.
   */
  private void flipCard(int iDirection) {
    if (bDisableClick) {
      return;
    }

    bDisableClick = true;

    View vCardIn;
    View vCardOut;

    if (iDirection == FLIP_DIRECTION_FORWARD) {
      vCardIn = vBackCard;
      vCardOut = vFrontCard;
    } else {
      vCardIn = vFrontCard;
      vCardOut = vBackCard;
    }

    // Set initial positions
    vCardIn.setAlpha(0F);
    // The direction's sign puts the in card half a turn away on the side it rotates in from: +180
    // going forward, -180 going back.
    vCardIn.setRotationY(iDirection * 180);
    vCardIn.setVisibility(View.VISIBLE);
    vCardIn.setScaleX(FLIP_SCALE_FACTOR);
    vCardIn.setScaleY(FLIP_SCALE_FACTOR);

    vCardOut.setAlpha(1F);
    vCardOut.setRotationY(0);
    vCardOut.setVisibility(View.VISIBLE);
    vCardOut.setScaleX(1F);
    vCardOut.setScaleY(1F);

    ObjectAnimator rotateCard1 = ObjectAnimator.ofFloat(vCardIn, "rotationY", 0F);
    rotateCard1.setDuration(FLIP_TIME);

    ObjectAnimator fadeInCard1 = ObjectAnimator.ofFloat(vCardIn, "alpha", 1F);
    fadeInCard1.setStartDelay(VIEW_SWITCH_TIME);
    fadeInCard1.setDuration(1);

    ObjectAnimator scaleXCard1 = ObjectAnimator.ofFloat(vCardIn, "scaleX", 1F);
    ObjectAnimator scaleYCard1 = ObjectAnimator.ofFloat(vCardIn, "scaleY", 1F);
    scaleXCard1.setStartDelay(VIEW_SWITCH_TIME);
    scaleYCard1.setStartDelay(VIEW_SWITCH_TIME);
    scaleXCard1.setDuration(VIEW_SWITCH_TIME);
    scaleYCard1.setDuration(VIEW_SWITCH_TIME);

    // ObjectAnimator builds the setter name from the property, so "RotationY" drives the same
    // setRotationY as the in card's animator.
    ObjectAnimator rotateCard2 = ObjectAnimator.ofFloat(vCardOut, "RotationY", iDirection * -180);
    rotateCard2.setDuration(FLIP_TIME);

    ObjectAnimator fadeOutCard2 = ObjectAnimator.ofFloat(vCardOut, "alpha", 0f);
    fadeOutCard2.setStartDelay(VIEW_SWITCH_TIME);
    fadeOutCard2.setDuration(1);

    final View view1 = vCardOut;
    // The out card is hidden and flips are allowed again once its fade ends at about 251 ms, which
    // is before the rotation finishes.
    fadeOutCard2.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        view1.setVisibility(View.GONE);
        bDisableClick = false;
      }
    });

    ObjectAnimator scaleXCard2 = ObjectAnimator.ofFloat(vCardOut, "scaleX", FLIP_SCALE_FACTOR);
    ObjectAnimator scaleYCard2 = ObjectAnimator.ofFloat(vCardOut, "scaleY", FLIP_SCALE_FACTOR);
    scaleXCard2.setDuration(VIEW_SWITCH_TIME);
    scaleYCard2.setDuration(VIEW_SWITCH_TIME);

    AnimatorSet flipIt = new AnimatorSet();
    flipIt.playTogether(rotateCard1, fadeInCard1, scaleXCard1, scaleYCard1, rotateCard2, fadeOutCard2, scaleXCard2, scaleYCard2);
    flipIt.start();
  }

  /**
   * Static, so tagged tribes are shared by all instances and survive fragment recreation while the
   * process lives. mTribes keeps the tagging order for formTribeList, and mTribeMap gives lookup
   * by id; tribeButtonListener updates both together.
   */
  static List<Tribe> mTribes = null;
  static HashMap<String, Tribe> mTribeMap = null;

  /**
   * Clears the flow layout, then adds one button per tribe once the manager's data is ready,
   * marking as selected those whose id is already in mTribeMap. On a load error the layout stays
   * empty.
   */
  void displayTribes() {
    flowTribes.removeAllViews();

    // Add tribe names

    mTribesManager.getData(new GogoManager.DataLoadedListener() {
      @Override
      public void onDataLoaded(GogoManager mgr) {
        List<Tribe> allTribes = mTribesManager.getAllTribes();

        int iNumTribes = allTribes.size();

        for (int t = 0; t < iNumTribes; t++) {
          Tribe tribe = allTribes.get(t);

          FrameLayout tribeButtonLayout = (FrameLayout) mInflater.inflate(R.layout.tribe_button, mContainer, false);

          Button tribeButton = (Button) tribeButtonLayout.findViewById(R.id.tribe_btn);
          tribeButton.setOnClickListener(tribeButtonListener);
          tribeButton.setTag(tribe);
          tribeButton.setText(tribe.getShortName());

          boolean isTagged = mTribeMap.containsKey(tribe.getId());
          if (isTagged) {
            tribeButton.setSelected(true);
          }

          flowTribes.addView(tribeButtonLayout);
        }
      }

      @Override
      public void onError(GogoManager mgr) {
      }
    });
  }

  /**
   * Indexes the list by tribe id; if two tribes share an id, the later one wins.
   */
  HashMap<String, Tribe> buildTribeHashMap(List<Tribe> tribeList) {
    HashMap<String, Tribe> tribeMap = new HashMap<>();

    int iNumTribes = tribeList.size();

    for (int t=0; t<iNumTribes; t++) {
      Tribe tribe = tribeList.get(t);

      tribeMap.put(tribe.getId(), tribe);
    }

    return tribeMap;
  }

  /**
   * Toggles a tribe's tag and its button's selected state. Once four tribes are tagged, a further
   * tap only shows a toast and leaves the button unselected; untagging always works.
   */
  private View.OnClickListener tribeButtonListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Tribe tribe = (Tribe)v.getTag();
      String strTribeId = tribe.getId();

      boolean bTagged = mTribeMap.containsKey(strTribeId);

      Button button = (Button)v;

      if (bTagged) {
        Tribe tribeToRemove = mTribeMap.get(strTribeId);
        mTribeMap.remove(strTribeId);
        mTribes.remove(tribeToRemove);

        button.setSelected(false);
      } else {
        if (mTribeMap.size() >= 4) {
          Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.max_tagged_tribes),
              Toast.LENGTH_LONG);
          toast.show();
        } else {
          button.setSelected(true);

          mTribeMap.put(strTribeId, tribe);
          mTribes.add(tribe);
        }
      }
    }
  };

  /**
   * Joins the tagged ids with commas in the order they were tagged, so ids 3 then 7 give "3,7".
   * With nothing tagged, the fixed initial string is returned unchanged.
   */
  String formTribeList() {
    String strTribeList = "-1 ";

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


  /**
   * A rating of zero is refused by resetting the bar to the last accepted rating. A non-zero
   * rating is mirrored to both header bars, but only a change made by the user is stored, logged,
   * sent and moves the card into the describe state.
   */
  private RatingBar.OnRatingBarChangeListener mRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
      if (rating == 0) {
        ratingBar.setRating(mCurrentRating);
      } else {
        rbFrontHeaderRating.setRating(rating);
        rbBackHeaderRating.setRating(rating);

        if (fromUser) {
          mCurrentRating = rating;

          ForYouRateItManager.setUpsellDismissed();

          MixPanelHelper.sendUpsellEvent(RATEIT_UPSELL_MODAL, "rate");

          // When signed out, the rating stays local in mCurrentRating; onActivityResult applies it
          // to the card after sign-in.
          if (ProfileManager.isLoggedIn()) {
            mRateItCard.setRating(rating);

            if (ForYouModule.sRateItCardListener != null) {
              ForYouModule.sRateItCardListener.modalOrUpsellCardRated(mRateItCard, rating);
            }

            mRateItCard.sendRatingToServer(getActivity(), rateitCallback);

            mRatingPoints = 1;
          }

          switchToDescribeView();
        }
      }
    }
  };

  /**
   * A signed-out user is sent to sign-in with GENERIC_SIGNIN_REQUEST, and the flow resumes in
   * onActivityResult. A signed-in user posts once, guarded by mReviewSubmitted, with the card's id
   * and type, the editor text, the rating as a string (4.0 becomes "4.0") and the tribe list.
   */
  private void publishReview() {
    if (! ProfileManager.isLoggedIn()) {
      String strMessage = getString(R.string.upsell_message_review);
      
      AccountHelper.logInUpsellWithMessageForResult(this, GogoGlobals.GENERIC_SIGNIN_REQUEST, strMessage);
    } else {
      if (! mReviewSubmitted) {
        mReviewSubmitted = true;

        String strPlaceId = mRateItCard.getId();
        String strPlaceType = mRateItCard.getPlaceType();

        String strDescription = etDescription.getText().toString();

        float fRating = mCurrentRating;
        String strRating = String.valueOf(fRating);
        String strTribeList = formTribeList();

        MixPanelHelper.sendCreateMobileEvent("review", RATEIT_UPSELL_MODAL);

        AQuery aq = new AQuery(getActivity());

        ZalrezaAPI.getInstance().createMoment(aq, strPlaceId, strPlaceType, strRating, strDescription, false, strTribeList, 0, publishCallback);
      }
    }
  }

  /**
   * On HTTP 200, shows the points toast, broadcasts update_review with the returned recommendation
   * JSON and a place object holding just the card id, and finishes with RESULT_OK. On any other
   * status, a cancel finishes; otherwise the guard is reset so the user can retry.
   */
  AjaxCallback<JSONObject> publishCallback = new AjaxCallback<JSONObject>() {
    @Override
    public void callback(String url, JSONObject object, AjaxStatus status) {
      Activity activity = getActivity();

      if (status.getCode() == 200) {
        String strDescription = etDescription.getText().toString();

        String strCreateType = "review";

        MixPanelHelper.sendCreateMobileSuccessEvent(strCreateType, strDescription.length(), 0);

        JSONObject jsonResult = ZalrezaAPI.getResult(object);

        showSuccessToast(jsonResult);

        JSONObject jsonReview = JsonUtils.getJSONObject(jsonResult, "recommendation");

        JSONObject jsonPlace = new JSONObject();

        JsonUtils.putJSONString(jsonPlace, "id", mRateItCard.getId());

        String strReview = (jsonReview == null) ? null : jsonReview.toString();
        String strPlaceInfo = (jsonPlace == null) ? null : jsonPlace.toString();

        Intent intentReview = new Intent("com.zalreza.gogodroid.update_review");
        intentReview.putExtra("review", strReview);
        intentReview.putExtra("placeInfo", strPlaceInfo);
        activity.sendBroadcast(intentReview);

        activity.setResult(Activity.RESULT_OK);
        activity.finish();
      } else {
        if (mUserCanceled) {
          activity.finish();
        } else {
          mReviewSubmitted = false;

          Toast toast = Toast.makeText(activity, getString(R.string.review_failed), Toast.LENGTH_LONG);
          toast.show();
        }
      }
    }
  };

  /**
   * The outcome of the immediate rating post only feeds analytics or the debug log; it does not
   * change the modal's state.
   */
  private AjaxCallback<JSONObject> rateitCallback = new AjaxCallback<JSONObject>() {
    @Override
    public void callback(String url, JSONObject object, AjaxStatus status) {
      if (status.getCode() == 200) {
        MixPanelHelper.sendCreateMobileEvent("review", RATEIT_UPSELL_MODAL);
        MixPanelHelper.sendCreateMobileSuccessEvent("review", 0, 0);
      } else {
        Log.d("RATEIT RESPONSE", status.getCode() + " " + status.getMessage());
      }
    }
  };


  /**
   * The haven't-been call's result is only logged on failure, since the activity has already
   * finished by then.
   */
  AjaxCallback<JSONObject> dismissCallback = new AjaxCallback<JSONObject>() {
    @Override
    public void callback(String url, JSONObject object, AjaxStatus status) {
      if (status.getCode() != 200) {
        Log.d("DISMISS RESPONSE", status.getCode() + " " + status.getMessage());
      }
    }
  };

  /**
   * Totals the points as mRatingPoints plus every integer value under the result's "scoring"
   * object. For example, a scoring of {"review":5,"tags":2} with a rating sent gives 1 + 5 + 2 =
   * 8, which picks the plural form and is formatted into the toast text. With no scoring object,
   * only mRatingPoints counts.
   */
  private void showSuccessToast(JSONObject jsonResult) {
    JSONObject jsonScoring = JsonUtils.getJSONObject(jsonResult, "scoring");

    JSONArray jsonScoringNames = (jsonScoring == null) ? null : jsonScoring.names();

    int iTotalPoints = mRatingPoints;

    int iNumScores = (jsonScoringNames == null) ? 0 : jsonScoringNames.length();

    for (int i=0; i<iNumScores; i++) {
      String strName = JsonUtils.getJSONString(jsonScoringNames, i);

      int iPoints = JsonUtils.getJSONInt(jsonScoring, strName);

      iTotalPoints += iPoints;
    }

    String strPlusPoints = String.format(getResources().getQuantityString(R.plurals.plus_points, iTotalPoints), iTotalPoints);

    Activity activity = getActivity();

    LayoutInflater inflater = activity.getLayoutInflater();
    // Inflates the custom toast layout, passing the activity's toast_root view as the parent.
    View layout = inflater.inflate(R.layout.success_toast, (ViewGroup) activity.findViewById(R.id.toast_root));

    TextView tvToaster = (TextView) layout.findViewById(R.id.toaster_text);

    String toastText = activity.getString(R.string.woohoo_you_just_got_points, strPlusPoints);

    tvToaster.setText(Html.fromHtml(toastText));

    Toast toast = new Toast(activity);
    // Shown at the top, full width, for the long duration.
    toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
    toast.setDuration(Toast.LENGTH_LONG);
    toast.setView(layout);
    toast.show();
  }

  /**
   * A plain toast asking for a star rating, with the text centered when the platform toast exposes
   * its message view.
   */
  void showRateToast() {
    Context context = getContext();

    final Toast toast = Toast.makeText(context, context.getString(R.string.tap_a_star_rating), Toast.LENGTH_LONG);

    TextView tvMessage = (TextView)toast.getView().findViewById(android.R.id.message);
    if (tvMessage != null)
      tvMessage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

    toast.show();
  }

  /**
   * Back unwinds one step at a time: from the back card it flips to the front, from the describe
   * state it returns to the rating layout, and from the rating layout it asks before leaving.
   * Returning true always consumes the press.
   */
  private GogoActivity.GogoNavigationListener backPressedListener = new GogoActivity.GogoNavigationListener() {
    @Override
    public boolean onBackPressed() {
      if (iCurrentSide == SIDE_BACK) {
        flipCard(FLIP_DIRECTION_BACKWARD);
        iCurrentSide = SIDE_FRONT;
      } else if (iFrontPageState == FRONTPAGE_STATE_DESCRIBE) {
        switchToRateView();
      } else {
        verifyCancel();
      }

      return true;
    }

    @Override
    public boolean onHomePressed() {
      // Home presses are left to the activity.
      return false;
    }
  };

  /**
   * Asks for confirmation only when the card already holds a rating; the negative button just
   * closes the dialog.
   */
  void verifyCancel() {
    if (mRateItCard.isRated()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.ReviewDialogTheme));

      View v = View.inflate(getContext(), R.layout.zalreza_review_dialog, null);

      builder.setPositiveButton(R.string.confirm_discard, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // User clicked OK button
          getActivity().finish();
        }
      });
      builder.setNegativeButton(R.string.abort_discard, null);

      builder.setTitle(R.string.discard_review_title);
      builder.setView(v);
      builder.show();
    } else {
      // Dismiss modal dialog without warning if they changed their mind about leaving review
      getActivity().finish();
    }
  }

  /**
   * Offered when a signed-out user closes the back card: saving calls publishReview, which, while
   * still signed out, opens sign-in; declining finishes without posting.
   */
  void verifyLoggedOutCancel() {
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.ReviewDialogTheme));

    View v = View.inflate(getContext(), R.layout.zalreza_review_dialog, null);

    TextView tvSaveReviewPrompt = (TextView) v.findViewById(R.id.review_text);
    tvSaveReviewPrompt.setText(R.string.if_you_cancel_now);

    builder.setPositiveButton(R.string.save_it, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        publishReview();
      }
    });
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int i) {
        getActivity().finish();
      }
    });

    builder.setTitle(R.string.save_your_review);
    builder.setView(v);
    builder.show();
  }

  /**
   * Fades the describe layout out, hiding it when done, and fades the rating layout in, moving the
   * main bar back to its layout position at 0.8 scale. The preview shows the typed text, or the
   * grey placeholder when it is blank. Focus then moves to the dummy field, which grows the card.
   */
  private void switchToRateView() {
    iFrontPageState = FRONTPAGE_STATE_RATE;

    AnimationHelper.fadeOutView(vDescribeWrapper, 0, VIEW_SWITCH_TIME, new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        vDescribeWrapper.setVisibility(View.GONE);
      }
    });

    AnimationHelper.fadeInView(vRateWrapper, 0, VIEW_SWITCH_TIME, null);

    ViewPropertyAnimator vpaMoveBarDown = rbRating.animate();
    vpaMoveBarDown.translationY(0);
    vpaMoveBarDown.scaleX(.8F);
    vpaMoveBarDown.scaleY(.8F);
    vpaMoveBarDown.setDuration(VIEW_SWITCH_TIME);
    vpaMoveBarDown.start();

    String strDescription = etDescription.getText().toString();

    if (StringUtils.isNullOrBlank(strDescription)) {
      String strHint = getString(R.string.write_review_upsell_hint);
      tvDescriptionHint.setText(strHint);

      int iColor = ContextCompat.getColor(getContext(), R.color.kindof_grey);

      tvDescriptionHint.setTextColor(iColor);
    } else {
      tvDescriptionHint.setText(strDescription);

      int iColor = ContextCompat.getColor(getContext(), R.color.light_bluish_grey);

      tvDescriptionHint.setTextColor(iColor);
    }

    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
    etDescription.clearFocus();
    etDummy.requestFocus();
  }

  /**
   * The state is set first because focusing the editor below fires its focus listener, which
   * shrinks the card only in the describe state.
   */
  private void switchToDescribeView() {
    iFrontPageState = FRONTPAGE_STATE_DESCRIBE;

    AnimationHelper.fadeOutView(vRateWrapper, 0, VIEW_SWITCH_TIME, new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        vRateWrapper.setVisibility(View.GONE);
      }
    });

    AnimationHelper.fadeInView(vDescribeWrapper, 0, VIEW_SWITCH_TIME, null);

    // The main bar is raised by the on-screen distance between its top and the header bar's top,
    // so it lands over the header while it scales to 0.5. For example, tops at 900 and 300 give
    // translationY -600. Both positions are read as currently drawn.
    int[] ratingBarLocation = new int[2];
    rbRating.getLocationOnScreen(ratingBarLocation);
    int iRatingBarTop = ratingBarLocation[1];

    int[] frontHeaderRatingBarLocation = new int[2];
    rbFrontHeaderRating.getLocationOnScreen(frontHeaderRatingBarLocation);
    int iFrontHeaderRatingTop = frontHeaderRatingBarLocation[1];

    int iTranslationY = iRatingBarTop - iFrontHeaderRatingTop;

    ViewPropertyAnimator vpaMoveBarUp = rbRating.animate();
    vpaMoveBarUp.translationY(-iTranslationY);
    vpaMoveBarUp.scaleX(.5F);
    vpaMoveBarUp.scaleY(.5F);
    vpaMoveBarUp.setDuration(VIEW_SWITCH_TIME);
    vpaMoveBarUp.start();

    // Focuses the editor, asks for the soft keyboard, and puts the cursor after any existing text.
    etDescription.requestFocus();

    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(etDescription, InputMethodManager.SHOW_IMPLICIT);
    etDescription.setSelection(etDescription.getText().length());
  }

  /**
   * Result extra set to true when the user reports not having been to the place.
   */
  public static final String ARG_HAVENT_BEEN = "havent_been";
}
