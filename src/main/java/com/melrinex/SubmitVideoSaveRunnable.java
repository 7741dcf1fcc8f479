/*
 * Resets the tapped view's save background and shows an OK/Cancel dialog. Only OK, through
 * SubmitVideoConfirmListener, returns the recording to the caller.
 */
package com.melrinex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

class SubmitVideoSaveRunnable implements Runnable {
    final SubmitVideoActivity activity;
    final View view;
    SubmitVideoSaveRunnable(SubmitVideoActivity activity, View view) { this.activity = activity; this.view = view; }

    @Override
    public void run() {
        view.setBackground(activity.getResources().getDrawable(R.drawable.btn_save));
        // One listener serves both buttons and checks which button was pressed.
        DialogInterface.OnClickListener dialogClickListener = new SubmitVideoConfirmListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.submit_video_message).setPositiveButton(R.string.ok, dialogClickListener)
                .setNegativeButton(R.string.cancel, dialogClickListener).show();
    }
}
