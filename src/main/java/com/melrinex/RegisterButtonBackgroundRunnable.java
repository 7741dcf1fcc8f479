/*
 * Sets a registration view's background to the green button drawable, through the deprecated
 * getDrawable(int), hence the suppression.
 */
package com.melrinex;

import android.view.View;

class RegisterButtonBackgroundRunnable implements Runnable {
	final RegisterActivity activity;
	final View view;
	
	RegisterButtonBackgroundRunnable(RegisterActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		view.setBackground(activity.getResources().getDrawable(R.drawable.btn_green));
	}
}
