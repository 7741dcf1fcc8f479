/*
 * A worker thread that runs the show-event activity's hideEvent, reaching the activity through the
 * listener that started it.
 */
package com.melrinex;

class HideEventThread extends Thread {
    final HideEventDialogListener owner;
    HideEventThread(HideEventDialogListener owner) { super(); this.owner = owner; }

    @Override
    public void run() {
        // Calls hideEvent on this worker thread, not on the UI thread.
        owner.activity.hideEvent();
    }
}
