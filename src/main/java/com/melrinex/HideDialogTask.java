/*
 * Hides the dialog of its HideDialogOnClick owner. owner.dialog is read only when the task runs,
 * so it hides whichever dialog the owner holds at that moment.
 */
package com.melrinex;

class HideDialogTask implements Runnable {
	final HideDialogOnClick owner;
	
	HideDialogTask(HideDialogOnClick owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Hides the dialog captured by the click listener; it is not dismissed.
		owner.dialog.hide();	
	}
}
