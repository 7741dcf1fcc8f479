/*
 * Lets a Handler post drive the record screen's timer update. run itself never reschedules.
 */
package com.melrinex;

/**
 * Posted to call updateTimer on the given activity each time it runs.
 */
class RecordVideoTimerRunnable implements Runnable {
	final RecordVideoActivity activity;

	RecordVideoTimerRunnable(RecordVideoActivity activity) {
		this.activity = activity;
	} 

	@Override
	public void run() {
		activity.updateTimer();
	}
}
