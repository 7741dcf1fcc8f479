/*
 * Stand-in for the Google Cloud Messaging client's intent service base class, which can't be had.
 * Push delivery is the host's part: a run starts the app's subclass with an intent whose extra
 * "message" holds the push JSON, and this class hands it to onMessage(Context, Intent).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Every intent goes to onMessage whatever its action; the real client dispatches by
            // action to onRegistered, onError and the other callbacks.
            onMessage(getApplicationContext(), intent);
        }
    }

    /** A push message arrived. */
    protected abstract void onMessage(Context context, Intent intent);

    /** Deleted messages were reported by the push service. */
    protected void onDeletedMessages(Context context, int total) {
    }

    /** A recoverable error; true lets the client retry. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /** The device was registered with this id. */
    protected void onRegistered(Context context, String registrationId) {
    }

    /** The device was unregistered. */
    protected void onUnregistered(Context context, String registrationId) {
    }

    /** An unrecoverable error. */
    protected void onError(Context context, String errorId) {
    }
}
