/*
 * Applies loaded counts to the event screen when it gets message code 0. It hides the two loaders,
 * shows the viewer and video counts, and swaps layouts according to the activity's flags.
 */
package com.melrinex;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

class ShowEventCountsHandler extends Handler {
    final ShowEventActivity activity;
    ShowEventCountsHandler(ShowEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void handleMessage(Message message) {
        // Only what == 0 is handled; any other message code does nothing.
        if (message.what == 0) {
            activity.findViewById(R.id.eventViewsLoader).setVisibility(View.GONE);
            activity.findViewById(R.id.eventCountVideosLoader).setVisibility(View.GONE);
            TextView viewsCount = (TextView) activity.findViewById(R.id.eventViews);
            TextView videoCount = (TextView) activity.findViewById(R.id.eventCountVideos);
            viewsCount.setText(activity.viewerCount);
            videoCount.setText(activity.recordedVideoCount);
            viewsCount.setVisibility(View.VISIBLE);
            videoCount.setVisibility(View.VISIBLE);
            // videoUpdated swaps the record and upload layouts for the layout that shows the
            // recorded video.
            if (activity.videoUpdated) {
                activity.recordVideoLayout.setVisibility(View.GONE);
                activity.showVideoLayout.setVisibility(View.VISIBLE);
                activity.uploadVideoLayout.setVisibility(View.GONE);
            }
            // answerUpdated shows the answer player and hides the help text.
            if (activity.answerUpdated) {
                activity.playAnswerLayout.setVisibility(View.VISIBLE);
                activity.helpTextLayout.setVisibility(View.GONE);
            }
        }
    }
}
