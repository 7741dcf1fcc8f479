/*
 * A worker thread that runs the events fragment's syncEvents, reaching the fragment through the
 * refresh listener it was built with.
 */
package com.melrinex;

class EventsSyncThread extends Thread {
    private final EventsRefreshListener refreshListener;

    EventsSyncThread(EventsRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public void run() {
        // Keeps the network sync call off the UI thread.
        refreshListener.fragment.syncEvents();
    }
}
