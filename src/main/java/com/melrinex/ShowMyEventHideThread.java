/*
 * A worker thread started by the hide dialog listener; it reaches the activity through that
 * listener.
 */
package com.melrinex;

class ShowMyEventHideThread extends Thread {
    final ShowMyEventHideDialogListener owner;
    ShowMyEventHideThread(ShowMyEventHideDialogListener owner) { super(); this.owner = owner; }

    @Override
    public void run() {
        // Calls hideEvent on this worker thread, not on the UI thread.
        owner.activity.hideEvent();
    }
}
