package com.zalreza.utilities.app;

import android.content.Context;
import android.content.Intent;

/**
 * The screen that shows a web page in a {@link WebViewFragment}, for links that come from outside
 * the app's own screens (notifications, sign-in).
 */
public class WebViewActivity extends SimpleFragmentActivity {
    public static Intent getWebViewIntentWithUrl(String url, Context context) {
        Intent intent = WebViewFragment.getWebViewIntentWithUrl(context, url, null);
        intent.setClass(context, WebViewActivity.class);
        return intent;
    }
}
