/*
 * Runs the activity's registerUser on a separate thread, off the UI thread.
 */
package com.melrinex;

class RegisterThread extends Thread {
	final RegisterActivity activity;
	
	RegisterThread(RegisterActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.registerUser();
	}
}
