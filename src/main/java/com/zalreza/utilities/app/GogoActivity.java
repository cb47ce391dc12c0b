package com.zalreza.utilities.app;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.utilities.MixPanelHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the app's activities: gives them the application, applies the language chosen in the
 * app, and lets a fragment take over the back and home (up) buttons through a navigation listener.
 */
public class GogoActivity extends AppCompatActivity {
    /**
     * Lets a screen handle back and home itself; each method returns true when it handled the
     * press, so the activity does nothing more.
     */
    public interface GogoNavigationListener {
        boolean onBackPressed();
        boolean onHomePressed();
    }

    /**
     * Which of the two expertise slots the review success screen fills (false: the upper one).
     */
    public static final AtomicBoolean sSuccessOrder = new AtomicBoolean(false);

    protected GogoDroidApplication mApp = GogoDroidApplication.getApp();
    protected GogoNavigationListener mNavigationListener = null;
    private boolean mOwnByMe = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // The app's own language has to be set before the activity first loads its resources.
        if (mApp != null) {
            mApp.forceLocale(this);
        }
    }

    /**
     * null gives back and home their default handling again.
     */
    public void setNavigationListener(GogoNavigationListener listener) {
        mNavigationListener = listener;
    }

    /**
     * Makes the toolbar of the screen's layout the activity's action bar.
     */
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /**
     * Whether the screen shows the signed-in user's own content; sent with the screen views.
     */
    public void setOwnByMe(boolean ownByMe) {
        mOwnByMe = ownByMe;
    }

    public void sendMixPanelScreenView(String screenType) {
        MixPanelHelper.sendScreenView(screenType, null, mOwnByMe, null, null, null);
    }

    /**
     * Starts an activity for a fragment's result. ZalrezaMenuActivity overrides this to also
     * remember the fragment for its nested result routing.
     */
    public void startActivityFromFragment(android.content.Intent intent, Fragment fragment, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        if (mNavigationListener != null && mNavigationListener.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen unless the listener handled it.
            if (mNavigationListener == null || !mNavigationListener.onHomePressed()) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
