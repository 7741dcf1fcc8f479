/*
 * Resets the upload button to orange and starts RecordVideoActivity for result with request code
 * 10, asking it to write to the answer video file.
 */
package com.melrinex;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

class ShowMyEventRecordRunnable implements Runnable {
    final ShowMyEventActivity activity;
    ShowMyEventRecordRunnable(ShowMyEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void run() {
        activity.uploadVideoFrame.setBackground(activity.getResources().getDrawable(R.drawable.btn_orange));
        // Kept on the activity in outputVideoUri, so the URI outlives this call.
        activity.outputVideoUri = Uri.fromFile(activity.answerVideoFile());
        Intent mediaIntent = new Intent(activity, RecordVideoActivity.class);
        // The URI travels as a string, so the receiver must read it with getStringExtra.
        mediaIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.outputVideoUri.toString());
        mediaIntent.putExtra("open_show_video", true);
        activity.startActivityForResult(mediaIntent, 10);
    }
}
