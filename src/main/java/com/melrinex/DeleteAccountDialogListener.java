/*
 * Acts on the delete-account confirmation: on Yes it checks the network, shows loading and starts
 * DeleteAccountThread, otherwise it reports no connection.
 */
package com.melrinex;

import android.content.DialogInterface;

class DeleteAccountDialogListener implements DialogInterface.OnClickListener {
	final SettingsFragment fragment;

	DeleteAccountDialogListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
        switch (which){
        // Only the positive button acts; Cancel matches no case and the dialog simply closes.
        case DialogInterface.BUTTON_POSITIVE:
        	ApiClient api = ApiClient.getInstance(fragment.getActivity());
    		if (api.isNetworkAvailable()) {
    			fragment.showLoading();
    			new DeleteAccountThread(this).start();
    		} else {
    			fragment.sendMessage(R.string.error_no_internet_connection);
    		}
            break;
        }		
	}
}
