/*
 * Styles a registration view as a dropdown: dropdown background plus 5 dp of left and top padding
 * converted by activity.dipToPixels.
 */
package com.melrinex;

import android.view.View;

class RegisterDropdownRunnable implements Runnable {
	final RegisterActivity activity;
	final View view;
	
	RegisterDropdownRunnable(RegisterActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		view.setBackground(activity.getResources().getDrawable(R.drawable.dropdown));
		view.setPadding(activity.dipToPixels(5), activity.dipToPixels(5), 0, 0);
	}
}
