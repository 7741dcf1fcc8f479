/*
 * Sets the dropdown drawable on the view, then starts the destination selection activity and
 * expects a result from it.
 */
package com.melrinex;

import android.content.Intent;
import android.view.View;

class OpenDestinationRunnable implements Runnable {
	final CreateEventActivity activity;
	final View view;
	
	OpenDestinationRunnable(CreateEventActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}
	
	@Override
	public void run() {
		view.setBackground(activity.getResources().getDrawable(R.drawable.dropdown));
		// Activates Select a location activity
		Intent intent = new Intent(activity, CreateEventSelectDestinationActivity.class);
		// Request code 11 tags the result this screen returns.
		activity.startActivityForResult(intent, 11);
	}
}
