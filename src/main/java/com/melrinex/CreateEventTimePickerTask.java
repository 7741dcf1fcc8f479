/*
 * Opens a 24-hour time picker seeded from eventTime and titled with the UTC offset; the chosen
 * time goes to the activity's timeListener.
 */
package com.melrinex;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;

class CreateEventTimePickerTask implements Runnable {
    final CreateEventActivity activity;
    final View view;


    CreateEventTimePickerTask(CreateEventActivity createeventactivity, View view) {
        activity = createeventactivity;
        this.view = view;
    }

    @Override
    public void run() {
        view.setBackground(activity.getResources().getDrawable(R.drawable.dropdown));
        try {
            // eventTime must be hour:minute; a missing or malformed value throws, the exception is
            // caught, and no dialog appears.
            String[] arrTime = activity.eventTime.split(":");
            TimePickerDialog timePickerDialog = new TimePickerDialog(activity, activity.timeListener, Integer.parseInt(arrTime[0]), Integer.parseInt(arrTime[1]), true);
            // The dialog listens to its own Save button, so the chosen time reaches timeListener.
            timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.save), timePickerDialog);
            timePickerDialog.setTitle((new StringBuilder()).append(activity.getResources().getString(R.string.create_event_change_time)).append(" GMT").append(BaseActivity.getUtcOffset()).toString());
            timePickerDialog.show();
        } catch (Exception e) {
        }
    }
}
