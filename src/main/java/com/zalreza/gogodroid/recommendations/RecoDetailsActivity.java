/*
 * Hosts the recommendation details screen. It reads the recommendation JSON, start position, image
 * rectangle, travel unit and region id from the launching intent, and passes them through setters
 * into a new retained RecoDetailsFragment added to the content view. A flag saved in the instance
 * state keeps the fragment from being added again when the activity is recreated. Nothing is added
 * while the flag from forcePortraitForPhone is true and the screen is in landscape.
 */
package com.zalreza.gogodroid.recommendations;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.app.GogoActivity;

import org.json.JSONArray;

public class RecoDetailsActivity extends GogoActivity {
    private static final String TAG = "RecoDetailsActivity";
    /**
     * Set once the fragment has been added, and carried across recreation under "fragment_created"
     * so the add runs only on the first pass.
     */
    private boolean bFragmentCreated = false;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The returned flag is combined with the current orientation below, so only the
        // phone-in-landscape case skips creating the fragment.
        final boolean isPhone = DisplayHelper.forcePortraitForPhone( this );
        final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // create the fragment only if it
        // 1) is not a phone (phone only shows in portrait)
        // 2) is not in landscape
        if ( !isPhone || !isLandscape ) {
            // On recreation the fragment manager already holds the earlier fragment, so the
            // restored flag stops a second copy being stacked over it.
            if ( null != savedInstanceState ) {
                bFragmentCreated = savedInstanceState.getBoolean( "fragment_created", false );
            }

            if ( !bFragmentCreated ) {
                bFragmentCreated = true;

                Intent intent = getIntent();
                String strRecos = intent.getStringExtra( "recos" );
                int iStartPosition = intent.getIntExtra( "start_position", 0 );

                // Missing extras default to 0, which gives an empty starting image rectangle.
                int iLeft = intent.getIntExtra( "image_left", 0 );
                int iTop = intent.getIntExtra( "image_top", 0 );
                int iWidth = intent.getIntExtra( "image_width", 0 );
                int iHeight = intent.getIntExtra( "image_height", 0 );
                String strTravelUnit = intent.getStringExtra( "travel_unit" );
                String strRegionId = intent.getStringExtra( "regionid" );

                JSONArray jsonRecos = null;
                // If parsing throws, the error is only logged and jsonRecos stays null, which is
                // what the fragment then receives.
                try {
                    jsonRecos = new JSONArray( strRecos );
                } catch ( Exception e ) {
                    Log.d( TAG, e.toString() );
                }

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                RecoDetailsFragment recoDetailsFragment = new RecoDetailsFragment();
                // Retaining the instance keeps the setter-supplied fields and the fragment's
                // adapter alive across configuration changes, because the fragment does not save
                // every one of these values itself.
                recoDetailsFragment.setRetainInstance( true );
                recoDetailsFragment.setRecos( jsonRecos );
                recoDetailsFragment.setStartPosition( iStartPosition );
                recoDetailsFragment.setImageStartData( iLeft, iTop, iWidth, iHeight );
                recoDetailsFragment.setTravelUnit( strTravelUnit );
                recoDetailsFragment.setRegionId( strRegionId );
                // FRAGMENT_TAG lets other code look this fragment up in the manager.
                ft.add( android.R.id.content, recoDetailsFragment, RecoDetailsFragment.FRAGMENT_TAG );
                ft.commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        // The flag is written before super so it lands in the same bundle the activity hands back
        // to onCreate.
        outState.putBoolean( "fragment_created", bFragmentCreated );
        super.onSaveInstanceState( outState );
    }

}
