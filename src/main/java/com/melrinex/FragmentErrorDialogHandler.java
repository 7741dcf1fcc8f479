/*
 * Turns messages sent through BaseFragment.sendMessage into error dialogs. Each message inflates
 * the error layout, puts the resolved string in errorMessage, wires hideButton to
 * ErrorDialogButtonListener, and shows the dialog with a transparent window and a hidden title
 * divider. The no-argument Handler constructor binds it to the looper of the thread that created
 * it.
 */
package com.melrinex;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Each message's what is a string resource id shown in a new custom error dialog.
 */
class FragmentErrorDialogHandler extends Handler {
	final BaseFragment fragment;

	FragmentErrorDialogHandler(BaseFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// The fragment must be attached, because getActivity is used throughout.
		LinearLayout dialogLayout = (LinearLayout) fragment.getActivity().getLayoutInflater().inflate(R.layout.error_alert_dialog, null);
		
		Dialog dialog = new Dialog(fragment.getActivity());
		
		// Id of the dialog's title divider.
		int titleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		
		dialog.setContentView(dialogLayout);
		
		View hideButton = dialogLayout.findViewById(R.id.hideButton);
		hideButton.setOnClickListener(new ErrorDialogButtonListener(this, dialog));

		TextView errorMessage = (TextView) dialogLayout.findViewById(R.id.errorMessage);
		// msg.what must be a valid string resource id; otherwise getString throws and no dialog is
		// shown.
		errorMessage.setText(fragment.getActivity().getResources().getString(msg.what));
				
		// A transparent window lets only the inflated layout's own background show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// The divider id may resolve to 0 or find no view; the exception is caught and the divider
		// stays as it is.
		try {
			// Hide the title divider.
			View divider = dialog.findViewById(titleDividerId); 
			divider.setBackground(new ColorDrawable(Color.TRANSPARENT));
		} catch (Exception e) {
		}
		
		// Each message makes a new dialog, so two errors in a row stack two dialogs.
		dialog.show();
	}				
}
