/*
 * Lets the user pick a check-in and check-out range in a DateRangePicker and returns it to the
 * caller as millisecond extras. newIntent packs the starting range under CHECKIN_DATE and
 * CHECKOUT_DATE, and onCreate reads those keys back from the fragment arguments. onCreateView
 * seeds the picker from them unless a saved selection exists. Picker callbacks refresh the day and
 * month header, and the Save menu item sets RESULT_OK with the chosen range and finishes the host
 * activity.
 */
package com.zalreza.gogodroid.exploresearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.datepicker.DateRangePicker;
import com.zalreza.utilities.datepicker.SimpleMonthAdapter;
import com.zalreza.utilities.ui.TextViewPlus;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarFragment extends GogoFragment {

    /**
     * The same keys serve for the incoming arguments and the returned result extras, and both hold
     * epoch milliseconds.
     */
    public static final String CHECKIN_DATE = "checkinDate";
    public static final String CHECKOUT_DATE = "checkoutDate";
    /**
     * Bundle key under which the picker's selection is saved across recreation.
     */
    private static final String SELECTED_DAYS = "selectedDays";
    private Date checkinDate, checkoutDate;
    private DateRangePicker.DatePickerControllerAdapter mController;
    DateRangePicker picker = null;
    private TextViewPlus checkinDay = null;
    private TextViewPlus checkinMonth = null;
    private TextViewPlus checkoutDay = null;
    private TextViewPlus checkoutMonth = null;

    public static Intent newIntent(Context context, long checkinLong, long checkoutLong){

        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, CalendarFragment.class)
                .setTheme(R.style.Hotels)
                .setTitle(R.string.choose_date_range)
                .create();

        intent.putExtra(CHECKIN_DATE, checkinLong);
        intent.putExtra(CHECKOUT_DATE, checkoutLong);

        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments both dates stay at the current time; if the arguments lack a key,
        // getLong returns 0, which is the epoch.
        checkinDate = new Date();
        checkoutDate = new Date();

        Bundle args = getArguments();
        if (args != null){
            checkinDate.setTime(args.getLong(CHECKIN_DATE));
            checkoutDate.setTime(args.getLong(CHECKOUT_DATE));
        }

        mController = new DateRangePicker.DatePickerControllerAdapter() {
            @Override
            public void onDayOfMonthSelected(int year, int month, int day) {

                // Reads the picker's whole current selection rather than the tapped day, so the
                // header shows the range, with an empty check-out while only the first day is
                // chosen.
                SimpleMonthAdapter.SelectedDays days = picker.getSelectedDays();
                updateDaysHeader(days.getFirst(), days.getLast());
            }

            @Override
            public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays selectedDays) {

                updateDaysHeader(selectedDays.getFirst(), selectedDays.getLast());
            }
        };

        // The retained instance keeps mController and the two dates across configuration changes,
        // while its views are rebuilt in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.calendar, container, false);

        checkinDay = (TextViewPlus) rootView.findViewById(R.id.calendar_checkin_day);
        checkinMonth = (TextViewPlus) rootView.findViewById(R.id.calendar_checkin_month);

        checkoutDay = (TextViewPlus) rootView.findViewById(R.id.calendar_checkout_day);
        checkoutMonth = (TextViewPlus) rootView.findViewById(R.id.calendar_checkout_month);

        picker = (DateRangePicker) rootView.findViewById(R.id.pickerView);
        picker.setController(mController);

        ActionBar ab = getGogoActionBar();
        if (ab != null){
            ab.setHomeAsUpIndicator(R.drawable.white_close_ic);
        }

        // Handle saved instance...
        if (savedInstanceState == null){

            // On first creation the picker starts from the range taken from the arguments.
            picker.setSelectedRange(
                    new SimpleMonthAdapter.CalendarDay(checkinDate.getTime()),
                    new SimpleMonthAdapter.CalendarDay(checkoutDate.getTime()));
        } else {
            // On recreation the saved selection takes precedence over the arguments; if nothing
            // was saved, the picker keeps its own default.
            SimpleMonthAdapter.SelectedDays days = (SimpleMonthAdapter.SelectedDays) savedInstanceState.getSerializable(SELECTED_DAYS);
            if (days != null){
                picker.setSelectedRange(days.getFirst(), days.getLast());
            }
        }


        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // picker stays null until onCreateView runs, so nothing is saved if the view was never
        // created.
        if (picker != null){
            outState.putSerializable(SELECTED_DAYS,picker.getSelectedDays());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_SAVE, 0, R.string.save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuItemId = item.getItemId();
        switch (menuItemId){
            case GogoGlobals.MENU_SAVE:{
                SimpleMonthAdapter.SelectedDays days = picker.getSelectedDays();

                // A range needs both ends; with only check-in chosen, the user is asked to pick a
                // check-out and the screen stays open.
                if (days.getLast() == null){
                    Toast.makeText(getContext(), R.string.pick_checkout_date, Toast.LENGTH_LONG).show();
                    break;
                }

                Intent intent = new Intent();
                // The result values are the epoch milliseconds of each selected day.
                intent.putExtra(CHECKIN_DATE, days.getFirst().getDate().getTime());
                intent.putExtra(CHECKOUT_DATE, days.getLast().getDate().getTime());

                setResults(intent, Activity.RESULT_OK);
                break;
            }
        }

        // Every item, Save included, still goes on to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set the selected days in the header.
     *
     * @param startDate The start date of the range.
     * @param endDate The end date of the range.
     */
    void updateDaysHeader(SimpleMonthAdapter.CalendarDay startDate, SimpleMonthAdapter.CalendarDay endDate) {
        // Guards against callbacks arriving before onCreateView has looked up the header views.
        if(checkinDay != null){
            Calendar first = startDate.getCalendar();
            checkinDay.setText(String.format("%d", first.get(Calendar.DAY_OF_MONTH)));
            // Uses the short month name in the default locale, unlike the long names
            // BookNowCalendar writes.
            checkinMonth.setText(String.format("%s", first.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())));

            // A null end means only the check-in day is picked so far, so the check-out header is
            // blanked.
            if (endDate == null){
                checkoutDay.setText("");
                checkoutMonth.setText("");
            } else {
                Calendar last = endDate.getCalendar();
                checkoutDay.setText(String.format("%d",last.get(Calendar.DAY_OF_MONTH)));
                checkoutMonth.setText((String.format("%s", last.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()))));
            }
        }
    }

    private void setResults(Intent intent, int result_ok) {
        // Finishing right after setResult delivers the result to the activity that started this
        // one.
        Activity results = getActivity();
        results.setResult(result_ok, intent);
        results.finish();
    }
}
