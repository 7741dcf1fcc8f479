/*
 * Restores the tapped view's play icon and hides the view, then rewinds the video to 0 and starts
 * it, so every tap replays from the start.
 */
package com.melrinex;

import android.view.View;

class SubmitVideoPlayRunnable implements Runnable {
    final SubmitVideoActivity activity;
    final View view;
    SubmitVideoPlayRunnable(SubmitVideoActivity activity, View view) { this.activity = activity; this.view = view; }

    @Override
    public void run() {
        view.setBackground(activity.getResources().getDrawable(R.drawable.ic_play_video));
        view.setVisibility(View.GONE);
        activity.videoView.seekTo(0);
        activity.videoView.start();
    }
}
