package com.zalreza.utilities.datepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalreza.utilities.datepicker.SimpleMonthAdapter.CalendarDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DateRangePickerTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final List<String> calls = new ArrayList<String>();
    private final DateRangePicker picker = new DateRangePicker(RuntimeEnvironment.getApplication());
    private final SimpleMonthAdapter months = (SimpleMonthAdapter) picker.getAdapter();

    {
        picker.setController(new DateRangePicker.DatePickerControllerAdapter() {
            @Override
            public void onDayOfMonthSelected(int year, int month, int day) {
                // the selection is already up to date when the controller hears of the tap
                calls.add("day " + day + " first=" + picker.getSelectedDays().getFirst().day);
            }

            @Override
            public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays selectedDays) {
                calls.add("range " + selectedDays.getFirst().day + "-" + selectedDays.getLast().day);
            }
        });
    }

    private static CalendarDay inDays(int days) {
        return new CalendarDay(System.currentTimeMillis() + days * DAY);
    }

    @Test
    public void aTapThenALaterTapChooseTheRange() {
        CalendarDay checkin = inDays(3);
        CalendarDay checkout = inDays(5);
        months.onDayTapped(checkin);
        assertNull(picker.getSelectedDays().getLast());
        months.onDayTapped(checkout);

        assertEquals(checkin.getDate(), picker.getSelectedDays().getFirst().getDate());
        assertEquals(checkout.getDate(), picker.getSelectedDays().getLast().getDate());
        assertEquals("[day " + checkin.day + " first=" + checkin.day + ", day " + checkout.day + " first=" + checkin.day
                + ", range " + checkin.day + "-" + checkout.day + "]", calls.toString());
    }

    @Test
    public void anEarlierDayOrATapAfterARangeStartsAgain() {
        picker.setSelectedRange(inDays(4), null);
        CalendarDay earlier = inDays(2);
        months.onDayTapped(earlier);
        assertEquals(earlier.getDate(), picker.getSelectedDays().getFirst().getDate());
        assertNull(picker.getSelectedDays().getLast());

        months.onDayTapped(inDays(6));
        CalendarDay next = inDays(8);
        months.onDayTapped(next);
        assertEquals(next.getDate(), picker.getSelectedDays().getFirst().getDate());
        assertNull(picker.getSelectedDays().getLast());
    }

    @Test
    public void daysBeforeTodayCannotBeChosen() {
        picker.setSelectedRange(inDays(1), inDays(2));
        months.onDayTapped(inDays(-1));
        assertEquals(inDays(1).getDate(), picker.getSelectedDays().getFirst().getDate());
        assertEquals(0, calls.size());
    }
}
