/*
 * Shows one postcard or moment as a single-item feed inside a generic fragment activity.
 * createIntent packs the card JSON as a string extra. onCreate parses it back and feeds it to a
 * FeedAdapter that registers receivers, and onDestroy unregisters them. onCreateView binds the
 * adapter to the list, hides the feed header and titles the action bar from the first feed item's
 * user, media and place.
 */
package com.zalreza.gogodroid.moment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.feed.FeedAdapter;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import org.json.JSONObject;

public class MomentFragment extends GogoFragment {
	/**
	 * Extra key shared by createIntent and onCreate, so both must use the same name.
	 */
	private static final String FEED = "feed";

	private FeedAdapter mFeedAdapter = null;

	/**
	 * The JSON is stored as its string form, since an Intent extra cannot hold a JSONObject
	 * directly.
	 */
	public static Intent createIntent(Context context, final JSONObject cardInfo, final String previousScreen) {
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, MomentFragment.class).create();
		intent.putExtra(FEED, cardInfo.toString());
		intent.putExtra("previous_screen", previousScreen);
		return intent;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the same "feed" key that createIntent wrote.
		JSONObject json = JsonUtils.createJSONObject(getArguments().getString(FEED));

		// The adapter lives for the fragment's whole lifetime: created and filled here, receivers
		// registered here and unregistered only in onDestroy.
		mFeedAdapter = new FeedAdapter(getActivity(), null, true, 8);
		mFeedAdapter.setLatestJSON(json);
		mFeedAdapter.processLatestJSON();
		mFeedAdapter.registerReceivers();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.feed, container, false);

		ListView lvFeed = (ListView) v.findViewById(R.id.feed_listview);
		// Rebinds the adapter to the current activity each time a view is built.
		mFeedAdapter.setContext(getActivity());
		lvFeed.setAdapter(mFeedAdapter);
		
		v.findViewById(R.id.feed_header).setVisibility(View.GONE);
		
		// Display info on the activity bar
		JSONObject jsonTopLevel = mFeedAdapter.getItem(0);
		// Takes the first feed entry as the source of the title data; the user's display name
		// becomes a possessive form for the title.
		JSONObject jsonUser = JsonUtils.getJSONObject(jsonTopLevel, "user");
		String strUserName = JsonUtils.getJSONString(jsonUser, "display_name");
		String strPossessive = StringUtils.getPossessiveName(getResources(), strUserName);
		
		JSONObject jsonItem = JsonUtils.getJSONObject(jsonTopLevel, "item");
		JSONObject jsonMedia = JsonUtils.getJSONObject(jsonItem, "media");
		JSONObject jsonPlace = JsonUtils.getJSONObject(jsonItem, "place");
		
		String strMediaUrl = JsonUtils.getJSONString(jsonMedia, "topic");
		String strPlaceName = JsonUtils.getJSONString(jsonPlace, "name");
		
		ActionBar ab = getGogoActionBar();
	    if (ab != null) {
	    	String strTitle;
	    	// A topic URL containing "maps.google.com", or no topic at all, gives the moment
	    	// title; any other topic URL, for example a photo link, gives the postcard title.
	    	if (strMediaUrl != null) {
	    		if (strMediaUrl.contains("maps.google.com")) { // Map URL
		    		strTitle = getString(R.string.user_created_moment, strPossessive);
	    		} else { // Media URL
		    		strTitle = getString(R.string.user_created_postcard, strPossessive);
	    		}
	    	} else { // Text only
	    		strTitle = getString(R.string.user_created_moment, strPossessive);
	    	}
	    	ab.setTitle(strTitle);
	    	// The subtitle is the place name, which may be null when the item has no place.
	    	ab.setSubtitle(strPlaceName);
	    }
		
		return v;
	}

    /*
     * app.GogoFragment implementation
     */
	@Override
	protected void onNewScreenView() {
		((GogoActivity) getActivity()).sendMixPanelScreenView("moment");
	}

	@Override
	public void onDestroy() {
		// Guards against onDestroy running when onCreate never created the adapter.
		if (mFeedAdapter != null) {
			mFeedAdapter.unregisterReceivers();
		}
		super.onDestroy();
	}

}
