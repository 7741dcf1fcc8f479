/*
 * Handles the dialog that confirms hiding one's own event. On a positive answer with network, it
 * opens the activity's progress dialog and starts ShowMyEventHideThread.
 */
package com.melrinex;

import android.content.DialogInterface;

class ShowMyEventHideDialogListener implements DialogInterface.OnClickListener {
    final ShowMyEventActivity activity;
    ShowMyEventHideDialogListener(ShowMyEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts. Other buttons close the dialog with no change.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Without network, only an error is shown and no thread starts.
                if (ApiClient.getInstance(activity).isNetworkAvailable()) {
                    // Opened before the thread starts, so it is already up while hideEvent runs.
                    activity.showProgressDialog();
                    (new ShowMyEventHideThread(this)).start();
                } else {
                    activity.showError(R.string.error_no_internet_connection);
                }
                break;
        }
    }
}
