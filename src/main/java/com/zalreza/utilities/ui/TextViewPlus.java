package com.zalreza.utilities.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.zalreza.gogodroid.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView in the font that its customFont attribute names (a file in the assets). With a
 * maxTextSize attribute, or once setMaxTextSize is called, its text shrinks below that size as
 * far as needed for the longest line to fit its width.
 */
public class TextViewPlus extends AppCompatTextView {
    private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();
    /** A hair space, the gap that addLetterSpaces puts between letters. */
    private static final String LETTER_SPACE = "\u200A";

    private int mMaxTextSize = 0;
    private boolean mFitting = false;

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus, defStyle, 0);
        setCustomFont(this, a.getString(R.styleable.TextViewPlus_customFont));
        mMaxTextSize = a.getDimensionPixelSize(R.styleable.TextViewPlus_maxTextSize, 0);
        a.recycle();
    }

    /**
     * Sets view's typeface to the font file at assetPath; null or a missing file leaves it.
     */
    static void setCustomFont(TextView view, String assetPath) {
        if (assetPath == null || view.isInEditMode()) {
            return;
        }
        Typeface typeface;
        synchronized (sTypefaces) {
            typeface = sTypefaces.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(view.getContext().getAssets(), assetPath);
                } catch (RuntimeException e) {
                    return;
                }
                sTypefaces.put(assetPath, typeface);
            }
        }
        view.setTypeface(typeface);
    }

    /**
     * Puts a thin space between the letters of the text shown.
     */
    public void addLetterSpaces() {
        CharSequence text = getText();
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) {
                spaced.append(LETTER_SPACE);
            }
            spaced.append(text.charAt(i));
        }
        setText(spaced.toString());
    }

    /**
     * The largest size, in pixels, that the text is shown in; the text size when none was set.
     */
    public int getMaxTextSize() {
        return mMaxTextSize > 0 ? mMaxTextSize : (int) getTextSize();
    }

    public void setMaxTextSize(int maxTextSize) {
        mMaxTextSize = maxTextSize;
        fitText();
    }

    /**
     * Shows the text in its largest size again, e.g. before a recycled view gets new text.
     */
    public void resetSize() {
        if (mMaxTextSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSize);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fitText();
        }
    }

    private void fitText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (mMaxTextSize <= 0 || width <= 0 || mFitting) {
            return;
        }
        Paint paint = new Paint(getPaint());
        paint.setTextSize(mMaxTextSize);
        float widest = 0;
        for (String line : getText().toString().split("\n")) {
            widest = Math.max(widest, paint.measureText(line));
        }
        float size = widest > width ? mMaxTextSize * width / widest : mMaxTextSize;
        if (size != getTextSize()) {
            // setTextSize lays the view out again, which must not start another fit.
            mFitting = true;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            mFitting = false;
        }
    }
}
