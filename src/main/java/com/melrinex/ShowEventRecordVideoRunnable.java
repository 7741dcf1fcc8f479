/*
 * Resets the upload button to orange and starts RecordVideoActivity for result with request code
 * 9, asking it to write to the activity's recorded-video file.
 */
package com.melrinex;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

class ShowEventRecordVideoRunnable implements Runnable {
    final ShowEventActivity activity;
    ShowEventRecordVideoRunnable(ShowEventActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        activity.uploadVideoFrame.setBackground(activity.getResources().getDrawable(R.drawable.btn_orange));
        // Kept on the activity rather than in a local, so the URI outlives this call.
        activity.fileUri = Uri.fromFile(activity.getRecordedVideoFile());
        Intent mediaIntent = new Intent(activity, RecordVideoActivity.class);
        // The URI travels as a string, so the receiver must read it with getStringExtra.
        mediaIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.fileUri.toString());
        mediaIntent.putExtra("open_show_video", true);
        activity.startActivityForResult(mediaIntent, 9);
    }
}
