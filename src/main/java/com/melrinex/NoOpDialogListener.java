package com.melrinex;

import android.content.DialogInterface;

/**
 * This classes purpose is to be a passthrough that does nothing.
 * 
 **/
	
class NoOpDialogListener implements DialogInterface.OnClickListener {
	final BaseActivity activity;
	
	NoOpDialogListener(BaseActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Any button press, whatever its which value, runs no code here.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
