/*
 * Stand-in for Google Analytics' entry point, which can't be had: it hands out trackers that
 * record nothing.
 */
package com.google.android.gms.b;

import android.content.Context;

public class e {

    private e() {
    }

    public static e a(Context context) {
        return new e();
    }

    /** A tracker for the given property id. */
    public m a(String trackingId) {
        return new m();
    }
}
