/*
 * Shows up to five hotels as swipeable cards, picked at random from the JSON array held on the
 * application object, and skips any hotel whose id matches the original one passed in. The
 * constructor fixes the order once in alRandomList, which holds positions in that array. getCount,
 * instantiateItem and both click listeners reach hotels only through those positions, so they stay
 * meaningful only while the array keeps its contents. Each card hides sections whose value is zero
 * or absent. Tapping the card opens the hotel's topic screen, and tapping the deal button opens
 * the lowest-rate booking page and logs analytics.
 */
package com.zalreza.gogodroid.topic;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.HotelPriceUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.ui.GogoUIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreHotelsAdapter extends PagerAdapter {

	/**
	 * Used for inflating, resources and starting activities; setContext replaces it, so a retained
	 * adapter can follow a recreated activity.
	 */
	Context mContext = null;
	/**
	 * Taken by reference from the application in the constructor; when it is null, alRandomList
	 * stays empty and the pager shows no pages.
	 */
	JSONArray mMoreHotels = null;
	
	// The max number to display
	private static final int MAX_HOTELS_TO_DISPLAY = 5;
	/**
	 * Positions in mMoreHotels in shuffled order; page p shows hotel alRandomList.get(p), and the
	 * list size is the page count.
	 */
	private ArrayList<Integer> alRandomList = new ArrayList<Integer>();
	
	private String mOriginalHotelId = null;
	/**
	 * These three values are only passed on, to the topic intent and to the analytics events.
	 */
	String mHotelCheckin = null;
	String mHotelCheckout = null;
	String mCurrency = null;
	
	
	public MoreHotelsAdapter(Context context, 
			String strOriginalHotelId,
			String strHotelCheckin,
			String strHotelCheckout,
			String currency) {
		mContext = context;
		mOriginalHotelId = strOriginalHotelId;
		mHotelCheckin = strHotelCheckin;
		mHotelCheckout = strHotelCheckout;
		mCurrency = currency;
    	GogoDroidApplication app = GogoDroidApplication.getApp();
    	mMoreHotels = app.mTempMoreHotels;
    	if (mMoreHotels != null) {
    		int iNumHotels = mMoreHotels.length();
    		ArrayList<Integer> alAllHotels = new ArrayList<Integer>();
    		for (int i=0; i<iNumHotels; i++) {
    			alAllHotels.add(i);
    		}
    		// A fresh random order is drawn each time an adapter is built.
    		Collections.shuffle(alAllHotels);
    		alRandomList.clear();
    		int iNumRandomHotels = 0;
    		// Walks the shuffled positions until five hotels are kept or the array runs out. For
    		// example, with 8 hotels and the original at shuffled slot 2, slots 0, 1, 3, 4 and 5
    		// are kept. With 3 hotels, one of them the original, only 2 pages result. Every entry
    		// whose id matches the original is skipped, so duplicates of it never appear.
    		for (int i=0; (iNumRandomHotels<MAX_HOTELS_TO_DISPLAY) && (i<iNumHotels); i++) {
    			int iIndex = alAllHotels.get(i);
    			JSONObject jsonHotel = JsonUtils.getJSONObject(mMoreHotels, iIndex);
    			String strHotelId = JsonUtils.getJSONString(jsonHotel, "id");
    			if (!StringUtils.stringsEqual(mOriginalHotelId, strHotelId)) {
    				alRandomList.add(iIndex);
    				iNumRandomHotels++;
    			}
    		}
    	}		
	}
	
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	
	@Override
	public int getCount() {
		return alRandomList.size();
	}
	
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so an identity check is enough.
		return view == object;
	}
	

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		// Maps the pager position to the hotel's position in mMoreHotels; the listeners below keep
		// this array position, not the page position.
		int iHotelIndex = alRandomList.get(position);
		JSONObject jsonHotel = JsonUtils.getJSONObject(mMoreHotels, iHotelIndex);
		JSONObject jsonHotelPriceData = JsonUtils.getJSONObject(jsonHotel, "hotel_price_data");
		JSONObject jsonMedia = JsonUtils.getJSONObject(jsonHotel, "media");
		
		String strImageUrl = JsonUtils.getJSONString(jsonMedia, "topic");
		String strHotelName = JsonUtils.getJSONString(jsonHotel, "name");
		double avgUserRatings = JsonUtils.getJSONDouble(jsonHotel, "user_avg_rating");
		int iReviewCount = JsonUtils.getJSONInt(jsonHotel, "review_count");
		int iHotelClass = JsonUtils.getJSONInt(jsonHotel, "hotel_class");
		JSONArray jaTopTribes = JsonUtils.getJSONArray(jsonHotel, "top_tribes");	
		String strCurrencySymbol = HotelPriceUtils.getCurrencySymbol(jsonHotelPriceData);
		int iSavingsPercent = HotelPriceUtils.getSavingsInt(jsonHotelPriceData);
		int iHotelPrice = HotelPriceUtils.getLowestRateInt(jsonHotelPriceData);
		int iHighestRate = HotelPriceUtils.getHighestRateInt(jsonHotelPriceData);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// Not attached here, because addView at the end of this method attaches it.
		View inflatedLayout = inflater.inflate(R.layout.more_hotels_page, collection, false);

		// Set up content
		View vContentWrapper = inflatedLayout.findViewById(R.id.more_hotels_content_wrapper);
		ImageView ivHotelPhoto = (ImageView) inflatedLayout.findViewById(R.id.more_hotels_image);
		TextView tvHotelSavings = (TextView) inflatedLayout.findViewById(R.id.more_hotels_savings_percentage);
		View vHotelPriceWrapper = inflatedLayout.findViewById(R.id.more_hotels_price_wrapper);
		TextView tvHighestRate = (TextView) inflatedLayout.findViewById(R.id.more_hotels_highest_rate);
		TextView tvHotelPrice = (TextView) inflatedLayout.findViewById(R.id.more_hotels_price);
		View vViewDeal = inflatedLayout.findViewById(R.id.more_hotels_view_deal);
		TextView tvHotelName = (TextView)inflatedLayout.findViewById(R.id.more_hotels_place_name);
		View ratingsWrapper = inflatedLayout.findViewById(R.id.more_hotels_rating_wrapper);
		RatingBar rbRatings = (RatingBar)inflatedLayout.findViewById(R.id.more_hotels_rating);
		TextView tvReviewCount = (TextView)inflatedLayout.findViewById(R.id.more_hotels_total_reviews);
		TextView tvHotelClass = (TextView)inflatedLayout.findViewById(R.id.more_hotels_class);
		View viewTribesWrapper = inflatedLayout.findViewById(R.id.more_hotels_tribe_wrapper);
		TextView tvTribes = (TextView)inflatedLayout.findViewById(R.id.more_hotels_tribes);

		AQuery aq = new AQuery(mContext);
		// AQuery loads the image asynchronously with memory and file caching, and fades it in only
		// when it comes from the network.
		aq.id(ivHotelPhoto).image(strImageUrl, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
		tvHotelName.setText(strHotelName);
		
		rbRatings.setProgressDrawable(GogoUIUtils.getRatingBarDrawable(mContext, GogoGlobals.HOTELS));
		rbRatings.setRating((float) avgUserRatings);
		rbRatings.setIsIndicator(true);
		// A zero average is treated as no rating, and both the wrapper and the bar are hidden.
		if (avgUserRatings == 0) {
			ratingsWrapper.setVisibility(View.GONE);
			rbRatings.setVisibility(View.GONE);
		} else {
			ratingsWrapper.setVisibility(View.VISIBLE);
			rbRatings.setVisibility(View.VISIBLE);
		}

		if (iReviewCount > 0) {
			Resources res = mContext.getResources();
			tvReviewCount.setVisibility(View.VISIBLE);
			// The plural resource picks its form from the count, so 1 and 12 can read differently,
			// and the count is formatted into the chosen text.
			tvReviewCount.setText(String.format(res.getQuantityString(
					R.plurals.reviews_search, iReviewCount), iReviewCount));
		} else {
			tvReviewCount.setVisibility(View.GONE);
		}
		
		if (iHotelClass > 0) {
			String strHotelClass = mContext.getString(R.string.hotel_class_colon, iHotelClass);
			tvHotelClass.setVisibility(View.VISIBLE);
			tvHotelClass.setText(strHotelClass);
		} else {
			tvHotelClass.setVisibility(View.GONE);
		}
		
		if (iSavingsPercent > 0) {
			String strSavingsText = mContext.getString(R.string.save_percent, iSavingsPercent);
			tvHotelSavings.setText(strSavingsText);
			tvHotelSavings.setVisibility(View.VISIBLE);
		} else {
			tvHotelSavings.setVisibility(View.GONE);
		}

		// Price, old rate and the deal button all depend on a positive lowest rate, so booking can
		// only be reached from a card that shows a price.
		if (iHotelPrice > 0) {
			vHotelPriceWrapper.setVisibility(View.VISIBLE);
			if (iHighestRate > 0) {
				String strWas = mContext.getString(R.string.was);
				// For example, symbol "$" and highest rate 180 give the was-text followed by
				// "$180", with only "$180" struck through.
				String strHighestRate = strCurrencySymbol + String.valueOf(iHighestRate);
				SpannableStringBuilder builder = new SpannableStringBuilder();
				builder.append(strWas);
				builder.append(" ");
				SpannableString spanHighestRate = new SpannableString(strHighestRate);
				spanHighestRate.setSpan(new StrikethroughSpan(), 0, spanHighestRate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.append(spanHighestRate);
				tvHighestRate.setVisibility(View.VISIBLE);
				tvHighestRate.setText(builder);
			} else {
				tvHighestRate.setVisibility(View.GONE);
			}
			String strHotelPrice = strCurrencySymbol + String.valueOf(iHotelPrice);
			tvHotelPrice.setText(strHotelPrice);
			vViewDeal.setVisibility(View.VISIBLE);
		} else {
			vHotelPriceWrapper.setVisibility(View.GONE);
			vViewDeal.setVisibility(View.GONE);
		}

		// Hidden by default and shown again only when the place has tribes, so a card with no
		// tribes has no empty row.
		viewTribesWrapper.setVisibility(View.GONE);
		int iNumPlaceTribes = jaTopTribes.length();
		if (iNumPlaceTribes > 0) {
			viewTribesWrapper.setVisibility(View.VISIBLE);
			List<String> userTribeList = ProfileManager.getUserTribes();
			List<String> tribesToDisplay = new ArrayList<String>();
			for (int i=0; i<iNumPlaceTribes; i++) {
				JSONObject jsonTribe = JsonUtils.getJSONObject(jaTopTribes, i);
				String strShortName = JsonUtils.getJSONString(jsonTribe, "short_name");
				tribesToDisplay.add(strShortName);		
			}
			// Moves the user's own tribes to the front, in the user's list order, stopping after
			// three. Example: place tribes [A, B, C, D] and user tribes [D, B]. D is removed and
			// inserted at 0, giving [D, A, B, C]. B is removed and inserted at 1, giving [D, B, A,
			// C]. The card then shows "D, B, A" with D and B in bold.
			if (userTribeList != null) {
				int foundTribes = 0;
				for (String tribeName : userTribeList) {
				   if (tribesToDisplay.contains(tribeName)) {
				      tribesToDisplay.remove(tribeName);
				      tribesToDisplay.add(foundTribes,tribeName);
				      foundTribes++;
				      if (foundTribes == 3) {
				         break;
				      }
				   }
				}
			}
			int iNumTribes = tribesToDisplay.size();
			SpannableStringBuilder builder = new SpannableStringBuilder();			
			boolean bFirstTribe = true;
			// At most three names are shown, separated by commas.
			for (int i=0; (i<iNumTribes) && (i < 3); i++) {
				String strShortName = tribesToDisplay.get(i);
				if (!bFirstTribe) {
					builder.append(", ");
				}

				SpannableString spanShortName = new SpannableString(strShortName);
				// Bolds any shown name that is also one of the user's tribes.
				if (userTribeList != null && userTribeList.contains(strShortName)) {
               spanShortName.setSpan(new StyleSpan(Typeface.BOLD), 0, spanShortName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			   }
				builder.append(spanShortName);
				bFirstTribe = false;
			}
			tvTribes.setText(builder);
		}
			
		vContentWrapper.setOnClickListener(new HotelClickListener(iHotelIndex));
		vViewDeal.setOnClickListener(new BookClickListener(iHotelIndex));
	
		// Attaches the page to the pager; destroyItem removes this same view when the pager drops
		// the page.
		collection.addView(inflatedLayout, 0);  

		return inflatedLayout;  
	}  

	
	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		// The object is the view returned by instantiateItem.
		collection.removeView((View) view);
	}

	
	/**
	 * Opens the detail screen for the hotel at mHotelIndex, passing on the dates and currency
	 * given to the adapter.
	 */
	private class HotelClickListener implements View.OnClickListener {
		int mHotelIndex = 0;
		
		public HotelClickListener(int iHotelIndex) {
			mHotelIndex = iHotelIndex;
		}
		
		@Override
		public void onClick(View v) {
			// Start the detail page
			JSONObject jsonHotel = JsonUtils.getJSONObject(mMoreHotels, mHotelIndex);
			String strHotelId = JsonUtils.getJSONString(jsonHotel, "id");
			String strPlaceType = JsonUtils.getJSONString(jsonHotel, "type");
			String strDisplayType = JsonUtils.getJSONString(jsonHotel, "display_type");
			
			JSONObject jsonHotelPriceData = JsonUtils.getJSONObject(jsonHotel, "hotel_price_data");
			// Price data is sent as a JSON string in the intent, and stays null when the hotel has
			// none.
			String strHotelPriceData = null;
			if (jsonHotelPriceData != null) {
				strHotelPriceData = jsonHotelPriceData.toString();
			}

			Intent intentTopic = TopicActivity.newMoreHotelsIntent(mContext, 
					strHotelId, 
					strPlaceType, 
					strDisplayType, 
					mHotelCheckin, 
					mHotelCheckout, 
					mCurrency, 
					strHotelPriceData);			
			mContext.startActivity(intentTopic);
		}
	}
	

	/**
	 * Opens the lowest-priced partner's booking URL in a web view, then sends a book-now analytics
	 * record and a separate "Mobile book now tapped" event.
	 */
	private class BookClickListener implements View.OnClickListener {
		int mHotelIndex = 0;
		
		BookClickListener(int iHotelIndex) {
			mHotelIndex = iHotelIndex;
		}
		
		@Override
		public void onClick(View v) {
			JSONObject jsonHotel = JsonUtils.getJSONObject(mMoreHotels, mHotelIndex);
			String strPlaceName = JsonUtils.getJSONString(jsonHotel, "name");
			String strPlaceId = JsonUtils.getJSONString(jsonHotel, "id");
			String strTravelUnit = JsonUtils.getJSONString(jsonHotel, "travel_unit");	
			int iReviewsCount = JsonUtils.getJSONInt(jsonHotel, "review_count");
			JSONObject jsonHotelPriceData = JsonUtils.getJSONObject(jsonHotel, "hotel_price_data");
			String strPartner = HotelPriceUtils.getLowestPartner(jsonHotelPriceData);
			String strExpandedBookingUrl = HotelPriceUtils.getLowestProxyUrl(jsonHotelPriceData);
			strExpandedBookingUrl = HotelPriceUtils.addExtraBookingParams(strExpandedBookingUrl, null, "1");
			
			// A blank hotel name falls back to the view-deal string, so the web view always gets a
			// title.
			if (StringUtils.isNullOrBlank(strPlaceName)) {
				strPlaceName = mContext.getString(R.string.view_deal);
			}
			Intent intent = WebViewFragment.getWebViewIntentWithUrl(mContext, strExpandedBookingUrl, 
					"view deal", strPlaceName);
			mContext.startActivity(intent);

			MixPanelHelper.sendBookNowMixPanelInfo(
					strPlaceId, 
					strPlaceName, 
					strTravelUnit, 
					mHotelCheckin, 
					mHotelCheckout, 
					strPartner,
					"suggestion upsell",
					1);

			JSONObject properties = new JSONObject();
			JsonUtils.putJSONInt(properties, "Reviews count", iReviewsCount);
			// Always recorded as the string "true".
			JsonUtils.putJSONString(properties, "Dates set", String.valueOf(true));
			JsonUtils.putJSONString(properties, "Item ID", strPlaceId);
			JsonUtils.putJSONString(properties, "Region name", strTravelUnit);
			MixPanelHelper.sendMixpanelEvent("Mobile book now tapped", properties);
		}
	}

}
