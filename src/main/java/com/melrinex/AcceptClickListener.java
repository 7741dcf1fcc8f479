/*
 * Forwards a click to the settings fragment's saveProfile, which leaves edit mode and sends the
 * changed profile.
 */
package com.melrinex;

import android.view.View;

class AcceptClickListener implements View.OnClickListener {
	final SettingsFragment fragment;
	
	AcceptClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.saveProfile();
	}	
}
