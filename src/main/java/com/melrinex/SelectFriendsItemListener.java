/*
 * Toggles a contact's selection when its row is tapped. It keeps the activity's id, number and
 * name lists in step, swaps the checkbox image, and shows the new selected count.
 */
package com.melrinex;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.Map;

class SelectFriendsItemListener implements AdapterView.OnItemClickListener {
	
	final CreateEventSelectFriendsActivity activity;
	
	SelectFriendsItemListener(CreateEventSelectFriendsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		Integer currentId = Integer.parseInt(((Map) activity.visibleContacts.get(position)).get("contact_id").toString());
		String currentPhone = ((Map) activity.visibleContacts.get(position)).get("phone_number").toString();
		String currentName = ((Map) activity.visibleContacts.get(position)).get("phone_display_name").toString();
		ImageView checkbox = (ImageView) view.findViewById(R.id.checkboxImage);
		// Only the id list decides membership. currentId is an Integer, so remove(currentId)
		// removes that value rather than the element at that index. Numbers and names are likewise
		// removed by their first equal entry.
		if (activity.selectedPhoneIds.indexOf(currentId) >= 0) {
			activity.selectedPhoneIds.remove(currentId);
			activity.selectedPhoneNumbers.remove(currentPhone);
			activity.selectedPhoneNames.remove(currentName);
			checkbox.setImageDrawable(activity.getResources().getDrawable(R.drawable.check_deactive));
		}
		else {
			activity.selectedPhoneIds.add(currentId);
			activity.selectedPhoneNumbers.add(currentPhone);
			activity.selectedPhoneNames.add(currentName);
			checkbox.setImageDrawable(activity.getResources().getDrawable(R.drawable.check_active));
		}
		activity.selectedCountView.setText("" + activity.selectedPhoneIds.size());
	}
}
