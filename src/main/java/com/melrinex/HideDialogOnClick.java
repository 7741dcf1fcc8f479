/*
 * Click listener that shows the pressed drawable on the clicked view, then posts a HideDialogTask
 * holding this listener to run after 100 ms.
 */
package com.melrinex;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

class HideDialogOnClick implements View.OnClickListener {
	final ErrorDialogHandler handler;
	final Dialog dialog;
	
	HideDialogOnClick(ErrorDialogHandler handler, Dialog dialog) {
		this.handler = handler;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		v.setBackground(handler.bActivity.getResources().getDrawable(R.drawable.btn_blue_pressed));
		new Handler().postDelayed(new HideDialogTask(this), 100);
	}

}
