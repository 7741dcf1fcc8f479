/*
 * Stand-in for a Google Analytics tracker, which can't be had: it records nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {

    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /** The current screen's name. */
    public void setScreenName(String screenName) {
    }
}
