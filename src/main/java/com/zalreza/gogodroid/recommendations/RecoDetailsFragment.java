/*
 * Shows recommendations as swipeable pages in a ViewPager backed by RecoDetailsAdapter. The host
 * calls the setters before the view exists, and onCreateView first lets any saved state override
 * those values. It builds the adapter only once, so a retained instance reuses it. Selecting a
 * page records the current and previous positions, tells the adapter and broadcasts the new index.
 * When scrolling settles, the page left behind is scrolled back to its top. A receiver registered
 * in onAttach and removed in onDetach refreshes bookmarks on the pages the pager holds whenever
 * the default trip changes.
 */
package com.zalreza.gogodroid.recommendations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.ui.CustomScrollView;

import org.json.JSONArray;

public class RecoDetailsFragment extends Fragment {
    private final static String TAG = "RecoDetailsFragment";
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreateView.
     */
    private static final String SAVED_RECOS = "saved_recos";
    private static final String SAVED_START_POS = "saved_start_pos";
    private static final String SAVED_CURRENT_POS = "saved_current_pos";
    private static final String SAVED_PREVIOUS_POS = "saved_previous_pos";
    private static final String SAVED_TRAVEL_UNIT = "saved_travel_unit";
    private static final String SAVED_REGION_ID = "saved_region_id";

    public static final String FRAGMENT_TAG = "RECO_DETAILS";

    ViewPager vpRecos = null;
    JSONArray mRecos = null;
    private int mStartPosition = 0;
    int mCurrentPosition = 0;
    /**
     * Updated together in onPageSelected; the previous position identifies the page to reset once
     * scrolling goes idle.
     */
    int mPreviousPosition = 0;

    /**
     * These four are not written to the saved state, so they hold setter values only while this
     * same instance lives.
     */
    private int mImageStartLeft = 0;
    private int mImageStartTop = 0;
    private int mImageStartWidth = 0;
    private int mImageStartHeight = 0;

    private String mTravelUnit = null;
    private String mRegionId = null;

    RecoDetailsAdapter rdAdapter = null;

    private UpdateDefaultTripReceiver updateDefaultTripReceiver = null;

    /**
     * Orientation seen at the last screen-view check; 0 means no check has run yet.
     */
    private int mMPOrientation = 0;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Saved values replace whatever the setters supplied; mCurrentPosition is restored, but
        // the pager below still opens at mStartPosition.
        if ( null != savedInstanceState ) {
            String strRecos = savedInstanceState.getString( SAVED_RECOS );
            mRecos = JsonUtils.createJSONArray( strRecos );

            mStartPosition = savedInstanceState.getInt( SAVED_START_POS );
            mCurrentPosition = savedInstanceState.getInt( SAVED_CURRENT_POS );
            mPreviousPosition = savedInstanceState.getInt( SAVED_PREVIOUS_POS );

            mTravelUnit = savedInstanceState.getString( SAVED_TRAVEL_UNIT );
            mRegionId = savedInstanceState.getString( SAVED_REGION_ID );
        }

        // inflate the view from layout
        View rootView = inflater.inflate( R.layout.reco_details_frag, container, false );
        vpRecos = (ViewPager) rootView.findViewById( R.id.reco_details_viewpager );

        // A retained instance keeps rdAdapter across recreation, so only the context and parent
        // are pointed at the new activity and fragment, and the data setup is skipped.
        if ( rdAdapter == null ) {
            rdAdapter = new RecoDetailsAdapter();
            rdAdapter.setContext( getActivity() );
            rdAdapter.setRecos( mRecos );
            rdAdapter.setStartPosition( mStartPosition );
            rdAdapter.setParentFragment( this );

            rdAdapter.setTravelUnit( mTravelUnit );
            rdAdapter.setRegionId( mRegionId );

            rdAdapter.setImageStartData( mImageStartLeft, mImageStartTop, mImageStartWidth, mImageStartHeight );
        } else {
            rdAdapter.setContext( getActivity() );
            rdAdapter.setParentFragment( this );
        }

        vpRecos.setAdapter( rdAdapter );
        vpRecos.setCurrentItem( mStartPosition );

        // The limit starts at 1 and is raised to 3 on the first page selection, so initially only
        // the neighbouring pages are built.
        vpRecos.setOffscreenPageLimit( 1 );
        vpRecos.addOnPageChangeListener( recoPageChangeListener );

        return rootView;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Requires mRecos to be non-null, since toString is called on it directly.
        String strRecos = mRecos.toString();
        outState.putString( SAVED_RECOS, strRecos );
        outState.putInt( SAVED_START_POS, mStartPosition );
        outState.putInt( SAVED_CURRENT_POS, mCurrentPosition );
        outState.putInt( SAVED_PREVIOUS_POS, mPreviousPosition );
        outState.putString( SAVED_TRAVEL_UNIT, mTravelUnit );
        outState.putString( SAVED_REGION_ID, mRegionId );
    }

    @Override
    public void onResume() {
        super.onResume();
        sendMixpanelScreenView();
    }

    @Override
    public void onAttach( Context context ) {
        // Registered on the attaching context and removed in onDetach, so trip updates are
        // received only while the fragment is attached.
        IntentFilter intentFilterUpdateTrip = new IntentFilter( "com.zalreza.gogodroid.default_trip_update" );
        updateDefaultTripReceiver = new UpdateDefaultTripReceiver();
        context.registerReceiver( updateDefaultTripReceiver, intentFilterUpdateTrip );
        super.onAttach( context );
    }

    @Override
    public void onDetach() {
        // Clearing the field after a successful unregister makes a repeated detach skip it; a
        // failing unregister is only logged.
        if ( updateDefaultTripReceiver != null ) {
            Activity activity = getActivity();
            try {
                activity.unregisterReceiver( updateDefaultTripReceiver );
                updateDefaultTripReceiver = null;
            } catch ( Exception e ) {
                Log.d( TAG, e.toString() );
            }
        }
        super.onDetach();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent returnedIntent ) {
        switch ( requestCode ) {
        // Only the share request is handled here; every request code still reaches super.
        case GogoGlobals.SHARE_REQUEST:
            NudgeHelper.nudgeRatingAfterShare( getActivity() );
            break;
        }
        super.onActivityResult( requestCode, resultCode, returnedIntent );
    }

    private ViewPager.OnPageChangeListener recoPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
        }

        @Override
        public void onPageSelected( int position ) {
            int iPageLimit = vpRecos.getOffscreenPageLimit();
            // The first selection widens the retained range to three pages on each side of the
            // current page.
            if ( iPageLimit < 3 ) {
                vpRecos.setOffscreenPageLimit( 3 );
            }

            // The order matters: previous must take the old current value before current is
            // overwritten. For example, swiping from 2 to 3 leaves previous at 2 and current at 3.
            mPreviousPosition = mCurrentPosition;
            mCurrentPosition = position;

            rdAdapter.setCurrentPosition( mCurrentPosition );
            // Tells the adapter which page is now current and has it set up that page's map.
            rdAdapter.setupMap( mCurrentPosition );

            // Broadcasts the new position in the "index" extra for any listener of this action.
            Intent intentCurrentIndex = new Intent( "com.zalreza.gogodroid.current_reco_index" );
            intentCurrentIndex.putExtra( "index", mCurrentPosition );
            getActivity().sendBroadcast( intentCurrentIndex );
        }

        @Override
        public void onPageScrollStateChanged( int state ) {
            // when scrolling is done, reset the previous reco page back to its top
            if ( state == ViewPager.SCROLL_STATE_IDLE ) {
                // Pages carry their position as an Integer tag, matched by equals, so a page
                // dropped by the pager returns null and is skipped.
                View vReco = vpRecos.findViewWithTag( mPreviousPosition );
                if ( null != vReco ) {
                    CustomScrollView svReco = (CustomScrollView) vReco.findViewById( R.id.reco_details_page_sv );
                    svReco.scrollTo( 0, 0 );

                    DisplayHelper displayMode = new DisplayHelper( getActivity() );
                    if ( displayMode.isTabletLandscape() ) {
                        View vwRecoWrapper = vReco.findViewById( R.id.reco_details_page_wrapper );
                        int iHeight = vwRecoWrapper.getHeight();
                        // On tablets in landscape the wrapper is pushed down by 40% of its height;
                        // for example, a height of 1000 px gives a translation of 400.
                        float fTranslationY = iHeight * 0.4f;
                        vwRecoWrapper.setTranslationY( fTranslationY );
                    }
                }
            }
        }
    };

    // send MixPanel "Screen View" events
    private void sendMixpanelScreenView() {
        // The first call always sends. Later calls send only if the orientation is unchanged, so a
        // resume caused by rotation, such as portrait to landscape, is not counted as a new view.
        boolean bSend = true;
        int iNewOrientation = getResources().getConfiguration().orientation;
        if ( 0 != mMPOrientation ) {
            if ( iNewOrientation != mMPOrientation ) {
                bSend = false;
            }
        }

        mMPOrientation = iNewOrientation;
        String strScreenType = "weekly recommendation expanded view";
        if ( bSend ) {
            MixPanelHelper.sendScreenView( strScreenType, null, false, mRegionId, null, null );
        }
    }

    /**
     * Walks every recommendation index, but only pages the pager currently holds are found by tag
     * and refreshed.
     */
    class UpdateDefaultTripReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( null != vpRecos ) {
                int iNumRecos = mRecos.length();
                for ( int i = 0; i < iNumRecos; i++ ) {
                    View vReco = vpRecos.findViewWithTag( i );
                    if ( vReco != null ) {
                        rdAdapter.updateBookmark( vReco );
                    }
                }
            }
        }
    }

    public void setRecos( JSONArray recos ) {
        this.mRecos = recos;
    }

    public void setStartPosition( int iPosition ) {
        // The current position is set as well, so the first swipe records the start page as the
        // previous one.
        this.mStartPosition = iPosition;
        this.mCurrentPosition = iPosition;
    }

    public void setImageStartData( int iLeft, int iTop, int iWidth, int iHeight ) {
        this.mImageStartLeft = iLeft;
        this.mImageStartTop = iTop;
        this.mImageStartWidth = iWidth;
        this.mImageStartHeight = iHeight;
    }

    public void setTravelUnit( String strTravelUnit ) {
        this.mTravelUnit = strTravelUnit;
    }

    public void setRegionId( String strRegionId ) {
        this.mRegionId = strRegionId;
    }
}
