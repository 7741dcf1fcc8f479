package com.melrinex;

/**
 * Runs submitSmsCode on a new thread, off the thread that starts it.
 */
class SmsCodeEditThread extends Thread {
	final RegisterSmsCodeActivity activity;
	
	SmsCodeEditThread(RegisterSmsCodeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.submitSmsCode();
	}
}
