/*
 * Date-picker dialog that writes the chosen date into an EditText as dd/MM/yyyy, optionally
 * limited by maximum and minimum dates given in that same format. The target field must be set
 * with setEditText before the dialog is shown or saved, because onSaveInstanceState reads its id
 * and onDateSet writes to it.
 */
package com.veltaren.vigilante.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	/**
	 * Bounds as dd/MM/yyyy strings; an empty string means no bound.
	 */
	String max="", min="";
	private EditText et_view;

	public void setEditText(EditText view)
	{
		et_view=view;
	}
	public DatePickerFragment(){}

	public DatePickerFragment(String maximumDate, String minimumDate){
		max=maximumDate;
		min=minimumDate;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Re-created through the no-argument constructor (e.g. after a rotation): the bounds and the
		// target field come back from the state saved below.
		if (savedInstanceState != null) {
			max = savedInstanceState.getString("max");
			min = savedInstanceState.getString("min");
			et_view = (EditText) getActivity().findViewById(savedInstanceState.getInt("et_view"));
		}

		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog dpd=new DatePickerDialog(getActivity(), this, year, month, day);

		// With no bounds at all, the maximum becomes today, so future dates can't be picked; a
		// minimum alone leaves no upper bound.
		if(!max.isEmpty())
		{
			dpd.getDatePicker().setMaxDate(stringToLong(max));
		}
		else if(min.isEmpty())
			dpd.getDatePicker().setMaxDate(c.getTimeInMillis());

		if(!min.isEmpty())
		{
			dpd.getDatePicker().setMinDate(stringToLong(min));
		}

		return dpd;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("max", max);
		outState.putString("min", min);
		outState.putInt("et_view", et_view.getId());
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// month is zero-based, so month 0 and day 5 give "05/01/" followed by the year.
		et_view.setText(String.format("%02d", day) + "/" + String.format("%02d", (month + 1)) + "/" + year);
	}

	private long stringToLong(String data){
		Calendar cal = Calendar.getInstance();
		try {
	        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", VigilanteConfig.LOCALE_PTBR);
	        // If parsing fails, the calendar keeps the current time, so a malformed bound becomes
	        // now.
	        cal.setTime(sdf.parse(data));
	    } catch (Exception e) {

	    }

		return cal.getTimeInMillis() ;
	}
}
