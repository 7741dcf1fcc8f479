/*
 * Runs on the looper it was created on and, for any message, reloads the destination list and
 * stops the refresh spinner.
 */
package com.melrinex;

import android.os.Handler;
import android.os.Message;

class DestinationRefreshHandler extends Handler {
    final DestinationRefreshListener listener;


    DestinationRefreshHandler(DestinationRefreshListener destinationrefreshlistener) {
        super();
        listener = destinationrefreshlistener;
    }

    @Override
    public void handleMessage(Message message) {
        listener.activity.loadContacts();
        listener.activity.refreshLayout.setRefreshing(false);
    }
}
