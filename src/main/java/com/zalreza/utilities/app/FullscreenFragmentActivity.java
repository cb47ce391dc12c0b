package com.zalreza.utilities.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A {@link SimpleFragmentActivity} for screens that use the whole display, such as the photo
 * gallery, whose system bars a tap hides and shows again.
 */
public class FullscreenFragmentActivity extends SimpleFragmentActivity {
    private static final int HIDDEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;
    private static final int SHOWN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    public static Intent newIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return new IntentBuilder(context, FullscreenFragmentActivity.class, fragmentClass).create();
    }

    public static boolean isNavigationVisible(View decorView) {
        return (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
    }

    public static void hideSystemUI(View decorView) {
        decorView.setSystemUiVisibility(HIDDEN_FLAGS);
    }

    public static void showSystemUI(View decorView) {
        decorView.setSystemUiVisibility(SHOWN_FLAGS);
    }
}
