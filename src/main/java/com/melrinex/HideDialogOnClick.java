package com.melrinex;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

class HideDialogOnClick implements View.OnClickListener {
	final ErrorDialogHandler dialogHost;
	final Dialog dialog;
	
	HideDialogOnClick(ErrorDialogHandler dialog, Dialog dialogObj) {
		this.dialogHost = dialog;
		this.dialog = dialogObj;
	}
	
	@Override
	public void onClick(View v) {
		v.setBackground(dialogHost.bActivity.getResources().getDrawable(R.drawable.btn_blue_pressed));
		// Show the pressed drawable first and hide the dialog 100 ms later, so the press is
		// visible.
		new Handler().postDelayed(new DismissDialogTask(this), 100);
	}

}
