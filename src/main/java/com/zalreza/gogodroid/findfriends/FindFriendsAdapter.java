/*
 * Backs a list of user-search results. load fetches the first page for the current search term
 * into mLatestJSON. processLatestJSON turns that response into UserModel rows, sorted by display
 * name and also indexed by id in mUserMap. getView draws each row with an avatar, a name and
 * either a follow or an unfollow button. The two loading methods share mLatestJSON and mPage: the
 * first processed response moves mPage past 1, so later loads stop fetching until refresh resets
 * the page, rows and map. Follow and unfollow clicks call the API and write the reply back through
 * setFollowStatus, which finds the row by user id.
 */
package com.zalreza.gogodroid.findfriends;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.models.UserModel;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.GogoBaseAdapter;
import com.zalreza.utilities.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindFriendsAdapter extends GogoBaseAdapter
{
	Context mContext = null;
	AQuery mAq = null;
	private JSONObject mLatestJSON = null;
	private int mPage = 1;
	private ArrayList<UserModel> mItems = null;
	private String mSearchTerm = null;
	private static final String TAG = "FindFriendsAdapter";

	public FindFriendsAdapter() {
		mItems = new ArrayList<UserModel>();
	}

	public void setContext(Context context) {
		mContext = context;
		mAq = new AQuery(context);
	}

	/**
	 * Loads the search results for the current search term into mLatestJSON
	 * 
	 * @return true if the loaded result set contains users, false if not
	 */
	@Override
	protected boolean load() {
		// Stays false when mPage is past 1, when the term is null or blank, or when the response
		// has no "users" array or that array is empty.
		boolean bHasResults = false;

		if (mPage > 1) {
			// Only the first page is loaded
			mLatestJSON = null;
		} else if (StringUtils.isNullOrBlank(mSearchTerm) == false) {
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			cb.type(JSONObject.class);
			ZalrezaAPI.getInstance().searchFriends(mAq, mSearchTerm, false, cb);
			// The response is read straight from the callback once searchFriends returns, so
			// mLatestJSON holds whatever result the callback has at that point.
			mLatestJSON = cb.getResult();

			if (mLatestJSON != null) {
				JSONObject jResultSet = ZalrezaAPI.getResult(mLatestJSON);

				if (jResultSet != null) {
					JSONArray friends = JsonUtils.getJSONArray(jResultSet, "users");

					if (friends != null && friends.length() > 0) {
						bHasResults = true;
					}
				}
			}
		}

		return bHasResults;
	}

	@Override
	public void processLatestJSON() {
		// Each parsed user goes into mItems, which drives position, and into mUserMap, which
		// drives lookup by id; if two entries share an id, both rows stay in the list but the map
		// keeps the later one. A user whose JSON fails to parse is logged and skipped.
		if (mLatestJSON != null) {
			JSONObject jResultSet = ZalrezaAPI.getResult(mLatestJSON);
			JSONArray friends = JsonUtils.getJSONArray(jResultSet, "users");

			for (int i = 0; i < friends.length(); i++) {
				try {
					JSONObject jFriend = friends.getJSONObject(i);
					UserModel user = UserModel.parseRawUser(jFriend);
					mItems.add(user);
					mUserMap.put(user.id, user);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}

			// String.compareTo is case-sensitive, so "Zed" sorts before "bob" because uppercase
			// letters come first.
			Collections.sort(mItems, userComparator);
			// Moving mPage to 2 makes the next load clear mLatestJSON and return false instead of
			// fetching again.
			mPage++;
		}
	}

	private Comparator<UserModel> userComparator = new Comparator<UserModel>() {

		@Override
		public int compare(UserModel lhs, UserModel rhs) {
			return lhs.displayName.compareTo(rhs.displayName);
		}

	};

	@Override
	public void refresh() {
		// Back on page 1 with empty rows and map, the next load searches again with the current
		// term.
		mPage = 1;
		mLatestJSON = null;
		mItems.clear();
		mUserMap.clear();
		notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		
		// A recycled row still carries the views of its old user, so every view below is rebound
		// on each call.
		if(convertView != null) {
			rowView = convertView;
		
		}
		else {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.user_row,
					parent, false);
		}
	
		RoundedImageView riUserPicture = (RoundedImageView) rowView.findViewById(R.id.user_row_image);
		TextView tvUserName = (TextView) rowView.findViewById(R.id.user_row_username);
		Button btnFollow = (Button) rowView.findViewById(R.id.user_row_follow_button);
		Button btnUnFollow = (Button) rowView.findViewById(R.id.user_row_unfollow_button);
		
		UserModel user = mItems.get(position);
		
		String strUserPictureUrl = user.thumbPicture;
		String strUserName = user.displayName;
		String strUserID = user.id;
		boolean bFollowingUser = user.currentUserFollow;
		
		// On failure AQuery shows default_avatar in place of the user's picture.
		mAq.id(riUserPicture).image(strUserPictureUrl, false, true, 0, R.drawable.default_avatar, null, -2);
		tvUserName.setText(strUserName);
		
		// Exactly one of the two buttons is visible, and both are set each time so a recycled row
		// never keeps the previous user's state.
		if (bFollowingUser == true) {
			btnFollow.setVisibility(View.GONE);
			btnUnFollow.setVisibility(View.VISIBLE);
		} else {
			btnFollow.setVisibility(View.VISIBLE);
			btnUnFollow.setVisibility(View.GONE);
		}

		// New listeners are attached on every bind so a recycled row acts on its current user, not
		// the one it showed before.
		riUserPicture.setOnClickListener(new PictureListener(strUserID));
		btnFollow.setOnClickListener(new FollowListener(strUserID, position));
		btnUnFollow.setOnClickListener(new UnFollowListener(strUserID, position));
		
		return rowView;
	}
	
	public void setFollowing(boolean bFollowing, int position) {
		// Positions at or past the end of the list are ignored.
		if (position < mItems.size()) {
			UserModel user = mItems.get(position);
			user.currentUserFollow = bFollowing;
			notifyDataSetChanged();
		}
	}
	
	public void setSearchTerm(String strTerm) {
		mSearchTerm = strTerm;
	}

	/**
	 * Sends an unfollow request for one user. On HTTP 200 the reply's "result" becomes the new
	 * follow state and is applied by user id. Any other status leaves the row unchanged, and
	 * super.callback runs in both cases.
	 */
	class UnFollowListener implements View.OnClickListener
	{
		private String mUserId = null;
		int mPosition = 0;
		
		public UnFollowListener(String strUserId, int iPosition) {
			mUserId = strUserId;
			mPosition = iPosition;
		}

		@Override
		public void onClick(View v) {
			ZalrezaAPI.getInstance().toggleFollow(mAq, mUserId, false,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							if (status.getCode() == 200) {
								boolean bFollowing = JsonUtils.getJSONBool(object, "result");
								setFollowStatus(mUserId, bFollowing);
							}

							super.callback(url, object, status);
						}

					});
		}
	}

	/**
	 * Same flow as UnFollowListener, but the request asks to follow the user.
	 */
	class FollowListener implements View.OnClickListener
	{
		private String mUserId = null;
		int mPosition = 0;
		
		public FollowListener(String strUserId, int iPosition) {
			mUserId = strUserId;
			mPosition = iPosition;
		}

		@Override
		public void onClick(View v) {
			ZalrezaAPI.getInstance().toggleFollow(mAq, mUserId, true,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							if (status.getCode() == 200) {
								boolean bFollowing = JsonUtils.getJSONBool(object, "result");
								setFollowStatus(mUserId, bFollowing);
							}

							super.callback(url, object, status);
						}

					});
		}
	}

	class PictureListener implements View.OnClickListener
	{
		private String mUserId = null;

		public PictureListener(String strUserId) {
			mUserId = strUserId;
		}

		@Override
		public void onClick(View v) {
			// Opens the profile screen for this row's user id, using the adapter's context.
			Intent profileIntent = ProfileFragment.newProfileIntent(mContext, mUserId);
			mContext.startActivity(profileIntent);
		}
	}
	
	/**
	 * Looks the user up by id rather than by position, so the update still reaches the right row
	 * after sorting; unknown ids are ignored.
	 */
	public void setFollowStatus(String strUserId, boolean bFollowing) {
		UserModel user = mUserMap.get(strUserId);
		
		if (user != null) {
			user.currentUserFollow = bFollowing;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Holds the same UserModel objects as mItems, so changing currentUserFollow here changes what
	 * the list draws.
	 */
	private HashMap<String, UserModel> mUserMap = new HashMap<String, UserModel>();
	
	@Override
	public int getCount() {
		return (mItems != null) ? mItems.size() : 0;
	}

	@Override
	public UserModel getItem(int position) {
		UserModel user = null;
		
		if (mItems != null) {
			user = mItems.get(position);
		}
		
		return user;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

}
