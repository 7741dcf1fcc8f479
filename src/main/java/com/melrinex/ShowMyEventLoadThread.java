package com.melrinex;

class ShowMyEventLoadThread extends Thread {
    final ShowMyEventActivity activity;
    ShowMyEventLoadThread(ShowMyEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void run() {
        // Calls shareEvent on this worker thread, not on the UI thread.
        activity.shareEvent();
    }
}
