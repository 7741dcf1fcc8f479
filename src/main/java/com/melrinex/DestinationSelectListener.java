/*
 * Applies an access dialog choice: the clicked index reads matching entries from three parallel
 * arrays on the activity into two labels and the access value.
 */
package com.melrinex;

import android.content.DialogInterface;
import android.view.View;

class DestinationSelectListener implements DialogInterface.OnClickListener {
	final CreateEventActivity activity;
	
	DestinationSelectListener(CreateEventActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.eventAccessDescriptionText.setText(activity.accessValues[which]);
		activity.eventAccessText.setText(activity.accessNames[which]);
		activity.eventAccess = activity.accessConstants[which];
		// Only "selected_contacts" shows the friend button; others hide it.
		if (activity.eventAccess.equals("selected_contacts")) {
			activity.selectFriendsButton.setVisibility(View.VISIBLE);
		} else {
			activity.selectFriendsButton.setVisibility(View.GONE);
		}
	}
}
