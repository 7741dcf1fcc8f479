/*
 * Resets the tapped view's retake background and finishes with RESULT_OK and result "retake". Save
 * also uses RESULT_OK, so the caller can tell the two apart only by this extra.
 */
package com.melrinex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class SubmitVideoRetakeRunnable implements Runnable {
    final SubmitVideoActivity activity;
    final View view;
    SubmitVideoRetakeRunnable(SubmitVideoActivity activity, View view) { this.activity = activity; this.view = view; }

    @Override
    public void run() {
        view.setBackground(activity.getResources().getDrawable(R.drawable.btn_retake));
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "retake");
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }
}
