/*
 * Background thread that does only one thing: call the event activity's refreshEventCounts.
 */
package com.melrinex;

class ShowEventLoadThread extends Thread {
    final ShowEventActivity activity;
    ShowEventLoadThread(ShowEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void run() {
        activity.refreshEventCounts();
    }
}
