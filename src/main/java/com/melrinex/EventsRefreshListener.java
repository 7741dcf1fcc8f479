package com.melrinex;

import android.support.v4.widget.SwipeRefreshLayout;

/** Анонимный класс обновления списка событий по свайпу */
class EventsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final UpcomingEventsFragment fragment;

    EventsRefreshListener(UpcomingEventsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        // If internet connection is lost we need to stop updating list
        if(ApiClient.getInstance(fragment.getActivity()).isNetworkAvailable()) {
            // Created here, on the UI thread, before the sync thread starts, so the completion
            // message from syncEvents is handled on the UI thread.
            fragment.syncHandler = new EventsRefreshHandler(this);
            new EventsSyncThread(this).start();
        } else {
            fragment.swipeLayout.setRefreshing(false);
            // Получаем и показываем описание ошибки по ее коду
            fragment.sendMessage(R.string.error_no_internet_connection);
        }
    }
}
