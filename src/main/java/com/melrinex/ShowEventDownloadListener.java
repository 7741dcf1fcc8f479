/*
 * Updates the event screen for three downloads: the user's own video, the answer video and the
 * generated video. Each callback compares the notification id with the activity's three id getters
 * in that order and updates only the matching section. Progress moves that section's bar and
 * percentage text. Completion resets the bar and swaps the downloading layout for the player
 * layout, and an error does the same and then plays the stored file. Ids that match none of the
 * three are ignored.
 */
package com.melrinex;

import android.view.View;

class ShowEventDownloadListener extends DownloadStatusReceiver {
    final ShowEventActivity activity;
    ShowEventDownloadListener(ShowEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void onProgress(String notificationId, int progress) {
        // notificationId must be non-null, since equals is called on it; if two getters returned
        // the same id, only the first branch would run.
        if (notificationId.equals(activity.getMyVideoNotificationId())) {
            activity.downloadingMyVideoProgressBar.setProgress(progress);
            // Example: progress 42 gives the downloading text followed by " 42%".
            activity.downloadingMyVideoText.setText(activity.getString(R.string.show_event_downloading_video_text) + " " + progress + "%");
        } else if (notificationId.equals(activity.getAnswerVideoNotificationId())) {
            activity.downloadingAnswerVideoProgressBar.setProgress(progress);
            activity.downloadingAnswerVideoText.setText(activity.getString(R.string.show_event_downloading_video_text) + " " + progress + "%");
        } else if (notificationId.equals(activity.getGeneratedVideoNotificationId())) {
            activity.downloadingGeneratedVideoProgressBar.setProgress(progress);
            activity.downloadingGeneratedVideoText.setText(activity.getString(R.string.show_event_downloading_video_text) + " " + progress + "%");
        }
    }

    /**
     * Resetting the bar to 0 means a later download in the same section starts from an empty bar.
     */
    @Override
    public void onComplete(String notificationId) {
        if (notificationId.equals(activity.getMyVideoNotificationId())) {
            activity.downloadingMyVideoProgressBar.setProgress(0);
            activity.showVideoLayout.setVisibility(View.VISIBLE);
            activity.downloadingMyVideoLayout.setVisibility(View.GONE);
        } else if (notificationId.equals(activity.getAnswerVideoNotificationId())) {
            activity.downloadingAnswerVideoProgressBar.setProgress(0);
            activity.playAnswerLayout.setVisibility(View.VISIBLE);
            activity.downloadingAnswerVideoLayout.setVisibility(View.GONE);
        } else if (notificationId.equals(activity.getGeneratedVideoNotificationId())) {
            activity.downloadingGeneratedVideoProgressBar.setProgress(0);
            activity.eventVideoLayout.setVisibility(View.VISIBLE);
            activity.downloadingGeneratedVideoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * On error the layouts are restored as on success, then the matching stored name is passed to
     * playLocalVideo.
     */
    @Override
    public void onError(String notificationId) {
        if (notificationId.equals(activity.getMyVideoNotificationId())) {
            activity.downloadingMyVideoProgressBar.setProgress(0);
            activity.showVideoLayout.setVisibility(View.VISIBLE);
            activity.downloadingMyVideoLayout.setVisibility(View.GONE);
            activity.playLocalVideo(activity.video);
        } else if (notificationId.equals(activity.getAnswerVideoNotificationId())) {
            activity.downloadingAnswerVideoProgressBar.setProgress(0);
            activity.playAnswerLayout.setVisibility(View.VISIBLE);
            activity.downloadingAnswerVideoLayout.setVisibility(View.GONE);
            activity.playLocalVideo(activity.answerVideo);
        } else if (notificationId.equals(activity.getGeneratedVideoNotificationId())) {
            activity.downloadingGeneratedVideoProgressBar.setProgress(0);
            activity.eventVideoLayout.setVisibility(View.VISIBLE);
            activity.downloadingGeneratedVideoLayout.setVisibility(View.GONE);
            activity.playLocalVideo(activity.generatedVideo);
        }
    }
}
