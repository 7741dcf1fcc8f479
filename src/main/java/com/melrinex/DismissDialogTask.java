package com.melrinex;

class DismissDialogTask implements Runnable {
	final HideDialogOnClick owner;
	
	DismissDialogTask(HideDialogOnClick owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Hides the dialog captured by the click listener; it is not dismissed.
		owner.dialog.hide();	
	}
}
