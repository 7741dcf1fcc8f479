package com.melrinex;

import android.content.Context;
import android.content.SharedPreferences;

class ContactSyncThread extends Thread {
	final ContactsObserver observer;

	ContactSyncThread(ContactsObserver observer) {
		super();
		this.observer = observer;
	}

	@Override
	public void run() {
		// Network is checked once; if it drops afterwards, syncContacts runs anyway.
		if (ApiClient.getInstance(observer.service.getBaseContext()).isNetworkAvailable()) {
			// Sync to server if we have network
			ApiClient.getInstance(observer.service.getBaseContext()).syncContacts();
		} else {
			// Otherwise mark that contacts need syncing later
			SharedPreferences sharedPrefs = observer.service.getSharedPreferences("melrinex_config", Context.MODE_PRIVATE);
			// commit() blocks until written, which happens on this background thread.
			sharedPrefs.edit().putBoolean("need_contact_syncronyze", true).commit();
		}
	}
}
