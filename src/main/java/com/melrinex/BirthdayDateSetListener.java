/*
 * Writes the date chosen in the registration birthday picker back to the activity as a readable
 * label and a year-month-day string.
 */
package com.melrinex;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.text.DateFormatSymbols;

class BirthdayDateSetListener implements DatePickerDialog.OnDateSetListener {
	final RegisterUserDataActivity activity;
	
	BirthdayDateSetListener(RegisterUserDataActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		DateFormatSymbols symbols = new DateFormatSymbols();
		String months[] = symbols.getMonths();
		
		activity.birthdayTextView.setText(dayOfMonth + " " +
				months[monthOfYear] + " "+ year);
		// DatePicker months start at 0, so one is added. For example, 5 March 2001 arrives as
		// month 2 and is stored unpadded as "2001-3-5", the shape BirthdayPickerRunnable splits
		// again.
		activity.birthdayValue = year + "-" + (monthOfYear+1) + "-"+dayOfMonth;
	}	
}
