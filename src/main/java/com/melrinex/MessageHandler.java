/*
 * On a message whose what is 0, copies the activity's loaded title and text into its views. Other
 * message codes are ignored.
 */
package com.melrinex;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
	
	final MessageActivity activity;
	
	MessageHandler(MessageActivity a) {
		activity = a;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			activity.titleView.setText(activity.messageTitle);
			activity.textView.setText(activity.messageText);
		}
	}
};
