package com.zalreza.utilities.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import com.zalreza.utilities.ui.CompatibilityHelper;

public class CrossFade 
{
	public int DEFAULT_DURATION = 1500;

	private boolean mBackground = true;
	private ViewPropertyAnimator alphaAnim;

	private int mDuration = DEFAULT_DURATION;

	public CrossFade(int duration )
	{
		mDuration = duration;
	}

	public CrossFade( int duration, boolean background )
	{
		mBackground = background;
		mDuration = duration;
	}
	/**
	 * Updates currently playing image. Uses cross animation to fade in and fade out the 
	 * new and old images.
	 * 
	 * @param newView	New image for the overlay.
	 * @param oldView	Background view. Old image.
	 * @param newImage	New image.
	 * @param fadeIn	True of fade in animation is needed. False immediate switch.
	 */
	public void crossFadeImage( final View newView, final View oldView, final Bitmap newImage, boolean fadeIn )
	{
		// Stops a running fade first, so two fades never drive the layers at once.
		if ( alphaAnim != null )
		{
			alphaAnim.cancel();
		}

		// The new image goes on newView at alpha 0 and fades in over oldView.
		if ( fadeIn )
		{
			// Prepare new image layer
			setImage( newView, newImage, 0f );

			// Fade view and create a listener to update back background layer on cloase animation
			alphaAnim = AnimationHelper.prepareFadeView(newView, 0.f, 1f, 0, mDuration,
					new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animator) {
							// Once the fade ends, the background layer takes the new image at full
							// alpha and the overlay is hidden, ready for the next fade.
							setImage( oldView, newImage );
							newView.setVisibility(View.GONE);
						}
					});

			alphaAnim.start();
		}
		else
		{
			// Immediately update the image
			setImage( oldView, newImage );
		}
	}

	/**
	 * Applies the image fully opaque.
	 */
	void setImage( View view, Bitmap image )
	{
		setImage(view, image, 1f);
	}

	private void setImage( View view, Bitmap image, float alpha )
	{
		view.setAlpha(alpha);

		// When mBackground is false, the view must be an ImageView or the cast throws.
		if ( mBackground )
		{
			CompatibilityHelper.setBackgroundForView( view, image );
		}
		else
		{
			((ImageView)view).setImageBitmap( image );
		}
	}
}
