/*
 * Feeds a two-column list of places or guide moments for one passport or guide, fetched page by
 * page through ZalrezaAPI. load() fetches one page into latestJSON and reports whether to keep
 * paging. processLatestJSON() then merges that page into items and advances page, so the two must
 * run in that order. getCount and getView fold items into rows of two, bindView fills each half,
 * and the click listeners open a gallery or topic screen for the tapped item.
 */
package com.zalreza.gogodroid.guides;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.feed.FeedAdapterViewHolder;
import com.zalreza.gogodroid.postcardgallery.GalleryFragment;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ViewHelper;
import com.zalreza.utilities.ui.GogoBaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassportGuideAdapter extends GogoBaseAdapter
{
	Context context = null;
	/**
	 * Flat list of every loaded item across all pages; it stays null until the first page is
	 * merged, and getCount treats null as zero rows.
	 */
	private JSONArray items = null;

	protected AQuery aq = null;
	protected Location location = null;
	protected String passportId = null;
	protected String userId = null;
	protected String placeType = null;
	protected JSONObject latestJSON = null;
	/**
	 * Next page to request, starting at 1; processLatestJSON increments it after each non-null
	 * response and refresh resets it.
	 */
	public int page = 1;
	
	/**
	 * Chooses the endpoint: guide moments when true, passport places otherwise; when true it also
	 * stops paging in load.
	 */
	protected Boolean isGuide = false;
    
    Resources res;
	
	public PassportGuideAdapter(Context context, AQuery aq, String passportId, String userId, boolean isGuide)
	{
		this.context = context;
		this.aq = aq;
		this.passportId = passportId;
		this.userId = userId;
		this.isGuide = isGuide;
        res = context.getResources();
	}
	
    @Override
	protected boolean load()
	{	
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.type(JSONObject.class);
		
		if( isGuide )
		{
			ZalrezaAPI.getInstance().getMomentsForGuideId(aq, passportId, page, cb);
		}
		else
		{
		    ZalrezaAPI.getInstance().getPlacesFromPassport( aq, this.passportId, userId, page, cb );
		}
		
		// Whatever the callback holds when the request call returns becomes latestJSON; a null
		// result leaves keepGoing false and makes processLatestJSON do nothing.
		latestJSON = cb.getResult();
	    
		boolean keepGoing = false;
		if( latestJSON != null )
		{
			// Example: a passport page of 11 results keeps paging, while a page of exactly 10, or
			// any guide page, stops it.
			JSONArray results = ZalrezaAPI.getResults(latestJSON);
			
			// Keep paging only for passports while more than 10 results come back
			keepGoing = (results != null) && (results.length() > 10) && (!isGuide); 
		}
		
		return keepGoing;
	}
	
    @Override
	public void processLatestJSON()
	{
		if( latestJSON != null )
		{
			JSONArray places = ZalrezaAPI.getResults(latestJSON);
	
			// The first merged page replaces items outright, even when it is null; later pages are
			// appended one entry at a time, skipping entries that are not objects.
			if( items == null )
			{
				setItems(places);
			}
			else if( places != null )
			{
			    for( int i = 0;i < places.length();i++ )
			    {
			    	JSONObject obj = JsonUtils.getJSONObject(places, i);
			    	if( obj != null )
			    		items.put(obj);
			    }
			}
			
		    // page advances for any non-null response, even one with no results in it.
		    page++;
		}
	}
	
	public void refresh()
	{
		page = 1;
		latestJSON = null;
		items = null;
		// Clears all paging state so the next load starts again from page 1.
		notifyDataSetInvalidated();
	}
    
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		FeedAdapterViewHolder holder = null;
		
		if (view == null)
		{
			view = ViewHelper.inflateView(context,
					R.layout.feed_vertical_double, parent);
			holder = new FeedAdapterViewHolder(view);
			view.setTag(holder);
		} else
		{
			holder = (FeedAdapterViewHolder) view.getTag();
		}


		// Each row shows two items, so row 2 maps to items 4 and 5. With 5 items, row 2 binds item
		// 4 and hides the second half.
		int itemIndex = position * 2;
		bindView(itemIndex, holder.item1);
		if (itemIndex + 1 < items.length()) {
			holder.item2.itemView.setVisibility(View.VISIBLE);
			bindView(itemIndex + 1, holder.item2);
		} else {
			holder.item2.itemView.setVisibility(View.GONE);
		}
		return view;
	}
	
	private void bindView(final int position, FeedAdapterViewHolder.ItemViewHolder vh)
	{
		JSONObject object = getItem(position);
		JSONObject user = JsonUtils.getJSONObject(object, "user");
		JSONObject userdata = JsonUtils.getJSONObject(object, "user_data");
		JSONObject place = JsonUtils.getJSONObject(object, "place");
		JSONObject mediaObject = JsonUtils.getJSONObject(object, "media");

		boolean bAddPhotoMode = false;
		// An item with no media of its own falls back to its place's media and is marked add-photo
		// mode, in which a tap on the postcard does nothing.
		if (mediaObject == null) {
			mediaObject = JsonUtils.getJSONObject(place, "media");
			bAddPhotoMode = true;

		}
		JSONObject media = mediaObject;

		String placeName = "";
		String placeLocation = "";
		// The postcard image URL is read from the media object's topic key.
		String PostcardUrl = JsonUtils.getJSONString(media, "topic");
		String userName = JsonUtils.getJSONString(user, "display_name");
		String strFullName = JsonUtils.getJSONString(user, "full_name");
		String strFirstName = StringUtils.getFirstName(strFullName);
		String userPictureUrl = JsonUtils.getJSONString(user, "picture_large");
		if (place != null)
		{
			placeName = JsonUtils.getJSONString(place, "name");
			placeLocation = JsonUtils.getJSONString(place, "travel_unit");
		}
		double rating = JsonUtils.getJSONDouble(object, "rating");
		String description = JsonUtils.getJSONString(object, "description");

		((AQuery) aq.id(vh.postcardView)).image(PostcardUrl, false, true, 0, R.drawable.empty_photo, null, -2);
		((AQuery) aq.id(vh.userView.userPhoto)).image(userPictureUrl, false, true, 0, R.drawable.empty_photo, null, -2);

		boolean bIsPro = JsonUtils.getJSONBool(object, "is_pro", false);
		vh.userView.updatePro(bIsPro);
		vh.placeNameView.setText(placeName);
		vh.placeLocationView.setText(placeLocation);
		vh.userView.updateUserName(userName);
		vh.ratingDescriptionView.setRating((float) rating);
		vh.tvTimeStamp.setVisibility(View.GONE);	//there is no time stamp here
		boolean isLocal = JsonUtils.getJSONBool(object, "local", false);
		String strTravelUnit = JsonUtils.getJSONString(userdata, "travel_unit");
		vh.userView.updateLocalText(isLocal, strTravelUnit);
		vh.ratingDescriptionView.setDescription(description, strFirstName, false);


		// The menu and like controls are hidden for every item in this list.
		vh.rlTribesMenuWrapper.setVisibility(View.GONE);
		vh.feedLikeWrapper.setVisibility(View.GONE);

		// The listeners are rebuilt on every bind, so a recycled view always opens the item it now
		// shows.
		vh.vPlaceWrapper.setOnClickListener(new PlaceClickListener(position));
		vh.postcardView.setOnClickListener(new PostcardClickListener(position, bAddPhotoMode));


	}
	
	public JSONArray getItems()
	{
		return items;
	}
	
	public void setItems(JSONArray items)
	{
		this.items = items;
	}

	@Override
	public int getCount()
	{
		int rc = 0;
		if (items == null) {
			rc = 0;
		} else {
			int len = items.length();
			// Rows are items divided by two and rounded up: 5 items give 2 + 1 = 3 rows.
			rc = len / 2 + (len % 2);
		}
		return rc;
	}

	@Override
	public JSONObject getItem(int position)
	{
		// position is an index into items, as bindView and the listeners pass it, not a row index.
		JSONObject rc = JsonUtils.getJSONObject(items, position);
		
		return rc;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	private class PostcardClickListener implements View.OnClickListener {
		private int mItemIndex = 0;
		private boolean mAddPhotoMode = false;

		public PostcardClickListener(int iItemIndex, boolean bAddPhotoMode) {
			mItemIndex = iItemIndex;
			mAddPhotoMode = bAddPhotoMode;
		}

		@Override
		public void onClick(View view) {
			// Taps in add-photo mode are ignored, so the gallery opens only for items that had
			// their own media at bind time.
			if (!mAddPhotoMode) {
				launchGallery(mItemIndex);
			}
		}

		private void launchGallery(int iItemIndex) {
			JSONObject object = getItem(iItemIndex);
			JSONObject jsonPlace = JsonUtils.getJSONObject(object, "place");
			JSONObject jsonUser = JsonUtils.getJSONObject(object, "user");
			JSONObject mediaObject = JsonUtils.getJSONObject(object, "media");

			String strPlaceId = JsonUtils.getJSONString(jsonPlace, "id");
			String strShareLink = JsonUtils.getJSONString(jsonPlace, "url");
			String strUserName = JsonUtils.getJSONString(jsonUser, "display_name");

			// The gallery receives the item's own media object, not the place fallback used for
			// display.
			Intent galleryIntent = GalleryFragment.getGuideIntent(context, strPlaceId, strShareLink, mediaObject, strUserName);

			context.startActivity(galleryIntent);
		}

	}

	private class PlaceClickListener implements View.OnClickListener {
		private int mItemIndex = 0;

		public PlaceClickListener(int iItemIndex) {
			mItemIndex = iItemIndex;
		}

		@Override
		public void onClick(View view) {
			launchTopic(mItemIndex);
		}


		private void launchTopic(int iItemIndex) {
			JSONObject jsonPlace = JsonUtils.getJSONObject(getItem(iItemIndex), "place");
			String strPlaceId = JsonUtils.getJSONString(jsonPlace, "id");
			String strPlaceType = JsonUtils.getJSONString(jsonPlace, "type");

			// Opens the topic screen for the item's place, identified by the place's id and type.
			Intent intentTopic = TopicActivity.newIntent(context, strPlaceId, strPlaceType);

			context.startActivity(intentTopic);
		}
	}

}
