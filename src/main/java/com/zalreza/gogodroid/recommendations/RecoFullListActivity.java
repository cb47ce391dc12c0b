/*
 * Opens the full weekly recommendation list. newIntent packs the recommendation JSON, start
 * position, region id, travel unit and region name into extras. onCreate titles the screen with
 * the region name and passes the same extras as arguments to a RecoFullListFragment. Without
 * extras the activity just finishes.
 */
package com.zalreza.gogodroid.recommendations;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.app.GogoActivity;

public class RecoFullListActivity extends GogoActivity {

    public static final String EXTRAS_REGION_NAME = "region_name";

    public static Intent newIntent( Context context, String recos, int startPosition, String regionId, String travelUnit ) {
        // The shorter overload passes travelUnit as the region name too, so the title ends with
        // the travel unit.
        return newIntent( context, recos, startPosition, regionId, travelUnit, travelUnit );
    }

    public static Intent newIntent( Context context, String recos, int startPosition, String regionId, String travelUnit, String regionName ) {
        Intent intent = new Intent( context, RecoFullListActivity.class );
        intent.putExtra( "recos", recos );
        intent.putExtra( "start_position", startPosition );
        intent.putExtra( "region_id", regionId );
        intent.putExtra( "travel_unit", travelUnit );
        intent.putExtra( EXTRAS_REGION_NAME, regionName );
        return intent;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        DisplayHelper.forcePortraitForPhone( this );

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show, so the activity closes at once.
        if ( null == extras ) {
            finish();
        } else {
            String strTitle = getString( R.string.events_this_week );
            String regionName = extras.getString( EXTRAS_REGION_NAME );
            if ( regionName != null )
                strTitle = strTitle + " - " + regionName;
            setTitle( strTitle );
            // On recreation the fragment manager restores the existing fragment, so adding it
            // again would duplicate it.
            if ( null == savedInstanceState ) {
                // create the frag if this is first-time creation
                Fragment frag = Fragment.instantiate( this, RecoFullListFragment.class.getName(), extras );
                getSupportFragmentManager().beginTransaction().add( android.R.id.content, frag, "RECO_FULL_LIST" ).commit();
            }
        }
    }
}
