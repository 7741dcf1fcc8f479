/*
 * Base receiver for upload status broadcasts. register subscribes it to UploadService's broadcast
 * action, and onReceive reads the status extra and calls one of three abstract callbacks.
 * unregister removes it, so calls must pair on the same context.
 */
package com.melrinex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class UploadReceiver extends BroadcastReceiver {
    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UploadService.getBroadcastAction());

        context.registerReceiver(this, intentFilter);
    }

    public abstract void onUploadProgress(String eventId, int progress);
    public abstract void onUploadResponse(String eventId, int code, String text);
    public abstract void onUploadFinished(String eventId);

    public void unregister(Context context) {
        // Android throws IllegalArgumentException if this receiver is not registered with the
        // given context.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored, as are null intents.
        if (intent != null && UploadService.getBroadcastAction().equals(intent.getAction())) {
            // Status 1 means progress, 2 a server response and 3 finished; a missing status
            // defaults to 0 and, like any other value, is ignored.
            int status = intent.getIntExtra("status", 0);
            // event_id is null if absent and is passed to the callbacks unchanged.
            String eventId = intent.getStringExtra("event_id");
            switch (status) {
                case 1:
                    onUploadProgress(eventId, intent.getIntExtra("progress", 0));
                    break;
                case 2:
                    onUploadResponse(eventId, intent.getIntExtra("serverResponseCode", 0), intent.getStringExtra("serverResponseMessage"));
                    break;
                case 3:
                    onUploadFinished(eventId);
                    break;
            }
        }
    }
}
