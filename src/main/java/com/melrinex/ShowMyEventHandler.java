/*
 * Any message, whatever its what code, hides the visibility switch and shows the visibility text
 * in its place.
 */
package com.melrinex;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class ShowMyEventHandler extends Handler {
    final ShowMyEventActivity activity;
    ShowMyEventHandler(ShowMyEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void handleMessage(Message message) {
        activity.videoVisibleSwitch.setVisibility(View.GONE);
        activity.videoVisibleText.setVisibility(View.VISIBLE);
    }
}
