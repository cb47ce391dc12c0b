/*
 * Shows postcard photos in a swipeable full-screen pager, one inflated page per photo, with
 * attribution, like and share controls over each image. Pages come from two sources: bitmaps
 * handed over directly, shown first, and JSON items whose images load through AQuery. Inflated
 * pages are cached in a list indexed by pager position, and the decor-view visibility listener
 * walks that list so tapping any photo fades every page's controls together. Likes are changed on
 * the item JSON locally, sent to the API, and announced by broadcast.
 */
package com.zalreza.gogodroid.postcardgallery;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.ShareHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.FullscreenFragmentActivity;
import com.zalreza.utilities.app.WebViewFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryAdapter extends PagerAdapter {
	private ArrayList<JSONObject> values = null;
	protected AQuery aq = null;
	/**
	 * One slot per pager position, null until that page is first inflated; the list only needs the
	 * right size, so slots for bitmaps can be appended after the item slots.
	 */
	ArrayList<View> views = new ArrayList<View>();
	Activity activity = null;
	/**
	 * Bitmaps shown ahead of the JSON items; may be null, which getCount and instantiateItem treat
	 * as none.
	 */
	private List<Bitmap> mTempPhotos = new ArrayList<Bitmap>();
	/**
	 * Compared against 9, the value the fragment's topic and guide intents pass, to decide whether
	 * like controls appear.
	 */
	private int mSource;
	private String mShareLink;

	public static final String ITEM_ID = "item_id";
	public static final String ITEM_TYPE = "item_type";
	public static final String LIKES = "likes";
	public static final String IS_LIKED = "isLiked";
	public static final String ATTRIBUTION_NAME = "attribution_name";
	public static final String ATTRIBUTION_USERNAME = "attribution_username";
	public static final String ATTRIBUTION_URL = "attribution_url";

	/**
	 * Shared by every page's PhotoViewAttacher: a tap flips the system bars, and the decor
	 * listener set in the constructor then fades the controls to match.
	 */
	private PhotoViewAttacher.OnViewTapListener mTapListener = new PhotoViewAttacher.OnViewTapListener() {		
		@Override
		public void onViewTap(View view, float x, float y) {
			View decorView = activity.getWindow().getDecorView();
			boolean bShown = FullscreenFragmentActivity.isNavigationVisible(decorView);
			if (bShown) {
				FullscreenFragmentActivity.hideSystemUI(decorView);
			} else {
				FullscreenFragmentActivity.showSystemUI(decorView);
			}
		}
	};	

	/**
	 * Sizes the view cache to the item count and installs the decor-view visibility listener; that
	 * setter keeps one listener, so it replaces any one set earlier on this window.
	 */
	public GalleryAdapter(Activity context, ArrayList<JSONObject> data, AQuery aq2, int source, String shareLink) {
		values = data;
		aq = aq2;
		activity = context;
		mSource = source;
		mShareLink = shareLink;
		if (data != null) {
			for (int i = 0; i < data.size(); ++i)
				views.add(null);
		}

		View decorView = activity.getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {			
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Controls show while the hide-navigation flag is clear, e.g. visibility 0 gives
				// alpha 1, and a value with that flag set gives alpha 0.
				boolean bShow = false;
				if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
					bShow = true;
				for (View view : views) {
					if (view != null) {
						View controlsView = view.findViewById(R.id.gallery_controls);
						controlsView.animate().alpha(bShow ? 1.0f : 0.0f);
					}
				}
			}
		});

	}
	
	/**
	 * Grows the view cache by the bitmap count; the fragment calls it before setAdapter, so the
	 * pager reads the full count from the start.
	 */
	public void setTempPhotos(List<Bitmap> bmTempPhotos) {
		mTempPhotos = bmTempPhotos;
		if (mTempPhotos != null) {
			for (int i = 0; i < mTempPhotos.size(); ++i)
				views.add(null);
		}
	}	

	@Override
	public int getCount() {
		// Expects a non-null item list; the fragment always passes one. Two bitmaps and three
		// items give five pages.
		int iNormalPhotos = values.size();
		int iTempPhotos = 0;
		if (mTempPhotos != null)
			iTempPhotos = mTempPhotos.size();
		return iNormalPhotos + iTempPhotos;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = null;
		// A cached page is reused as is, keeping its listeners and loaded image, and is only added
		// back to the container below.
		if (views.get(position) != null) {
			v = views.get(position);
		} else {

			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.gallery_entry, container, false);

			// New pages start in the current bar state, so a page inflated while the bars are
			// hidden does not show its controls.
			boolean bShown = FullscreenFragmentActivity.isNavigationVisible(activity.getWindow().getDecorView());
			View controlsView = v.findViewById(R.id.gallery_controls);
			// The first state is set through alpha, the same property later changes animate, so
			// the view itself stays visible.
			controlsView.setVisibility(View.VISIBLE);
			controlsView.setAlpha(bShown ? 1.0f : 0.0f);

			ImageView iv = (ImageView) v.findViewById(R.id.gallery_entry_image);

			// Wraps the image for pinch zoom; the attacher must be updated whenever the drawable
			// changes, which both branches below do.
			final PhotoViewAttacher attacher = new PhotoViewAttacher(iv);
			attacher.setOnViewTapListener(mTapListener);	
			views.set(position, v);

			final TextView tvAttributionUser = (TextView)v.findViewById(R.id.gallery_attribution_user);
			final TextView tvAttribution = (TextView)v.findViewById(R.id.gallery_entry_attribution);

			ImageView ivLiked = (ImageView)v.findViewById(R.id.gallery_liked);
			final TextView tvLikes = (TextView)v.findViewById(R.id.gallery_likes);
			ImageView ivShare = (ImageView)v.findViewById(R.id.gallery_share);

			// temp photos come first, followed by the regular items
			int iNumTempPhotos = 0;
			if (mTempPhotos != null)
				iNumTempPhotos = mTempPhotos.size();

			// Bitmap pages use positions 0 to count-1; e.g. with two bitmaps, position 3 maps to
			// values index 1.
			if (mTempPhotos != null && position < iNumTempPhotos) {
				Bitmap bmTempPhoto = mTempPhotos.get(position);
				iv.setImageBitmap(bmTempPhoto);
				attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
				attacher.update();
				String strAttrName = activity.getString(R.string.default_attribution);
				// Bitmap pages are credited to the logged-in user's display name and get no like
				// or share controls.
				String strAttrUserName = ProfileManager.getDisplayName();
				tvAttributionUser.setText(strAttrUserName);
				tvAttribution.setText(strAttrName);
				ivLiked.setVisibility(View.INVISIBLE);
				tvLikes.setVisibility(View.INVISIBLE);
				ivShare.setVisibility(View.INVISIBLE);
			} else {
				final JSONObject item = values.get(position - iNumTempPhotos);
				MyBitmapAjaxCallback bmcb = new MyBitmapAjaxCallback(attacher);
				
				boolean bFakePostcard = JsonUtils.getJSONBool(item, "fake", false);
				
				// The "topic" URL is preferred; "ipad" is used only when "topic" is absent.
				String url = JsonUtils.getJSONString(item, "topic");
				if (null == url)
					url = JsonUtils.getJSONString(item, "ipad");
				bmcb.url(url);
				bmcb.fallback(-1);
				aq.id(iv).image(bmcb);				

				String strAttrName = JsonUtils.getJSONString(item, GalleryAdapter.ATTRIBUTION_NAME);
				String strAttrUserName = JsonUtils.getJSONString(item, GalleryAdapter.ATTRIBUTION_USERNAME);
				
				// For fake postcards the default attribution text replaces the item's, but the
				// username still comes from the item.
				if (bFakePostcard) {
					strAttrName = activity.getString(R.string.default_attribution);
				}

				// Attribution text and its click handler are set only when both name and username
				// are present.
				if (strAttrName != null && strAttrUserName != null) {
					tvAttributionUser.setText(strAttrUserName);
					tvAttribution.setText(strAttrName);
					final String strAttrUrl = JsonUtils.getJSONString(item, ATTRIBUTION_URL);
					if (strAttrUrl != null) {
						tvAttribution.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The browser intent is only resolved to check that some app can
								// open the URL; the link itself opens in the in-app web view.
								Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(strAttrUrl));
								PackageManager pm = activity.getPackageManager();
								ComponentName compName = openBrowser.resolveActivity(pm);
								if (compName != null) {
									String strTitle = activity.getString(R.string.submitted_by);
									Intent intent = WebViewFragment.getWebViewIntentWithUrl(activity, strAttrUrl, "attribution", strTitle);
									activity.startActivity(intent);
								}
							}							
						});
					}
				}

				// Like controls appear only when the source is not 9 and the item is not fake.
				if (mSource != 9 && !bFakePostcard) {
					boolean bLiked = JsonUtils.getJSONBool(item, IS_LIKED, false);
					int likes = JsonUtils.getJSONInt(item, LIKES, 0);
					ivLiked.setImageResource(bLiked ? R.drawable.feed_heart_full_ic : R.drawable.heart_empty_white_ic);
					ivLiked.setVisibility(View.VISIBLE);
					updateLikesCount(tvLikes, likes);
					ivLiked.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View view) {
							like((ImageView)view, tvLikes, item);
						}
					});
				}else {
					ivLiked.setVisibility(View.INVISIBLE);
					tvLikes.setVisibility(View.INVISIBLE);
				}

				ivShare.setVisibility(View.VISIBLE);
				ivShare.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View view) {
						share(item);
					}
				});
			}
		}

		// Added at the container's current size on every call, including reuse of a cached page.
		if (v != null)
			container.addView(v, container.getWidth(), container.getHeight());

		return v;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		View vv = (View)view;
		collection.removeView(vv);
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		return v == o;
	}

	/**
	 * Zero or negative counts hide the label instead of showing a number.
	 */
	private void updateLikesCount(TextView tvLikes, int likes) { 
		if (likes > 0) {
			tvLikes.setVisibility(View.VISIBLE);
			tvLikes.setText(String.valueOf(likes));
		} else {
			tvLikes.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * An image is attached only if AQuery already holds a cached bitmap for the item's "topic"
	 * URL; otherwise the share carries text and link alone.
	 */
	void share(JSONObject jsonItem) {
		Resources res = activity.getResources();
		String strImageUrl = JsonUtils.getJSONString(jsonItem, "topic");
		String strUserName = JsonUtils.getJSONString(jsonItem, ATTRIBUTION_USERNAME);
		String strNamePossessive = StringUtils.getPossessiveName(res, strUserName);
		
		Uri imageUri = null;
		Bitmap image = aq.getCachedImage(strImageUrl);
		if (image != null) {
			imageUri = ImageHelper.getShareImageUri(image);
		}

		String strSubject = String.format(res.getString(R.string.feed_share_subject), strNamePossessive);
		String strBody =  String.format(res.getString(R.string.feed_share_body), strNamePossessive, mShareLink);

		Intent sharingIntent = ShareHelper.getShareIntent(strSubject, strBody, strBody, imageUri);
		activity.startActivity(Intent.createChooser(sharingIntent, res.getString(R.string.share_with)));		

		JSONObject jsonProperties = new JSONObject();
		JsonUtils.putJSONString(jsonProperties, "Item Type", "postcard");
		MixPanelHelper.sendMixpanelEvent("Mobile share", jsonProperties);
	}

	/**
	 * Updates the heart and count at once, without waiting for the API call, which is made with a
	 * null callback.
	 */
	void like(ImageView view, TextView tvLikes, JSONObject jsonItem) {
		if (ProfileManager.isLoggedIn()) {
			String id = JsonUtils.getJSONString(jsonItem, ITEM_ID);
			String type = JsonUtils.getJSONString(jsonItem, ITEM_TYPE);
			ZalrezaAPI.getInstance().toggleLikeForAPostcard(aq, id, type, null);
			// Example: not liked with 3 likes becomes liked with 4; tapping again gives not liked
			// with 3.
			boolean bLiked = JsonUtils.getJSONBool(jsonItem, IS_LIKED, false);
			int likes = JsonUtils.getJSONInt(jsonItem, LIKES, 0);
			// toggle
			bLiked = ! bLiked;
			
			if (bLiked) {
				view.setImageResource(R.drawable.feed_heart_full_ic);
				++likes;
			} else {
				view.setImageResource(R.drawable.heart_empty_white_ic);
				--likes;
			}            		
            
            // Written back into the item JSON, which the click listener holds, so the next tap
            // toggles from the new state.
            JsonUtils.putJSONBool(jsonItem, IS_LIKED, bLiked);
            JsonUtils.putJSONInt(jsonItem, LIKES, likes);
            
            updateLikesCount(tvLikes, likes);
            
            AnimatorSet asSmallHeartBeat =  (AnimatorSet)AnimatorInflater.loadAnimator(activity, R.animator.heart_animator);
            asSmallHeartBeat.setTarget(view);
            asSmallHeartBeat.start();
				
			// Send broadcast to update other places
			Intent intentReview = new Intent("com.zalreza.gogodroid.update_like");
			intentReview.putExtra(ITEM_ID, id);
			intentReview.putExtra(IS_LIKED, bLiked);
			activity.sendBroadcast(intentReview);
			MixPanelHelper.sendPostcardLike();
		} else { // user not logged in, show upsell
			// Nothing is toggled or sent when logged out; the login upsell is shown instead.
			String strMessage = activity.getString(R.string.upsell_message_like);
			AccountHelper.logInUpsellWithMessage(activity, strMessage);
		}		

	}

	/**
	 * Image callback that refits the zoomable view once a bitmap arrives.
	 */
	private class MyBitmapAjaxCallback extends BitmapAjaxCallback {
		PhotoViewAttacher mAttacher = null;
		MyBitmapAjaxCallback(PhotoViewAttacher attacher) {
			super();
			mAttacher = attacher;
		}
		@Override	
		protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
			// Only a 200 status sets the bitmap and refreshes the attacher's matrix; the base
			// callback runs in every case.
			if(status.getCode()==200){
				iv.setImageBitmap(bm);
				mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mAttacher.update();                 
			}
			super.callback(url, iv, bm, status);
		}
	}

}
