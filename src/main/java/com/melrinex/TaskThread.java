package com.melrinex;

/**
 * Runs contact sync on its own thread through the shared ApiClient instance.
 */
class TaskThread extends Thread {
	
	final ApiClient client;
	
	TaskThread(ApiClient c) {
		client = c;
	}
	
	@Override
	public void run() {
		ApiClient api = ApiClient.getInstance(client.context);
		api.syncContacts();
	} 
}
