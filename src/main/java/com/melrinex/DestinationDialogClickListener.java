/*
 * Handles the confirm dialog shown for a contact whose number is short or missing.
 */
package com.melrinex;

import android.content.DialogInterface;

class DestinationDialogClickListener implements DialogInterface.OnClickListener {
    final DestinationItemClickListener listener;
    final int position;


    DestinationDialogClickListener(DestinationItemClickListener destinationitemclicklistener, int position) {
        listener = destinationitemclicklistener;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button returns the contact at the stored position; Cancel and any
        // other button just let the dialog close.
        switch (which) {
            default:
                break;

            case DialogInterface.BUTTON_POSITIVE:
                listener.activity.returnSelectedContact(position);
                return;
        }
    }
}
