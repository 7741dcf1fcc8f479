/*
 * Lists the events that are for the current user, reloading them from SQLite on every resume.
 * loadEvents runs one joined query and turns each row into a map of display strings. It keeps
 * eventIds in the same order as those maps, so a tapped position finds its event id. It then
 * builds a new adapter and click listener, and shows the empty layout only when the query returns
 * no rows.
 */
package com.melrinex;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyEventsFragment extends BaseFragment {
	
	View rootView;
	LinearLayout emptyLayout;
	ListView listView;
	List eventIds = new ArrayList();
	ArrayList eventItems = new ArrayList();
	Map currentEvent;
	SimpleAdapter adapter;
    List cachedItems = new ArrayList();
    RelativeLayout selectedItemLayout;
     
    private void loadEvents() {
	
	  	// Both lists are replaced rather than cleared, so each reload starts from empty lists.
	  	eventItems = new ArrayList();
		eventIds = new ArrayList();
		
		// The left join keeps events that have no contact avatar, and COALESCE turns that case
		// into the sentinel 'empty'. GROUP BY e.id keeps one row per event when several user rows
		// match. Rows come out ordered by event_date_sort.
		Cursor cursor = database.rawQuery("SELECT e.*, COALESCE(u.avatar, 'empty') AS avatar FROM events e LEFT JOIN users u ON (u.contact_id = e.contact_id AND u.avatar != '') WHERE is_for_me = 1 GROUP BY e.id ORDER BY e.event_date_sort ASC", new String[]{});
		
		String[] eventTypesConstants = getResources().getStringArray(R.array.events_list_constants);
		String[] eventTypes = getResources().getStringArray(R.array.events_list);
		if (cursor.moveToFirst()) {
			emptyLayout.setVisibility(View.GONE);
			int idIndex = cursor.getColumnIndex("id");
			int contactIdIndex = cursor.getColumnIndex("contact_id");
			int eventNameIndex = cursor.getColumnIndex("event_name");
			int eventTypeIndex = cursor.getColumnIndex("event_type");
			int eventDateIndex = cursor.getColumnIndex("event_date");
			int eventAccessIndex = cursor.getColumnIndex("event_access");
			int eventAvatarUserIndex = cursor.getColumnIndex("avatar");
			int eventAvatarIndex = cursor.getColumnIndex("event_avatar");
			do {
				eventIds.add(cursor.getString(idIndex));
				currentEvent = new HashMap();
				
				// The sender text depends on the access value. public and selected_contacts get
				// fixed strings, contact id 0 gives Undefined, and any other row looks up the
				// contact name.
				if (cursor.getString(eventAccessIndex).equals("public")) {
					currentEvent.put("phone_display_name", getResources().getString(R.string.my_events_congrats_from_public));
				}
				else
				if (cursor.getString(eventAccessIndex).equals("selected_contacts")) {
					currentEvent.put("phone_display_name", getResources().getString(R.string.my_events_congrats_from_selected_friends));
				}
				else
				if (cursor.getString(contactIdIndex).equals("0")) {
					currentEvent.put("phone_display_name", "Undefined");
				}
				else {
					currentEvent.put("phone_display_name", getContactName(cursor.getString(contactIdIndex)));
				}
				
				currentEvent.put("event_access", cursor.getString(eventAccessIndex));
				
				currentEvent.put("event_name", cursor.getString(eventNameIndex));
				// Stored date is "yyyy-MM-dd ..."; shown as "dd Mon yyyy"
				String dateString = cursor.getString(eventDateIndex).split(" ")[0];
				String[] dateParts  =  dateString.split("\\-");
				String[] shortMonths = new DateFormatSymbols().getShortMonths();
                // The month part indexes the locale's short month names from zero, so a month part
                // of 03 picks the third name.
                int monthNumber = Integer.parseInt(dateParts[1]);
                String monthName=shortMonths [monthNumber-1];
				String dateRes = dateParts[2] + " " + monthName + " " + dateParts[0];
				currentEvent.put("event_date", dateRes);
				if (cursor.getString(eventAvatarUserIndex).equals("empty")) {
					currentEvent.put("avatar", "empty");
				}
				else {
					currentEvent.put("avatar", cursor.getString(eventAvatarUserIndex));
				}
				currentEvent.put("event_avatar", cursor.getString(eventAvatarIndex));
				Integer j = 0;
				// A constant matches when it contains the stored type as a substring. j tracks its
				// index into the parallel label array, and when several constants match, the last
				// one's label is kept.
				for (String typeConstant : eventTypesConstants) {
					if (typeConstant.indexOf(cursor.getString(eventTypeIndex)) >= 0) {
						currentEvent.put("event_type", eventTypes[j]);
					}
					j++;
				}

				// Builds HTML that MyEventsListAdapter renders with Html.fromHtml, giving the
				// type, the joining word and the sender different colours.
				currentEvent.put("firstline", "<font color='#000000'>" + currentEvent.get("event_type") + "</font> <font color='#bdbdbd'>" + getString(R.string.upcoming_events_event_from) + "</font> <font color='#ffbb01'>" + currentEvent.get("phone_display_name") + "</font>");

				eventItems.add(currentEvent);
			} while (cursor.moveToNext());
		}
		else {
			emptyLayout.setVisibility(View.VISIBLE);
		}
		cursor.close();		

		String []from ={"event_name", "avatar", "event_date", "firstline"};
		adapter = new MyEventsListAdapter(getActivity(), eventItems, R.layout.my_events_item, from, new int[]{R.id.eventName, R.id.itemImage, R.id.eventDate, R.id.firstline});

	    listView = (ListView) rootView.findViewById(R.id.lvSimple);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new MyEventClickListener(this));

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// rootView and emptyLayout are set here, before onResume calls loadEvents, which uses
    	// both.
    	rootView = inflater.inflate(R.layout.my_events_tab, container, false);
    	emptyLayout = (LinearLayout) rootView.findViewById(R.id.emptyListText);
    	return rootView;
    }
    
	@Override
	public void onResume() {
		super.onResume();
		loadEvents();
	}

}
