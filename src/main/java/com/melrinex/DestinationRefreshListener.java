/*
 * On pull-to-refresh, starts a background contact sync for the destination list; when offline, it
 * stops the spinner and shows an error instead.
 */
package com.melrinex;

import android.support.v4.widget.SwipeRefreshLayout;

class DestinationRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final CreateEventSelectDestinationActivity activity;


    DestinationRefreshListener(CreateEventSelectDestinationActivity createeventselectdestinationactivity) {
        activity = createeventselectdestinationactivity;
    }


    @Override
    public void onRefresh() {
        if (ApiClient.getInstance(activity).isNetworkAvailable()) {
            // The handler is built here, on the thread calling onRefresh, and stored before the
            // thread starts, so it is in place when the sync runs.
            activity.refreshHandler = new DestinationRefreshHandler(this);
            (new DestinationRefreshThread(this)).start();
        } else {
            activity.refreshLayout.setRefreshing(false);
            activity.showError(R.string.error_no_internet_connection);
        }
    }


}
