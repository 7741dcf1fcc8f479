/*
 * Puts the tutorial button's normal background drawable back on the view, then calls the
 * activity's shareInvite.
 */
package com.melrinex;

import android.view.View;

class TutorialButtonRunnable implements Runnable {
	
	final MainActivity activity;
	final View view;
	
	TutorialButtonRunnable(MainActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}
	
	@Override
	public void run() {
		view.setBackground(activity.getResources().getDrawable(R.drawable.tutorial_button_bg));
		activity.shareInvite();
	}
};
