package com.zalreza.utilities.animation;

import android.view.animation.Animation;

/**
 * An AnimationListener that does nothing, for listeners that need only one of its methods.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
