/*
 * Lists users either as the likers of one item or as the followers or following of one user, with
 * the mode chosen by the constructor used. load fetches one page into latestJSON and reports
 * whether it had results; processLatestJSON then appends those results to items and advances page,
 * so the two run as a pair in that order. getView binds each row's avatar, name, profile click and
 * follow/unfollow buttons. followStatus records follow changes made in this list so rebinding a
 * row shows them instead of the server's earlier flag.
 */
package com.zalreza.gogodroid.friendslist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.ui.GogoBaseAdapter;
import com.zalreza.utilities.ui.RoundedImageView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsAdapter extends GogoBaseAdapter 
{

	/**
	 * Replaced through setContext; getView and load use whichever context is current.
	 */
	Context context = null;
	private JSONArray items = null;
	
	protected AQuery aq = null;
	protected String userId = null;
	protected String itemId = null;
	protected String itemType = null;
	protected boolean followers = false;
	/**
	 * Holds the last response between load and processLatestJSON; null means there is nothing to
	 * append.
	 */
	protected JSONObject latestJSON = null;
	/**
	 * Starts at 1 and is advanced only by processLatestJSON when a response exists.
	 */
	public int page = 1;
	
	Resources res = null;
	
	/**
	 * Keyed by user id; entries are written only by the follow and unfollow callbacks.
	 */
	HashMap<String, Boolean> followStatus = new HashMap<String, Boolean>();
	
	/**
	 * Likers mode: userId stays null and itemId is set, which makes load use the likers call.
	 */
	public FriendsAdapter(Context context, AQuery aq, String itemId, String itemType) {
		this.context = context;
		this.aq = aq;
		this.itemId = itemId;
		this.itemType = itemType;
		this.res = context.getResources();
	}


	/**
	 * Follower or following mode, chosen by the followers flag; itemId stays null.
	 */
	public FriendsAdapter(Context context, AQuery aq, String userId, boolean followers) {
		this.context = context;
		this.aq = aq;
		this.userId = userId;
		this.followers = followers;
		this.res = context.getResources();
	}

	public void setContext(Context context) {
		this.context = context;
	}	
	
	@Override
	protected boolean load() {
		boolean bloadMore = false;
		
		AQuery aquery = new AQuery(context);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.type(JSONObject.class);
		
		if (itemId != null) {
			
			// Likers are loaded in a single page
			if (page != 1) {
				// Likers fit in one page, so page 2 clears latestJSON and returns false, making
				// processLatestJSON a no-op.
				latestJSON = null;
				return bloadMore;
			}			
			
			ZalrezaAPI.getInstance().getLikers(aquery, this.itemId, this.itemType, cb);
		}
		else {
			if (followers) {
				ZalrezaAPI.getInstance().getFollowers(aquery, this.userId, this.page, cb);
			} else {
				ZalrezaAPI.getInstance().getFollowing(aquery, this.userId, this.page, cb);
			}			
		}
		
		// The result is read straight after the API call, so it is non-null only if that call has
		// already completed.
		latestJSON = cb.getResult();
		if (latestJSON != null){
			
			JSONArray result =  JsonUtils.getJSONArray(latestJSON, "result");
			if (result != null && result.length() > 0) {
				bloadMore = true;
			}
		}
		return bloadMore;
	}

	@Override
	public void processLatestJSON(){
		if (this.latestJSON != null) {
			
		JSONArray reviews =  JsonUtils.getJSONArray(latestJSON, "result");
			
            // If the first result array is null, items stays null and the next response is adopted
            // instead of appended.
            if(this.items == null)
            	setItems(reviews);
            else if (reviews != null)
            {
            	for(int i=0; i<reviews.length(); i++)
                {
            		JSONObject obj = null;
            		try {
    					obj = reviews.getJSONObject(i);
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
                	
                    if(obj != null)
                    	this.items.put(obj);
                }
            	
            }
            
            this.page += 1;
            
		}		
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = null;
		if (convertView != null)
			rowView = convertView;
		else
		{
			rowView = inflater.inflate(R.layout.user_row, parent, false);
		}

		JSONObject item = getItem(position);
		String userPictureUrl = JsonUtils.getJSONString(item, "picture_medium");
		final String userName = JsonUtils.getJSONString(item, "display_name");
		final String userId = JsonUtils.getJSONString(item, "id");
		boolean followedTmp = false;
		try {
			// A missing or non-boolean flag leaves the user shown as not followed.
			followedTmp = item.getBoolean("current_user_follow");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Follow changes made in this list override the server state
		if (followStatus.containsKey(userId)) {
			followedTmp = (boolean)followStatus.get(userId);
		}
		final boolean followed = followedTmp;
		final View rowView2 =rowView;
		RoundedImageView userPictureView = (RoundedImageView) rowView.findViewById(R.id.user_row_image);
		aq.id(userPictureView).image(userPictureUrl, false, true, 0,R.drawable.default_avatar, null, AQuery.FADE_IN);
		
		// This click handler is provisional; the branches at the end of getView set the final one.
		if(userId!= null){
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent profileIntent =ProfileFragment.newProfileIntent(context, userId);
					context.startActivity(profileIntent);
				}
			});
		}else{
			rowView.setOnClickListener(null);		
		}
		
		TextView userNameView = (TextView) rowView.findViewById(R.id.user_row_username);
		userNameView.setText(userName);
		
		final Button followButton = (Button) rowView.findViewById(R.id.user_row_follow_button);
		final Button unFollowButton = (Button) rowView.findViewById(R.id.user_row_unfollow_button);
		followButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A logged-out tap shows a login prompt instead of calling the API.
				if (ProfileManager.isLoggedIn()) {
					ZalrezaAPI.getInstance().toggleFollow(aq, userId, true, new AjaxCallback<JSONObject>() {
						public void callback(String url, JSONObject json, AjaxStatus status)
						{
		
							if (status.getCode() == 200) {
								boolean bFollowing = JsonUtils.getJSONBool(json, "result");
								// Only a 200 response that confirms the new state broadcasts the
								// user reload and follow-state intents, records the change and
								// swaps the buttons.
								if (bFollowing) {
									super.callback(url, json, status);
									Intent userReload = new Intent("com.zalreza.gogodroid.update_user");
									context.sendBroadcast(userReload);
									Intent intentFollow = new Intent("com.zalreza.gogodroid.findfriends.findfriendslistactivity.updatefollowstatus");
									intentFollow.putExtra("userid", userId);
									intentFollow.putExtra("state", true);
									context.sendBroadcast(intentFollow);
									followStatus.put(userId, true);
									followButton.setVisibility(View.GONE);
									unFollowButton.setVisibility(View.VISIBLE);
								}
							}
						}
					});				
				}
		        else
		        {
		            String strMessage = context.getString(R.string.upsell_message_follow);
		            AccountHelper.logInUpsellWithMessage(context, strMessage);
		        }				
			}
		});
		unFollowButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unfollowing asks for confirmation first; the request is sent only on "yes".
				new AlertDialog.Builder(context)
			    .setTitle(R.string.unfollow_title)
			    .setMessage(context.getString(R.string.confirm_unfollow, userName))
			    .setPositiveButton(R.string.yes, 
			    	new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ZalrezaAPI.getInstance().toggleFollow(aq, userId, false, new AjaxCallback<JSONObject>() {
								public void callback(String url, JSONObject json, AjaxStatus status)
								{
				
									if (status.getCode() == 200) {
										boolean bFollowing = JsonUtils.getJSONBool(json, "result");
										// The success test is inverted here: the result must be
										// false to confirm the user is no longer followed.
										if (!bFollowing) {
											super.callback(url, json, status);
											Intent userReload = new Intent("com.zalreza.gogodroid.update_user");
											context.sendBroadcast(userReload);
											Intent intentFollow = new Intent("com.zalreza.gogodroid.findfriends.findfriendslistactivity.updatefollowstatus");
											intentFollow.putExtra("userid", userId);
											intentFollow.putExtra("state", false);
											context.sendBroadcast(intentFollow);
											followStatus.put(userId, false);
											followButton.setVisibility(View.VISIBLE);
											unFollowButton.setVisibility(View.GONE);
										}
									}
								}
							});						
						}
			    	}).setNegativeButton(R.string.no, null).show();
			}
		});
		// Rows without an id get no buttons and no click action, overriding the handlers set
		// above.
		if (userId == null) {
			followButton.setVisibility(View.GONE);
			unFollowButton.setVisibility(View.GONE);
			rowView.setOnClickListener(null);
		} else if (ProfileManager.isLoggedIn()) {
			 //checking follow/un-follow buttons
			GogoDroidApplication app = GogoDroidApplication.getApp();
			boolean isCurrentUser = ProfileManager.isCurrentUser(userId);
			
			// If user info is not loaded yet then wait for it and populate the buttons later
			if (app.userInfo == null) {
				app.downloadUserInfo(new AjaxCallback<JSONObject>(){						
					public void callback(String url, JSONObject json, com.androidquery.callback.AjaxStatus status) {
						parseUserInfo(rowView2, followed, isCurrentUser);
						super.callback(url, json, status);
					};					
				});
			}else{
				parseUserInfo(rowView, followed, isCurrentUser);
			}
			
			// The signed-in user's own row is not clickable.
			if (isCurrentUser) {
				rowView.setOnClickListener(null);
			}
			else{
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent profileIntent =ProfileFragment.newProfileIntent(context, userId);
						context.startActivity(profileIntent);
					}
				});
			}	
		} else {
				// Logged-out users always see the follow button, whose tap leads to the login
				// prompt.
				followButton.setVisibility(View.VISIBLE);
				unFollowButton.setVisibility(View.GONE);
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent profileIntent =ProfileFragment.newProfileIntent(context, userId);
						context.startActivity(profileIntent);
					}
				});
				
		}

		return rowView;
	}
	
	/**
	 * Precedence is current user first (both buttons hidden), then the followed flag.
	 */
	void parseUserInfo(View rowView, boolean followed, boolean isCurrentUser) {
		final Button followButton = (Button) rowView.findViewById(R.id.user_row_follow_button);
		final Button unFollowButton = (Button) rowView.findViewById(R.id.user_row_unfollow_button);
		if(isCurrentUser){
			followButton.setVisibility(View.GONE);
			unFollowButton.setVisibility(View.GONE);
		}else if(followed){
			followButton.setVisibility(View.GONE);
			unFollowButton.setVisibility(View.VISIBLE);
		}else{
			followButton.setVisibility(View.VISIBLE);
			unFollowButton.setVisibility(View.GONE);
		}		
	}
	
	public JSONArray getItems() {
		return items;
	}

	public void setItems(JSONArray items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// An adapter that has not loaded yet reports zero rows.
		return items != null ? items.length() : 0;
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject object = null;
		try {
			// A position outside the array yields null after the stack trace is printed.
			object = items.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable id; the position is used instead.
		return position;
	}

	

}
