/*
 * Restyles a registration field as a dropdown and opens a date picker preset to the activity's
 * stored birthday. The picked date goes to activity.dateSetListener.
 */
package com.melrinex;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

class BirthdayPickerRunnable implements Runnable {
	final RegisterUserDataActivity activity;
	final View view;
	
	BirthdayPickerRunnable(RegisterUserDataActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		view.setBackground(activity.getResources().getDrawable(R.drawable.dropdown));
		view.setPadding(activity.dipToPixels(5), activity.dipToPixels(5), 0, 0);
		// birthdayValue must be year-month-day with a 1-based month. For example, "2001-3-5" opens
		// at month index 2. Fewer than three numeric parts throw here.
		String parts[] = activity.birthdayValue.split("\\-");
		DatePickerDialog dialog = new DatePickerDialog(activity, 
				activity.dateSetListener, Integer.parseInt(parts[0]), 
				Integer.parseInt(parts[1])-1, Integer.parseInt(parts[2]));
		// DatePickerDialog is its own click listener, so the Save button reports the date through
		// the set listener.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().
				getString(R.string.save), dialog);
		dialog.setTitle(activity.getResources().getString(R.string.register_date_of_birth));
		dialog.show();
	}
}
