/*
 * Runs the contact sync off the thread that starts it.
 */
package com.melrinex;

/**
 * Runs contact sync on its own thread through the shared ApiClient instance.
 */
class PendingContactSyncThread extends Thread {
	
	final ApiClient client;
	
	PendingContactSyncThread(ApiClient client) {
		this.client = client;
	}
	
	@Override
	public void run() {
		// Only the stored client's context is used, so the sync runs on whatever instance
		// getInstance returns at that moment.
		ApiClient.getInstance(client.context).syncContacts();
	} 
}
