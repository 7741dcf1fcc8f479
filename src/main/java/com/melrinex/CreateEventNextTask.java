/*
 * Restores the Next button's grey style and, once a destination contact is chosen, opens friend
 * selection with the current picks.
 */
package com.melrinex;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

class CreateEventNextTask implements Runnable {
    final CreateEventActivity activity;
    final View view;


    CreateEventNextTask(CreateEventActivity createeventactivity, View view) {
        activity = createeventactivity;
        this.view = view;
    }

    @Override
    public void run() {
        view.setBackground(activity.getResources().getDrawable(R.drawable.btn_round_grey));
        view.setPadding(activity.dipToPixels(30), 0, activity.dipToPixels(30), 0);
        // With no contactId chosen, an error is shown and nothing is launched.
        if (TextUtils.isEmpty(activity.contactId)) {
            activity.showError(R.string.create_event_invalid_selected_destination);
        } else {
            Intent intent = new Intent(activity, CreateEventSelectFriendsActivity.class);
            // The current selections travel as three parallel lists plus the destination contact
            // id, and the result comes back under request code 5.
            intent.putIntegerArrayListExtra("selected_friends_phone_ids", activity.selectedContactIds);
            intent.putStringArrayListExtra("selected_friends_phone_numbers", activity.selectedPhoneNumbers);
            intent.putStringArrayListExtra("selected_friends_phone_names", activity.selectedFriendNames);
            intent.putExtra("contact_id", activity.contactId);
            activity.startActivityForResult(intent, 5);
        }
    }
}
