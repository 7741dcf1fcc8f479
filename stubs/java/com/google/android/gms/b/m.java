/*
 * Stand-in for a Google Analytics tracker, which can't be had: it records nothing.
 */
package com.google.android.gms.b;

public class m {

    public void a(boolean enableExceptionReporting) {
    }

    public void b(boolean enableAutoActivityTracking) {
    }

    public void c(boolean enableAdvertisingIdCollection) {
    }

    /** The current screen's name. */
    public void a(String screenName) {
    }
}
