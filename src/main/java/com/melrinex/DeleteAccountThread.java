/*
 * Runs the settings fragment's blocking deleteAccount off the UI thread, reaching the fragment
 * through the dialog listener that started it.
 */
package com.melrinex;

class DeleteAccountThread extends Thread {
	final DeleteAccountDialogListener dialogListener;
	
	DeleteAccountThread(DeleteAccountDialogListener dialogListener) {
		this.dialogListener = dialogListener;
	}
	
	@Override
	public void run() {
		dialogListener.fragment.deleteAccount();
	}
}
