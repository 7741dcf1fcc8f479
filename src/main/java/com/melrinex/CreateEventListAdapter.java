/*
 * Shows each selected friend as a row with an avatar and a remove button. getView lets
 * SimpleAdapter bind the text fields first. It then replaces the image with the cached small
 * avatar or a default icon, and attaches a remove handler tied to the row's position.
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

public class CreateEventListAdapter extends SimpleAdapter {
	
	private List items;
	CreateEventActivity activity;
	int defaultIcon;
	
	public CreateEventListAdapter(CreateEventActivity context, List items, int resource, String[] from, int[] to) {
		super(context, items, resource, from, to);
		activity = context;
		this.items = items;
		defaultIcon = R.drawable.ic_list_name;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		
		// The avatar value is either the sentinel "empty" or a name. A name maps to
		// small_<name>.png in the avatar directory, and a missing file also falls back to the
		// default icon.
		String avatar = ((Map) items.get(position)).get("avatar").toString();
		
		ImageView imageView = (ImageView) row.findViewById(R.id.itemImage);
		if (avatar.equals("empty")) {
			imageView.setImageDrawable(activity.getResources().getDrawable(defaultIcon));
		}
		else {
			File imageFile = new File(DeviceInfo.AVATAR_DIR, "small_" + avatar + ".png");
			if (imageFile.exists()) {
				imageView.setImageURI(Uri.fromFile(imageFile));
			}
			else {
				imageView.setImageDrawable(activity.getResources().getDrawable(defaultIcon));
			}
		}
		
		// A new listener is attached on every call because a recycled row must point at its
		// current position, not the one it was first built for.
		row.findViewById(R.id.removeItem).setOnClickListener(new RemoveItemClickListener(this, position));
		
		return row;
	}	
}
