/*
 * Opens event creation for the tapped card and shows a pressed background for 100 ms.
 */
package com.melrinex;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

class EventTypeClickListener implements View.OnClickListener {
    final EventTypesFragment fragment;
    final Integer position;


    EventTypeClickListener(EventTypesFragment fragment, Integer position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        v.setBackground(fragment.getResources().getDrawable(R.drawable.create_card_bg_pressed));
        (new Handler()).postDelayed(new EventTypeClickResetTask(this, v), 100L);
        Intent intent = new Intent(fragment.getActivity(), CreateEventActivity.class);
        // Stored on the fragment because onActivityResult passes it on to ShowEventActivity; the
        // result comes back under request code 3.
        fragment.eventType = fragment.eventTypeValues[position.intValue()];
        intent.putExtra("event_type", fragment.eventType);
        fragment.startActivityForResult(intent, 3);
    }
}
