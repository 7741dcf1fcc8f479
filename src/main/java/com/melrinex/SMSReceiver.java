/*
 * Joins the bodies of an incoming SMS's parts, looks for the marker text and rebroadcasts what
 * follows it inside this app as SMS_RECEIVED_ACTION with the code in the "sms" extra, which
 * RegisterSmsCodeActivity listens for.
 */
package com.melrinex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            final Object[] pdusObj = (Object[]) bundle.get("pdus");

            SmsMessage[] msgs = new SmsMessage[pdusObj.length];
            String msg = "";

            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                // A long SMS arrives as several PDUs, so all bodies are joined before searching.
                msg += msgs[i].getMessageBody().toString();
            }

            if (msg.indexOf("Melrinex code:") >= 0) {
                String[] splitMsg = msg.split("Melrinex code:", -1);
                // "Melrinex code: 4821" splits into "" and " 4821", giving 4821; any text after a
                // second marker is dropped.
                String code = splitMsg[1].trim();

                Intent broadcast = new Intent();
                broadcast.setAction("SMS_RECEIVED_ACTION");
                // Limits delivery to this app's own receivers.
                broadcast.setPackage(context.getPackageName());
                broadcast.putExtra("sms", code);
                context.sendBroadcast(broadcast);
            }
        }
    }
}
