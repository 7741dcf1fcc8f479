/*
 * Sets a view on the SMS code screen to the green button drawable, using the deprecated
 * getDrawable(int) under a suppression.
 */
package com.melrinex;

import android.view.View;

class RegisterSmsButtonRunnable implements Runnable {
	final RegisterSmsCodeActivity activity;
	final View view;
	
	RegisterSmsButtonRunnable(RegisterSmsCodeActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		view.setBackground(activity.getResources().getDrawable(R.drawable.btn_green));
	}
}
