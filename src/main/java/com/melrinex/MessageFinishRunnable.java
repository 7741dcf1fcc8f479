/*
 * Sets the given view's background to the blue colour resource, then closes the message activity.
 */
package com.melrinex;

import android.view.View;

class MessageFinishRunnable implements Runnable {
	
	final MessageActivity activity;
	final View view;	
	
	MessageFinishRunnable(MessageActivity a, View v) {
		activity = a;
		view = v;
	}
	
	@Override
	public void run() {
		view.setBackgroundColor(activity.getResources().getColor(R.color.blue_col));
		activity.finish();
	}
}
