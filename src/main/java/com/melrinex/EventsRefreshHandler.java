package com.melrinex;

import android.os.Handler;
import android.os.Message;

class EventsRefreshHandler extends Handler {
    private final EventsRefreshListener refreshListener;

    EventsRefreshHandler(EventsRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Any message, whatever its what value, stops the spinner and reloads the current tab from
     * SQLite.
     */
    @Override
    public void handleMessage(Message msg) {
        // Hide refresh icon
        refreshListener.fragment.swipeLayout.setRefreshing(false);
        // And now we ready to load the list of Events
        refreshListener.fragment.loadEvents(refreshListener.fragment.currentTab);
    }
}
