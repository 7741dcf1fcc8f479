package com.melrinex;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.text.DateFormatSymbols;

/**
 * Writes the picked date into the create-event screen.
 */
class CreateEventDateListener implements DatePickerDialog.OnDateSetListener {
    final CreateEventActivity activity;


    CreateEventDateListener(CreateEventActivity createeventactivity) {
        activity = createeventactivity;
    }

    @Override
    public void onDateSet(DatePicker datepicker, int i, int j, int k) {
        // j is the zero-based month. The label shows day, the month name in the default locale,
        // and year, while eventDay stores j + 1.
        String[] arrMonths = (new DateFormatSymbols()).getMonths();
        String s = arrMonths[j];
        activity.eventDateText.setText((new StringBuilder()).append(k).append(" ").append(s).append(" ").append(i).toString());
        activity.eventDay = (new StringBuilder()).append(i).append("-").append(j + 1).append("-").append(k).toString();
    }
}
