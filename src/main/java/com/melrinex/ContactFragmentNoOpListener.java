package com.melrinex;

import android.content.DialogInterface;

class ContactFragmentNoOpListener implements DialogInterface.OnClickListener {
	final ContactFragment activity;
	
	ContactFragmentNoOpListener(ContactFragment activity) {
		this.activity = activity;
	}
	
	/**
	 * Ignores every button press; this is the fragment's default clickListener.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
