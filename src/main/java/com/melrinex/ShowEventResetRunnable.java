/*
 * Restores the event screen's upload controls: resets the uploading button background to orange,
 * hides the uploading layout and shows the upload layout again.
 */
package com.melrinex;

import android.view.View;

class ShowEventResetRunnable implements Runnable {
    final ShowEventActivity activity;
    ShowEventResetRunnable(ShowEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void run() {
        activity.uploadingVideoFrame.setBackground(activity.getResources().getDrawable(R.drawable.btn_orange));
        activity.uploadingVideoLayout.setVisibility(View.GONE);
        activity.uploadVideoLayout.setVisibility(View.VISIBLE);
    }
}
