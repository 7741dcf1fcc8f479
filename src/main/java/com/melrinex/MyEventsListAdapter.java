/*
 * Renders each of my events with a date header once per run of equal dates, a divider between
 * same-date rows, an avatar chosen by event access, and an HTML first line. getView reads the same
 * items list that was given to SimpleAdapter, so positions line up with the bound text.
 */
package com.melrinex;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MyEventsListAdapter extends SimpleAdapter {

	private Context context;
	private List items;
	int defaultIcon;
	int groupIcon;
	
	public MyEventsListAdapter(Context context, List items, int resource, String[] from, int[] to) {
		super(context, items, resource, from, to);
		this.context = context;
		this.items = items;
		defaultIcon = R.drawable.ic_list_name;
		groupIcon = R.drawable.ic_list_name_group;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = super.getView(position, convertView, parent);
		
		// The date header is shown only on the first item of each date
		String eventDate = ((Map) items.get(position)).get("event_date").toString();
		String prevDate = ((Map) items.get(position)).get("event_date").toString();
		if (position > 0) {
			prevDate = ((Map) items.get(position - 1)).get("event_date").toString();
		}

		// The first row always shows its header. For dates A, A, B, the header shows on rows 0 and
		// 2, and the divider below shows only on row 0, the only row with a same-date successor.
		if (prevDate.equals(eventDate) && position > 0) {
			row.findViewById(R.id.event_date_layout).setVisibility(View.GONE);
		} else {
			row.findViewById(R.id.event_date_layout).setVisibility(View.VISIBLE);
		}
		if (items.size() != (position + 1) && ((Map) items.get(position + 1)).get("event_date").toString().equals(eventDate)) {
			row.findViewById(R.id.listItemDivider).setVisibility(View.VISIBLE);
		} else {
			row.findViewById(R.id.listItemDivider).setVisibility(View.GONE);
		}
		
		ImageView imageView = (ImageView) row.findViewById(R.id.itemImage);
		// Individual events use the contact avatar as small_<name>.png. Other access types use the
		// event avatar as small_<name> with no extension added, and fall back to the group icon.
		if (((Map) items.get(position)).get("event_access").equals("individual")) {
			String avatar = ((Map) items.get(position)).get("avatar").toString();
			if (avatar.equals("empty")) {
				imageView.setImageDrawable(context.getResources().getDrawable(defaultIcon));
			}
			else {
				File imageFile = new File(DeviceInfo.AVATAR_DIR, "small_" + avatar + ".png");
				if (imageFile.exists()) {
					imageView.setImageURI(Uri.fromFile(imageFile));
				}
				else {
					imageView.setImageDrawable(context.getResources().getDrawable(defaultIcon));
				}
			}
		}
		else {
			String avatar = ((Map) items.get(position)).get("event_avatar").toString();
			if (!TextUtils.isEmpty(avatar)) {
				File imageFile = new File(DeviceInfo.AVATAR_DIR, "small_" + avatar);
				if(imageFile.exists()) {
					imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));
				}
				else {
					imageView.setImageDrawable(context.getResources().getDrawable(groupIcon));
				}
			}
			else {
				imageView.setImageDrawable(context.getResources().getDrawable(groupIcon));
			}
		}
		
		TextView firstline = (TextView) row.findViewById(R.id.firstline);
		// Replaces SimpleAdapter's plain text binding of firstline so the font colour tags take
		// effect.
		firstline.setText(Html.fromHtml(((Map) items.get(position)).get("firstline").toString()));
		
		Integer next = position + 1;
		// The lastItem view appears only on the final row.
		if (next == items.size()) {
			row.findViewById(R.id.lastItem).setVisibility(View.VISIBLE);
		} else {
			row.findViewById(R.id.lastItem).setVisibility(View.GONE);
		}

		return row;
	}		
}
