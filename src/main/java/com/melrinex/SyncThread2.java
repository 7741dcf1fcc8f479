package com.melrinex;

class SyncThread2 extends Thread {
    private final EventsRefreshListener refreshListener;

    SyncThread2(EventsRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public void run() {
        // Keeps the network sync call off the UI thread.
        refreshListener.fragment.syncEvents();
    }
}
