/*
 * Handles taps on the events list: it tints the tapped row, records it in the fragment's
 * selectedLayout, posts ClearItemHighlightTask to restore the colour after 100 ms, and opens
 * ShowEventActivity.
 */
package com.melrinex;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

class EventItemClickListener implements AdapterView.OnItemClickListener {
    final UpcomingEventsFragment fragment;

    EventItemClickListener(UpcomingEventsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.selectedLayout = (RelativeLayout) view.findViewById(R.id.item_parent_layout);
        fragment.selectedLayout.setBackgroundColor(fragment.getResources().getColor(R.color.events_background_color_clicked));
        // Reset to default color of the item
        new Handler().postDelayed(new ClearItemHighlightTask(this), 100);

        Intent intent = new Intent(fragment.getActivity(), ShowEventActivity.class);
        // The position indexes eventIds, which loadEvents fills in the same order as the adapter
        // rows.
        intent.putExtra("event_id", fragment.eventIds.get(position));
        fragment.startActivity(intent);
    }
}
