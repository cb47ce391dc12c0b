/*
 * Moves a view by an offset while its scroll view scrolls and slides it back once scrolling
 * pauses. Four states track whether the view is at rest in or out, or animating toward either.
 * Scroll events start the slide out and re-post a timer on the Handler, and the timer slides the
 * view back in. Because every scroll event re-posts the timer, the view returns only mPostDelay ms
 * after the last event. On its first pre-draw the view reads its offset from ViewReadyListener,
 * jumps out, and slides in after mInitialDelay.
 */
package com.zalreza.utilities.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.os.Handler;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.zalreza.utilities.ui.CustomScrollView;

/**
 * Allows to move view up down when user scrolls the scroll view.
 */
public class SlideInScrollAnimation {
    /**
     * Milliseconds: slide length, quiet time after the last scroll before sliding back in, and
     * wait after the first draw before the first slide in.
     */
    private static final int DEFAULT_DURATION = 500;
    private static final int DEFAULT_POST_DELAY = 200;
    private static final int DEFAULT_INITIAL_DELAY = 2000;

    /**
     * IN rests at translation 0 and OUT rests at mTranslationY; the ANIM states mark a slide in
     * progress toward one of them.
     */
    static final int STATE_IN = 1;
    static final int STATE_OUT = 2;
    static final int STATE_ANIM_IN = 3;
    static final int STATE_ANIM_OUT = 4;

    int mState = STATE_IN;
    private int mPostDelay = DEFAULT_POST_DELAY;

    private int mDuration = DEFAULT_DURATION;
    int mInitialDelay = DEFAULT_INITIAL_DELAY;

    /**
     * Stays 0 until the first pre-draw fills it in, so sliding out before then has no visible
     * effect.
     */
    int mTranslationY = 0;

    boolean mInitialPillAnimationRan = false;

    private TimeInterpolator mInterpolator = null;
    ViewReadyListener mReadyListener = null;

    private ViewPropertyAnimator mViewAnimator = null;
    Handler mHandler = null;

    View mView;

    public SlideInScrollAnimation(CustomScrollView scrollView, View view, TimeInterpolator interpolator,
                                  Handler handler, ViewReadyListener listener) {
        mView = view;

        mInterpolator = interpolator;
        mReadyListener = listener;

        mHandler = handler;

        // One animator is reused; animateViewIn and animateViewOut cancel it before reconfiguring,
        // so a new slide starts from the current translation.
        mViewAnimator = view.animate();
        scrollView.setOnScrollChangedListener(mScrollListener);

        ViewTreeObserver pillDrawObserver = mView.getViewTreeObserver();
        pillDrawObserver.addOnPreDrawListener(mPreDrawListener);
    }

     public void setInitialAnimationDelay ( int iDelay)
    {
        mInitialDelay = iDelay;
    }

    void animateViewOut() {
        mState = STATE_ANIM_OUT;

        mViewAnimator.cancel();
        mViewAnimator.setDuration(mDuration);
        mViewAnimator.translationY(mTranslationY);
        mViewAnimator.setListener(mAnimatorListener);
        mViewAnimator.start();
    }

    /**
     * Jumps without animating. The state is still marked ANIM_OUT, so the timer and the scroll
     * listener treat the view as out.
     */
    void translatePillOut() {
        mState = STATE_ANIM_OUT;
        mView.setTranslationY(mTranslationY);
    }

    void animateViewIn() {
        mState = STATE_ANIM_IN;

        mViewAnimator.cancel();
        mViewAnimator.setDuration(mDuration);
        mViewAnimator.translationY(0f);
        mViewAnimator.setInterpolator(mInterpolator);
        mViewAnimator.setListener(mAnimatorListener);
        mViewAnimator.start();
    }

    /**
     * Removing first keeps a single pending timer. Continuous scrolling therefore keeps pushing
     * the slide in back by another 200 ms by default.
     */
    void resetTimer() {
        mHandler.removeCallbacks(animationTimer);
        mHandler.postDelayed(animationTimer, mPostDelay);
    }

    public void onScrollChanged(ScrollView who, int l, int t,
                                 int oldl, int oldt) {
        mScrollListener.onScrollChanged(who, l, t, oldl, oldt);
    }

    Runnable animationTimer = new Runnable() {
        @Override
        public void run() {
            // Acts only when the view is out or moving out; in the other states the timer does
            // nothing.
            switch (mState) {
                case STATE_OUT:
                case STATE_ANIM_OUT:
                    animateViewIn();
                    break;
            }
        }
    };

    private ViewTreeObserver.OnPreDrawListener mPreDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removes itself so this runs on one pre-draw only; returning true lets that
                    // draw go ahead.
                    mView.getViewTreeObserver().removeOnPreDrawListener(this);

                    // Read once, after the view first reaches a draw pass, so the listener can
                    // base the offset on measured sizes.
                    mTranslationY = mReadyListener.getTranslateY();
                    if ( !mInitialPillAnimationRan )
                    {
                        mInitialPillAnimationRan = true;
                        // Push up / down button out
                        translatePillOut();
                        mHandler.postDelayed(animationTimer, mInitialDelay);
                    }

                    return true;
                }
            };

    private Animator.AnimatorListener mAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
            // Turns a finished slide into its resting state; the two checks test different states,
            // so at most one matches.
            if ( mState == STATE_ANIM_OUT ) {
                mState = STATE_OUT;
            }

            if ( mState == STATE_ANIM_IN ) {
                mState = STATE_IN;
            }
        }
    };

    private CustomScrollView.OnScrollChangedListener mScrollListener = new CustomScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(ScrollView who, int l, int t,
                                    int oldl, int oldt) {
            // When the view is in or moving in, it starts sliding out and the timer is armed. When
            // it is out, the timer is only re-armed, which keeps the view out while scrolling goes
            // on.
            switch( mState ) {
                case STATE_IN:
                case STATE_ANIM_IN:
                    animateViewOut();
                    resetTimer();
                    break;

                case STATE_OUT:
                case STATE_ANIM_OUT:
                    resetTimer();
                    break;
            }
        }
    };

    /**
     * Called when view has been drawn the first time.
     */
    public interface ViewReadyListener {
        /**
         * Offset in pixels used for translationY when the view is out; a positive value moves it
         * down.
         */
        public int getTranslateY();
    }
}
