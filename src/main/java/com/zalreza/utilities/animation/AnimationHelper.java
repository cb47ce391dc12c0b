/*
 * Static helpers that animate view alpha, scale, translation, rotation, layout width and FAB tint.
 * Each prepare method writes the starting value on the view at once and returns the view's
 * ViewPropertyAnimator configured but not started. Callers can therefore chain more properties
 * before calling start(), as scaleFadeView does with alpha. The other methods wrap these and start
 * the animation. GrowAnimation and ShrinkAnimation instead change layout-param width on every
 * frame.
 */
package com.zalreza.utilities.animation;

import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class AnimationHelper {

    private AnimationHelper() {}

    /**
     * The start alpha is set and the view is made VISIBLE immediately, so a hidden view appears at
     * fromAlpha even before startDelay has elapsed.
     */
    public static ViewPropertyAnimator prepareFadeView(View view, float fromAlpha, float toAlpha,
            int startDelay, int duration, AnimatorListener listener) {
        view.setAlpha(fromAlpha);
        view.setVisibility(View.VISIBLE);
        return view.animate().alpha(toAlpha).setStartDelay(startDelay).setDuration(duration)
                .setListener(listener);
    }

    public static void fadeView(View view, float fromAlpha, float toAlpha, int startDelay,
            int duration, AnimatorListener listener) {
        prepareFadeView(view, fromAlpha, toAlpha, startDelay, duration, listener).start();
    }

    public static void fadeInView(View view, int startDelay, int duration, AnimatorListener listener) {
        fadeView(view, 0f, 1f, startDelay, duration, listener);
    }

    /**
     * Leaves the view VISIBLE at alpha 0; visibility is not changed at the end.
     */
    public static void fadeOutView(View view, int startDelay, int duration, AnimatorListener listener) {
        fadeView(view, 1f, 0f, startDelay, duration, listener);
    }

    /**
     * Scales both axes by the same factor and leaves alpha and visibility as they are.
     */
    public static ViewPropertyAnimator prepareScaleView(View view, float fromSize, float toSize,
            int startDelay, int duration, AnimatorListener listener) {
        view.setScaleX(fromSize);
        view.setScaleY(fromSize);

        return view.animate().scaleX(toSize).scaleY(toSize).setStartDelay(startDelay)
                .setDuration(duration).setListener(listener);

    }

    /**
     * The view jumps to the (translateX, translateY) offset and slides back to translation 0 while
     * scaling; translateY 100 starts it 100 px below its layout position.
     */
    public static ViewPropertyAnimator prepareScaleView(View view, float fromSize, float toSize,
            float translateX, float translateY, int startDelay,
            int duration, AnimatorListener listener) {
        view.setScaleX(fromSize);
        view.setScaleY(fromSize);
        view.setTranslationX(translateX);
        view.setTranslationY(translateY);

        return view.animate().translationX(0f).translationY(0f).scaleX(toSize).scaleY(toSize).setStartDelay(startDelay)
                .setDuration(duration).setListener(listener);

    }

    public static void scaleView(View view, float fromSize, float toSize, int startDelay,
            int duration, AnimatorListener listener) {
        prepareScaleView(view, fromSize, toSize, startDelay, duration, listener).start();
    }

    /**
     * prepareScaleView does not touch alpha or visibility, so they are set here. Alpha is then
     * added to the same animator, so fade and scale share delay, duration and listener.
     */
    public static void scaleFadeView(View view, float fromSize, float toSize, float fromAlpha, float toAlpha,
            int startDelay, int duration, AnimatorListener listener) {
        view.setAlpha(fromAlpha);
        view.setVisibility(View.VISIBLE);

        prepareScaleView(view, fromSize, toSize, startDelay, duration, listener).alpha(toAlpha)
                .start();
    }

    /**
     * Same as scaleFadeView, but the view also slides back from the given offset to translation 0.
     */
    public static void scaleFadeTranslateView(View view, float fromSize, float toSize, float fromAlpha, float toAlpha,
            float translateX, float translateY, int startDelay, int duration, AnimatorListener listener) {
        view.setAlpha(fromAlpha);
        view.setVisibility(View.VISIBLE);

        prepareScaleView(view, fromSize, toSize, translateX, translateY, startDelay, duration, listener).alpha(toAlpha)
                .start();
    }

    public static void scaleFadeInView(View view, float fromSize, float toSize,
            int startDelay, int duration, AnimatorListener listener) {
        scaleFadeView(view, fromSize, toSize, 0f, 1f, startDelay, duration, listener);
    }

    public static void scaleFadeInTranslateView(View view, float fromSize, float toSize, float translateX, float translateY,
            int startDelay, int duration, AnimatorListener listener) {
        scaleFadeTranslateView(view, fromSize, toSize, 0f, 1f, translateX, translateY, startDelay, duration, listener);
    }

    /**
     * Fades 1 to 0 but, like fadeOutView, leaves the view VISIBLE.
     */
    public static void scaleFadeOutView(View view, float fromSize, float toSize,
            int startDelay, int duration, AnimatorListener listener) {
        scaleFadeView(view, fromSize, toSize, 1f, 0f, startDelay, duration, listener);
    }

    /**
     * Angles are in degrees; the view snaps to fromAngle before the delay starts.
     */
    public static void rotateView(View view, float fromAngle, float toAngle, int startDelay,
            int duration, AnimatorListener listener) {
        view.setRotation(fromAngle);

        view.animate().rotation(toAngle).setStartDelay(startDelay).setDuration(duration)
                .setListener(listener).start();
    }

    /**
     * The resource must inflate to an AnimatorSet, or the cast throws ClassCastException. The view
     * is made visible first so the set animates a shown view.
     */
    public static void showAnimatorSet(Context context, View view, int animatorRes) {
        view.setVisibility(View.VISIBLE);
        AnimatorSet animatorSet =
                (AnimatorSet) AnimatorInflater.loadAnimator(context, animatorRes);
        animatorSet.setTarget(view);
        animatorSet.start();
    }

    /**
     * Animates layout width from 0 up to mTargetWidth, whatever width the view had before.
     */
    public static class GrowAnimation extends Animation {
        private View mView;
        private int mTargetWidth;
        
        public GrowAnimation(View v, int targetWidth) {
            mView = v;
            mTargetWidth = targetWidth;
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Width grows linearly in interpolated time, e.g. target 200 at 0.25 gives 50.
            // requestLayout makes the new width take effect.
            mView.getLayoutParams().width = (int) (mTargetWidth * interpolatedTime);
            mView.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Animates layout width from the width captured at construction down to 0.
     */
    public static class ShrinkAnimation extends Animation {
        private View mView;
        private int mWidth;

        public ShrinkAnimation(View v) {
            mView = v;
            // Read once here, so the view should already be laid out; a view that has not been
            // measured reports 0.
            mWidth = v.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Width 300 at 0.5 gives 150 and ends at 0; the view is not hidden afterwards.
            mView.getLayoutParams().width = (int) (mWidth * (1 - interpolatedTime));
            mView.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public static void animateFabTint(final FloatingActionButton fab, int iFromColor, int iToColor, int duration)
    {
        // ArgbEvaluator blends each channel, alpha included, between the two packed ARGB ints.
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), iFromColor,iToColor);
        colorAnimator.setDuration(duration);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                // ofObject boxes the ints, so the animated value comes back as an Integer.
                int     iColor = (Integer)animation.getAnimatedValue();
                // Each step wraps the colour in a single-state ColorStateList, so every state of
                // the button gets the same tint.
                ColorStateList tintColor = ColorStateList.valueOf(iColor);
                fab.setBackgroundTintList(tintColor);
            }
        });

        colorAnimator.start();


    }
}
