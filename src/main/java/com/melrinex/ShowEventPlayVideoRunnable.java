/*
 * Starts playback of the show-event screen's video. It marks the play button green, then either
 * plays the copy saved in VIDEO_DIR or asks the activity to download it. Because it changes a
 * view, it must run on the UI thread.
 */
package com.melrinex;

import java.io.File;

class ShowEventPlayVideoRunnable implements Runnable {
    final ShowEventActivity activity;
    ShowEventPlayVideoRunnable(ShowEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void run() {
        activity.playVideoButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_green));
        // A file already in VIDEO_DIR plays at once. The network is checked only when a download
        // is needed.
        File downloadedFile = new File(DeviceInfo.VIDEO_DIR, activity.video);
        if (downloadedFile.exists()) {
            activity.playLocalVideo(activity.video);
        } else {
            // With no connection, an error is shown and no download starts.
            if (ApiClient.getInstance(activity.getBaseContext()).isNetworkAvailable()) {
                activity.downloadMyVideo();
            } else {
                activity.showError(R.string.error_no_internet_connection);
            }
        }
    }
}
