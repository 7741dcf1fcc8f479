/*
 * Stand-in for Google Analytics' entry point, which can't be had: it hands out trackers that
 * record nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        // Each call makes a new instance; the real getInstance returns one shared instance.
        return new GoogleAnalytics();
    }

    /** A tracker for the given property id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
