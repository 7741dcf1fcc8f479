/*
 * A thread wrapper that runs the own-event screen's shareEvent once when started.
 */
package com.melrinex;

class ShowMyEventShareThread extends Thread {
    final ShowMyEventActivity activity;
    ShowMyEventShareThread(ShowMyEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void run() {
        // Calls shareEvent on this worker thread, not on the UI thread.
        activity.shareEvent();
    }
}
