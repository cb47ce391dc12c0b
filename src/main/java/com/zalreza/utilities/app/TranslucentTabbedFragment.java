/*
 * Abstract tabbed fragment that draws a blurred background and carries user and region ids and
 * names. newIntent builds a launch intent with title, theme (TabbedTranslucent unless one is
 * given), initial tab and the four strings as extras. createFragmentBundle puts the same four keys
 * into an argument bundle, and parseInitialArgs reads them back. The background bitmap is handed
 * over through the application object, or generated from the welcome cover when the app's city
 * guide flag is set. updateTabs swaps in a placeholder frame when there is no tab adapter.
 */
package com.zalreza.utilities.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoImageUtils;

public abstract class TranslucentTabbedFragment extends GogoTabbedFragment {
    protected FrameLayout mNoTabsFrame = null;
    protected String mUserId;
    protected String mUserName;
    protected String mRegionId;
    protected String mRegionName;

    protected Bitmap mBlurredBitmap = null;
    protected boolean mCityguideImage = false;

    private static final String USER_ID = "userId";
    private static final String USER_NAME = "userName";
    private static final String REGION_ID = "regionId";
    private static final String REGION_NAME = "regionName";


    public static Intent newIntent(Class<?> fragmentClass, Context context, int titleId, int tabId,
                                   String strUserId, String strUserName,
                                   String strRegionId, String strRegionName) {
        return newIntent(fragmentClass, context, titleId, R.style.TabbedTranslucent, tabId,
                strUserId, strUserName, strRegionId, strRegionName);
    }

    public static Intent newIntent(Class<?> fragmentClass, Context context, int titleId, int themeId,
                                   int tabId, String strUserId, String strUserName, String strRegionId, String strRegionName) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(context,
                fragmentClass)
                .setTitle(titleId)
                .setTheme(themeId)
                .create();
        intent.putExtra("initialTab", tabId);
        intent.putExtra(USER_ID, strUserId);
        intent.putExtra(USER_NAME, strUserName);
        intent.putExtra(REGION_ID, strRegionId);
        intent.putExtra(REGION_NAME, strRegionName);
        return intent;
    }

    public static Bundle createFragmentBundle(int tabId, String strUserId, String strUserName,
                                              String strRegionId, String strRegionName) {
        Bundle bundle = createFragmentBundle(tabId);
        bundle.putString(USER_ID, strUserId);
        bundle.putString(USER_NAME, strUserName);
        bundle.putString(REGION_ID, strRegionId);
        bundle.putString(REGION_NAME, strRegionName);
        return bundle;
    }

    /**
     * Takes the bitmap handed over through the application and clears it there, so only one
     * fragment receives it; the city guide flag is read but left set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GogoDroidApplication app = GogoDroidApplication.getApp();
        mBlurredBitmap = app.mBlurredBitmap;
        app.mBlurredBitmap = null;
        mCityguideImage = app.mCityguideImage;
    }

    /**
     * Requires fragment arguments, since a null bundle throws here; missing keys give null
     * strings.
     */
    @Override
    protected void parseInitialArgs() {
        super.parseInitialArgs();
        Bundle bundle = getArguments();
        mUserId = bundle.getString(USER_ID);
        mUserName = bundle.getString(USER_NAME);
        mRegionId = bundle.getString(REGION_ID);
        mRegionName = bundle.getString(REGION_NAME);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a GogoActivity or this cast throws.
        GogoActivity activity = (GogoActivity)getActivity();
        View rootView = inflater.inflate(R.layout.tabbed_fragment_translucent, container, false);

        mNoTabsFrame = (FrameLayout)rootView.findViewById(R.id.no_tabs);

        // The city guide flag replaces any handed-over bitmap with a blurred welcome cover,
        // decoded and blurred again on every view creation.
        if (mCityguideImage) {
            Bitmap bmTemp = BitmapFactory.decodeResource(getResources(), R.drawable.welcome_cover);
            mBlurredBitmap = GogoImageUtils.fastBlur(activity, bmTemp);
        }
        if (mBlurredBitmap != null) {
            ImageView ivBackground = (ImageView)rootView.findViewById(R.id.background_image);
            ivBackground.setImageBitmap(mBlurredBitmap);
        }

        return rootView;
    }

    /**
     * Regenerate the tabs by recreating the tabbed adapter.
     */
    protected void recreateTabs()
    {
        // A fresh adapter on the child fragment manager lets updateTabs reflect the current tab
        // set.
        mTabbedAdapter = createTabbedAdapter(getGogoChildFragmentManager());
        updateTabs();
    }

    @Override
    protected void updateTabs() {
        super.updateTabs();

        // Needs onCreateView to have run, since mNoTabsFrame is set there. With no adapter the
        // placeholder frame replaces the tabs and pager; with one, only the frame is hidden and
        // the tab views are left as the superclass set them.
        if (mTabbedAdapter == null) {
            mNoTabsFrame.setVisibility(View.VISIBLE);
            mSlidingTab.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
        } else {
            mNoTabsFrame.setVisibility(View.GONE);
        }
    }
}
