/*
 * Fills the registration screen's country code and name fields from the item picked in a country
 * list dialog.
 */
package com.melrinex;

import android.content.DialogInterface;

class CountrySelectListener implements DialogInterface.OnClickListener {
	final RegisterActivity activity;

	CountrySelectListener(RegisterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes both countryPhoneCodes and countryNames, so the two arrays must stay in
		// the same order.
		activity.countryCodeView.setText("+" +activity.countryPhoneCodes[which]);
		activity.countryNameView.setText(activity.countryNames[which]);
	}
}
