/*
 * Starts ContactService for every broadcast delivered here; the intent's action is never checked,
 * so any broadcast routed to this receiver has the same effect.
 */
package com.melrinex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MelrinexAutostart extends BroadcastReceiver {

    public MelrinexAutostart() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, ContactService.class);
        context.startService(startServiceIntent);
    }
}
