package com.veltaren.vigilante.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	private EditText mEditText;

	public void setEditText(EditText view)
	{
		mEditText = view;
	}

	/**
	 * Android needs the no-argument constructor to re-create the fragment.
	 */
	public TimePickerFragment(){}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current time as the default time in the picker
		final Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// 24-hour picker
		return new TimePickerDialog(getActivity(), this, hour, minute, true);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// A fragment re-created by Android has no field to write to.
		if (mEditText != null) {
			// HH:mm, e.g. "09:05"
			mEditText.setText(String.format(VigilanteConfig.LOCALE_PTBR, "%02d:%02d", hourOfDay, minute));
		}
	}
}
