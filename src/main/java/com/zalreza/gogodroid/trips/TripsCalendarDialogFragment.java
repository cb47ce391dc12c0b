/*
 * Builds a date-picker dialog that opens on currentDate, lets the user choose from minDate up to
 * five years after currentDate, and hands the pick to the listener. Callers set the parameters
 * before the dialog is created; otherwise both dates default to the moment the fragment was
 * constructed.
 */
package com.zalreza.gogodroid.trips;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.zalreza.gogodroid.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TripsCalendarDialogFragment extends DialogFragment
{
	public static final String FRAGMENT_TAG = "TripsCalendarDialogFragment";

	private GregorianCalendar minDate = (GregorianCalendar)Calendar.getInstance();
	private GregorianCalendar currentDate = (GregorianCalendar)Calendar.getInstance();

	/**
	 * Stays null unless a setter is called; the picker is then given a null listener.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = null;

	public void setFragmentParams(DatePickerDialog.OnDateSetListener listener)
	{
		datePickerListener = listener;
	}

	public void setFragmentParams(DatePickerDialog.OnDateSetListener listener, GregorianCalendar min, GregorianCalendar current)
	{
		minDate = min;
		// The caller's calendars are kept by reference, so changes the caller makes later affect
		// the next onCreateDialog.
		currentDate = current;
		datePickerListener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Cloned so that adding the years below leaves currentDate unchanged.
		GregorianCalendar maxDate = (GregorianCalendar)currentDate.clone();
		maxDate.add(Calendar.YEAR, 5); // set date to 5 years later

		DatePickerDialog picker = new DatePickerDialog(getActivity(),
														R.style.Trips_DatePicker,
														datePickerListener,
														currentDate.get(Calendar.YEAR),
														currentDate.get(Calendar.MONTH),
														currentDate.get(Calendar.DAY_OF_MONTH));

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			// Transparent window background on pre-Lollipop devices
			picker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		// setMinDate and setMaxDate take epoch milliseconds, which Date.getTime supplies.
		picker.getDatePicker().setMinDate(minDate.getTime().getTime());
		picker.getDatePicker().setMaxDate(maxDate.getTime().getTime());

		return picker;
	}
}
