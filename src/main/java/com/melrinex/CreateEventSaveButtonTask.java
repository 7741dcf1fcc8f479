/*
 * When run, sets the given view's background back to the btn_save drawable.
 */
package com.melrinex;

import android.view.View;

class CreateEventSaveButtonTask implements Runnable {
    final CreateEventActivity activity;
    final View view;


    CreateEventSaveButtonTask(CreateEventActivity createeventactivity, View view) {
        activity = createeventactivity;
        this.view = view;
    }

    @Override
    public void run() {
        view.setBackground(activity.getResources().getDrawable(R.drawable.btn_save));
    }
}
