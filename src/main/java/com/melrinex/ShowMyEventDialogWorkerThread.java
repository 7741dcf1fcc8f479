package com.melrinex;

class ShowMyEventDialogWorkerThread extends Thread {
    final ShowMyEventConfirmDialogListener owner;
    ShowMyEventDialogWorkerThread(ShowMyEventConfirmDialogListener owner) { super(); this.owner = owner; }

    @Override
    public void run() {
        // Calls hideEvent on this worker thread, not on the UI thread.
        owner.activity.hideEvent();
    }
}
