/*
 * A worker thread started once the user confirms making the video visible; it reaches the activity
 * through the listener that started it.
 */
package com.melrinex;

class ShowMyEventMakeVisibleThread extends Thread {
    final ShowMyEventVisibilityDialogListener owner;
    ShowMyEventMakeVisibleThread(ShowMyEventVisibilityDialogListener owner) { super(); this.owner = owner; }

    @Override
    public void run() {
        // Calls makeVideoVisible on this worker thread, not on the UI thread.
        owner.activity.makeVideoVisible();
    }
}
