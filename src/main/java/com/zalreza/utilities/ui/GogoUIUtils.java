/*
 * Maps place categories, expertise levels and weather codes to style, color and drawable resource
 * ids, and offers a few view helpers for the action bar, the soft keyboard, pixel sizes, theme
 * attributes and list widths. Most mappers are switches on a GogoGlobals category constant that
 * fall back to a pink or neutral default for any value they do not list. The String overloads
 * first turn the name into that constant through GogoGlobals.getCategoryIdForString and then
 * delegate to the int version. The rating bar getters pick an empty star image and a full one and
 * pass them to buildRatingBarDrawables, which assembles the three-layer drawable a RatingBar
 * draws. ThemeColors keeps one ThemeColor per category: it copies the ids from many mappers once,
 * and it loads the few items that need a Context lazily from the application.
 */
package com.zalreza.utilities.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoGlobals;

/**
 * Gogo UI Utils.
 * 
 */
public final class GogoUIUtils
{
    /**
     * Private so no instance can be made outside the class; callers use the static members
     * directly.
     */
    private GogoUIUtils()
    {
        // Utility class
    }

    /**
     * Receives taps from the custom done and discard views that doneDiscardActionBar installs;
     * each method gets the tapped view, which is already disabled when the method runs.
     */
    public static interface DoneDiscardAbCallback
    {
        public void onDone(View view);
        public void onDiscard(View view);
    }

    /**
     * Replaces the support action bar's title and home content with a custom done and discard
     * layout, routes both taps to the callback, and sets the bar background from a theme
     * attribute. Call it once the activity's action bar exists, typically during setup of the
     * activity, because the action bar is read right away.
     */
    public static void doneDiscardActionBar(final AppCompatActivity activity,
            final GogoUIUtils.DoneDiscardAbCallback callback)
    {
        // getSupportActionBar returns null when the activity's theme gives it no action bar; in
        // that case the method does nothing and the callback is never wired.
        final ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null)
        {
            // The action bar's themed context is used so the inflated views take the action bar's
            // theme rather than the activity's own.
            LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so any layout parameters on the layout's root are dropped;
            // setCustomView below supplies match-parent parameters instead.
            View view = inflater.inflate(R.layout.actionbar_custom_view_done_discard, null);

            view.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Disabling before the callback stops a quick second tap from calling onDone
                    // again; nothing here enables the view again, so a callback that keeps the
                    // screen open must do that itself.
                    v.setEnabled(false);
                    callback.onDone(v);
                }
            });
            view.findViewById(R.id.actionbar_discard).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            // Same guard as on the done button, so onDiscard runs at most once
                            // until the view is enabled again.
                            v.setEnabled(false);
                            callback.onDiscard(v);
                        }
                    });

            // The second argument is the mask: the custom view is switched on, while title and
            // home are in the mask but not in the first argument, so they are switched off.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

            actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            // With the up arrow turned off, nothing sits before the custom view at the start of
            // the bar.
            actionBar.setDisplayHomeAsUpEnabled(false);

            // The background comes from the done_discard_bg theme attribute, so the activity's
            // theme must define it; otherwise getAttrId yields 0 before the drawable lookup.
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, getAttrId(R.attr.done_discard_bg, activity)));
        }
    }

    /**
     * Asks the input method service to hide the soft keyboard for the window that holds editText,
     * with flags 0. editText must be attached to a window for its window token to name that
     * window.
     */
    public static void hideKeyboard(final Activity activity, final EditText editText)
    {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Scales dp by densityDpi / 160 (DENSITY_DEFAULT). At 480 dpi, 10 dp gives 3.0 * 10 = 30 px.
     * The cast truncates rather than rounds, so at 240 dpi 3 dp gives 4.5 and the method returns
     * 4.
     */
    public static int convertDpToPixel(final float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    /**
     * Returns the widest natural width among all the adapter's item views, with each view measured
     * under unspecified width and height. An empty adapter returns 0 and creates no parent. Every
     * position is built through getView, so the work grows with the item count and the adapter
     * sees a full pass over its data.
     */
    public static int measureListContentWidth(ListAdapter mAdapter, Context context)
    {
        // A FrameLayout serves only as the parent handed to getView so that adapters can inflate
        // against a real ViewGroup; it is created on the first item and never attached to a
        // window.
        ViewGroup mMeasureParent = null;
        int maxWidth = 0;
        View itemView = null;
        // Starts at 0, so a first item of view type 0 keeps the initial null convert view; a first
        // item of any other type resets it to null anyway.
        int itemType = 0;
        // Unspecified specs let each view choose its own size, so getMeasuredWidth reports the
        // width the item would like rather than one capped by a parent.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = mAdapter.getCount();
        for (int i = 0; i < count; i++)
        {
            if (mMeasureParent == null)
            {
                mMeasureParent = new FrameLayout(context);
            }
            // The previous item's view is handed back as the convert view, so the adapter must
            // cope with receiving a view built for a different position. A view of a different
            // type is not handed back.
            final int positionType = mAdapter.getItemViewType(i);
            if (positionType != itemType)
            {
                itemType = positionType;
                itemView = null;
            }
            itemView = mAdapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            final int itemWidth = itemView.getMeasuredWidth();
            // Running maximum: for measured widths 120, 340 and 200 the loop ends with 340.
            if (itemWidth > maxWidth)
            {
                maxWidth = itemWidth;
            }
        }
        return maxWidth;
    }

    /**
     * Resolves a theme attribute to the resource id it refers to, following references because the
     * last argument of resolveAttribute is true. Returns 0 when the context has no theme.
     * TypedValue's resourceId also stays 0 when the theme lacks the attribute or the attribute
     * holds an inline value rather than a resource, so callers that pass the result on to a
     * resource lookup need the attribute defined as a resource reference.
     */
    public static int getAttrId(final int resAttr, final Context context)
    {
        int attributeResourceId = 0;

        Resources.Theme theme = context.getTheme();
        if (theme != null)
        {
            TypedValue outValue = new TypedValue();
            theme.resolveAttribute(resAttr, outValue, true);
            attributeResourceId = outValue.resourceId;
        }

        return attributeResourceId;
    }

    /**
     * Reads a dimension attribute from the context's theme, converted to pixels by getDimension,
     * with 0 when the theme does not define it. The float is truncated, so 12.8 px returns 12.
     */
    public static int getDimenFromAttr(Context context, int attrId)
    {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attrId});
        int attributeResourceId = (int) a.getDimension(0, 0);
        // The TypedArray must be recycled after its last read and not used afterwards, which is
        // why the value is copied out first.
        a.recycle();
        return attributeResourceId;
    }

    /**
     * Picks the style for a search screen from a category constant; any constant not listed,
     * REGIONS included, keeps the Region style.
     */
    public static int getSearchCategoryTheme(int category)
    {
        int resource = R.style.Region;
        switch (category)
        {
            case GogoGlobals.RESTAURANTS:
                resource = R.style.Restaurants;
                break;

            case GogoGlobals.HOTELS:
                resource = R.style.Hotels;
                break;

            case GogoGlobals.ATTRACTIONS:
                resource = R.style.Attractions;
                break;

            case GogoGlobals.TRIPS:
                resource = R.style.Trips;
                break;
        }
        return resource;
    }

    /**
     * Matches singular category names ignoring case, so "HOTEL" and "hotel" both give Hotels;
     * null, plural forms such as "Hotels" and any other text keep Region.
     */
    public static int getCategoryTheme(String strCategory)
    {
        int resource = R.style.Region;
        if (strCategory != null)
        {
            if (strCategory.equalsIgnoreCase("Restaurant"))
            {
                resource = R.style.Restaurants;
            }
            else if (strCategory.equalsIgnoreCase("Hotel"))
            {
                resource = R.style.Hotels;
            }
            else if (strCategory.equalsIgnoreCase("Attraction"))
            {
                resource = R.style.Attractions;
            }
            else if (strCategory.equalsIgnoreCase("Trip"))
            {
                resource = R.style.Trips;
            }
        }
        return resource;
    }

    /**
     * Same matching as getCategoryTheme, but returns the StandaloneTopic variant of each style,
     * with Region_StandaloneTopic for null or unmatched text.
     */
    public static int getTopicCategoryTheme(String strCategory)
    {
        int resource = R.style.Region_StandaloneTopic;
        if (strCategory != null)
        {
            if (strCategory.equalsIgnoreCase("Restaurant"))
            {
                resource = R.style.Restaurants_StandaloneTopic;
            }
            else if (strCategory.equalsIgnoreCase("Hotel"))
            {
                resource = R.style.Hotels_StandaloneTopic;
            }
            else if (strCategory.equalsIgnoreCase("Attraction"))
            {
                resource = R.style.Attractions_StandaloneTopic;
            }
            else if (strCategory.equalsIgnoreCase("Trip"))
            {
                resource = R.style.Trips_StandaloneTopic;
            }
        }
        return resource;
    }

    /**
     * Base color resource id for a category. All five constants are listed, REGIONS mapping to
     * default_white, and any other value keeps no_category_color. getColorForPlaceType and
     * ThemeColor.placeColor read from here.
     */
    public static int getColorIdForPlaceType(int iCategory)
    {
        int iResource = R.color.no_category_color;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.color.restaurants_color;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.color.hotels_color;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.color.attractions_color;
                break;

            case GogoGlobals.TRIPS:
                iResource = R.color.trips_color;
                break;

            case GogoGlobals.REGIONS:
                iResource = R.color.default_white;
                break;
        }
        return iResource;
    }

    /**
     * The 30 color ids; only three categories are listed, so TRIPS, REGIONS and any other value
     * share primary_pink_30.
     */
    public static int getColor30IdForPlaceType(int iCategory)
    {
        int iResource = R.color.primary_pink_30;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.color.primary_red_30;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.color.primary_teal_30;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.color.primary_blue_30;
                break;
        }
        return iResource;
    }

    /**
     * Dark shades. Like getColorIdForPlaceType this lists all five constants, puts REGIONS on
     * default_white and gives any other value no_category_color.
     */
    public static int getDarkColorIdForPlaceType(int iCategory)
    {
        int iResource = R.color.no_category_color;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.color.primary_red_dark;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.color.primary_teal_dark;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.color.primary_blue_dark;
                break;

            case GogoGlobals.TRIPS:
                iResource = R.color.primary_purple_dark;
                break;

            case GogoGlobals.REGIONS:
                iResource = R.color.default_white;
                break;
        }
        return iResource;
    }

    /**
     * Status color ids for all five constants; unlike the dark variant, the fallback for unlisted
     * values is primary_pink_status rather than no_category_color.
     */
    public static int getStatusColorIdForPlaceType(int iCategory)
    {
        int iResource = R.color.primary_pink_status;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.color.primary_red_status;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.color.primary_teal_status;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.color.primary_blue_status;
                break;

            case GogoGlobals.TRIPS:
                iResource = R.color.primary_purple_status;
                break;

            case GogoGlobals.REGIONS:
                iResource = R.color.default_white_status;
                break;
        }
        return iResource;
    }

    /**
     * Returns a resolved ARGB color int, not a resource id, by loading the id from
     * getColorIdForPlaceType through the given context.
     */
    public static int getColorForPlaceType(Context context, int iCategory)
    {
        return ContextCompat.getColor(context, GogoUIUtils.getColorIdForPlaceType(iCategory));
    }

    /**
     * Converts the name with GogoGlobals.getCategoryIdForString and then uses the int overload, so
     * a name and its constant always yield the same color.
     */
    public static int getColorForPlaceType(Context context, String strType)
    {
        int catType = GogoGlobals.getCategoryIdForString(strType);
        return GogoUIUtils.getColorForPlaceType(context, catType);
    }

    /**
     * Semi colors that ThemeColor stores as photoOverlayColor; TRIPS, REGIONS and any other value
     * fall back to primary_pink_semi.
     */
    public static int getColorIdForPhotoCount(int iCategory)
    {
        int iResource = R.color.primary_pink_semi;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.color.primary_red_semi;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.color.primary_teal_semi;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.color.primary_blue_semi;
                break;
        }
        return iResource;
    }

    /**
     * Semi transparent selector per category, stored in ThemeColor.semiTransparentSelector;
     * unlisted values keep the uncolored selector_transparent_semi.
     */
    public static int getSemiTransparentSelector(int iCategory)
    {
        int iResource = R.drawable.selector_transparent_semi;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.selector_transparent_semi_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.selector_transparent_semi_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.selector_transparent_semi_blue;
                break;
        }
        return iResource;
    }

    /**
     * Icon for an empty search result list; only the three listed categories change it, and every
     * other value gets the pink icon.
     */
    public static int getEmptySearchIcon(int iCategory)
    {
        int iResource = R.drawable.pink_empty_results_ic;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.red_empty_results_ic;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.teal_empty_results_ic;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.blue_empty_results_ic;
                break;
        }
        return iResource;
    }

    /**
     * Icon for an empty review list, kept in ThemeColor.emptyReview; TRIPS, REGIONS and any other
     * value get the pink version.
     */
    public static int getEmptyReviewResourceForPlaceType(int iCategory)
    {
        int iResource = R.drawable.pink_empty_reviews_ic;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.red_empty_reviews_ic;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.teal_empty_reviews_ic;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.blue_empty_reviews_ic;
                break;
        }
        return iResource;
    }

    /**
     * Map icon per category; unlisted values keep topic_map_ic with no color suffix.
     */
    public static int getMapIcon(int iCategory)
    {
        int iResource = R.drawable.topic_map_ic;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.topic_map_ic_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.topic_map_ic_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.topic_map_ic_blue;
                break;
        }
        return iResource;
    }

    /**
     * Sort button selector per category, kept in ThemeColor.sortSelector; the fallback is
     * selector_sort_ic with no color suffix.
     */
    public static int getSortSelector(int iCategory)
    {
        int iResource = R.drawable.selector_sort_ic;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.selector_sort_ic_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.selector_sort_ic_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.selector_sort_ic_blue;
                break;
        }
        return iResource;
    }

    /**
     * Filter button selector, built the same way as getSortSelector, with selector_filter_ic as
     * the fallback.
     */
    public static int getFilterSelector(int iCategory)
    {
        int iResource = R.drawable.selector_filter_ic;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.selector_filter_ic_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.selector_filter_ic_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.selector_filter_ic_blue;
                break;
        }
        return iResource;
    }

    /**
     * Selected helpful icon per category; any unlisted value, TRIPS and REGIONS included, gets the
     * pink icon.
     */
    public static int getHelpfulIcon(int iCategory)
    {
        int iResource = R.drawable.pink_helpful_icon_selected;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.red_helpful_icon_selected;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.teal_helpful_icon_selected;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.blue_helpful_icon_selected;
                break;
        }
        return iResource;
    }

    /**
     * Selector for the list's floating action button; the pink selector is the fallback for every
     * unlisted category.
     */
    public static int getFabButtonForPlaceType(int iCategory)
    {
        int iResource = R.drawable.selector_list_fab_button_pink;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.selector_list_fab_button_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.selector_list_fab_button_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.selector_list_fab_button_blue;
                break;
        }
        return iResource;
    }

    /**
     * Bookmark image numbered 00, kept in ThemeColor.bookmark; unlisted categories get
     * pink_bookmark_00.
     */
    public static int getBookmark(int iCategory)
    {
        int iResource = R.drawable.pink_bookmark_00;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.red_bookmark_00;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.teal_bookmark_00;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.blue_bookmark_00;
                break;
        }
        return iResource;
    }

    /**
     * Returns the bookmark image numbered 13 of each color, which ThemeColor stores as checkmark;
     * the fallback is pink_bookmark_13.
     */
    public static int getCheckmark(int iCategory)
    {
        int iResource = R.drawable.pink_bookmark_13;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.red_bookmark_13;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.teal_bookmark_13;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.blue_bookmark_13;
                break;
        }
        return iResource;
    }

    /**
     * Bookmark animation drawable per category, with the pink animation as the fallback;
     * getBookmarkReverseAnimation gives the matching reverse resource.
     */
    public static int getBookmarkAnimation(int iCategory)
    {
        int iResource = R.drawable.bookmark_animation_pink;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.bookmark_animation_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.bookmark_animation_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.bookmark_animation_blue;
                break;
        }
        return iResource;
    }

    /**
     * Reverse bookmark animations, keyed the same way as getBookmarkAnimation, so both pick the
     * same color for any given category.
     */
    public static int getBookmarkReverseAnimation(int iCategory)
    {
        int iResource = R.drawable.bookmark_animation_pink_reverse;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.bookmark_animation_red_reverse;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.bookmark_animation_teal_reverse;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.bookmark_animation_blue_reverse;
                break;
        }
        return iResource;
    }

    /**
     * Background for the tab counter; unlisted values keep topic_tab_counter_bg without a color
     * suffix.
     */
    public static int getTabCounter(int iCategory)
    {
        int iResource = R.drawable.topic_tab_counter_bg;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.topic_tab_counter_bg_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.topic_tab_counter_bg_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.topic_tab_counter_bg_blue;
                break;
        }
        return iResource;
    }

    /**
     * Tab background selector per category, with topic_tab_bg_selector as the fallback for every
     * unlisted value.
     */
    public static int getTabSelector(int iCategory)
    {
        int iResource = R.drawable.topic_tab_bg_selector;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.topic_tab_bg_selector_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.topic_tab_bg_selector_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.topic_tab_bg_selector_blue;
                break;
        }
        return iResource;
    }

    /**
     * Transparent button selector, kept in ThemeColor.transparentButton; unlisted values keep
     * selector_transparent_button.
     */
    public static int getTransparentSelectorForPlaceType(int iCategory)
    {
        int iResource = R.drawable.selector_transparent_button;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.selector_transparent_button_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.selector_transparent_button_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.selector_transparent_button_blue;
                break;
        }
        return iResource;
    }

    /**
     * String form: converts the name with GogoGlobals.getCategoryIdForString, then uses the int
     * overload.
     */
    public static int getTransparentSelectorForPlaceType(String strType)
    {
        int catType = GogoGlobals.getCategoryIdForString(strType);
        return getTransparentSelectorForPlaceType(catType);
    }

    /**
     * Bordered button selector per category; unlisted values keep selector_bordered_button.
     */
    public static int getBorderedSelectorForPlaceType(int iCategory)
    {
        int iResource = R.drawable.selector_bordered_button;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.selector_bordered_button_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.selector_bordered_button_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.selector_bordered_button_blue;
                break;
        }
        return iResource;
    }

    /**
     * Bordered selector for use on a white background; the pink selector is the fallback here
     * rather than an uncolored one.
     */
    public static int getBorderedButtonOnWhiteSelectorForPlaceType(int iCategory)
    {
        int iResource = R.drawable.selector_bordered_button_pink_on_white;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.selector_bordered_button_red_on_white;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.selector_bordered_button_teal_on_white;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.selector_bordered_button_blue_on_white;
                break;
        }
        return iResource;
    }

    /**
     * Solid button selector per category; unlisted values keep selector_solid_button.
     */
    public static int getSolidSelectorForPlaceType(int iCategory)
    {
        int iResource = R.drawable.selector_solid_button;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.selector_solid_button_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.selector_solid_button_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.selector_solid_button_blue;
                break;
        }
        return iResource;
    }

    /**
     * String form of getSolidSelectorForPlaceType, going through
     * GogoGlobals.getCategoryIdForString first.
     */
    public static int getSolidSelectorForPlaceType(String strType)
    {
        int catType = GogoGlobals.getCategoryIdForString(strType);
        return getSolidSelectorForPlaceType(catType);
    }

    /**
     * Solid bordered selector; only three categories are listed, and the rest get the pink
     * selector.
     */
    public static int getSolidBorderedSelectorForPlaceType(int iCategory)
    {
        int iResource = R.drawable.selector_solid_bordered_button_pink;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.selector_solid_bordered_button_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.selector_solid_bordered_button_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.selector_solid_bordered_button_blue;
                break;
        }
        return iResource;
    }

    /**
     * Unlike the drawable mappers, this loads the color selector itself and returns a
     * ColorStateList, so it needs a context. Unlisted categories get the neutral
     * selector_bordered_button_text. ThemeColor caches the result per category.
     */
    public static ColorStateList getTextSelectorForPlaceType(final Context context, final int category)
    {
        int iSelectorId = R.color.selector_bordered_button_text;
        switch (category)
        {
            case GogoGlobals.RESTAURANTS:
                iSelectorId = R.color.selector_bordered_button_text_red;
                break;

            case GogoGlobals.HOTELS:
                iSelectorId = R.color.selector_bordered_button_text_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iSelectorId = R.color.selector_bordered_button_text_blue;
                break;
        }
        return ContextCompat.getColorStateList(context, iSelectorId);
    }

    /**
     * String form: the name becomes a constant through GogoGlobals.getCategoryIdForString, then
     * the int overload loads the selector.
     */
    public static ColorStateList getTextSelectorForPlaceType(final Context context, final String strType)
    {
        int catType = GogoGlobals.getCategoryIdForString(strType);
        return getTextSelectorForPlaceType(context, catType);
    }

    /**
     * Border for the mini topic view; unlisted values keep mini_topic_border.
     */
    public static int getMiniTopicBorder(int iCategory)
    {
        int iResource = R.drawable.mini_topic_border;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.mini_topic_border_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.mini_topic_border_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.mini_topic_border_blue;
                break;
        }
        return iResource;
    }

    /**
     * Static bordered button drawable, as opposed to the selector from
     * getBorderedSelectorForPlaceType; the fallback is bordered_button.
     */
    public static int getBorderedButtonForPlaceType(int iCategory)
    {
        int iResource = R.drawable.bordered_button;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.bordered_button_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.bordered_button_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.bordered_button_blue;
                break;
        }
        return iResource;
    }

    /**
     * Bordered button drawable for white backgrounds, with the pink drawable as the fallback.
     */
    public static int getBorderedButtonOnWhiteForPlaceType(int iCategory)
    {
        int iResource = R.drawable.bordered_button_pink_on_white;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.bordered_button_red_on_white;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.bordered_button_teal_on_white;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.bordered_button_blue_on_white;
                break;
        }
        return iResource;
    }

    /**
     * Solid button drawable; the colored cases use button_ names while the fallback is
     * solid_button.
     */
    public static int getSolidButtonForPlaceType(int iCategory)
    {
        int iResource = R.drawable.solid_button;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.button_red;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.button_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.button_blue;
                break;
        }
        return iResource;
    }

    /**
     * Grey empty stars under a full star colored by category. TRIPS, REGIONS and any other value
     * use pink_star. A new drawable is built on every call.
     */
    public static Drawable getRatingBarDrawable(Context context, int iCategory)
    {
        int iResourceId;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResourceId = R.drawable.red_star;
                break;

            case GogoGlobals.HOTELS:
                iResourceId = R.drawable.teal_star;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResourceId = R.drawable.blue_star;
                break;

            default:
                iResourceId = R.drawable.pink_star;
                break;
        }

        return buildRatingBarDrawables(context, R.drawable.grey_star,
                iResourceId);
    }

    /**
     * Here both images depend on the category, the empty star included, and the default pair is
     * the pink one.
     */
    public static Drawable getTopicUserRateRatingBarDrawable(Context context, int iCategory)
    {
        int iResourceId;
        int iEmptyResourceId;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResourceId = R.drawable.topic_red_rate_star;
                iEmptyResourceId = R.drawable.topic_red_empty_rate_star;
                break;

            case GogoGlobals.HOTELS:
                iResourceId = R.drawable.topic_teal_rate_star;
                iEmptyResourceId = R.drawable.topic_teal_empty_rate_star;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResourceId = R.drawable.topic_blue_rate_star;
                iEmptyResourceId = R.drawable.topic_blue_empty_rate_star;
                break;

            default:
                iResourceId = R.drawable.topic_pink_rate_star;
                iEmptyResourceId = R.drawable.topic_pink_empty_rate_star;
                break;
        }

        return buildRatingBarDrawables(context, iEmptyResourceId,
                iResourceId);
    }

    /**
     * Same scheme as getTopicUserRateRatingBarDrawable with the star_full and star_empty images;
     * unlisted categories use the pink pair.
     */
    public static Drawable getTopicV5UserRateRatingBarDrawable(Context context, int iCategory)
    {
        int iResourceId;
        int iEmptyResourceId;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResourceId = R.drawable.star_full_red;
                iEmptyResourceId = R.drawable.star_empty_red;
                break;

            case GogoGlobals.HOTELS:
                iResourceId = R.drawable.star_full_teal;
                iEmptyResourceId = R.drawable.star_empty_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResourceId = R.drawable.star_full_blue;
                iEmptyResourceId = R.drawable.star_empty_blue;
                break;

            default:
                iResourceId = R.drawable.star_full_pink;
                iEmptyResourceId = R.drawable.star_empty_pink;
                break;
        }

        return buildRatingBarDrawables(context, iEmptyResourceId,
                iResourceId);
    }

    /**
     * Only the full star varies; every category shares topic_review_star_empty underneath.
     */
    public static Drawable getTopicUserReviewRatingBarDrawable(Context context, int iCategory)
    {
        int iResourceId;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResourceId = R.drawable.topic_red_review_star;
                break;

            case GogoGlobals.HOTELS:
                iResourceId = R.drawable.topic_teal_review_star;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResourceId = R.drawable.topic_blue_review_star;
                break;

            default:
                iResourceId = R.drawable.topic_pink_review_star;
                break;
        }

        return buildRatingBarDrawables(context, R.drawable.topic_review_star_empty, iResourceId);
    }

    /**
     * Takes no category, so every caller gets the same topic_wt star pair.
     */
    public static Drawable getTopicRatingBarDrawable(Context context)
    {
        return buildRatingBarDrawables(context, R.drawable.topic_wt_star_empty, R.drawable.topic_wt_star_full);
    }

    /**
     * Full star per category over the shared topic5_star_empty; unlisted categories get the pink
     * full star.
     */
    public static Drawable getTopicV5RatingBarDrawable(Context context, int iCategory)
    {
        int iResourceId;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResourceId = R.drawable.topic5_star_full_red;
                break;

            case GogoGlobals.HOTELS:
                iResourceId = R.drawable.topic5_star_full_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResourceId = R.drawable.topic5_star_full_blue;
                break;

            default:
                iResourceId = R.drawable.topic5_star_full_pink;
                break;
        }

        return buildRatingBarDrawables(context, R.drawable.topic5_star_empty,
                iResourceId);
    }

    /**
     * Stars for the for-you list: the full star varies with the category, and fy_star_empty is
     * shared by all.
     */
    public static Drawable getForYouListRatingBarDrawable(Context context, int iCategory)
    {
        int iResourceId;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResourceId = R.drawable.fy_star_full_red;
                break;

            case GogoGlobals.HOTELS:
                iResourceId = R.drawable.fy_star_full_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResourceId = R.drawable.fy_star_full_blue;
                break;

            default:
                iResourceId = R.drawable.fy_star_full_pink;
                break;
        }

        return buildRatingBarDrawables(context, R.drawable.fy_star_empty, iResourceId);
    }

    /**
     * Stars for the map: the full star varies with the category, map_star_empty is shared, and
     * pink is the default.
     */
    public static Drawable getMapRatingBarDrawable(Context context, int iCategory)
    {
        int iResourceId;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResourceId = R.drawable.map_star_full_red;
                break;

            case GogoGlobals.HOTELS:
                iResourceId = R.drawable.map_star_full_teal;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResourceId = R.drawable.map_star_full_blue;
                break;

            default:
                iResourceId = R.drawable.map_star_full_pink;
                break;
        }

        return buildRatingBarDrawables(context, R.drawable.map_star_empty, iResourceId);
    }

    /**
     * Summary bar drawable per category, with pink_bar for TRIPS, REGIONS and any other value.
     */
    public static int getTopicSummaryBar(int iCategory)
    {
        int iResource = R.drawable.pink_bar;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.red_bar;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.teal_bar;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.blue_bar;
                break;
        }
        return iResource;
    }

    /**
     * Review heart per category, stored in ThemeColor.topicHeart; the pink heart is the fallback.
     */
    public static int getTopicHeartResourceId(int iCategory)
    {
        int iResource = R.drawable.topic_pink_review_heart;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.topic_red_review_heart;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.topic_teal_review_heart;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.topic_blue_review_heart;
                break;
        }
        return iResource;
    }

    /**
     * Edit icon per category, with the pink icon for unlisted values.
     */
    public static int getTopicEditResourceId(int iCategory)
    {
        int iResource = R.drawable.topic_edit_pink_icon;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.topic_edit_red_icon;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.topic_edit_teal_icon;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.topic_edit_blue_icon;
                break;
        }
        return iResource;
    }

    /**
     * Rounded background per category, with the pink one for every unlisted value.
     */
    public static int getTopicRoundedBackground(int iCategory)
    {
        int iResource = R.drawable.pink_rounded_6dp;
        switch (iCategory)
        {
            case GogoGlobals.RESTAURANTS:
                iResource = R.drawable.red_rounded_6dp;
                break;

            case GogoGlobals.HOTELS:
                iResource = R.drawable.teal_rounded_6dp;
                break;

            case GogoGlobals.ATTRACTIONS:
                iResource = R.drawable.blue_rounded_6dp;
                break;
        }
        return iResource;
    }

    /**
     * Small badge for expertise levels 1 to 9; every other value, such as 0, a negative number or
     * 10, gets expertise_enlightened.
     */
    public static int getExpertiseLevelSmall(final int iLevel)
    {
        int iResourceId;
        switch (iLevel)
        {
            case 1:
                iResourceId = R.drawable.expertise_tourist;
                break;
            case 2:
                iResourceId = R.drawable.expertise_scout;
                break;
            case 3:
                iResourceId = R.drawable.expertise_explorer;
                break;
            case 4:
                iResourceId = R.drawable.expertise_connoisseur;
                break;
            case 5:
                iResourceId = R.drawable.expertise_expert;
                break;
            case 6:
                iResourceId = R.drawable.expertise_guru;
                break;
            case 7:
                iResourceId = R.drawable.expertise_maven;
                break;
            case 8:
                iResourceId = R.drawable.expertise_master;
                break;
            case 9:
                iResourceId = R.drawable.expertise_authority;
                break;
            default:
                iResourceId = R.drawable.expertise_enlightened;
                break;
        }
        return iResourceId;
    }

    /**
     * Large badge, using the same level-to-name scheme as getExpertiseLevelSmall with a _large
     * suffix and the same fallback.
     */
    public static int getExpertiseLevelLarge(final int iLevel)
    {
        int iResourceId;
        switch (iLevel)
        {
            case 1:
                iResourceId = R.drawable.expertise_tourist_large;
                break;
            case 2:
                iResourceId = R.drawable.expertise_scout_large;
                break;
            case 3:
                iResourceId = R.drawable.expertise_explorer_large;
                break;
            case 4:
                iResourceId = R.drawable.expertise_connoisseur_large;
                break;
            case 5:
                iResourceId = R.drawable.expertise_expert_large;
                break;
            case 6:
                iResourceId = R.drawable.expertise_guru_large;
                break;
            case 7:
                iResourceId = R.drawable.expertise_maven_large;
                break;
            case 8:
                iResourceId = R.drawable.expertise_master_large;
                break;
            case 9:
                iResourceId = R.drawable.expertise_authority_large;
                break;
            default:
                iResourceId = R.drawable.expertise_enlightened_large;
                break;
        }
        return iResourceId;
    }

    /**
     * Returns a color resource id, not a resolved color; levels outside 1 to 9 get
     * exp_enlightened.
     */
    public static int getExpertiseColor(final int iLevel)
    {
        int iColor;
        switch (iLevel)
        {
            case 1:
                iColor = R.color.exp_tourist;
                break;
            case 2:
                iColor = R.color.exp_scout;
                break;
            case 3:
                iColor = R.color.exp_explorer;
                break;
            case 4:
                iColor = R.color.exp_connoisseur;
                break;
            case 5:
                iColor = R.color.exp_expert;
                break;
            case 6:
                iColor = R.color.exp_guru;
                break;
            case 7:
                iColor = R.color.exp_maven;
                break;
            case 8:
                iColor = R.color.exp_master;
                break;
            case 9:
                iColor = R.color.exp_authority;
                break;
            default:
                iColor = R.color.exp_enlightened;
                break;
        }
        return iColor;
    }

    /**
     * Shield ids follow the level number for 1 to 9; every other value, 10 included, gets
     * expertises_10.
     */
    public static int getExpertiseShieldResourceId(int iLevel)
    {
        int iResourceId;
        switch (iLevel)
        {
            case 1:
                iResourceId = R.drawable.expertises_1;
                break;

            case 2:
                iResourceId = R.drawable.expertises_2;
                break;

            case 3:
                iResourceId = R.drawable.expertises_3;
                break;

            case 4:
                iResourceId = R.drawable.expertises_4;
                break;

            case 5:
                iResourceId = R.drawable.expertises_5;
                break;

            case 6:
                iResourceId = R.drawable.expertises_6;
                break;

            case 7:
                iResourceId = R.drawable.expertises_7;
                break;

            case 8:
                iResourceId = R.drawable.expertises_8;
                break;

            case 9:
                iResourceId = R.drawable.expertises_9;
                break;

            default:
                iResourceId = R.drawable.expertises_10;
                break;
        }

        return iResourceId;
    }

    /**
     * For levels 1 to 8, the gradient's name pairs that level's name with the next level's name;
     * level 9 and every other value share exp_splash_gradient_authority_enlightened.
     */
    public static int getExpertiseSplashGradient(int iLevel)
    {
        int iResourceId;
        switch (iLevel)
        {
            case 1:
                iResourceId = R.drawable.exp_splash_gradient_tourist_scout;
                break;

            case 2:
                iResourceId = R.drawable.exp_splash_gradient_scout_explorer;
                break;

            case 3:
                iResourceId = R.drawable.exp_splash_gradient_explorer_connoisseur;
                break;

            case 4:
                iResourceId = R.drawable.exp_splash_gradient_connoisseur_expert;
                break;

            case 5:
                iResourceId = R.drawable.exp_splash_gradient_expert_guru;
                break;

            case 6:
                iResourceId = R.drawable.exp_splash_gradient_guru_maven;
                break;

            case 7:
                iResourceId = R.drawable.exp_splash_gradient_maven_master;
                break;

            case 8:
                iResourceId = R.drawable.exp_splash_gradient_master_authority;
                break;

            case 9:
                iResourceId = R.drawable.exp_splash_gradient_authority_enlightened;
                break;

            default:
                iResourceId = R.drawable.exp_splash_gradient_authority_enlightened;
                break;
        }

        return iResourceId;
    }

    /**
     * Weather codes pick a theme attribute rather than a drawable, and getAttrId resolves that
     * attribute against the context's theme, so the icon set follows that theme. Codes 2, 11 and
     * any unlisted code all show the partly cloudy icon.
     */
    public static Drawable getWeatherIcon(final Context context, final int code)
    {
        int resourceId;
        switch (code)
        {
            case 1:
                resourceId = R.attr.weather_sunny;
                break;
            case 2:
                resourceId = R.attr.weather_partly_cloudy;
                break;
            case 3:
                resourceId = R.attr.weather_cloudy;
                break;
            case 4:
                resourceId = R.attr.weather_rain;
                break;
            case 5:
                resourceId = R.attr.weather_snow;
                break;
            case 6:
                resourceId = R.attr.weather_sleet;
                break;
            case 7:
                resourceId = R.attr.weather_thunderstorm;
                break;
            case 8:
                resourceId = R.attr.weather_hail;
                break;
            case 9:
                resourceId = R.attr.weather_torrential_rain;
                break;
            case 10:
                resourceId = R.attr.weather_clear;
                break;
            case 11:
                resourceId = R.attr.weather_partly_cloudy;
                break;
            default:
                resourceId = R.attr.weather_partly_cloudy;
                break;
        }
        // The context's theme must define the chosen attribute as a drawable reference, because
        // getAttrId returns 0 when it cannot resolve one.
        return ContextCompat.getDrawable(context, getAttrId(resourceId, context));
    }

    /**
     * Code 3 has no case, so like any unlisted code it keeps the weather_cloudy start value; codes
     * 10 and 11 both give weather_clear.
     */
    public static int getWeatherColor(final int code)
    {
        int resId = R.color.weather_cloudy;
        switch (code)
        {
            case 1:
                resId = R.color.weather_sunny;
                break;
            case 2:
                resId = R.color.weather_partly_cloudy;
                break;

            case 4:
                resId = R.color.weather_rain;
                break;
            case 5:
                resId = R.color.weather_snow;
                break;
            case 6:
                resId = R.color.weather_sleet;
                break;
            case 7:
                resId = R.color.weather_thunderstorm;
                break;
            case 8:
                resId = R.color.weather_hail;
                break;
            case 9:
                resId = R.color.weather_torrential_rain;
                break;
            case 10:
                resId = R.color.weather_clear;
                break;
            case 11:
                resId = R.color.weather_clear;
                break;
        }
        return resId;
    }

    /**
     * Mirrors getWeatherColor with _status ids: the same codes, the same cloudy default for 3 and
     * unlisted codes, and the same clear value for 10 and 11.
     */
    public static int getWeatherStatusColor(final int code)
    {
        int resId = R.color.weather_cloudy_status;
        switch (code)
        {
            case 1:
                resId = R.color.weather_sunny_status;
                break;
            case 2:
                resId = R.color.weather_partly_cloudy_status;
                break;

            case 4:
                resId = R.color.weather_rain_status;
                break;
            case 5:
                resId = R.color.weather_snow_status;
                break;
            case 6:
                resId = R.color.weather_sleet_status;
                break;
            case 7:
                resId = R.color.weather_thunderstorm_status;
                break;
            case 8:
                resId = R.color.weather_hail_status;
                break;
            case 9:
                resId = R.color.weather_torrential_rain_status;
                break;
            case 10:
                resId = R.color.weather_clear_status;
                break;
            case 11:
                resId = R.color.weather_clear_status;
                break;
        }
        return resId;
    }

    /**
     * Builds a RatingBar progress drawable from three layers tagged background, secondaryProgress
     * and progress, the ids a ProgressBar looks up for its track and fills. Each layer paints its
     * star bitmap as a horizontal tile inside a rounded rectangle, so one star image repeats
     * across the whole bar. The two progress layers are wrapped in ClipDrawables, which show only
     * a left part of the star row in proportion to their level.
     */
    private static Drawable buildRatingBarDrawables(final Context context, final int emptyStar, final int fullStar)
    {
        Bitmap[] bmLayers = new Bitmap[3];

        Resources res = context.getResources();
        // Each layer decodes its own copy, even the two empty-star layers, so each shader gets a
        // separate Bitmap.
        bmLayers[0] = BitmapFactory.decodeResource(res, emptyStar);
        bmLayers[1] = BitmapFactory.decodeResource(res, emptyStar);
        bmLayers[2] = BitmapFactory.decodeResource(res, fullStar);

        // Index i here becomes the id of layer i in pieces, so the order must match the order of
        // bmLayers.
        int[] requiredIds = {
                android.R.id.background,
                android.R.id.secondaryProgress,
                android.R.id.progress };

        // Eight radii, an x and y pair for each of the four corners, all 5 px; the two null
        // arguments leave the rectangle without an inner cutout.
        float[] roundedCorners = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
        Drawable[] pieces = new Drawable[3];

        for (int i = 0; i < 3; i++)
        {
            ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(
                    roundedCorners, null, null));
            // REPEAT tiles the star along the width, while CLAMP repeats the edge rows of the
            // bitmap if the bar is taller than the image.
            BitmapShader bitmapShader = new BitmapShader(bmLayers[i],
                    Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            sd.getPaint().setShader(bitmapShader);

            // Left gravity with horizontal clipping reveals the fill from the left edge: at level
            // 6000 of 10000, as for 3 of 5 stars, the left 60 percent shows.
            ClipDrawable cd = new ClipDrawable(sd, Gravity.LEFT,
                    ClipDrawable.HORIZONTAL);

            // The background layer is drawn whole, so only layers 1 and 2 use the clipped wrapper.
            if (i == 0)
            {
                pieces[i] = sd;
            }
            else
            {
                pieces[i] = cd;
            }
        }
        LayerDrawable ld = new LayerDrawable(pieces);
        for (int i = 0; i < 3; i++)
        {
            // Ids are set by layer index, pairing requiredIds[i] with pieces[i].
            ld.setId(i, requiredIds[i]);
        }

        return ld;
    }

    //
    // NESTED CLASSES
    //

    public static class ThemeColors
    {
        /**
         * Shared by all callers and keyed by category constant; every read and write locks the
         * array itself, and entries are never removed.
         */
        private static final SparseArray<ThemeColor> cache = new SparseArray<ThemeColor>();

        /**
         * Converts the name with GogoGlobals.getCategoryIdForString, so names that map to the same
         * constant share one ThemeColor.
         */
        public static ThemeColor get(String categoryString)
        {
            return get(GogoGlobals.getCategoryIdForString(categoryString));
        }

        /**
         * Returns the cached ThemeColor for the constant and builds and stores it on the first
         * request. Because the check and the insert share one lock, two threads never build
         * separate instances for the same key. Any int is accepted; values that match no category
         * get the default ids from each mapper.
         */
        public static ThemeColor get(int categoryType)
        {
            synchronized (cache)
            {
                ThemeColor theme = cache.get(categoryType);

                if (theme == null)
                {
                    theme = new ThemeColor(categoryType);
                    cache.put(categoryType, theme);
                }

                return theme;
            }
        }

        /**
         * Holds the resource ids for one category's look, copied once from the outer mappers.
         * Callers read the public int fields directly and use the getters for the items that need
         * a Context. Since instances are shared through the cache, a write to a public field is
         * seen by every holder of that category.
         */
        public static class ThemeColor
        {
            /**
             * The constant passed to the constructor, which every getter below uses to choose its
             * resources.
             */
            private int mCategoryType;
            /**
             * Loaded on first use by getTextColorSelector and reused afterwards.
             */
            private ColorStateList textColorSelector;
            /**
             * Decoded on first use by getPhoneBitmap; stays null for categories without a phone
             * icon.
             */
            private Bitmap phoneBitmap;
            /**
             * Decoded on first use by getDirectionBitmap, with the same null case as phoneBitmap.
             */
            private Bitmap directionBitmap;

            /**
             * The public id fields are set only in the constructor; each holds what the matching
             * outer mapper returns for mCategoryType.
             */
            public int placeColor;
            public int placeColor30;
            public int borderedButton;
            public int borderedButtonSelector;
            public int borderedButtonOnWhite;
            public int borderedButtonOnWhiteSelector;
            public int solidButton;
            public int solidButtonSelector;
            public int solidBorderedButtonSelector;
            public int fabButton;
            public int emptyReview;
            public int photoOverlayColor;
            public int tabCounter;
            public int tabSelector;
            public int mapIcon;
            public int helpfulIcon;
            public int filterSelector;
            public int sortSelector;
            public int bookmarkAnimation;
            public int bookmarkReverseAnimation;
            public int bookmark;
            public int checkmark;
            public int transparentButton;
            public int semiTransparentSelector;
            public int topicSummaryBar;
            public int topicHeart;
            public int topicEdit;
            public int topicRoundedBackground;

            /**
             * Calls each int mapper once for the category, so later reads of the fields cost
             * nothing and need no Context.
             */
            public ThemeColor(int categoryType)
            {
                mCategoryType = categoryType;

                placeColor = getColorIdForPlaceType(mCategoryType);
                placeColor30 = getColor30IdForPlaceType(mCategoryType);
                borderedButton = getBorderedButtonForPlaceType(mCategoryType);
                borderedButtonSelector = getBorderedSelectorForPlaceType(mCategoryType);
                borderedButtonOnWhite = getBorderedButtonOnWhiteForPlaceType(mCategoryType);
                borderedButtonOnWhiteSelector = getBorderedButtonOnWhiteSelectorForPlaceType(mCategoryType);
                solidButton = getSolidButtonForPlaceType(mCategoryType);
                solidButtonSelector = getSolidSelectorForPlaceType(mCategoryType);
                solidBorderedButtonSelector = getSolidBorderedSelectorForPlaceType(mCategoryType);
                fabButton = getFabButtonForPlaceType(mCategoryType);
                emptyReview = getEmptyReviewResourceForPlaceType(mCategoryType);
                photoOverlayColor = getColorIdForPhotoCount(mCategoryType);
                tabCounter = getTabCounter(mCategoryType);
                tabSelector = getTabSelector(mCategoryType);
                mapIcon = getMapIcon(mCategoryType);
                helpfulIcon = getHelpfulIcon(mCategoryType);
                filterSelector = getFilterSelector(mCategoryType);
                sortSelector = getSortSelector(mCategoryType);
                bookmarkAnimation = getBookmarkAnimation(mCategoryType);
                bookmarkReverseAnimation = getBookmarkReverseAnimation(mCategoryType);
                bookmark = getBookmark(mCategoryType);
                checkmark = getCheckmark(mCategoryType);
                transparentButton = getTransparentSelectorForPlaceType(mCategoryType);
                semiTransparentSelector = getSemiTransparentSelector(mCategoryType);
                topicSummaryBar = getTopicSummaryBar(mCategoryType);
                topicHeart = getTopicHeartResourceId(mCategoryType);
                topicEdit = getTopicEditResourceId(mCategoryType);
                topicRoundedBackground = getTopicRoundedBackground(mCategoryType);
            }

            /**
             * Built lazily from the application context, since the constructor takes no Context;
             * the same ColorStateList is returned on later calls.
             */
            public ColorStateList getTextColorSelector()
            {
                if (textColorSelector == null)
                {
                    textColorSelector = getTextSelectorForPlaceType(GogoDroidApplication.getApp(), mCategoryType);
                }
                return textColorSelector;
            }

            /**
             * Built fresh on each call, unlike the cached text selector, so each caller gets its
             * own LayerDrawable with its own level state.
             */
            public Drawable getRatingBar()
            {
                return getRatingBarDrawable(GogoDroidApplication.getApp(), mCategoryType);
            }

            /**
             * Uncached like getRatingBar; delegates to getTopicUserRateRatingBarDrawable with the
             * application context.
             */
            public Drawable getTopicUserRateRatingBar()
            {
                return getTopicUserRateRatingBarDrawable(GogoDroidApplication.getApp(), mCategoryType);
            }

            /**
             * Uncached; delegates to getTopicV5UserRateRatingBarDrawable with the application
             * context.
             */
            public Drawable getTopicV5UserRateRatingBar()
            {
                return getTopicV5UserRateRatingBarDrawable(GogoDroidApplication.getApp(), mCategoryType);
            }

            /**
             * Uncached; delegates to getTopicUserReviewRatingBarDrawable with the application
             * context.
             */
            public Drawable getTopicUserReviewRatingBar()
            {
                return getTopicUserReviewRatingBarDrawable(GogoDroidApplication.getApp(), mCategoryType);
            }

            /**
             * Ignores mCategoryType, so every ThemeColor returns the same star pair.
             */
            public Drawable getTopicRatingBar()
            {
                return getTopicRatingBarDrawable(GogoDroidApplication.getApp());
            }

            /**
             * Uncached; delegates to getTopicV5RatingBarDrawable with the application context.
             */
            public Drawable getTopicV5RatingBar()
            {
                return getTopicV5RatingBarDrawable(GogoDroidApplication.getApp(), mCategoryType);
            }

            /**
             * Only RESTAURANTS, HOTELS and ATTRACTIONS have a phone icon. For any other category
             * the switch leaves the field null, so the caller gets null and every later call runs
             * the switch again.
             */
            public Bitmap getPhoneBitmap()
            {
                if (phoneBitmap == null)
                {
                    switch (mCategoryType)
                    {
                        case GogoGlobals.RESTAURANTS:
                            phoneBitmap = BitmapFactory.decodeResource(GogoDroidApplication.getApp().getResources(), R.drawable.red_m_topic_phone_ic);
                            break;

                        case GogoGlobals.HOTELS:
                            phoneBitmap = BitmapFactory.decodeResource(GogoDroidApplication.getApp().getResources(), R.drawable.teal_m_topic_phone_ic);
                            break;

                        case GogoGlobals.ATTRACTIONS:
                            phoneBitmap = BitmapFactory.decodeResource(GogoDroidApplication.getApp().getResources(), R.drawable.blue_m_topic_phone_ic);
                            break;
                    }
                }
                return phoneBitmap;
            }

            /**
             * Same lazy scheme as getPhoneBitmap, with the same null result for categories other
             * than the three listed.
             */
            public Bitmap getDirectionBitmap()
            {
                if (directionBitmap == null)
                {
                    switch (mCategoryType)
                    {
                        case GogoGlobals.RESTAURANTS:
                            directionBitmap = BitmapFactory.decodeResource(GogoDroidApplication.getApp().getResources(), R.drawable.red_m_topic_direction_ic);
                            break;

                        case GogoGlobals.HOTELS:
                            directionBitmap = BitmapFactory.decodeResource(GogoDroidApplication.getApp().getResources(), R.drawable.teal_m_topic_direction_ic);
                            break;

                        case GogoGlobals.ATTRACTIONS:
                            directionBitmap = BitmapFactory.decodeResource(GogoDroidApplication.getApp().getResources(), R.drawable.blue_m_topic_direction_ic);
                            break;
                    }
                }
                return directionBitmap;
            }
        }
    }
}
