/*
 * A Drawable that paints a circular progress ring. It draws a full background circle, then a
 * foreground arc that starts at the top and sweeps clockwise in proportion to a percent, then
 * optionally a number centred inside. setPercent stores the value and the sweep angle and
 * invalidates. draw reads them along with the colours and a stroke width in dp, converted through
 * the display metrics given at construction. The colour, stroke and label setters do not
 * invalidate, so their changes appear only at the next redraw.
 */
package com.zalreza.utilities.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class HistoCircle extends Drawable {

    private static final int DEFAULT_BACKGROUND_COLOR = 0xFFEFEFEF;
    private static final int DEFAULT_FOREGROUND_COLOR = 0xFF3DB8EB;
    private static final int DEFAULT_STROKE_WIDTH = 4;

    private int mPercent = 0;
    private float mSweepAngle = 0;

    private boolean mShowPercentage = true;

    private int mBackgroundRingColor = DEFAULT_BACKGROUND_COLOR;
    private int mForegroundRingColor = DEFAULT_FOREGROUND_COLOR;
    private int mTextColor = DEFAULT_FOREGROUND_COLOR;

    private int mStrokeWidth = DEFAULT_STROKE_WIDTH;

    private DisplayMetrics mDisplayMetrics;

    public HistoCircle(DisplayMetrics displayMetrics) {
        mDisplayMetrics = displayMetrics;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        // The stroke width is kept in dp and converted on every draw; for example, 4dp at density
        // 2 gives 8px.
        float fStrokeWidthPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mStrokeWidth, mDisplayMetrics);

        Rect bounds = copyBounds();
        RectF rectF = new RectF();
        // The arc rectangle is inset by half the stroke on each side, so the stroke, which is
        // centred on the path, stays inside the bounds.
        rectF.set(bounds.left + fStrokeWidthPixels / 2f, bounds.top + fStrokeWidthPixels / 2f, bounds.right - fStrokeWidthPixels / 2f, bounds.bottom - fStrokeWidthPixels / 2f);

        //BG
        //Plain background ring
        Paint arcpaintBG = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcpaintBG.setColor(mBackgroundRingColor);
        arcpaintBG.setStyle(Paint.Style.STROKE);
        arcpaintBG.setStrokeWidth(fStrokeWidthPixels);

        // An angle of -90 degrees is the top of the circle, and sweeps run clockwise.
        canvas.drawArc(rectF, -90, 360, false, arcpaintBG);

        //FG
        //The progress ring that moves
        Paint arcpaintFG = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcpaintFG.setColor(mForegroundRingColor);
        arcpaintFG.setStyle(Paint.Style.STROKE);
        // Round caps extend slightly past both ends of the sweep.
        arcpaintFG.setStrokeCap(Paint.Cap.ROUND);
        arcpaintFG.setStrokeWidth(fStrokeWidthPixels);

        canvas.drawArc(rectF, -90, mSweepAngle, false, arcpaintFG);

        //Text
        if (mShowPercentage) {
            // The font size is a quarter of the bounds width; for example, 100px wide gives 25px
            // text.
            int currentFontSize = bounds.width() / 4;
            Paint textpaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            textpaint1.setTextAlign(Paint.Align.LEFT);
            textpaint1.setTextSize(currentFontSize);
            textpaint1.setColor(mTextColor);

            // The label is mPercent divided by ten, so a percent of 75 shows as "7.5", not 75.
            String strNumber = Float.toString(mPercent / 10.0f);

            Rect textbounds1 = new Rect();
            textpaint1.getTextBounds(strNumber, 0, strNumber.length(), textbounds1);

            final int totalWidth = textbounds1.width();
            // The measured text width is centred horizontally. The baseline is centerY plus half
            // the text height, so the glyphs sit roughly centred vertically.
            final int xPos1 = bounds.left + (bounds.width() - totalWidth) / 2;
            canvas.drawText(strNumber, xPos1, bounds.centerY() + (textbounds1.bottom - textbounds1.top) / 2, textpaint1);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Keep
    public void setPercent(int percent) {
        // This is computed in int before assignment, so the fraction is dropped; for example, 33
        // gives 11880 / 100 = 118, not 118.8.
        mSweepAngle = ( percent * 360 ) / 100;

        mPercent = percent;

        // Asks the drawable's callback to redraw with the new sweep.
        invalidateSelf();
    }

    /**
     * Like the other setters below, this takes effect only at the next draw, since nothing is
     * invalidated here.
     */
    public void setBackgroundColor(int backgroundColor) {
        mBackgroundRingColor = backgroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        mForegroundRingColor = foregroundColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public void setShowPercentage(boolean bShow) {
        mShowPercentage = bShow;
    }

    public void setStrokeWidth(int width) {
        mStrokeWidth = width;
    }
}
