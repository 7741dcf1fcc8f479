/*
 * Runs the activity's registerUserData on a separate thread, off the UI thread.
 */
package com.melrinex;

class RegisterUserDataThread extends Thread {
	final RegisterUserDataActivity activity;
	
	RegisterUserDataThread(RegisterUserDataActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.registerUserData();
	}
}
