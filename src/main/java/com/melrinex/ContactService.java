/*
 * Keeps a ContactsObserver registered on the contacts URI, descendants included, for as long as
 * the service lives. It registers in onCreate and unregisters in onDestroy. START_STICKY asks the
 * system to recreate the service after it is killed. onBind returns null, so the service can be
 * started but not bound.
 */
package com.melrinex;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

/**
 * Runs in the background and watches the phone's contacts while it runs: a changed address book
 * syncs contacts through ContactsObserver.
 */
public class ContactService extends Service {

    int syncCount = 0;
    private ContactsObserver contactsObserver;

    public int getSyncCount() {
        return syncCount;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The no-argument Handler takes the looper of the thread running onCreate, which for a
        // service is the main thread, so observer callbacks arrive there.
        contactsObserver = new ContactsObserver(this, new Handler());
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(contactsObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
