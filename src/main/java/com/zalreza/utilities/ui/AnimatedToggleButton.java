package com.zalreza.utilities.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image that toggles between its selected and unselected look (a StateListDrawable on
 * state_selected) with a short bounce.
 */
public class AnimatedToggleButton extends AppCompatImageView {
    private static final int BOUNCE_DURATION = 120;
    private static final float BOUNCE_SCALE = 0.85f;

    public AnimatedToggleButton(Context context) {
        super(context);
    }

    public AnimatedToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void toggleSelected() {
        setSelected(!isSelected());
        setScaleX(BOUNCE_SCALE);
        setScaleY(BOUNCE_SCALE);
        animate().scaleX(1f).scaleY(1f).setDuration(BOUNCE_DURATION).start();
    }
}
