/*
 * Runs the settings fragment's blocking updateProfile on a separate worker thread.
 */
package com.melrinex;

class UpdateProfileThread extends Thread {
	final SettingsFragment fragment;
	
	UpdateProfileThread(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		fragment.updateProfile();
	}
}
