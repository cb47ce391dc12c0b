package com.zalreza.utilities.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;

/**
 * Activity that shows one fragment, named with its title and theme by the intent that an
 * {@link IntentBuilder} makes. The fragment gets the intent's extras as its arguments.
 */
public class SimpleFragmentActivity extends GogoActivity {
    private static final String EXTRA_FRAGMENT = "com.zalreza.utilities.app.fragment_class";
    private static final String EXTRA_TITLE = "com.zalreza.utilities.app.title";
    private static final String EXTRA_TITLE_RES = "com.zalreza.utilities.app.title_res";
    private static final String EXTRA_THEME = "com.zalreza.utilities.app.theme";
    private static final String FRAGMENT_TAG = "simple_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        // A secondary screen: up (home) closes it.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (intent.hasExtra(EXTRA_TITLE)) {
            setTitle(intent.getStringExtra(EXTRA_TITLE));
        } else if (intent.getIntExtra(EXTRA_TITLE_RES, 0) != 0) {
            setTitle(intent.getIntExtra(EXTRA_TITLE_RES, 0));
        }

        // After a configuration change the fragment manager has restored the fragment already.
        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null && fm.findFragmentByTag(FRAGMENT_TAG) == null) {
            Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            Fragment fragment = Fragment.instantiate(this, intent.getStringExtra(EXTRA_FRAGMENT), args);
            fm.beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
    }

    /**
     * Builds the intent that starts a fragment screen. Subclass activities pass their own class
     * through the protected constructor.
     */
    public static class IntentBuilder {
        private final Intent mIntent;

        public IntentBuilder(Context context, Class<?> fragmentClass) {
            this(context, SimpleFragmentActivity.class, fragmentClass);
        }

        protected IntentBuilder(Context context, Class<?> activityClass, Class<?> fragmentClass) {
            mIntent = new Intent(context, activityClass);
            mIntent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTitle(int titleRes) {
            mIntent.removeExtra(EXTRA_TITLE);
            mIntent.putExtra(EXTRA_TITLE_RES, titleRes);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTitle(String title) {
            mIntent.removeExtra(EXTRA_TITLE_RES);
            mIntent.putExtra(EXTRA_TITLE, title);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTheme(int themeRes) {
            mIntent.putExtra(EXTRA_THEME, themeRes);
            return (T) this;
        }

        public Intent create() {
            return new Intent(mIntent);
        }
    }
}
