package com.melrinex;

/**
 * Runs sendSmsAndWait on a new thread, off the thread that starts it.
 */
class SmsCodeBackThread extends Thread {
	final RegisterSmsCodeActivity activity;
	
	SmsCodeBackThread(RegisterSmsCodeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.sendSmsAndWait();
	}
}
