/*
 * Fills the SMS code field from a received broadcast and immediately starts verification on the
 * registration activity.
 */
package com.melrinex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

class SmsCodeReceiver extends BroadcastReceiver {
	final RegisterSmsCodeActivity activity;
	
	SmsCodeReceiver(RegisterSmsCodeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		TextView smsCodeEdit = (TextView) activity.findViewById(R.id.smsCode);
		// The intent must carry extras, with the code under "sms".
		smsCodeEdit.setText(intent.getExtras().getString("sms"));
		activity.verifySmsCode();
	}	
}
