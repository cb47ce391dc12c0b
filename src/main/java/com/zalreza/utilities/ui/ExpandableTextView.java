package com.zalreza.utilities.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zalreza.gogodroid.R;

/**
 * A custom TextView, that can be set to expanded or collapsed state.
 */
public class ExpandableTextView extends AppCompatTextView {
    private static final int DEFAULT_MAX_LINES = 3;
    private static final String ELLIPSIS = "\u2026";

    private int mDefaultMaxLines = DEFAULT_MAX_LINES;
    private int mCurrMaxLines;

    private String mEllipsisText;
    private int mEllipsisTextColor; // For spanning the clicktoexpand part of the text

    private String mOriginalText;
    /**
     * Runs once per setupLayoutObserver call. It unregisters itself before calling setText, which
     * would otherwise lay out the view and fire it again.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public void onGlobalLayout() {
            final ExpandableTextView tv = ExpandableTextView.this;
            CompatibilityHelper.removeOnGlobalLayoutListener(tv, this);
            mOriginalText = tv.getText().toString();

            final int iNumLines = tv.getLineCount();
            if(iNumLines > mDefaultMaxLines) {

                // Character index just past the last line allowed in the collapsed state.
                int iDisplayedLength = tv.getLayout().getLineEnd(mDefaultMaxLines - 1);

                int iEllipsisTextLength = mEllipsisText.length();
                // Room is kept for the ellipsis text plus 10 characters. Example: 3 lines ending
                // at index 120 and a 4-character ellipsis text keep the first 106 characters, then
                // the ellipsis character, a space and the colored text. Text shorter than that is
                // left as it is.
                if (iDisplayedLength >= iEllipsisTextLength + 10) {
                    String strDisplayedText = mOriginalText.substring(0, iDisplayedLength - (iEllipsisTextLength + 10));
                    String strLastChar = strDisplayedText.length() > 0 ? strDisplayedText.substring(strDisplayedText.length() - 1) : "";
                    // Remove last spaces from displayed text
                    while (strDisplayedText.length() > 0 && strLastChar.equals(" ")) {
                        strDisplayedText = strDisplayedText.substring(0, strDisplayedText.length() - 1);
                        strLastChar = strDisplayedText.length() > 0 ? strDisplayedText.substring(strDisplayedText.length() - 1) : "";
                    }

                    strDisplayedText += ELLIPSIS;
                    strDisplayedText += " ";

                    SpannableString spannableDisplayedText = new SpannableString(strDisplayedText);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(mEllipsisTextColor);

                    SpannableString spannableEllipsisText = new SpannableString(mEllipsisText);
                    // Only the appended ellipsis text is colored; the truncated body keeps the
                    // view's own color.
                    spannableEllipsisText.setSpan(colorSpan, 0, mEllipsisText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(spannableDisplayedText);
                    builder.append(spannableEllipsisText);

                    tv.setText(builder);
                }
            }
        }
    };

    public ExpandableTextView(Context context) {
        super(context);

        // Edit mode skips init, so layout previews get no click toggle.
        if(!isInEditMode()) {
            init();
        }
    }

	/* When creating from XML, this is the constructor called */
    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(!isInEditMode()) {
            parseAttributes(context, attrs);
            init();
        }
    }

    private void init() {
        // mCurrMaxLines is a state marker: it equals mDefaultMaxLines when collapsed and
        // Integer.MAX_VALUE when expanded.
        mCurrMaxLines = mDefaultMaxLines;
        setMaxLines(mDefaultMaxLines);
        setEllipsize(TextUtils.TruncateAt.END);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /**
     * Set an ellipsis text for the expandable TextView. If no ellipsis text is used, old behavior (Using the default android
     * TextView ellipsis) is applied.
     * If "Clicks to expand/shrink" are necessary, this method should be used before setting the text to expandable TextView.
     * @param strEllipsisText - clicks-to-expand/shrink text
     * @param iEllipsisColor - color of clicks-to-expand/shrink text (Color used on ellipsis & open text)
     */
    public void setEllipsisText(String strEllipsisText, int iEllipsisColor) {
        // Lines are unlimited so the full text lays out and its line count can be measured.
        setMaxLines(Integer.MAX_VALUE);
        // Captures the text set at this moment. The layout listener refreshes it from the laid-out
        // text before truncating, and toggle restores this copy.
        mOriginalText = getText().toString();
        mEllipsisText = strEllipsisText;
        mEllipsisTextColor = iEllipsisColor;

        setupLayoutObserver();
    }

    private void setupLayoutObserver() {
        if(mEllipsisText != null) {
            ViewTreeObserver vto = getViewTreeObserver();
            // Registered once only: a second run in the same pass would take the truncated text
            // as the original.
            CompatibilityHelper.removeOnGlobalLayoutListener(this, globalLayoutListener);
            vto.addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        // Index 0 of the ExpandableTextView styleable is the collapsed line count.
        mDefaultMaxLines = a.getInt(0, DEFAULT_MAX_LINES);
        a.recycle();
    }

    public void toggle() {
        if(mEllipsisText != null) {
            // With ellipsis text, maxLines stays unlimited. Collapsing means truncating the text
            // again on the next layout.
            if(mCurrMaxLines == mDefaultMaxLines) {
                mCurrMaxLines = Integer.MAX_VALUE;
                setText(mOriginalText);
            }
            else {
                mCurrMaxLines = mDefaultMaxLines;
                requestLayout();
                setupLayoutObserver();
            }
        }
        else {
            // Without ellipsis text, the built-in end ellipsis does the truncation.
            if(mCurrMaxLines == mDefaultMaxLines) {
                setMaxLines(Integer.MAX_VALUE);
                setEllipsize(null);
                mCurrMaxLines = Integer.MAX_VALUE;
            }
            else {
                setMaxLines(mDefaultMaxLines);
                setEllipsize(TextUtils.TruncateAt.END);
                mCurrMaxLines = mDefaultMaxLines;
            }
        }
    }

    /**
     *
     * @return True if text is expanded, false if not.
     */
    public boolean isExpanded() {
        return mCurrMaxLines == Integer.MAX_VALUE;
    }
}
