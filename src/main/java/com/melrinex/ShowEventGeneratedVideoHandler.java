/*
 * Refreshes the show-event screen's generated video area. Any message sent here reruns
 * updateGeneratedVideoLayout on the looper of the thread that created the handler.
 */
package com.melrinex;

import android.os.Handler;
import android.os.Message;

class ShowEventGeneratedVideoHandler extends Handler {
    final ShowEventActivity activity;
    ShowEventGeneratedVideoHandler(ShowEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void handleMessage(Message message) {
        // Any message, whatever its what value, triggers a refresh of the generated video layout.
        activity.updateGeneratedVideoLayout();
    }
}
