/*
 * Runs the record-video step on the event screen: when canSendVideo is true it resets the record
 * button to orange and either starts recording or reports no camera.
 */
package com.melrinex;

import android.content.pm.PackageManager;

class ShowEventCameraCheckRunnable implements Runnable {
    final ShowEventActivity activity;
    ShowEventCameraCheckRunnable(ShowEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void run() {
        if (activity.canSendVideo) {
            activity.recordVideoFrame.setBackground(activity.getResources().getDrawable(R.drawable.btn_orange));
            if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                activity.startRecordVideo();
            } else {
                activity.showError(R.string.show_event_has_no_camera);
            }
        } else {
            // When canSendVideo is false the background is left unchanged and only the timeout
            // error is shown.
            activity.showError(R.string.show_event_record_video_timeout);
        }
    }
}
