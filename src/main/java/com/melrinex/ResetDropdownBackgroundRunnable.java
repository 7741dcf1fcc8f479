/*
 * When run, puts the standard dropdown drawable back on one view of the create-event screen. The
 * view and activity are fixed at construction.
 */
package com.melrinex;

import android.view.View;

class ResetDropdownBackgroundRunnable implements Runnable {
	final CreateEventActivity activity;
	final View view;
	
	ResetDropdownBackgroundRunnable(CreateEventActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}
	
	@Override
	public void run() {
		// Only restores the dropdown background; nothing else is started.
		view.setBackground(activity.getResources().getDrawable(R.drawable.dropdown));
	}
}
