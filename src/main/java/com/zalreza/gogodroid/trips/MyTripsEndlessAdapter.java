/*
 * Wraps a MyTripsAdapter in the shared endless-scrolling adapter, passing the fragment, query
 * helper and mode flags straight through.
 */
package com.zalreza.gogodroid.trips;

import android.support.v4.app.Fragment;

import com.androidquery.AQuery;
import com.zalreza.utilities.ui.GogoBaseEndlessAdapter;

public class MyTripsEndlessAdapter extends GogoBaseEndlessAdapter 
{
	
	MyTripsEndlessAdapter(Fragment fragment,AQuery aq,boolean selectMode,boolean bMakeTripActive) {
		
		super(new MyTripsAdapter(fragment,aq,selectMode,bMakeTripActive));
	}


	
}
