/*
 * Opens a date picker seeded from the activity's eventDay and limited to today or later; the
 * picked date goes to the activity's dateListener.
 */
package com.melrinex;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.Date;

class CreateEventDatePickerTask implements Runnable {
    final CreateEventActivity activity;
    final View view;


    CreateEventDatePickerTask(CreateEventActivity createeventactivity, View view) {
        activity = createeventactivity;
        this.view = view;
    }

    @Override
    public void run() {
        view.setBackground(activity.getResources().getDrawable(R.drawable.dropdown));
        // eventDay must be year-month-day with a 1-based month, so the month is reduced by one for
        // the picker; a malformed value throws here.
        String[] parts = activity.eventDay.split("\\-");
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, activity.dateListener, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));

        // The dialog is its own button listener, so pressing Save hands the picked date to
        // dateListener.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.save), datePickerDialog);
        datePickerDialog.setTitle(activity.getResources().getString(R.string.create_event_change_date));
        // Setting the minimum one second before now keeps today selectable.
        datePickerDialog.getDatePicker().setMinDate((new Date()).getTime() - 1000L);
        datePickerDialog.show();
    }
}
