/*
 * A thread wrapper that calls the SMS code screen's submitSmsCode once when started.
 */
package com.melrinex;

/**
 * Runs submitSmsCode on a new thread, off the thread that starts it.
 */
class SubmitSmsCodeThread extends Thread {
	final RegisterSmsCodeActivity activity;
	
	SubmitSmsCodeThread(RegisterSmsCodeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.submitSmsCode();
	}
}
