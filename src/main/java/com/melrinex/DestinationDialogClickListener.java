package com.melrinex;

import android.content.DialogInterface;

/**
 * -1 is the positive button, which returns the contact. Any other button only closes the dialog.
 */
class DestinationDialogClickListener implements DialogInterface.OnClickListener {
    final DestinationItemClickListener listener;
    final int position;


    DestinationDialogClickListener(DestinationItemClickListener destinationitemclicklistener, int i) {
        listener = destinationitemclicklistener;
        position = i;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            default:
                break;

            case -1:
                listener.activity.returnSelectedContact(position);
                return;
        }
    }
}
