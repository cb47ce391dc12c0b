/*
 * An image view that clips its drawing to a rounded rectangle with a separate radius for each
 * corner, read as pixel sizes from XML attributes. onSizeChanged creates the clip rectangle for
 * the current view size, plus the path object. onDraw rebuilds that path from the current radii on
 * every frame and clips before the image is drawn. Below Jelly Bean no clipping is applied and the
 * image draws square.
 */
package com.zalreza.utilities.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.zalreza.gogodroid.R;

/**
 * An {@link android.widget.ImageView} whose content is clipped to a rectangle with
 * individually configurable corner radii.
 */

public class RoundedImageView2 extends AppCompatImageView {
    private int mRadiusTopLeft = 0;
    private int mRadiusTopRight = 0;
    private int mRadiusBottomRight = 0;
    private int mRadiusBottomLeft = 0;

    private RectF mClipRect;
    private Path mClipPath;

    public RoundedImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        parseAttributes(context, attrs, defStyle);
    }

    public RoundedImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        parseAttributes(context, attrs, 0);
    }

    /**
     * The code-only constructor reads no attributes, so all four radii stay 0.
     */
    public RoundedImageView2(Context context) {
        super(context);
    }

    private void parseAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView2, defStyle, 0);

        // Styleable indices are used as follows: 2 is top-left, 3 is top-right, 1 is bottom-right
        // and 0 is bottom-left. A missing attribute gives 0, which is a square corner.
        mRadiusTopLeft = arr.getDimensionPixelSize(2, 0);
        mRadiusTopRight = arr.getDimensionPixelSize(3, 0);
        mRadiusBottomRight = arr.getDimensionPixelSize(1, 0);
        mRadiusBottomLeft = arr.getDimensionPixelSize(0, 0);

        arr.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The clip covers the whole view in local coordinates, from 0,0 to width,height.
        mClipRect = new RectF(0, 0, w, h);
        mClipPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // addRoundRect takes an x and a y radius for each corner, clockwise from top-left, so each
        // radius is repeated to give circular corners.
        float[] radii = new float[]{
                mRadiusTopLeft, mRadiusTopLeft,
                mRadiusTopRight, mRadiusTopRight,
                mRadiusBottomRight, mRadiusBottomRight,
                mRadiusBottomLeft, mRadiusBottomLeft,
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Start from an empty path so repeated draws don't accumulate shapes
            mClipPath.reset();
            mClipPath.addRoundRect(mClipRect, radii, Path.Direction.CW);
            canvas.clipPath(mClipPath);
        }

        // Drawing after clipPath keeps the image inside the rounded shape.
        super.onDraw(canvas);
    }
}
