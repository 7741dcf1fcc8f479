/*
 * Runs the activity's loadMessage on a separate thread.
 */
package com.melrinex;

class MessageLoadThread extends Thread {
	
	final MessageActivity activity;
	
	MessageLoadThread(MessageActivity a) {
		activity = a;
	}
	
	@Override
	public void run() {
		activity.loadMessage();
	}
}
