/*
 * Counts one step per second from 0 to activity.timeoutSeconds, moving the progress bar and
 * posting tick messages to countdownHandler, then posts 0 to mark the end.
 */
package com.melrinex;

class CountdownThread extends Thread {
	final RegisterSmsCodeActivity activity;

	CountdownThread(RegisterSmsCodeActivity activity) {
		this.activity = activity;
	}

	public void run() {
		try {
			for (int i = 0; i <= activity.timeoutSeconds; ++i) {
				activity.progressBar.setProgress(i);
				// Ticks are sent as seconds times ten so they never equal the handler's control
				// codes 0, 1 and 2. Step 0 would be 0, so it goes out as 11, which the handler
				// reads as one second elapsed.
				int msg = i*10;
				if (msg == 0) {
					msg = 11;
				} 
				activity.countdownHandler.sendEmptyMessage(msg);
				Thread.sleep(1000);
			}
			// An interrupt during sleep lands in the empty catch and skips this final message.
			activity.countdownHandler.sendEmptyMessage(0);
		} catch (Exception e) {
		}
	}
}
