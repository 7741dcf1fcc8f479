/*
 * Base receiver for download status broadcasts: register listens for DownloadService's status
 * action, and onReceive turns each broadcast's status code into a call to one of three abstract
 * callbacks that subclasses implement.
 */
package com.melrinex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class DownloadStatusReceiver extends BroadcastReceiver {
	public void register(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.getStatusAction());
		context.registerReceiver(this, filter);
	}

	public void unregister(Context context) {
		// Throws IllegalArgumentException if this receiver was not registered on that context, so
		// calls must pair with register.
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && DownloadService.getStatusAction().equals(intent.getAction())) {
			// Status 1 means progress, 2 error and 3 complete; a missing status reads as 0 and,
			// like any other value, is ignored.
			int status = intent.getIntExtra("status", 0);
			String notificationId = intent.getStringExtra("notification_id");
			switch (status) {
			case 1:
				int progress = intent.getIntExtra("progress", 0);
				onProgress(notificationId, progress);
				break;
			case 2:
				onError(notificationId);
				break;
			case 3:
				onComplete(notificationId);
				break;
			}
		}
	}

	public abstract void onProgress(String notificationId, int progress);
	public abstract void onComplete(String notificationId);
	public abstract void onError(String notificationId);
}
