/*
 * Removes the friend on this row from the activity's parallel selection lists, then refreshes the
 * list and its height.
 */
package com.melrinex;

import android.view.View;

class RemoveItemClickListener implements View.OnClickListener {
	
	final CreateEventListAdapter adapter;
	final int position;
	
	RemoveItemClickListener(CreateEventListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}
	
	@Override
	public void onClick(View view) {
		// position is an int, so each remove below drops an element by index, which keeps the four
		// lists aligned.
		adapter.activity.selectedFriendRows.remove(position);
		adapter.activity.selectedFriendsAdapter.notifyDataSetChanged();
		adapter.activity.selectedFriendNames.remove(position);
		adapter.activity.selectedPhoneNumbers.remove(position);
		adapter.activity.selectedContactIds.remove(position);
		adapter.activity.updateSelectedListHeight();
	}
	
}
