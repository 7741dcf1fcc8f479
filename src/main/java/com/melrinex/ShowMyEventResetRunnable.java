/*
 * Restores the answer upload controls: resets the uploading button background to orange, hides the
 * uploading layout and shows the upload-answer layout.
 */
package com.melrinex;

import android.view.View;

class ShowMyEventResetRunnable implements Runnable {
    final ShowMyEventActivity activity;
    ShowMyEventResetRunnable(ShowMyEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void run() {
        activity.uploadingVideoFrame.setBackground(activity.getResources().getDrawable(R.drawable.btn_orange));
        activity.uploadingVideoLayout.setVisibility(View.GONE);
        activity.uploadAnswerVideoLayout.setVisibility(View.VISIBLE);
    }
}
