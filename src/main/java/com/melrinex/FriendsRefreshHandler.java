/*
 * Runs on the looper it was created on and, for any message, reloads the friends list and stops
 * the swipe-refresh spinner.
 */
package com.melrinex;

import android.os.Handler;
import android.os.Message;

class FriendsRefreshHandler extends Handler {
    final FriendsRefreshListener listener;


    FriendsRefreshHandler(FriendsRefreshListener friendsrefreshlistener) {
        super();
        listener = friendsrefreshlistener;
    }

    @Override
    public void handleMessage(Message message) {
        listener.activity.loadContacts();
        listener.activity.swipeRefreshLayout.setRefreshing(false);
    }
}
