/*
 * Adds no behaviour to SimpleFragmentActivity; its IntentBuilder builds intents that open this
 * activity hosting a given fragment class.
 */
package com.zalreza.utilities.app;

import android.content.Context;

public class TranslucentFragmentActivity extends SimpleFragmentActivity {
    public static class IntentBuilder extends SimpleFragmentActivity.IntentBuilder {
        public IntentBuilder(Context context, Class<?> fragmentClass) {
            super(context, TranslucentFragmentActivity.class, fragmentClass);
        }
    }
}
