/*
 * Hosts the postcard gallery: static builders pack a JSON array of media, a start position, a
 * source code and a share link into an intent for a full-screen activity, and onCreate reads them
 * back from the fragment arguments. Bitmaps left on the application object are taken once and
 * shown ahead of the media. onCreateView turns the array into a list of objects and hands
 * everything to GalleryAdapter on a ViewPager.
 */
package com.zalreza.gogodroid.postcardgallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.FullscreenFragmentActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.ui.GalleryViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends GogoFragment {
	private static final String ARGS_POS = "position";
	private static final String ARGS_MEDIAS = "medias";
	private static final String ARGS_PLACE = "placeId";
	private static final String ARGS_SOURCE = "source";
	private static final String ARGS_SHARE_LINK = "share_link";
	private static final String TAG = "GalleryFragment";		
	
	private int mSource;
	
	/**
	 * Stays null if the medias string fails to parse, which yields an empty gallery.
	 */
	private JSONArray medias = null;
	
	/**
	 * Taken from the application in onCreate; null when none were waiting.
	 */
	private List<Bitmap> bmTempPhotos = null;
	
	private int iInitialPosition = 0;
	private String strPlaceId = null;
	private String mShareLink = null;
    
    /**
     * Medias is a JSON array string; source 9 hides like controls in the adapter.
     */
    public static Intent getTopicIntent(Context context, String placeId, String shareLink, String medias, int position) {
    	return getIntent(context, placeId, shareLink, medias, position, 9);
    }
    
    /**
     * Fills in the given username only when the media has none, mutating the passed object, then
     * wraps it as a one-item array starting at 0.
     */
    public static Intent getGuideIntent(Context context, String placeId, String shareLink,
    		JSONObject media, String userName) {
    	String strAttrName = JsonUtils.getJSONString(media, GalleryAdapter.ATTRIBUTION_USERNAME);
		if (StringUtils.isNullOrBlank(strAttrName))
			JsonUtils.putJSONString(media, GalleryAdapter.ATTRIBUTION_USERNAME, userName);
    	JSONArray medias = new JSONArray();
		try {
			medias.put(0, media);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return getIntent(context, placeId, shareLink, medias.toString(), 0, 9);
    }
    
    /**
     * Copies like count, like state, id, type and fake flag from the feed item onto the media so
     * the adapter can read them from one object; the item's "url" becomes the share link.
     */
    public static Intent getSinglePhotoIntent(Context context, String placeId, JSONObject itemObj, JSONObject media,
    		String userName, int numLikes, int feedType) {
    	String strAttrName = JsonUtils.getJSONString(media, GalleryAdapter.ATTRIBUTION_USERNAME);
		if (StringUtils.isNullOrBlank(strAttrName))
			JsonUtils.putJSONString(media, GalleryAdapter.ATTRIBUTION_USERNAME, userName);
		
		JsonUtils.putJSONInt(media, GalleryAdapter.LIKES, numLikes);
		// Liked means the item has any "user_like" string value.
		boolean isLiked = (null != JsonUtils.getJSONString(itemObj, "user_like"));
		JsonUtils.putJSONBool(media, GalleryAdapter.IS_LIKED, isLiked);
		
		String strItemId = JsonUtils.getJSONString(itemObj, "id");
		JsonUtils.putJSONString(media, GalleryAdapter.ITEM_ID, strItemId);
		
		String strType = JsonUtils.getJSONString(itemObj, "type");		
        JsonUtils.putJSONString(media, GalleryAdapter.ITEM_TYPE, strType);
        
        boolean bFake = JsonUtils.getJSONBool(itemObj, "fake", false);
        JsonUtils.putJSONBool(media, "fake", bFake);
        
        String shareLink = JsonUtils.getJSONString(itemObj, "url");
        
    	JSONArray medias = new JSONArray();
		try {
			medias.put(0, media);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return getIntent(context, placeId, shareLink, medias.toString(), 0, feedType);
    }    
    
    /**
     * onCreate reads these extras back under the same keys through getArguments.
     */
    private static Intent getIntent(Context context, String placeId, 
    		String shareLink, String medias, int position, int source) {
    	Intent intent = FullscreenFragmentActivity.newIntent(context, GalleryFragment.class);    	
    	
    	intent.putExtra(ARGS_MEDIAS, medias);
    	intent.putExtra(ARGS_POS, position);
    	intent.putExtra(ARGS_PLACE, placeId);
    	intent.putExtra(ARGS_SOURCE, source);
    	intent.putExtra(ARGS_SHARE_LINK, shareLink);
    	
    	return intent;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Retained across configuration changes, so the parsed medias and the taken bitmaps
    	// survive when the view is rebuilt.
    	setRetainInstance(true);
    	
    	Bundle args = getArguments();
    	strPlaceId = args.getString(ARGS_PLACE);
    	mSource = args.getInt(ARGS_SOURCE);
    	mShareLink = args.getString(ARGS_SHARE_LINK);
    	
    	GogoDroidApplication app = GogoDroidApplication.getApp();
    	// The field is cleared right after reading so the bitmaps are shown by this gallery only,
    	// not by a later one.
    	bmTempPhotos = app.mNewPostcardBitmaps;
    	app.mNewPostcardBitmaps = null;
    	
    	String strMedias = args.getString(ARGS_MEDIAS);
		iInitialPosition = args.getInt(ARGS_POS, 0);
		
		try {
			medias = new JSONArray(strMedias);
		} catch (JSONException e) {
			Log.d(TAG, e.toString());
		}    			
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Activity activity = getActivity();
    	
        View viewGallery = inflater.inflate(R.layout.gallery, container, false);
        
        AQuery aq = new AQuery(activity);     

        GalleryViewPager mViewPager = (GalleryViewPager)viewGallery.findViewById(R.id.gallery_viewpager);
        // Keeps up to ten pages on each side of the current one attached.
        mViewPager.setOffscreenPageLimit(10);
		
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		if (medias != null) {
			for (int i = 0; i < medias.length(); ++i) {
				try {
					// Entries that are not objects are skipped with a stack trace rather than
					// stopping the loop.
					items.add(medias.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
    	
        final GalleryAdapter adapter = new GalleryAdapter(activity, items, aq, mSource, mShareLink);
        
        // Must precede setAdapter so the first getCount includes the bitmaps.
        if (bmTempPhotos != null) {
            adapter.setTempPhotos(bmTempPhotos);
        }
        
        mViewPager.setAdapter(adapter);
        // The position counts bitmap pages first, so with one bitmap, position 2 opens medias
        // index 1.
        mViewPager.setCurrentItem(iInitialPosition);
        
        return viewGallery;
	}

    @Override
	protected void onNewScreenView() {
    	// Reports the gallery screen view with the place id passed in the intent.
    	MixPanelHelper.sendScreenView("photo gallery", null, false, null, null, strPlaceId);
	}

}
