/*
 * Runs the fragment's showAvatar on this handler's looper thread for any message, so a worker
 * thread can redraw the avatar through it.
 */
package com.melrinex;

import android.os.Handler;
import android.os.Message;

class AvatarHandler extends Handler {
	final SettingsFragment fragment;
	
	AvatarHandler(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void handleMessage(Message msg) {
		fragment.showAvatar();
	}
}
