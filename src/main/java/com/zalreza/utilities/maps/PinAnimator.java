package com.zalreza.utilities.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

/**
 * This class provides access to pin animations used in map activities.
 * 
 * 
 * Use the provided public methods to cancel, restart, and animate the pins
 * 	(Should just need to use animatePin)
 * 
 * This handles the Interpolation and post Delays needed for the animation
 *
 */
public class PinAnimator {
	static final String TAG = "PinAnimator";
	static final long duration = 200;
	final static long interval = 25;		//How many milliseconds between frames.
	
	boolean mKill = false;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so frames and
	 * onComplete run on that thread.
	 */
	Handler mAnimationHandler = new Handler();
	public PinAnimator(){}
	
	/**
	 * This method stops animation and provides a callback to be run when animations have ended
	 * 
	 * This is useful when we want an event to occur after animations have finished, instead of
	 *  polling.
	 * @param onComplete Runnable to be run when after the next animation would have played
	 */
	public synchronized void cancelAnimations(Runnable onComplete){
		mKill = true;
		// This drops every pending frame of every pin, not just one.
		mAnimationHandler.removeCallbacksAndMessages(null);
		// Posting after one interval lets any frame already running see mKill before onComplete
		// runs.
		mAnimationHandler.postDelayed(onComplete, interval);
	}
	
	/**
	 * Enables pin animations again - useful when restarting map controls
	 */
	public synchronized void enableAnimations(){
		mKill = false;
	}
	
	/**
	 * This is the API of this class that you should use.
	 * Scales the marker icon from the given start size up to the size of the bitmap.
	 * 
	 * @param marker Marker to animate
	 * @param b Bitmap of the final frame
	 * @param startWidth Width of the first frame
	 * @param startHeight Height of the first frame
	 */
	public synchronized void animatePin(final Marker marker, final Bitmap b, final int startWidth, final int startHeight){
		if(mKill) return;
		
		// These can be negative, in which case the pin shrinks toward the bitmap size.
		final int scaleWidth = b.getWidth() - startWidth;
		final int scaleHeight = b.getHeight() - startHeight;
		final Interpolator interpolator = new LinearInterpolator();
		final long start = SystemClock.uptimeMillis();
		
		final Runnable animationUpdater = new Runnable() {
			
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// Linear, so t = elapsed / 200. For example, 100 ms gives 0.5, and frames every 25
				// ms give about nine steps.
				float t = interpolator.getInterpolation((float)elapsed / duration);

				// Checked on every frame because cancelling does not stop a frame that is already
				// running.
				if(marker == null || mKill) return;
				
				if(t <= 1.0){
					try{
						Bitmap scaledSelection = Bitmap.createScaledBitmap(b, startWidth + (int)((float)scaleWidth * t), startHeight + (int)((float)scaleHeight * t), false);
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledSelection));
						// The icon's bottom-left corner sits on the marker position.
						marker.setAnchor(0.0f, 1.0f);
						
					//Catch exception thrown when view is not able to be created for the bitmap
					}catch(IllegalArgumentException e){
						Log.e(TAG, e.toString());
					}
					  
				}else{
				    try{
				    	marker.setIcon(BitmapDescriptorFactory.fromBitmap(b));
				    	marker.setAnchor(0.0f, 1.0f);
						// The info window opens only after a pin grows, never after it shrinks.
						if(scaleWidth > 0) marker.showInfoWindow();
					}catch(IllegalArgumentException e){Log.e(TAG, e.toString());}
				}
				
				if(t < 1.0 && !mKill) mAnimationHandler.postDelayed(this, interval);
			}
		};
		
		mAnimationHandler.post(animationUpdater);
	}
	
}
