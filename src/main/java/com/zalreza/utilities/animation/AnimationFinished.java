/*
 * Runnable that puts a start/end button pair into its final state once a frame animation is over.
 * On failure the start button stays visible and the end button is hidden; otherwise the reverse.
 * In both cases the start button shows the animation's first frame and the end button its last.
 * AnimationMonitor builds one with the failure flag it saw and posts it to its Handler.
 */
package com.zalreza.utilities.animation;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

public class AnimationFinished implements Runnable
{
    private AnimationDrawable   mAnimationDrawable  = null;
    private ImageButton         mStartButton        = null;
    private ImageButton         mEndButton          = null;
    private boolean             mOperationFailed    = false;
    
    public AnimationFinished( AnimationDrawable animationDrawable, ImageButton startButton, ImageButton endButton, boolean bOperationFailed )
    {
        mAnimationDrawable = animationDrawable;
        mStartButton = startButton;
        mEndButton = endButton;
        mOperationFailed = bOperationFailed;
    }

    public void run()
    {
        if ( mOperationFailed )
        {
            mStartButton.setVisibility(View.VISIBLE);
            mEndButton.setVisibility(View.GONE);
        }
        else
        {
            mStartButton.setVisibility(View.GONE);
            mEndButton.setVisibility(View.VISIBLE);
        }
        
        // Needs at least one frame; with three frames the end button gets frame index 2 and the
        // start button frame index 0.
        int         iNumFrames  = mAnimationDrawable.getNumberOfFrames();
        Drawable    drwFirstImage = mAnimationDrawable.getFrame(0);
        Drawable    drwLastImage  = mAnimationDrawable.getFrame(iNumFrames-1);
        
        mStartButton.setImageDrawable(drwFirstImage);
        mEndButton.setImageDrawable(drwLastImage);
        
        
    }
}
