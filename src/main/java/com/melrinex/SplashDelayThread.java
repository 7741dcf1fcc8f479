/*
 * Waits about two seconds off the UI thread, then opens TutorialActivity with opened_from_register
 * set and finishes the splash activity.
 */
package com.melrinex;

import android.content.Intent;

class SplashDelayThread extends Thread {
    final SplashActivity activity;
    SplashDelayThread(SplashActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        try {
            // An interrupt only cuts the wait short; the navigation below still happens.
            Thread.sleep(2000);
        } catch (Exception e) {
        }
        Intent intent = new Intent(activity, TutorialActivity.class);
        intent.putExtra("opened_from_register", true);
        activity.startActivity(intent);
        activity.finish();
    }
}
