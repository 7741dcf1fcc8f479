package com.melrinex;

/**
 * Posted to call updateTimer on the given activity each time it runs.
 */
class RecordVideoRunnable implements Runnable {
	final RecordVideoActivity activity;

	RecordVideoRunnable(RecordVideoActivity activity) {
		this.activity = activity;
	} 

	@Override
	public void run() {
		activity.updateTimer();
	}
}
