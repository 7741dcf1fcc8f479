/*
 * Runs the activity's createEventOnServer on a new thread instead of the caller's.
 */
package com.melrinex;

class CreateEventLoadThread extends Thread {
    final CreateEventActivity activity;


    CreateEventLoadThread(CreateEventActivity createeventactivity) {
        super();
        activity = createeventactivity;
    }

    @Override
    public void run() {
        activity.createEventOnServer();
    }
}
