/*
 * Waits for a frame animation to play through, then hands the final button state to a Handler. run
 * sleeps for one full pass of the drawable. It then polls for up to three more frame periods until
 * the drawable shows its last frame or a failure is flagged. Because run blocks in Thread.sleep,
 * it would stall whatever thread runs it. operationFailed can come from another thread; the
 * volatile flag makes it visible to the polling loop.
 */
package com.zalreza.utilities.animation;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageButton;

public class AnimationMonitor implements Runnable
{
    private AnimationDrawable   mAnimationDrawable  = null;
    private ImageButton         mStartButton        = null;
    private ImageButton         mEndButton          = null;
    private Handler             mHandler            = null;
    private volatile boolean    mOperationFailed    = false;

    
    public AnimationMonitor( AnimationDrawable animationDrawable, ImageButton startButton, ImageButton endButton, Handler handler )
    {
        mAnimationDrawable  = animationDrawable;
        mStartButton        = startButton;
        mEndButton          = endButton;
        mHandler            = handler;
    }
    
    /**
     * Sets the flag before stopping the drawable, so the loop's next check breaks out and the
     * result reports failure.
     */
    public void operationFailed()
    {
        mOperationFailed = true;
        mAnimationDrawable.stop();
    }

    public void run()
    {
        int     iNumFrames  = mAnimationDrawable.getNumberOfFrames();
        int     iDuration   = mAnimationDrawable.getDuration(0);
        // Every frame is assumed to last as long as frame 0; for example 10 frames of 50 ms give
        // 500 ms.
        int     iTotalDuration = iNumFrames*iDuration;
        
        
        // Play the animation immediately for at least iTotalDuration milliseconds. The following loop will handle the case
        // of the operation taking too long
        try
        {
            Thread.sleep( iTotalDuration );
        }
        catch ( Exception e )
        {
            // An interrupted first sleep is only printed, and control still goes on to the polling
            // loop.
            e.printStackTrace();
        }
        
        // At most three extra waits of one frame each, e.g. 150 ms more with 50 ms frames. The
        // loop stops early on failure, on the last frame, or on any exception.
        for ( int i=0; i<3; i++ )
        {
            try
            {
                // Checks by reference whether the drawable currently shows its last frame object.
                if ( !mOperationFailed && (mAnimationDrawable.getCurrent() != mAnimationDrawable.getFrame(iNumFrames-1)) )
                {
                    Thread.sleep( iDuration );
                }
                else
                {
                    break;
                }
            }
            catch ( Exception e )
            {
                break;
            }
        }
        
        // The flag is copied here, so a failure reported after this point no longer changes the
        // result.
        AnimationFinished   animationFinished = new AnimationFinished( mAnimationDrawable, mStartButton, mEndButton, mOperationFailed );
        mHandler.post( animationFinished );
    }
}
