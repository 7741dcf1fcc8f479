/*
 * Resets the tapped button's background and closes the tutorial. When isOpenedFromRegister is
 * true, RegisterActivity is started first.
 */
package com.melrinex;

import android.content.Intent;
import android.view.View;

class TutorialFinishRunnable implements Runnable {
    final TutorialActivity activity;
    final View view;
    TutorialFinishRunnable(TutorialActivity activity, View view) { this.activity = activity; this.view = view; }

    @Override
    public void run() {
        view.setBackground(activity.getResources().getDrawable(R.drawable.tutorial_button_bg));
        if (activity.isOpenedFromRegister()) {
            Intent registerIntent = new Intent(activity, RegisterActivity.class);
            activity.startActivity(registerIntent);
        }
        activity.finish();
    }
}
