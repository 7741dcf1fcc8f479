/*
 * Handles the save dialog built by SubmitVideoSaveRunnable. The positive button returns RESULT_OK
 * with result "video_recorded" and finishes the activity.
 */
package com.melrinex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class SubmitVideoConfirmListener implements DialogInterface.OnClickListener {
    final SubmitVideoSaveRunnable owner;
    SubmitVideoConfirmListener(SubmitVideoSaveRunnable owner) { this.owner = owner; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is handled; the negative button falls through and the dialog
        // simply closes.
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "video_recorded");
                owner.activity.setResult(Activity.RESULT_OK, returnIntent);
                owner.activity.finish();
                break;
        }
    }
}
