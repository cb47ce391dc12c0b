/*
 * Feeds a list with one row per entry of a JSON array of likers. Each row shows the liker's
 * picture and an HTML sentence naming who liked which postcard or review at which place. setLikers
 * swaps the array and refreshes the list. setProfileUserInfo decides whether the sentence says
 * "your" or uses the profile owner's possessive first name. setContext rebuilds the AQuery for a
 * new context. A tap on a row reads the liker stored in the row's tag: a postcard is fetched
 * through the API and opened from PostcardCallback, and any other type goes to ReviewManager to
 * fetch, convert and open.
 */
package com.zalreza.gogodroid.profile;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.ReviewManager;
import com.zalreza.gogodroid.moment.MomentActivityHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.GogoBaseAdapter;
import com.zalreza.utilities.ui.RoundedImageView;
import com.zalreza.utilities.ui.TextViewPlus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikesAdapter extends GogoBaseAdapter
{

	/**
	 * Stays null until setLikers is called; getCount treats null as zero rows.
	 */
	private JSONArray mJSONLikers = null;
	Context mContext = null;
	AQuery aq = null;
	/**
	 * Read by getView on every bind to choose the wording. setProfileUserInfo does not refresh the
	 * list, so a change shows only on the next bind.
	 */
	private String mProfileUserId = null;
	private String mProfileUserName = null;

	public LikesAdapter(Context context)
	{
		mContext = context;
		aq = new AQuery(context);
	}

	/**
	 * Rebinds both fields, because image loads and API calls go through aq while strings and the
	 * inflater come from mContext. LikesFragment calls this whenever its activity may have
	 * changed.
	 */
	public void setContext(Context context)
	{
		mContext = context;
		aq = new AQuery(context);
	}

	public void setLikers(JSONArray jsonLikers)
	{
		// Stores the array itself, not a copy, then refreshes the list so getCount and getView
		// read the new rows.
		mJSONLikers = jsonLikers;
		notifyDataSetChanged();
	}

	public void setProfileUserInfo(String strProfileUserId, String strProfileUserName)
	{
		mProfileUserId = strProfileUserId;
		mProfileUserName = strProfileUserName;
	}

	/**
	 * A single listener is shared by all rows. It finds its row's data through the tag that
	 * getView sets, so that tag must be the liker JSONObject. Any feels_type other than "postcard"
	 * (case-insensitive) goes down the review path.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			JSONObject jsonLiker = (JSONObject) v.getTag();
			String strItemId = JsonUtils.getJSONString(jsonLiker, "item_id");
			//If the user liked a postcard, get the postcard to show
			if (JsonUtils.getJSONString(jsonLiker, "feels_type").equalsIgnoreCase("postcard"))
			{
				// The reply lands in PostcardCallback, which opens the postcard only on HTTP 200.
				ZalrezaAPI.getInstance().getIndividualPostcardFeed(aq, strItemId, new PostcardCallback());
			}
			else
			//fetch the review and convert it to a postcard before showing
			{
				String strPlaceId = JsonUtils.getJSONString(jsonLiker, "place_id");
				String strPlaceType = JsonUtils.getJSONString(jsonLiker, "place_type");
				ReviewManager.fetchReviewConvertToPostcardAndOpen(strItemId, strPlaceId, strPlaceType, mContext);
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		JSONObject jsonLiker = getItem(position);
		String strUserName = JsonUtils.getJSONString(jsonLiker, "display_name");
		String strUserImageUrl = JsonUtils.getJSONString(jsonLiker, "picture_large");
		String strPlaceName = JsonUtils.getJSONString(jsonLiker, "place_name");
		String strType = JsonUtils.getJSONString(jsonLiker, "feels_type");

		String likedPhrase;
		// For example, on one's own profile a postcard like uses your_postcard with
		// user_liked_your_item. On someone else's profile it uses their possessive first name with
		// user_liked_persons_item.
		boolean bIsCurrentUser = ProfileManager.isCurrentUser(mProfileUserId);
		//compose the text based on if this is current user or another user
		if (bIsCurrentUser)
		{
			String itemType = mContext.getString(strType.equalsIgnoreCase("postcard") ? R.string.your_postcard : R.string.your_review);
			likedPhrase = mContext.getString(R.string.user_liked_your_item, strUserName, itemType, strPlaceName);
		}
		else
		{
			String strFirstName = StringUtils.getFirstName(mProfileUserName);
			String strNamePossessive = StringUtils.getPossessiveName(mContext.getResources(), strFirstName);
			String itemType = mContext.getString(strType.equalsIgnoreCase("postcard") ? R.string.postcard : R.string.review);
			likedPhrase = mContext.getString(R.string.user_liked_persons_item, strUserName, strNamePossessive, itemType, strPlaceName);
		}
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView;
		// A recycled row is reused as is; every field below is overwritten, so the old content is
		// replaced.
		if (convertView != null)
			rowView = convertView;
		else
			rowView = inflater.inflate(R.layout.likes_rowlayout, parent, false);

		LinearLayout llWrapper = (LinearLayout) rowView.findViewById(R.id.liker_row_wrapper);
		// The picture is loaded through aq, with default_avatar given as the fallback image.
		RoundedImageView ivUserImage = (RoundedImageView) rowView.findViewById(R.id.liker_row_image);
		TextViewPlus tvMessage = (TextViewPlus) rowView.findViewById(R.id.liker_row_message);

		((AQuery) aq.id(ivUserImage)).image(strUserImageUrl, false, true, 0,
				R.drawable.default_avatar, null, -2);
		// The phrase is parsed as HTML, so markup in the string resources renders as styling.
		tvMessage.setText(Html.fromHtml(likedPhrase));

		// The tag is reset on every bind because a recycled row still holds its previous liker.
		llWrapper.setTag(jsonLiker);
		llWrapper.setOnClickListener(itemClickListener);

		return rowView;
	}

	@Override
	public int getCount()
	{
		// A null array counts as empty, which lets the ListView fall back to its empty view.
		return mJSONLikers != null ? mJSONLikers.length() : 0;
	}

	@Override
	public boolean isEmpty()
	{
		return getCount() == 0;
	}

	@Override
	public JSONObject getItem(int position)
	{
		// Returns null after printing the trace if the entry is missing or is not a JSON object.
		JSONObject liker = null;
		try
		{
			liker = mJSONLikers.getJSONObject(position);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return liker;
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids do not stay stable across setLikers calls.
		return position;
	}

	/**
	 * AjaxCallback for getting the postcard
	 */
	private class PostcardCallback extends AjaxCallback<JSONObject>
	{
		@Override
		public void callback(String url, JSONObject postcard, AjaxStatus status)
		{
			// Any other status is dropped and nothing opens.
			if (status.getCode() == 200)
			{
				MomentActivityHelper.startMomentActivityFromPostcard(mContext, postcard, "profile likes");
			}
		}
	}

}
