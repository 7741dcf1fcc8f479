/*
 * Shows the full-screen splash layout and leaves all timing to SplashDelayThread.
 */
package com.melrinex;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Opened by MainActivity when there is no session; after a short delay SplashDelayThread opens
 * the tutorial and finishes this screen.
 */
public class SplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        new SplashDelayThread(this).start();
    }
}
