package com.melrinex;

class ErrorDialogDismissTask implements Runnable {
	final ErrorDialogButtonListener owner;
	
	ErrorDialogDismissTask(ErrorDialogButtonListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Dismisses the dialog that the button listener was built with.
		owner.dialog.dismiss();	
	}
}
