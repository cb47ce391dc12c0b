package com.zalreza.utilities.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows or shrinks a view's height from startHeight to targetHeight by changing its layout
 * height; a collapse passes (view, 0, currentHeight).
 */
public class ExpandAnim extends Animation {
    private final View mView;
    private final int mTargetHeight;
    private final int mStartHeight;

    public ExpandAnim(View view, int targetHeight, int startHeight) {
        mView = view;
        mTargetHeight = targetHeight;
        mStartHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mView.getLayoutParams().height = (int) (mStartHeight + (mTargetHeight - mStartHeight) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
