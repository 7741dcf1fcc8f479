/*
 * Runs the destination activity's syncContacts on a new thread, off the caller's thread.
 */
package com.melrinex;

class DestinationRefreshThread extends Thread {
    final DestinationRefreshListener listener;


    DestinationRefreshThread(DestinationRefreshListener destinationrefreshlistener) {
        super();
        listener = destinationrefreshlistener;
    }

    @Override
    public void run() {
        listener.activity.syncContacts();
    }
}
