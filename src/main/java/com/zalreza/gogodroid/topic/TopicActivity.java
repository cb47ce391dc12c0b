/*
 * Opens a place's topic screen. Each static factory adds placeId and placeType, plus extras for
 * its entry point: module, more-hotels list or search map. onCreate picks the theme from
 * displayType, falling back to placeType. On first creation it adds a TopicFragment built from the
 * whole extras bundle under the tag "TOPIC".
 */
package com.zalreza.gogodroid.topic;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.androidquery.util.AQUtility;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.ui.GogoUIUtils;

public class TopicActivity extends GogoActivity {

	public static Intent newIntent(Context context, String placeId, String placeType) {
		Intent intentTopic = new Intent(context, TopicActivity.class);
		intentTopic.putExtra("placeId", placeId);
		intentTopic.putExtra("placeType", placeType);
		return intentTopic;		
	}

	public static Intent newModuleIntent(Context context, String placeId, String placeType, String displayType, String preloadSearch) {
		Intent intentTopic = newIntent(context, placeId, placeType);
		intentTopic.putExtra("displayType", displayType);
		// The search_preload extra is added only when a value is given.
		if (preloadSearch != null) {
			intentTopic.putExtra("search_preload", preloadSearch);
		}
		return intentTopic;		
	}

	public static Intent newMoreHotelsIntent(Context context, 
			String placeId, 
			String placeType,
			String displayType,
			String hotelCheckin,
			String hotelCheckout,
			String currency,
			String hotelPriceData) {
		Intent intentTopic = newIntent(context, placeId, placeType);
		intentTopic.putExtra("displayType", displayType);
		intentTopic.putExtra("hotelCheckin", hotelCheckin);
		intentTopic.putExtra("hotelCheckout", hotelCheckout);
		intentTopic.putExtra("currency", currency);
		intentTopic.putExtra("hotel_price_data", hotelPriceData);
		// Marks that the screen was reached from the more-hotels carousel; the price data arrives
		// as a JSON string.
		intentTopic.putExtra("fromMoreHotels", true);
		return intentTopic;		
	}	

	public static Intent newSearchMiniTopicIntent(Context context,
			String placeId,
			String placeType,
			String displayType,
			String hotelCheckin,
			String hotelCheckout,
			String currency,
			String hotelPriceData) {
		Intent intentTopic = newIntent(context, placeId, placeType);
		// Marks the search-map entry point; otherwise it carries the same extras as the
		// more-hotels intent, except for the fromMoreHotels flag.
		intentTopic.putExtra("search_map_mode", true);
		intentTopic.putExtra("displayType", displayType);
		intentTopic.putExtra("hotelCheckin", hotelCheckin);
		intentTopic.putExtra("hotelCheckout", hotelCheckout);
		intentTopic.putExtra("currency", currency);
		intentTopic.putExtra("hotel_price_data", hotelPriceData);
		return intentTopic;		
	}	
	
	@TargetApi(21)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String placeType = null;
		Bundle b = getIntent().getExtras();
		if (b!=null) {
			placeType = b.getString("displayType");
			if (placeType == null) {
				placeType = b.getString("placeType");
			}
		}
		
		// The theme and window feature are set before super.onCreate, because the window must not
		// be set up yet when they are applied.
		setTheme(GogoUIUtils.getTopicCategoryTheme(placeType));
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		AQUtility.setDebug(false);

		// After recreation the fragment manager restores the existing fragment, so adding it again
		// would create a duplicate.
		if (savedInstanceState == null) {
			// b is null when the intent has no extras.
			TopicFragment topicFragment = TopicFragment.newInstance(b);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(android.R.id.content, topicFragment, "TOPIC");		
			ft.commit();
		}
	}
}
