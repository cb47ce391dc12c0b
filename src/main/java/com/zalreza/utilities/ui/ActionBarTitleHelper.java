package com.zalreza.utilities.ui;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.zalreza.utilities.app.GogoFragment;

/**
 * Shows a fragment's title in the action bar in one colour whose opacity can change, so the title
 * can fade in and out as the page scrolls.
 */
public class ActionBarTitleHelper {
    private String mTitle;
    private final int mColor;
    private int mAlpha = 255;
    private ValueAnimator mAnimator = null;

    public ActionBarTitleHelper(String title, int color) {
        mTitle = title;
        mColor = color;
    }

    public void setTitle(Fragment fragment, String title) {
        mTitle = title;
        show(fragment);
    }

    public void setTitleWithAlpha(Fragment fragment, String title, int alpha) {
        mTitle = title;
        setAlpha(fragment, alpha);
    }

    /**
     * alpha runs from 0 (title hidden) to 255 (opaque).
     */
    public void setAlpha(Fragment fragment, int alpha) {
        cancelAnimation();
        mAlpha = alpha;
        show(fragment);
    }

    /**
     * Fades the title to alpha over duration milliseconds.
     */
    public void animateAlpha(final Fragment fragment, int alpha, int duration) {
        cancelAnimation();
        mAnimator = ValueAnimator.ofInt(mAlpha, alpha);
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAlpha = (Integer) animation.getAnimatedValue();
                show(fragment);
            }
        });
        mAnimator.start();
    }

    public boolean isTransparent() {
        return mAlpha == 0;
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void show(Fragment fragment) {
        ActionBar actionBar = getActionBar(fragment);
        if (actionBar == null) {
            return;
        }
        SpannableString title = new SpannableString(mTitle != null ? mTitle : "");
        int color = Color.argb(Color.alpha(mColor) * mAlpha / 255, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
        title.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
    }

    private static ActionBar getActionBar(Fragment fragment) {
        if (fragment instanceof GogoFragment) {
            return ((GogoFragment) fragment).getGogoActionBar();
        }
        FragmentActivity activity = fragment.getActivity();
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }
}
