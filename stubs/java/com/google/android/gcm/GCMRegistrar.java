/*
 * Stand-in for the Google Cloud Messaging client's registrar, which can't be had. register stands
 * for the push service's round trip: it makes a registration id for this app and stores it, so
 * that the next getRegistrationId returns it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The stored registration id, "" before any. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String senderId) {
        String id = "reg-" + senderId.hashCode() + "-" + UUID.randomUUID();
        // Stores the id at once and never calls onRegistered; the real register only sends an
        // asynchronous request.
        prefs(context).edit().putString(PROPERTY_REG_ID, id).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
