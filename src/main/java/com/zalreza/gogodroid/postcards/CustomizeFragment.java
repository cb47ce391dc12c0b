/*
 * Lets the user pick one of thirteen image filters for a postcard photo, edit two text fields,
 * preview the result and then send the postcard on. Static factory methods put flags and location
 * data into the host activity's intent, and onCreate reads them from there. onCreateView loads the
 * image with a 1024x768 size request and fills the preview and the thumbnail strip. Thumbnail taps
 * and text edits call renderNextScreen, which re-runs the filter in a BitmapWorkerTask; the
 * running flag allows one task at a time. The menu item calls finishCustomize, which returns a
 * result, uploads, or opens the review screen, handing the filtered bitmap over through the static
 * sFilteredImage.
 */
package com.zalreza.gogodroid.postcards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoImageUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ViewHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.EditTextBackEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomizeFragment extends GogoFragment {
// ***************************************
// Static members
// ***************************************

  public static final String TOPIC_POSTCARD = "TopicPostcard";

  /**
   * Carries the filtered bitmap between screens: finishCustomize stores it here before leaving,
   * and onCreate takes whatever it holds as the starting preview.
   */
  public static Bitmap sFilteredImage = null;

  // ***************************************
  // Members
  // ***************************************
  RelativeLayout postcardProgressBar;
  ImageView previewImageView = null;
  /**
   * Filter id as returned by getFilterIdFromTag. 0 means the none thumbnail, and it is also the
   * value when the intent carries no filter_type.
   */
  int iCurrentFilter = 0;
  Bitmap bmFilteredImage = null;
  Uri uriOriginalImage = null;
  ArrayList<View> thumbnailViews = null;
  private AlphaAnimation alphaAnimOut = null;
  AlphaAnimation alphaAnimIn = null;
  /**
   * True while a BitmapWorkerTask is in flight. While it is set, renderNextScreen returns early
   * and thumbnail taps are ignored, until onPostExecute clears it.
   */
  boolean running = false;
  /**
   * Text from the place and location fields, copied in by refreshSettings and passed to each
   * filter pass and to the next screen.
   */
  String locationName = null;
  String locationPlace = null;

  boolean isEditMoment = false;
  boolean isReviewEdit = false;
  boolean keepNewPostcard = false;
  boolean isTopicPostcard = false;
  JSONObject location = null;
  Bitmap loadedImage = null;
  private LinearLayout postcardListLayout;
  private EditTextBackEvent placeTextView;
  private EditTextBackEvent locationTextView;

  /**
   * Adds the topic flag on top of the postcard intent, so the menu shows Publish and
   * finishCustomize uploads directly instead of opening the review screen.
   */
  public static Intent newTopicPostcardCustomizeInstance(Context context, String locationinfo, Uri uriImage) {
    Intent intent = newPostcardCustomizeInstance(context, locationinfo, uriImage);
    intent.putExtra(TOPIC_POSTCARD, true);
    return intent;
  }

  /**
   * Used when editing a review's photo. The saved name, place and filter id prefill the fields and
   * the selected thumbnail, and finishCustomize hands them back to the caller with RESULT_OK
   * instead of moving on.
   */
  public static Intent newReviewCustomizeInstance(Context context, String locationinfo, Uri uriImage, String strPostcardName, String strPostcardPlace, int iPostcardFilterId) {
    Intent intent = newPostcardCustomizeInstance(context, locationinfo, uriImage);
    intent.putExtra("reviewEdit", true);
    intent.putExtra("postcard_location_name", strPostcardName);
    intent.putExtra("postcard_location_place", strPostcardPlace);
    intent.putExtra("filter_type", iPostcardFilterId);
    return intent;
  }

  private static Intent newPostcardCustomizeInstance(Context context, String locationinfo, Uri uriImage) {
    Intent intent = newCustomizeInstance(context, locationinfo, uriImage);
    intent.putExtra("keepNewPostcard", true);
    return intent;
  }

  /**
   * The image URI goes in as intent data with a read grant, so the host can open a content URI
   * that it does not own; onCreate reads these extras back from the host's intent.
   */
  public static Intent newCustomizeInstance(Context context, String locationInfo, Uri imageUri) {
    Intent intent = new SimpleFragmentActivity.IntentBuilder(context, CustomizeFragment.class)
            .setTitle(R.string.title_activity_customize)
            .create();

    intent.putExtra("locationinfo", locationInfo);
    intent.setData(imageUri);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return intent;
  }

// ***************************************
// Life cycle
// ***************************************

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Retained so that loadedImage, bmFilteredImage and the chosen filter survive a configuration
    // change; onCreate then does not run again, but onCreateView does.
    setRetainInstance(true);
    final Intent intent = getActivity().getIntent();
    Bundle extras = intent.getExtras();
    uriOriginalImage = intent.getData();

    if(extras != null) {
      location = JsonUtils.createJSONObject(extras.getString("locationinfo"));
      isEditMoment = extras.getBoolean("isEditMoment", false);
      keepNewPostcard = extras.getBoolean("keepNewPostcard", false);
      isReviewEdit = extras.getBoolean("reviewEdit", false);
      isTopicPostcard = extras.getBoolean(TOPIC_POSTCARD, false);
      locationName = extras.getString("postcard_location_name");
      locationPlace = extras.getString("postcard_location_place");
      iCurrentFilter = extras.getInt("filter_type");
      bmFilteredImage = sFilteredImage;
    }
    thumbnailViews = new ArrayList<View>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.customize, container, false);

    previewImageView = (ImageView)rootView.findViewById(R.id.customize_image_preview);
    placeTextView = (EditTextBackEvent) rootView.findViewById(R.id.customize_place_text);
    locationTextView = (EditTextBackEvent)rootView.findViewById(R.id.customize_location_text);
    postcardListLayout = (LinearLayout)rootView.findViewById(R.id.customize_thumbs_scroll_layout);
    postcardProgressBar = (RelativeLayout)rootView.findViewById(R.id.customize_progress);
    ImageView editButton = (ImageView) rootView.findViewById(R.id.customize_text_button);

    if (postcardProgressBar != null) {
      // hide the progress bar
      postcardProgressBar.setVisibility(View.GONE);
    }

    // A non-blank name from the intent wins; otherwise the name field of the location JSON is
    // used, or an empty string if that field is missing.
    if (StringUtils.isNullOrBlank(locationName)) {
      placeTextView.setText(JsonUtils.getJSONString(location, "name", ""));
    } else {
      placeTextView.setText(locationName);
    }

    // Same rule for the second field, falling back to the travel_unit field of the location JSON.
    if (StringUtils.isNullOrBlank(locationPlace)) {
      locationTextView.setText(JsonUtils.getJSONString(location, "travel_unit", ""));
    } else {
      locationTextView.setText(locationPlace);
    }


    
    
    // Cleared because a retained fragment keeps this list while onCreateView runs again, so views
    // from the old layout would otherwise stay in it.
    thumbnailViews.clear();
    // Each call inflates one thumbnail whose title string id doubles as its tag.
    // getFilterIdFromTag turns that id into the filter number, so the order here only sets the
    // display order.
    createThumbnailButton(inflater, container,R.string.postcard_none, R.drawable.none_thumb);
    createThumbnailButton(inflater, container,R.string.postcard_polaroid_autumn, R.drawable.polaroid669_thumb);
    createThumbnailButton(inflater, container,R.string.postcard_porta_windswept, R.drawable.potra800_thumb);
    createThumbnailButton(inflater, container,R.string.postcard_provia_surfside, R.drawable.provia100_thumb);
    
    createThumbnailButton(inflater, container,R.string.postcard_px680_nostalgia, R.drawable.px680_thumb);
    createThumbnailButton(inflater, container,R.string.postcard_sensa_afternoon, R.drawable.sensa100_thumb);
    createThumbnailButton(inflater, container,R.string.postcard_velvia_slate, R.drawable.velvia100_thumb);
    
    createThumbnailButton(inflater, container,R.string.postcard_lush, R.drawable.lush_thumb);
    createThumbnailButton(inflater, container,R.string.postcard_pop, R.drawable.pop_thumb);
    createThumbnailButton(inflater, container,R.string.postcard_ultra, R.drawable.ultra_thumb);

    
    createThumbnailButton(inflater, container,R.string.postcard_sunlit, R.drawable.sunlit_thumb);
    createThumbnailButton(inflater, container,R.string.postcard_70s, R.drawable.seventies_thumb);
    createThumbnailButton(inflater, container,R.string.postcard_voyager, R.drawable.voyager_thumb);

    // Load the image to preview
    loadedImage = GogoImageUtils.loadBitmapWithSize(getActivity(), uriOriginalImage, 1024, 768, false);
    if (this.bmFilteredImage == null) {
      // Runs only when no bitmap came through sFilteredImage, and it uses the current filter.
      bmFilteredImage = PostcardUtils.ApplyFilter(GogoDroidApplication.getApp(), iCurrentFilter, 2, locationName, locationPlace, loadedImage);
    }
    
    if (previewImageView != null) {
      previewImageView.setImageBitmap(bmFilteredImage);
    }

    // Touching the preview while a text field has focus hides the keyboard, clears focus and
    // re-renders with the current filter. Returning false lets the touch carry on to the view.
    previewImageView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        Activity activity = getActivity();
        if(activity.getCurrentFocus()!= null) {
          InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                  Activity.INPUT_METHOD_SERVICE);
          inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
          renderNextScreen(iCurrentFilter, true);
        }
        return false;
      }
    });

    // Dismissing the keyboard with back and any editor action both re-render the preview, so that
    // it reflects the typed text.
    placeTextView.setKeyboardDismissedListener(mKeyboardDismissedListener);
    locationTextView.setKeyboardDismissedListener(mKeyboardDismissedListener);

    placeTextView.setOnEditorActionListener(mEditActionListener);
    locationTextView.setOnEditorActionListener(mEditActionListener);

    // Moves the cursor to the end of the place field and asks for the soft keyboard.
    editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        placeTextView.requestFocus();
        placeTextView.setSelection(placeTextView.getText().length());
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(placeTextView, InputMethodManager.SHOW_IMPLICIT);
      }
    });

    setHasOptionsMenu(true);
    setMenuVisibility(true);
    return rootView;
  }

	private static final int MENU_GROUP = 1000;
	private static final int MENU_ITEM_CAPTION = MENU_GROUP + 1;
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    MenuItem item;
    // Topic postcards get a Publish item and all others get Done; onOptionsItemSelected sends both
    // to finishCustomize.
    if (isTopicPostcard) {
      item = menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_PUBLISH, Menu.NONE, null);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      item.setTitle(R.string.publish);
    } else {
      item = menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_SAVE, Menu.NONE, null);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      item.setTitle(R.string.done);
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch(id) {
      case GogoGlobals.MENU_PUBLISH:
      case GogoGlobals.MENU_SAVE:
        finishCustomize();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  private static final int REQUEST_UPLOAD = 4011;
  private static final int REQUEST_POSTCARD = 4005;
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only successful results are acted on. A cancelled review screen or a cancelled login leaves
    // this screen open.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        // The review screen finished OK, so this screen passes OK up to its own caller and closes.
        case REQUEST_POSTCARD:
          Activity activity = getActivity();
          activity.setResult(Activity.RESULT_OK);
          activity.finish();
          break;

        // Reached after the login prompt from uploadPostcard; the upload is retried, and it checks
        // login again.
        case REQUEST_UPLOAD:
          uploadPostcard();
          break;
      }
    }
    
    
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onNewScreenView() {
    String strPlaceId = JsonUtils.getJSONString(location, "id");
    MixPanelHelper.sendScreenView("create customize", null, false, null, null, strPlaceId);
  }

  /**
   * Does nothing while location is null. refreshSettings runs first, so the text now in the
   * fields, rather than the last rendered text, is what gets returned or passed on.
   */
  void finishCustomize() {
    if (location != null) {
      refreshSettings();

      Activity activity = getActivity();
      if (isReviewEdit) {
        Intent intentReview = new Intent();
        intentReview.putExtra("filter_type", iCurrentFilter);
        intentReview.putExtra("postcard_location_name", locationName);
        intentReview.putExtra("postcard_location_place", locationPlace);
        intentReview.putExtra("photo_changed", true);

        // Stored before finishing so that the caller can read the filtered bitmap from the static
        // field.
        sFilteredImage = bmFilteredImage;

        activity.setResult(Activity.RESULT_OK, intentReview);
        activity.finish();
      
      }
      else if (isTopicPostcard) {
        uploadPostcard();
      } else {
        String strLocationInfo = location.toString();
        sFilteredImage = bmFilteredImage;
        Intent intentReview = WriteReviewFragment.newSharedPostcardIntent(activity,
                strLocationInfo, iCurrentFilter, locationName, locationPlace, isEditMoment,
                keepNewPostcard, uriOriginalImage);
        // REQUEST_POSTCARD makes an OK result from that screen close this one too, in
        // onActivityResult.
        startActivityForResult(intentReview, REQUEST_POSTCARD);
      }
    }
  }
  
  /**
   * Needs a logged-in profile. Without one it shows a login prompt, whose OK result comes back as
   * REQUEST_UPLOAD and calls this method again. When logged in, it puts the filtered bitmap and
   * place id on the application object, then starts a PostcardWorkerTask with the original image,
   * both texts, the request and the current filter id.
   */
  void uploadPostcard() {
    if (ProfileManager.isLoggedIn()) {
      GogoDroidApplication app = GogoDroidApplication.getApp();
      List<Bitmap> bmTempPhotos = new ArrayList<Bitmap>();
      bmTempPhotos.add(bmFilteredImage);
      app.mNewPostcardBitmaps = bmTempPhotos;
      app.mNewPostcardPlaceId = JsonUtils.getJSONString(location, "id");
      ViewHelper.unbindDrawables(previewImageView);

      PostcardRequest request = new PostcardRequest();
      request.placeId = JsonUtils.getJSONString(location, "id");
      request.placeType = JsonUtils.getJSONString(location, "type");
      request.featureGallery = true;

      PostcardUtils.PostcardWorkerTask task = new PostcardUtils.PostcardWorkerTask(uriOriginalImage, loadedImage, locationName, locationPlace, request) {
        @Override
        protected void onPostExecute(Void aVoid) {
          // The activity may be gone when the task ends, so it is finished only if still attached.
          // The toast uses the application context, so it shows either way.
          Activity activity = getActivity();
          if (activity != null) {
            Intent intentReview = new Intent();
            activity.setResult(Activity.RESULT_OK, intentReview);
            activity.finish();
          }
          Toast.makeText(GogoDroidApplication.getApp(), R.string.postcard_points, Toast.LENGTH_LONG).show();
        }
      };
      task.execute(iCurrentFilter);

    } else {
      String strMessage = getString(R.string.upsell_message_review);
      AccountHelper.logInUpsellWithMessageForResult(this, REQUEST_UPLOAD, strMessage);
    }
  }
  
  void refreshSettings() {
    // Each value is null when its view has not been created yet.
    locationName = (placeTextView!=null)?placeTextView.getText().toString():null;
    locationPlace = (locationTextView!=null)?locationTextView.getText().toString():null;
  }
  
  /**
   * Focus clearing is posted to the view's queue and happens even when a render is already
   * running. The render itself is skipped in that case, so text typed during a render appears only
   * on the next trigger.
   */
  void renderNextScreen(int iFilter, boolean clearCursors) {
    if (clearCursors) {
      placeTextView.post(new Runnable() {
        @Override
        public void run() {
          placeTextView.clearFocus();
          locationTextView.clearFocus();
        }
      });
    }

    if (running)
      return;

    refreshSettings();
    
    running = true;
    // Fades the preview to half opacity over 500 ms and holds it there (fillAfter) until
    // onPostExecute fades it back to full.
    alphaAnimOut = new AlphaAnimation(1F, 0.5F);
    alphaAnimOut.setFillAfter(true);
    alphaAnimOut.setDuration(500);

    if (previewImageView!=null)
      previewImageView.setAnimation(alphaAnimOut);

    BitmapWorkerTask task = new BitmapWorkerTask(previewImageView, loadedImage);
    task.execute(iFilter);
  }

  /**
   * Adds the thumbnail to the strip and to thumbnailViews. It is marked selected (border visible,
   * pink text) when its filter id equals iCurrentFilter; for example, with iCurrentFilter 0 the
   * none thumbnail is the one highlighted, since its id maps to 0 by default.
   */
  private void createThumbnailButton(LayoutInflater inflater,
      ViewGroup container, int iTitle, int iColorShapeView) {
    View v = inflater.inflate(R.layout.postcard_thumbnail, container, false);

    if (postcardListLayout!=null)
      postcardListLayout.addView(v);

    ImageView imageButton = (ImageView)v.findViewById(R.id.postcard_thumbnail_image_button);
    imageButton.setImageResource(iColorShapeView);

    imageButton.setTag(Integer.valueOf(iTitle));

    FrameLayout thumbnailBorder = (FrameLayout)v.findViewById(R.id.postcard_thumbnail_border);
    thumbnailBorder.setVisibility((iCurrentFilter != getFilterIdFromTag(iTitle))?View.INVISIBLE:View.VISIBLE);

    TextView textView = (TextView)v.findViewById(R.id.postcard_thumbnail_text);
    textView.setText(iTitle);
    if (iCurrentFilter == getFilterIdFromTag(iTitle)) {
      textView.setTextColor(ContextCompat.getColor(v.getContext(), R.color.primary_pink));
    }

    thumbnailViews.add(v);

    imageButton.setOnClickListener(mPreviewClickListener);
  }

  private View.OnClickListener mPreviewClickListener =
          new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Ignored while a render runs. Otherwise every thumbnail is reset to grey text with no
      // border, then the tapped one is highlighted and its filter is rendered.
      if (!running) {
        final int greyText = ContextCompat.getColor(v.getContext(), R.color.light_bluish_grey);
        for(int i = 0; i < thumbnailViews.size(); i++) {
          View tView = thumbnailViews.get(i);
          View border = tView.findViewById(R.id.postcard_thumbnail_border);
          border.setVisibility(View.INVISIBLE);
          TextView textView = (TextView) tView.findViewById(R.id.postcard_thumbnail_text);
          textView.setTextColor(greyText);
        }
        // The tapped view is the image button; its parent is the thumbnail layout that holds the
        // border and the label.
        View parent = (View) v.getParent();
        View border = parent.findViewById(R.id.postcard_thumbnail_border);
        border.setVisibility(View.VISIBLE);
        TextView textView = (TextView)parent.findViewById(R.id.postcard_thumbnail_text);
        textView.setTextColor(ContextCompat.getColor(v.getContext(), R.color.primary_pink));

        // The tag is the title string id set in createThumbnailButton.
        int textId = ((Integer) v.getTag()).intValue();
        iCurrentFilter = getFilterIdFromTag(textId);
        renderNextScreen(iCurrentFilter, true);
      }
    }
  };

  private TextView.OnEditorActionListener mEditActionListener =
          new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // Focus is cleared only when the action came from the location field. Returning false leaves
      // the default action handling in place.
      renderNextScreen(iCurrentFilter, v == locationTextView);
      return false;
    }
  };

  private EditTextBackEvent.KeyboardDismissedListener mKeyboardDismissedListener
          = new EditTextBackEvent.KeyboardDismissedListener() {
    @Override
    public void onKeyboardDismissed(EditTextBackEvent ctrl, String text) {
      renderNextScreen(iCurrentFilter, true);
    }
  };
  
  /**
   * Maps a thumbnail's title string id to its filter number; for example, R.string.postcard_lush
   * gives 3. postcard_none and any id not listed give 0, and each number from 1 to 12 belongs to
   * exactly one id, so at most one thumbnail matches iCurrentFilter.
   */
  static int getFilterIdFromTag(int iTag) {
    switch(iTag) {
    case R.string.postcard_lush:
      return 3; 
    case R.string.postcard_pop:
      return 5; 
    case R.string.postcard_ultra:
      return 1; 
    case R.string.postcard_70s:
      return 4; 
    case R.string.postcard_sunlit:
      return 2; 
    case R.string.postcard_voyager:
      return 6; 
    case R.string.postcard_px680_nostalgia:
      return 7; 
    case R.string.postcard_polaroid_autumn:
      return 8; 
    case R.string.postcard_porta_windswept:
      return 9; 
    case R.string.postcard_provia_surfside:
      return 10; 
    case R.string.postcard_sensa_afternoon:
      return 11; 
    case R.string.postcard_velvia_slate:
      return 12; 
    }
    
    return 0;
  }
  
  /**
   * Holds the view and the source bitmap only weakly, so a pending task does not keep them alive.
   * When it runs it reads locationName and locationPlace from the fragment, which renderNextScreen
   * refreshed just before starting it.
   */
  class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private WeakReference<Bitmap> imageReference;

    public BitmapWorkerTask(ImageView imageView, Bitmap decodedImage) {
      imageViewReference = new WeakReference<ImageView>(imageView);
      imageReference = new WeakReference<Bitmap>(decodedImage);
    }

    // Apply the filter in background.
    @Override
    protected Bitmap doInBackground(Integer... params) {
      Bitmap image = imageReference.get();
      int iFilter = params[0].intValue();
      return PostcardUtils.ApplyFilter(GogoDroidApplication.getApp(), iFilter, 2, locationName, locationPlace, image);
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // running is cleared and the result stored even when the bitmap is null, so later renders
      // are not blocked. The view is updated only when it is still referenced, the bitmap exists
      // and the progress layout was found.
      running = false;
      bmFilteredImage = bitmap;

      if (imageViewReference.get() != null && bitmap != null && postcardProgressBar!=null) {
        postcardProgressBar.setVisibility(View.GONE);

        alphaAnimIn = new AlphaAnimation(0.5F, 1F);
        alphaAnimIn.setFillAfter(true);
        alphaAnimIn.setDuration(500);

        if (previewImageView!=null)
          previewImageView.setAnimation(alphaAnimIn);

        final ImageView imageView = imageViewReference.get();
        if (imageView != null) {
          imageView.setImageBitmap(bitmap);
        }
      }
    }
  }
}
