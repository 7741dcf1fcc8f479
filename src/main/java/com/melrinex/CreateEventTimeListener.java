/*
 * Writes the picked time to the on-screen label and to the activity's eventTime as the hour, a
 * colon and a two-digit minute.
 */
package com.melrinex;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class CreateEventTimeListener implements TimePickerDialog.OnTimeSetListener {
    final CreateEventActivity activity;


    CreateEventTimeListener(CreateEventActivity createeventactivity) {
        activity = createeventactivity;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The hour is unpadded and the minute zero-padded, so 9 and 5 give "9:05", the form
        // CreateEventTimePickerTask splits on ":".
        activity.eventTimeText.setText((new StringBuilder()).append(hourOfDay).append(":").append(String.format("%02d", minute)).toString());
        activity.eventTime = (new StringBuilder()).append(hourOfDay).append(":").append(String.format("%02d", minute)).toString();
    }
}
