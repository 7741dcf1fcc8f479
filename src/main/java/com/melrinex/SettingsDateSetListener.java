/*
 * Applies a birthday picked in settings: stores it on the fragment and writes a readable date into
 * both the read-only and the editable labels.
 */
package com.melrinex;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.text.DateFormatSymbols;

class SettingsDateSetListener implements DatePickerDialog.OnDateSetListener {
	final SettingsFragment fragment;
	
	SettingsDateSetListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The month is 1-based and unpadded, e.g. 9 July 1990 becomes "1990-7-9", the shape
		// showBirthdayDialog and onCreateView split back into numbers.
		fragment.birthday = year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
		DateFormatSymbols symbols = new DateFormatSymbols();
		String months[] = symbols.getMonths();
		
		fragment.birthdayView.setText(dayOfMonth + " " +
			months[monthOfYear] + " "+ year);
		
		fragment.birthdayEditView.setText(dayOfMonth + " " +
				months[monthOfYear] + " "+ year);
	}	
}
