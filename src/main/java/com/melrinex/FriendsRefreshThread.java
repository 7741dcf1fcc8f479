/*
 * Runs the friends activity's syncContacts on a new thread, off the caller's thread.
 */
package com.melrinex;

class FriendsRefreshThread extends Thread {
    final FriendsRefreshListener listener;


    FriendsRefreshThread(FriendsRefreshListener friendsrefreshlistener) {
        super();
        listener = friendsrefreshlistener;
    }

    @Override
    public void run() {
        listener.activity.syncContacts();
    }
}
