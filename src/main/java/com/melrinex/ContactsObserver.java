package com.melrinex;

import android.database.ContentObserver;
import android.os.Handler;
import android.text.TextUtils;

class ContactsObserver extends ContentObserver { 
	final ContactService service;
	
	ContactsObserver(ContactService service, Handler handler) { 
		super(handler); 
		this.service = service;
	}

	@Override	
	public void onChange(boolean selfChange) { 
		super.onChange(selfChange); 				
		String token = ApiClient.getInstance(service.getBaseContext()).getAccessToken(); 
			
		// We must have a token to sync successfully.
		if (token == null || TextUtils.isEmpty(token) || token.equals("")) { return; }
			
		// Read before the thread starts and written back afterwards, so syncCount keeps this
		// value.
		int tmpCount = service.getSyncCount();

		// Start a new thread for syncing contacts.
		(new ContactSyncThread(this)).start();

		service.syncCount = tmpCount;
	} 
}
