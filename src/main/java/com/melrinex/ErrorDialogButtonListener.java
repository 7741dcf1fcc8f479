/*
 * Button click listener that swaps in the pressed drawable, then closes the dialog it was built
 * with after a delay.
 */
package com.melrinex;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

class ErrorDialogButtonListener implements View.OnClickListener {
	final FragmentErrorDialogHandler handler;
	final Dialog dialog;
	
	ErrorDialogButtonListener(FragmentErrorDialogHandler handler, Dialog dialog) {
		this.handler = handler;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		v.setBackground(handler.fragment.getResources().getDrawable(R.drawable.btn_blue_pressed));
		// ErrorDialogDismissTask dismisses the dialog 100 ms later.
		new Handler().postDelayed(new ErrorDialogDismissTask(this), 100);
	}
}
