/*
 * Gives dialogs a button listener with no effect, so pressing a button only closes its dialog.
 */
package com.melrinex;

import android.content.DialogInterface;

class FragmentNoOpDialogListener implements DialogInterface.OnClickListener {
	final BaseFragment fragment;
	
	FragmentNoOpDialogListener(BaseFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * Ignores every button press; this is the fragment's default clickListener.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
