package com.zalreza.utilities.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.zalreza.gogodroid.R;

/**
 * A Button in the font that its customFont attribute names (a file in the assets).
 */
public class CustomFontButton extends AppCompatButton {
    public CustomFontButton(Context context) {
        super(context);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontButton, defStyle, 0);
        TextViewPlus.setCustomFont(this, a.getString(R.styleable.CustomFontButton_customFont));
        a.recycle();
    }
}
