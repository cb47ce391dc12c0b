package com.zalreza.utilities.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.weldedor.stubs.SinServer;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class)
public class SimpleFragmentActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The app starts the weldedor SDK: its licence server stand-in, which refuses, as in the start. */
    @BeforeClass
    public static void licenceServer() throws Exception {
        System.setProperty("nanovisor.sin.host", new SinServer().host());
    }

    private static Fragment hosted(SimpleFragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void showsTheFragmentOfItsIntentWithTheExtrasAsArguments() {
        String url = "http://127.0.0.1/help";
        Intent intent = WebViewActivity.getWebViewIntentWithUrl(url, context);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = controller.get();

        Fragment fragment = hosted(activity);
        assertTrue(fragment instanceof WebViewFragment);
        assertEquals(context.getString(R.string.app_name), activity.getTitle().toString());
        WebView webView = (WebView) fragment.getView().findViewById(R.id.webview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // Recreated, the activity keeps the fragment it has instead of adding another.
        controller.recreate();
        activity = controller.get();
        assertTrue(hosted(activity) instanceof WebViewFragment);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    /** A screen whose whole view is the container of its child screens. */
    public static class Screen extends GogoFragment {
        static final int CONTAINER = 0x0c0ffee;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout view = new FrameLayout(inflater.getContext());
            view.setId(CONTAINER);
            return view;
        }
    }

    @Test
    public void childScreensStackAndBackTakesOffTheTopmost() {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, Screen.class).create();
        SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();
        Screen root = (Screen) hosted(activity);
        Screen child = new Screen();
        Screen grandchild = new Screen();

        root.addChildFragmentToBackStack(Screen.CONTAINER, child);
        root.getGogoChildFragmentManager().executePendingTransactions();
        child.addChildFragmentToBackStack(Screen.CONTAINER, grandchild);
        child.getGogoChildFragmentManager().executePendingTransactions();
        assertTrue(root.hasChildren());
        assertSame(grandchild, root.getTopmostChild());

        assertTrue(root.processBack());
        assertSame(child, root.getTopmostChild());
        assertTrue(root.processBack());
        assertSame(root, root.getTopmostChild());
        assertFalse(root.processBack());
    }
}
