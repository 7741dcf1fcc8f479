/*
 * Off the UI thread, asks the activity whether the SMS was delivered, then closes its progress
 * dialog in both outcomes before either submitting the code or showing a not-delivered error.
 */
package com.melrinex;

class DeliveryCheckThread extends Thread {
	final RegisterSmsCodeActivity activity;
	
	DeliveryCheckThread(RegisterSmsCodeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if (activity.checkSmsReceived()) {
			activity.dismissProgressDialog();
			activity.submitSmsCode();
		} else {
			activity.dismissProgressDialog();
			activity.showError(R.string.register_check_delivery_not_delivered);
		}
	}
}
