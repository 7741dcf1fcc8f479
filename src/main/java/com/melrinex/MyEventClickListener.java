/*
 * Handles taps on the my events list. It highlights the tapped row, schedules
 * ResetBackgroundRunnable to restore the row 100 ms later, and opens ShowMyEventActivity for that
 * event.
 */
package com.melrinex;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

class MyEventClickListener implements AdapterView.OnItemClickListener {
	
	final MyEventsFragment fragment;
	
	MyEventClickListener(MyEventsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The layout is stored on the fragment because ResetBackgroundRunnable reads this field
		// when it runs.
		fragment.selectedItemLayout = (RelativeLayout) view.findViewById(R.id.item_parent_layout);
		fragment.selectedItemLayout.setBackgroundColor(fragment.getResources().getColor(R.color.events_background_color_clicked));
		new Handler().postDelayed(new ResetBackgroundRunnable(this), 100);
		
		Intent intent = new Intent(fragment.getActivity(), ShowMyEventActivity.class);
		// eventIds is filled in the same order as the list items, so the row position indexes it
		// directly.
		intent.putExtra("event_id", (String) fragment.eventIds.get(position));
		fragment.startActivity(intent);
	}

}
