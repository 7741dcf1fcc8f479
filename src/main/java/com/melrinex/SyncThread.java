package com.melrinex;

class SyncThread extends Thread {
    final ConfirmSyncDialogListener owner;
    SyncThread(ConfirmSyncDialogListener owner) { super(); this.owner = owner; }

    @Override
    public void run() {
        // Calls hideEvent on this worker thread, not on the UI thread.
        owner.activity.hideEvent();
    }
}
