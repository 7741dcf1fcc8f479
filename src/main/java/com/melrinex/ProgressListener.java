/*
 * Upload progress callback handed to the avatar upload; it ignores the byte counts it receives.
 */
package com.melrinex;

class ProgressListener implements UploadProgressListener {
	final SettingsFragment fragment;
	
	ProgressListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onProgress(long bytesRead) {}

}
