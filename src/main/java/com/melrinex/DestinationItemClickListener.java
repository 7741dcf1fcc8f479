/*
 * Handles taps in the destination list: it records the display name, then either returns the
 * contact at once or asks first when its number looks too short.
 */
package com.melrinex;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

class DestinationItemClickListener implements AdapterView.OnItemClickListener {
    final CreateEventSelectDestinationActivity activity;


    DestinationItemClickListener(CreateEventSelectDestinationActivity createeventselectdestinationactivity) {
        activity = createeventselectdestinationactivity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Set before the number check, so displayName changes even if the user then cancels the
        // dialog; position indexes filteredContacts.
        activity.displayName = ((Map) activity.filteredContacts.get(position)).get("phone_display_name").toString();
        String phoneNumber = ((Map) activity.filteredContacts.get(position)).get("phone_number").toString();
        // Numbers of 10 or more characters are accepted directly. A shorter one, such as a
        // 7-character number, opens a confirm dialog whose OK still returns this contact.
        if (phoneNumber != null && !TextUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 10) {
            activity.returnSelectedContact(position);
        } else {
            DestinationDialogClickListener dialogClickListener = new DestinationDialogClickListener(this, position);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.select_destination_alert_number).setPositiveButton(R.string.ok, dialogClickListener).setNegativeButton(R.string.cancel, dialogClickListener).show();
        }
    }
}
