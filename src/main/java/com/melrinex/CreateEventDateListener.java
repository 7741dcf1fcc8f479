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
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // month is zero-based. The label shows day, the month name in the default locale,
        // and year, while eventDay stores month + 1.
        String monthName = (new DateFormatSymbols()).getMonths()[month];
        activity.eventDateText.setText((new StringBuilder()).append(dayOfMonth).append(" ").append(monthName).append(" ").append(year).toString());
        activity.eventDay = (new StringBuilder()).append(year).append("-").append(month + 1).append("-").append(dayOfMonth).toString();
    }
}
