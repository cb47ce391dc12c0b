package com.zalreza.utilities.ui;

import android.app.Activity;
import android.graphics.Point;

/**
 * The size in pixels of the screen that an activity is shown on, as it is turned now.
 */
public class ScreenSizeHelper {
    private final int mWidth;
    private final int mHeight;

    private ScreenSizeHelper(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static ScreenSizeHelper getScreenSizeHelper(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return new ScreenSizeHelper(size.x, size.y);
    }

    public int getScreenWidth() {
        return mWidth;
    }

    public int getScreenHeight() {
        return mHeight;
    }
}
