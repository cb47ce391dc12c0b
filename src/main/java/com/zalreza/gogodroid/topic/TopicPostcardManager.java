/*
 * Shows a sequence of postcard images in one ImageView, cross-fading from a second view. Positions
 * count the temporary bitmaps given to setTempPhoto first and the entries of the media JSON array
 * after them. Temporary bitmaps appear at once, while media entries are loaded by URL through
 * Glide and scaled to the view's measured size. setViews must be called before displayPostcard,
 * and setJSON before getCount or displaying a media entry.
 */
package com.zalreza.gogodroid.topic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoImageUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.animation.CrossFade;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicPostcardManager {
	// Mode choose: MODE_NORMAL, MODE_NO_PHOTOS
	public static final int MODE_NORMAL = 0;
	public static final int MODE_NO_PHOTOS = 1;
	
	private int mMode = MODE_NORMAL;
	/**
	 * Starts empty, so without setTempPhoto every position maps straight into the media array.
	 */
	private List<Bitmap> mTempPhotos = new ArrayList<Bitmap>();
	private boolean shouldDisplayHighRes = false;
	private JSONArray mMedias = null;
	/**
	 * Both stay zero until displayPostcard first reads a non-zero measured size from the view, and
	 * are kept for later calls after that.
	 */
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;
	ImageView mPostcardView;
	ImageView mPostcardViewOld;
	CrossFade mCrossFade = null;
	
	public TopicPostcardManager(TopicFragment parent){		
		GogoDroidApplication app = GogoDroidApplication.getApp();
		shouldDisplayHighRes = app.shouldDisplayHighRes();		
		mCrossFade = new CrossFade(800, false);
	}
	
	/**
	 * Counts temporary bitmaps plus media entries, for example 2 bitmaps and 5 medias give 7
	 * positions.
	 */
	public int getCount(){
		int iNumTempPhotos = mTempPhotos.size();
		int iNumPhotos = mMedias.length();
		return iNumTempPhotos + iNumPhotos;
	}
	
	public void setJSON(JSONArray medias){
		this.mMedias = medias;
	}
	
	public JSONArray getJSON(){
		return this.mMedias;
	}
	
	public void setMode(int iMode){
		this.mMode = iMode;
	}
	
	public int getMode(){
		return this.mMode;
	}
	
	/**
	 * setTempPhoto - sets temporary photos that are shown before the real images
	 * @param bmTempPhotos
	 */
	public void setTempPhoto(List<Bitmap> bmTempPhotos){
		mTempPhotos = bmTempPhotos;
	}
	
	public void setViews(ImageView ivPostcard, ImageView ivPostcardOld){
		mPostcardView = ivPostcard;
		mPostcardViewOld = ivPostcardOld;
	}
	
	public void displayPostcard(int position){		
		//get image size for view
		if(mMaxHeight == 0 || mMaxWidth == 0){
			mMaxHeight = mPostcardView.getMeasuredHeight();
			mMaxWidth = mPostcardView.getMeasuredWidth();
		}
		int iNumTempPhotos = mTempPhotos.size();
		// With two temporary bitmaps, position 1 shows the second bitmap and position 3 loads
		// media index 1.
		if(position < iNumTempPhotos){
			Bitmap bmTempPhoto = mTempPhotos.get(position);
			mPostcardView.setImageBitmap(bmTempPhoto);
			mCrossFade.crossFadeImage(mPostcardView, mPostcardViewOld, bmTempPhoto, true);
		} else {
			//show real image
			JSONObject media = JsonUtils.getJSONObject(mMedias, position - iNumTempPhotos);
			if(media != null){
				// The "ipad" URL is used when the app asks for high resolution, otherwise the
				// "medium" one; a position with no media entry leaves the current image in place.
				String strPhotoUrl = JsonUtils.getJSONString(media, shouldDisplayHighRes ? "ipad" : "medium");
				loadImage(strPhotoUrl);
			}
		}		
		
	}
	
	private void loadImage(String strPhotoUrl){
		// Until the view has been measured there is no target size, so the empty-photo image is
		// shown instead of loading.
		if(mMaxHeight != 0 && mMaxWidth != 0){
			Glide   .with(mPostcardView.getContext())
					.load(strPhotoUrl)
					.asBitmap()
					.override(mMaxWidth, mMaxHeight)
			        .dontAnimate()
			        .into(new SimpleTarget<Bitmap>() {
			        @Override
			        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {			        
			        	// The copy is taken before Glide.clear(this) releases the loaded bitmap,
			        	// so the view keeps a bitmap that Glide no longer manages; a null config
			        	// falls back to ARGB_8888.
			        	Bitmap bmCopy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
			        	Glide.clear(this);
			        	mPostcardView.setImageBitmap(bmCopy);
			        	mCrossFade.crossFadeImage(mPostcardView, mPostcardViewOld, bmCopy, true);
			        }
			        
			        @Override
			        public void onLoadFailed(Exception e, Drawable errorDrawable){
			        	super.onLoadFailed(e, errorDrawable);			        	
			        	showFailedImage();
			        }
			    });
		} else {
			showFailedImage();
		}
	}
		
	/**
	 * Decodes the empty-photo drawable sampled to the cached size and fades it in the same way as
	 * a loaded image.
	 */
	void showFailedImage(){
		GogoDroidApplication app = GogoDroidApplication.getApp();
		Resources resources = app.getResources();
		Bitmap bmError = GogoImageUtils.decodeSampledBitmapFromResource(resources, R.drawable.empty_photo, mMaxWidth, mMaxHeight);
		mPostcardView.setImageBitmap(bmError);
    	mCrossFade.crossFadeImage(mPostcardView, mPostcardViewOld, bmError, true);
	}
}
