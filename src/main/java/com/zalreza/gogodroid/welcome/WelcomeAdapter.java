package com.zalreza.gogodroid.welcome;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalreza.gogodroid.R;

/**
 * The welcome pager's pages: one line of text per slide, over the background that
 * Welcome2Activity.IMAGES holds for the same position.
 */
class WelcomeAdapter extends PagerAdapter {

    private static final int[] TEXTS = {R.string.welcome_discover,
            R.string.welcome_personalized, R.string.welcome_share};

    private final Context mContext;

    WelcomeAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return TEXTS.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(mContext);
        page.setText(TEXTS[position]);
        page.setGravity(Gravity.CENTER);
        page.setTextColor(Color.WHITE);
        page.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
