/*
 * Hosts the carousel of other hotels. newIntent stores the original hotel id, check-in, check-out
 * and currency under the ARG_ keys. onCreate reads those keys from the fragment arguments and
 * builds the adapter once. onCreateView connects that adapter to a ViewPager, a circle page
 * indicator and a scaling page transformer. Because the instance is retained, the adapter and its
 * random hotel order outlive activity recreation.
 */
package com.zalreza.gogodroid.topic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class MoreHotelsFragment extends GogoFragment {

	@Override
	protected void onNewScreenView() {
		// mOriginalHotelId is filled in onCreate.
		MixPanelHelper.sendScreenView("hotel suggestions upsell", null, false, null, null, mOriginalHotelId);
	}

	private static final String ARG_ORIGINAL_HOTEL_ID = "ORIGINAL_HOTEL_ID";
	private static final String ARG_HOTEL_CHECKIN = "HOTEL_CHECKIN";
	private static final String ARG_HOTEL_CHECKOUT = "HOTEL_CHECKOUT";
	private static final String ARG_CURRENCY = "CURRENCY";
	
	// Constants
	static final int SPACING_FORMULA_600_LAND = 1;
	static final int SPACING_FORMULA_720_LAND = 2;
	
	// Views
	private ViewPager vpHotels = null;
	private CirclePageIndicator cpiHotels = null;

	// Adapter
	MoreHotelsAdapter mhAdapter = null;
	
	// Parameters
	String mOriginalHotelId = null;
	String mHotelCheckin = null;
	String mHotelCheckout = null;
	String mCurrency = null;
	
	
	public static Intent newIntent(Context context,
			String strOriginalHotelId,
			String strHotelCheckin,
			String strHotelCheckout,
			String strCurrency)
	{
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, MoreHotelsFragment.class)
        .setTheme(R.style.Recos).create();
		intent.putExtra(ARG_ORIGINAL_HOTEL_ID, strOriginalHotelId);
		intent.putExtra(ARG_HOTEL_CHECKIN, strHotelCheckin);
		intent.putExtra(ARG_HOTEL_CHECKOUT, strHotelCheckout);
		intent.putExtra(ARG_CURRENCY, strCurrency);
		return intent;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the fields and adapter across configuration changes, so onCreate, and with it the
		// shuffle, does not run again.
		setRetainInstance(true);
		DisplayHelper.forcePortraitForPhone(getActivity());
		
		// Load the arguments
		Bundle args = getArguments();
		// Without arguments all four stay null, and the adapter is still built with them.
		if (args != null) {
			mOriginalHotelId = args.getString(ARG_ORIGINAL_HOTEL_ID);
			mHotelCheckin = args.getString(ARG_HOTEL_CHECKIN);
			mHotelCheckout = args.getString(ARG_HOTEL_CHECKOUT);
			mCurrency = args.getString(ARG_CURRENCY);
		}

		mhAdapter = new MoreHotelsAdapter(getActivity(), 
				mOriginalHotelId, 
				mHotelCheckin, 
				mHotelCheckout, 
				mCurrency);	
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.more_hotels_frag, container, false);

		vpHotels = (ViewPager)rootView.findViewById(R.id.more_hotels_viewpager);
		cpiHotels = (CirclePageIndicator) rootView.findViewById(R.id.more_hotels_page_indicator);

		// The retained adapter would otherwise still hold the activity that created it.
		mhAdapter.setContext(getActivity());
		// Margin is used, so can see the sides of next and previous cards.
		int iViewPagerMargin = getResources().getDimensionPixelOffset(R.dimen.more_hotels_viewpager_margin);
		int iSpacingFormula = getResources().getInteger(R.integer.reco_spacing_formula);
		
		// Limit for off screen pages; larger for the landscape spacing formulas.
		int iOffScreenLimit = 2;
		// With the limit at five, every card the adapter can hold (at most five) stays alive. With
		// two, pages more than two away from the current one are destroyed and rebuilt.
		if ((iSpacingFormula == SPACING_FORMULA_600_LAND) || (iSpacingFormula == SPACING_FORMULA_720_LAND)) {
			iOffScreenLimit = 5;
		}
		
		// Always start with the first hotel.
		int iHotelIndex = 0;
        vpHotels.setAdapter(mhAdapter);
        vpHotels.setCurrentItem(iHotelIndex);
        vpHotels.setOffscreenPageLimit(iOffScreenLimit);
        vpHotels.setPageMargin(iViewPagerMargin);
        // Called after setAdapter, because the indicator takes its page count from the pager's
        // adapter.
        cpiHotels.setViewPager(vpHotels);
        cpiHotels.setCurrentItem(iHotelIndex);
        cpiHotels.setSnap(true);
        CarouselPageTransformer cpt = new CarouselPageTransformer();
        vpHotels.setPageTransformer(false, cpt);

		return rootView;
	}


    /**
     * Scales each page linearly from 1.0 at the centre down to MIN_SCALE one page away, and holds
     * MIN_SCALE beyond that; at position 0.5 the scale is 0.95. For the landscape formulas it also
     * slides side pages toward the centre.
     */
    public class CarouselPageTransformer implements ViewPager.PageTransformer {
    	private static final float MAX_SCALE_T = 2.0f;
    	private static final float MIN_SCALE = 0.90f;

    	@Override
    	public void transformPage(View page, float position) {   	
    		
    		float fAbsPosition = Math.abs(position);
    		
    		float t = fAbsPosition;
    		float scaleFactor = MIN_SCALE;	
			if (t <= 1.0f) {
				scaleFactor = MIN_SCALE + (1.0f-MIN_SCALE)*(1.0f-t);
			}
	        
    		// Extra translation for the landscape spacing formulas.
    		int iSpacingFormula = getResources().getInteger(R.integer.reco_spacing_formula);
    		if ((iSpacingFormula == SPACING_FORMULA_600_LAND) || (iSpacingFormula == SPACING_FORMULA_720_LAND)) {
    			
    			// Zero until a page is a third of a page away, then rising to 2 at one page away.
    			// For example, a 600 px content width at position 1 scales to 540, leaving 30 px
    			// per side. That gives a 60 px shift, negative for pages to the right, so they
    			// move left toward the centre.
    			float tscale = 3.0f*fAbsPosition-1.0f;
    			if (tscale < 0.0f) {
    				tscale = 0.0f;
    			}
    			if (tscale > 2.0f) {
    				tscale = 2.0f;
    			}
    			View vContent = page.findViewById(R.id.more_hotels_content_wrapper);
    			int iContentWidth = vContent.getWidth();
    			int iScaledContentWidth = (int)(iContentWidth*scaleFactor);
    			int iContentDiff = (iContentWidth - iScaledContentWidth)/2;
    			int iNewSpace = (int)(iContentDiff*tscale);
    			if (position > 0) {
    				iNewSpace = 0-iNewSpace;
    			}
    			page.setTranslationX(iNewSpace);
    		}
    		page.setScaleX(scaleFactor); 
    		page.setScaleY(scaleFactor);
    	} 
    }

}
