/*
 * Answers the dialog that confirms making the event's video visible. A positive answer with
 * network opens the progress dialog and starts ShowMyEventMakeVisibleThread. Every other outcome
 * turns videoVisibleSwitch back off, so the switch stays on only when the request is actually
 * started.
 */
package com.melrinex;

import android.content.DialogInterface;

class ShowMyEventVisibilityDialogListener implements DialogInterface.OnClickListener {
    final ShowMyEventActivity activity;
    ShowMyEventVisibilityDialogListener(ShowMyEventActivity activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both failure paths set skipNextCheckedChange before unchecking, so the revert does not reopen the
        // dialog.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Only a positive answer with network starts the thread that makes the video
                // visible.
                if (ApiClient.getInstance(activity).isNetworkAvailable()) {
                    activity.showProgressDialog();
                    (new ShowMyEventMakeVisibleThread(this)).start();
                } else {
                    // The flag must be set first, because setChecked calls the switch's change
                    // listener at once, before it returns.
                    activity.skipNextCheckedChange = true;
                    activity.videoVisibleSwitch.setChecked(false);
                    activity.showError(R.string.error_no_internet_connection);
                }
                break;
            // Any button other than positive cancels the change by reverting the switch.
            default:
                activity.skipNextCheckedChange = true;
                activity.videoVisibleSwitch.setChecked(false);
                break;
        }
    }
}
