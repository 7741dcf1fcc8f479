/*
 * Updates the user's own event screen for two downloads, the answer video and the generated video.
 * Each callback checks the answer id first, then the generated id. Progress moves the matching bar
 * and percentage text. Completion resets the bar and swaps the downloading layout for the player
 * layout. An error does the same, then opens the stored video through openVideo. Ids matching
 * neither are ignored.
 */
package com.melrinex;

import android.view.View;

class ShowMyEventDownloadListener extends DownloadStatusReceiver {
    final ShowMyEventActivity activity;
    ShowMyEventDownloadListener(ShowMyEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void onProgress(String notificationId, int progress) {
        // notificationId must be non-null, since equals is called on it.
        if (notificationId.equals(activity.answerNotificationId())) {
            activity.downloadingAnswerProgress.setProgress(progress);
            // Example: progress 7 gives the downloading text followed by " 7%".
            activity.downloadingAnswerVideoText.setText(activity.getString(R.string.show_event_downloading_video_text) + " " + progress + "%");
        } else if (notificationId.equals(activity.generatedNotificationId())) {
            activity.downloadingGeneratedProgress.setProgress(progress);
            activity.downloadingGeneratedVideoText.setText(activity.getString(R.string.show_event_downloading_video_text) + " " + progress + "%");
        }
    }

    @Override
    public void onComplete(String notificationId) {
        if (notificationId.equals(activity.answerNotificationId())) {
            activity.downloadingAnswerProgress.setProgress(0);
            activity.playMyAnswerLayout.setVisibility(View.VISIBLE);
            activity.downloadingAnswerVideoLayout.setVisibility(View.GONE);
        } else if (notificationId.equals(activity.generatedNotificationId())) {
            activity.downloadingGeneratedProgress.setProgress(0);
            activity.showVideoLayout.setVisibility(View.VISIBLE);
            activity.downloadingGeneratedVideoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Error handling restores the same layouts as completion, so the screen never stays in a
     * downloading state.
     */
    @Override
    public void onError(String notificationId) {
        if (notificationId.equals(activity.answerNotificationId())) {
            activity.downloadingAnswerProgress.setProgress(0);
            activity.playMyAnswerLayout.setVisibility(View.VISIBLE);
            activity.downloadingAnswerVideoLayout.setVisibility(View.GONE);
            // The answer download failed, so answerVideo is handed to openVideo.
            activity.openVideo(activity.answerVideo);
        } else if (notificationId.equals(activity.generatedNotificationId())) {
            activity.downloadingGeneratedProgress.setProgress(0);
            activity.showVideoLayout.setVisibility(View.VISIBLE);
            activity.downloadingGeneratedVideoLayout.setVisibility(View.GONE);
            // The generated download failed, so videoFile is handed to openVideo.
            activity.openVideo(activity.videoFile);
        }
    }
}
