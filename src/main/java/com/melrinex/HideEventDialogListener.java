/*
 * Handles the dialog that confirms hiding an event on the show-event screen. On a positive answer
 * with network, it opens the activity's progress dialog and hands the work to HideEventThread.
 * Without network, only the no-connection error is shown.
 */
package com.melrinex;

import android.content.DialogInterface;

class HideEventDialogListener implements DialogInterface.OnClickListener {
    final ShowEventActivity activity;
    HideEventDialogListener(ShowEventActivity activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts. Any other button just closes the dialog.
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Network is checked first, so the progress dialog opens only when HideEventThread
                // will start.
                if (ApiClient.getInstance(activity).isNetworkAvailable()) {
                    // Shown on the UI thread before the thread starts, so it is already visible
                    // while hideEvent runs.
                    activity.showProgressDialog();
                    (new HideEventThread(this)).start();
                } else {
                    activity.showError(R.string.error_no_internet_connection);
                }
                break;
        }
    }
}
