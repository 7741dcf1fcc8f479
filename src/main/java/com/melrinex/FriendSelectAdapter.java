/*
 * Extends SimpleAdapter rows for the friend picker: after the base class binds the text, getView
 * sets each row's avatar image and a checkbox image that reflects whether the friend's phone
 * number is in the activity's selection.
 */
package com.melrinex;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FriendSelectAdapter extends SimpleAdapter {
	private CreateEventSelectFriendsActivity activity;
	private List friends;
	/**
	 * Both fields hold the same list the base adapter was given, so positions line up with its
	 * rows.
	 */
	private List friendsList;
	/**
	 * Package-visible so callers can swap the image shown when a friend has no avatar or its file
	 * is missing.
	 */
	int placeholderIcon;

	public FriendSelectAdapter(CreateEventSelectFriendsActivity activity, 
			List list, int resource, String[] from, int[] to) {
		super(activity, list, resource, from, to);
		this.activity = activity;
		friends = list;
		friendsList = list;
		placeholderIcon = R.drawable.ic_list_name;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = super.getView(position, convertView, parent);

		Map item = ((List<Map>)friendsList).get(position);
		// Every item needs non-null "avatar" and "phone_number" values, since toString is called
		// on them.
		String avatar = item.get("avatar").toString();

		// Each branch sets the image explicitly because super.getView may reuse a recycled row
		// that still shows another friend's picture.
		if (avatar.equals("empty")) {
			ImageView itemImage = ((ImageView) rowView.
					findViewById(R.id.itemImage));
			itemImage.setImageDrawable(activity.getResources().
				getDrawable(placeholderIcon));
		} else {
			// A stored avatar is expected as small_<avatar>.png in DeviceInfo.AVATAR_DIR; if that
			// file is absent the placeholder is used.
			File avatarFile = new File(DeviceInfo.AVATAR_DIR,  
					"small_"+avatar+".png");
			if (avatarFile.exists()) {
				((ImageView) rowView.findViewById(R.id.itemImage)).
					setImageURI(Uri.fromFile(avatarFile));
			} else {
				ImageView itemImage = ((ImageView) rowView.
						findViewById(R.id.itemImage));
				itemImage.setImageDrawable(activity.getResources().
						getDrawable(placeholderIcon));
			}
		}
		
		ImageView checkboxImage = ((ImageView) rowView.
				findViewById(R.id.checkboxImage));
		// The checkbox image is likewise reset on every call, so a recycled row cannot keep a
		// stale checked state.
		if (activity.selectedPhoneNumbers.indexOf(((Map<String, Object>) 
				friendsList.get(position)).get("phone_number").toString()) >= 0) {
			checkboxImage.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.check_active));
		} else {
			checkboxImage.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.check_deactive));
		}
		return rowView;
	}
}
