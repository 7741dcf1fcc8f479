/*
 * A thread wrapper that holds the SMS code screen and calls its sendSmsAndWait once when started.
 */
package com.melrinex;

/**
 * Runs sendSmsAndWait on a new thread, off the thread that starts it.
 */
class SendSmsThread extends Thread {
	final RegisterSmsCodeActivity activity;
	
	SendSmsThread(RegisterSmsCodeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.sendSmsAndWait();
	}
}
