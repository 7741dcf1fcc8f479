/*
 * On pull-to-refresh, starts a background contact sync for friend selection; when offline, it
 * stops the spinner and shows an error instead.
 */
package com.melrinex;

import android.support.v4.widget.SwipeRefreshLayout;

class FriendsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final CreateEventSelectFriendsActivity activity;


    FriendsRefreshListener(CreateEventSelectFriendsActivity createeventselectfriendsactivity) {
        activity = createeventselectfriendsactivity;
    }


    @Override
    public void onRefresh() {
        if (ApiClient.getInstance(activity).isNetworkAvailable()) {
            // The handler is created on the thread calling onRefresh and stored before the thread
            // starts, so it exists when the sync runs.
            activity.refreshHandler = new FriendsRefreshHandler(this);
            (new FriendsRefreshThread(this)).start();
        } else {
            activity.swipeRefreshLayout.setRefreshing(false);
            activity.showError(R.string.error_no_internet_connection);
        }
    }


}
