/*
 * Runs the settings fragment's blocking uploadAvatar on a separate worker thread.
 */
package com.melrinex;

class UploadAvatarThread extends Thread {
	final SettingsFragment fragment;
	
	UploadAvatarThread(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		fragment.uploadAvatar();
	}
}
