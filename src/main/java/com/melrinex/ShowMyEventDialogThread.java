package com.melrinex;

class ShowMyEventDialogThread extends Thread {
    final ShowMyEventDialogListener owner;
    ShowMyEventDialogThread(ShowMyEventDialogListener owner) { super(); this.owner = owner; }

    @Override
    public void run() {
        // Calls makeVideoVisible on this worker thread, not on the UI thread.
        owner.activity.makeVideoVisible();
    }
}
