package com.zalreza.utilities.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows or shrinks a bar's layout width to targetSize, from the width its layout params give it
 * when the animation is made (its measured width when they give none).
 */
public class BarAnimation extends Animation {
    private final View mBar;
    private final int mStartSize;
    private final int mTargetSize;

    public BarAnimation(View bar, int targetSize) {
        mBar = bar;
        mTargetSize = targetSize;
        ViewGroup.LayoutParams lp = bar.getLayoutParams();
        mStartSize = lp != null && lp.width >= 0 ? lp.width : bar.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mBar.getLayoutParams().width = (int) (mStartSize + (mTargetSize - mStartSize) * interpolatedTime);
        mBar.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
