/*
 * Restores the normal background of whatever layout the fragment's selectedItemLayout holds when
 * this runs.
 */
package com.melrinex;

class ResetBackgroundRunnable implements Runnable {
	
	final MyEventClickListener listener;
	
	ResetBackgroundRunnable(MyEventClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.fragment.selectedItemLayout.setBackgroundColor(listener.fragment.getResources().getColor(R.color.events_item_bg));
	}
}
