/*
 * Forwards a click to the settings fragment's switchToEdit, which animates the buttons and shows
 * the editable layout.
 */
package com.melrinex;

import android.view.View;

class EditClickListener implements View.OnClickListener {
	final SettingsFragment fragment;
	
	EditClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.switchToEdit();
	}	
}
