/*
 * Shows a dialog of extra details for a place, built from a JSON string passed in the PLACE
 * argument: grouped business hours, a menu link and a website link. onCreate parses that JSON into
 * fields, and onCreateView reads them to add one row per hours group and to hide each section
 * whose data is missing. The menu and website rows open their URL in a web view screen.
 * BusinessHours turns the per-day hours object into labelled rows, joining consecutive days that
 * share the same text, and remembers which row holds today so it can be coloured by the open-now
 * flag.
 */
package com.zalreza.gogodroid.topic;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.TextViewPlus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicMoreInfoFragment extends DialogFragment {

    public static final String BUSINESS_HOURS = "business_hours";
    public static final String PLACE = "placeInfo";
    public static final String OPEN_NOW = "open_now";
    private static final String MENU_URL = "mobile_menu_url";
    private static final String WEBSITE = "website";

    private JSONObject mHours;
    private boolean mOpenNow;
    private String mTopicName;
    private GogoUIUtils.ThemeColors.ThemeColor mTheme;
    String mMenuUrl;
    String mWebsite;

    /**
     * True when at least one of website, menu URL or business hours is present and not blank; here
     * business hours is read as the string value of its key.
     */
    public static boolean hasMoreInfo(JSONObject placeInfo) {
        String website = JsonUtils.getJSONString(placeInfo, WEBSITE);
        String menuUrl = JsonUtils.getJSONString(placeInfo, MENU_URL);
        String businessHours = JsonUtils.getJSONString(placeInfo, BUSINESS_HOURS);
        return !StringUtils.isNullOrBlank(website) || !StringUtils.isNullOrBlank(menuUrl)
                || !StringUtils.isNullOrBlank(businessHours);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Without arguments, or when the JSON does not parse, every field keeps its default: null
        // strings and hours, and mOpenNow false.
        if (args != null) {
            String placeInfo = args.getString(PLACE);
            JSONObject placeObj = JsonUtils.createJSONObject(placeInfo);
            if (placeObj != null) {
                mTopicName = JsonUtils.getJSONString(placeObj, "name");
                // The place type selects the theme colours used below for the backgrounds of the
                // menu and website rows.
                mTheme = GogoUIUtils.ThemeColors.get(JsonUtils.getJSONString(placeObj, "type"));
                mWebsite = JsonUtils.getJSONString(placeObj, WEBSITE);
                mMenuUrl = JsonUtils.getJSONString(placeObj, MENU_URL);
                mHours = JsonUtils.getJSONObject(placeObj, BUSINESS_HOURS);
                mOpenNow = JsonUtils.getJSONBool(placeObj, OPEN_NOW, false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.topic_more_info_fragment, container, false);

        // Null or empty hours hide the whole hours section instead of showing an empty list.
        if (mHours != null && mHours.length() != 0) {
            LinearLayout hoursLayout = (LinearLayout) rootView.findViewById(R.id.hours_container);
            BusinessHours hoursObj = new BusinessHours(getResources(), mHours);
            for (Pair<String, String> hourPair : hoursObj.hoursList) {
                // The container is passed only for layout parameters; attachToRoot is false
                // because the row is added to hoursLayout below.
                View hourRow = inflater.inflate(R.layout.hours_row, container, false);
                TextViewPlus days = (TextViewPlus) hourRow.findViewById(R.id.more_info_days);
                days.setText(hourPair.first);

                TextViewPlus hours = (TextViewPlus) hourRow.findViewById(R.id.more_info_hours);
                hours.setText(hourPair.second);

                // Only the group that contains today is coloured: with the open colour when
                // mOpenNow is true, otherwise with the closed colour.
                if (hoursObj.isToday(hourPair)) {
                    hours.setTextColor(ContextCompat.getColor(getContext(), mOpenNow ? R.color.place_open : R.color.place_closed));
                }

                hoursLayout.addView(hourRow);
            }
        } else {
            rootView.findViewById(R.id.hours_layout).setVisibility(View.GONE);
        }


        View menuLayout = rootView.findViewById(R.id.menu_layout);
        if (StringUtils.isNullOrBlank(mMenuUrl)) {
            menuLayout.setVisibility(View.GONE);
        } else {
            TextViewPlus menuText = (TextViewPlus) rootView.findViewById(R.id.view_menu);
            // The label comes from a formatted string resource filled with the place name.
            menuText.setText(getString(R.string.menu_name, mTopicName));

            menuLayout.setBackgroundResource(mTheme.semiTransparentSelector);
            menuLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String strTitle = getString(R.string.menu);
                    Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(),
                            mMenuUrl,
                            "view menu",
                            strTitle);
                    startActivity(intent);
                }
            });
        }

        View websiteLayout = rootView.findViewById(R.id.website_layout);
        if (StringUtils.isNullOrBlank(mWebsite)) {
            websiteLayout.setVisibility(View.GONE);
        } else {
            TextViewPlus websiteText = (TextViewPlus) rootView.findViewById(R.id.website_url);
            websiteText.setText(mWebsite);
            websiteLayout.setBackgroundResource(mTheme.semiTransparentSelector);
            websiteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String strTitle = getString(R.string.app_name);
                    Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(),
                            mWebsite,
                            "view website",
                            strTitle);

                    startActivity(intent);
                }
            });
        }

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the dialog window's title from a string resource; the dialog's content comes from
        // onCreateView.
        dialog.setTitle(R.string.more_info);
        return dialog;
    }

    /**
     * Turns one week of hours into display rows of day label and hours text.
     */
    public static class BusinessHours {
        /**
         * Each entry pairs a day label, or a "first - last" range of days, with that group's hours
         * text, where one day's separate ranges sit on separate lines.
         */
        public ArrayList<Pair<String, String>> hoursList = new ArrayList<>();
        private Pair<String, String> today;
        /**
         * JSON keys for the days in Monday-first order; index i also picks the label at position i
         * of the days_array resource, so that array needs the same order and at least seven
         * entries.
         */
        public final static String[] DAYS = {
                "monday",
                "tuesday",
                "wednesday",
                "thursday",
                "friday",
                "saturday",
                "sunday"
        };

        /**
         * Walks the days in order, builds each day's hours text, and joins a run of consecutive
         * days with identical text into one row. For example, Monday to Friday each with one range
         * "9:00 AM" to "5:00 PM", Saturday closed all day and no Sunday key gives two rows: the
         * Monday to Friday range label with "9:00 AM - 5:00 PM", then the Saturday label with the
         * closed-all-day text.
         */
        public BusinessHours(Resources res, JSONObject hours) {
            String[] DAY_STRINGS = res.getStringArray(R.array.days_array);
            hoursList = new ArrayList<>();
            // These three describe the open group: its first day label, its latest day label once
            // a second day has joined, and its shared text; lastDay null means no group is open.
            String lastDay = null;
            String lastDayEnd = null;
            String lastHours = null;
            // Stays -1 when no entry is flagged is_today, which leaves today null so isToday is
            // false for every row.
            int todayIndex = -1;

            for (int i = 0; i < DAYS.length; i++) {
                JSONArray hoursInDay = JsonUtils.getJSONArray(hours, DAYS[i]);

                if (hoursInDay != null && hoursInDay.length()>0) {
                    String day = DAY_STRINGS[i];
                    StringBuilder hoursText = new StringBuilder();
                    boolean bDayIsToday = false;
//Implementation for multiple hours in same day 
                    for(int j=0; j<hoursInDay.length(); j++){
                        JSONObject dayObj = JsonUtils.getJSONObject(hoursInDay, j);
                        boolean bIsToday = JsonUtils.getJSONBool(dayObj, "is_today", false);
                        if(bIsToday)
                            bDayIsToday = true;
                        boolean bIsClosedAllDay = JsonUtils.getJSONBool(dayObj, "closed_all_day", false);
                        // A closed_all_day entry replaces whatever text was built for that day so
                        // far; ranges from later entries of the same day are still appended after
                        // a newline.
                        if(bIsClosedAllDay)
                        	hoursText = new StringBuilder(res.getString(R.string.closed_all_day));
                        else{
	                        String strOpenHour = JsonUtils.getJSONString(dayObj, "formatted_open_hour");
	                        String strCloseHour = JsonUtils.getJSONString(dayObj, "formatted_close_hour");
	                        // From the second entry on, a newline comes before the range, so a day
	                        // open 9 to 12 and again 13 to 17 shows two lines.
	                        if(j>0)
	                        	hoursText.append("\n");
	                        hoursText.append(formatRange(strOpenHour, strCloseHour));
                        }
                    }

                    if (lastDay == null) {
                        lastDay = day;
                        lastHours = hoursText.toString();
                    } else if (hoursText.toString().equals(lastHours)) {
                        lastDayEnd = day;
                    } else {
                        // Different text closes the open group by storing it, then starts a new
                        // group with this day.
                        hoursList.add(new Pair<>(lastDayEnd != null ? formatRange(lastDay, lastDayEnd) : lastDay, lastHours));
                        lastDay = day;
                        lastDayEnd = null;
                        lastHours = hoursText.toString();
                    }
                    // index of the group this day belongs to, once the previous group is stored
                    if (bDayIsToday)
                        todayIndex = hoursList.size();

                } else if (lastDay != null) {
                    // A day with no key or an empty array closes the open group, so days on either
                    // side of a gap are never merged, even when their text matches.
                    hoursList.add(new Pair<>(lastDayEnd != null ? formatRange(lastDay, lastDayEnd) : lastDay, lastHours));
                    lastDay = null;
                    lastDayEnd = null;
                }
            }
            // Stores the group still open after the last day.
            if (lastDay != null) {
                hoursList.add(new Pair<>(lastDayEnd != null ? formatRange(lastDay, lastDayEnd) : lastDay, lastHours));
            }
            // Resolved only after every group is stored, since todayIndex can point at the group
            // that was still open when today was seen.
            today = todayIndex > -1 ? hoursList.get(todayIndex) : null;

        }

        public boolean isToday(Pair<String, String> hourPair) {
            // Pair.equals compares the label and the text by value, so any pair with the same
            // contents as the stored today entry matches.
            return today != null && hourPair.equals(today);
        }

        /**
         * Used both for day labels and for hours, for example "9:00 AM" and "5:00 PM" give "9:00
         * AM - 5:00 PM".
         */
        private String formatRange(String firstDay, String lastDay) {
            return firstDay + " - " + lastDay;
        }
    }
}
