/*
 * Turns CountdownThread messages into SMS-screen changes: codes 0, 1 and 2 switch which layouts
 * are shown, and any other value is an elapsed-seconds tick that updates the timer text.
 */
package com.melrinex;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class RegisterCountdownHandler extends Handler {
	final RegisterSmsCodeActivity activity;
	
	RegisterCountdownHandler(RegisterSmsCodeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			activity.waitSmsLayout.setVisibility(View.GONE);
			activity.sendSmsLayout.setVisibility(View.VISIBLE);
		} else if (msg.what == 1) {
			activity.waitSmsLayout.setVisibility(View.VISIBLE);
			activity.sendSmsLayout.setVisibility(View.GONE);
		} else if (msg.what == 2) {
			activity.waitSmsLayout.setVisibility(View.GONE);
			activity.checkDeliverySmsLayout.setVisibility(View.VISIBLE);
		} else {
			// A tick carries elapsed seconds times ten. For example, with timeoutSeconds 60 and
			// what 150, 15 have passed, leaving 45, shown as "0:45"; the first tick, 11, shows
			// "0:59".
			int time = activity.timeoutSeconds - (msg.what/10);
			int minutes = time/60;
			int seconds = time%60;
			
			activity.timerTextView.setText(String.format("%d:%02d", 
					minutes, seconds));
		} 
	}
}
