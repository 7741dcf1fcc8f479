/*
 * Shows the user's events in two tabs, upcoming and archive, read from the local events table and
 * split at today's date, and lets a pull-down gesture fetch new events from the server. A swipe
 * runs syncEvents on a background thread; it inserts events not yet stored, then messages
 * syncHandler, whose handler stops the spinner and calls loadEvents for currentTab on the UI
 * thread. loadEvents rebuilds the row maps and eventIds in step and installs a new
 * EventsListAdapter and click listener. onCreateView must run before loadEvents, since it sets
 * rootView, the layouts and today.
 */
package com.melrinex;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Контроллер для списка событий
 */

public class UpcomingEventsFragment extends BaseFragment {

    /** Идентификаторы событий в порядке их отображения в списке */
    List<String> eventIds = new ArrayList<String>();

    /** Адаптер для списка событий */
    SimpleAdapter adapter;


    /** Размещаем записи в Map, чтобы затем подставить переменные в строку и разместить в ListView */
    Map currentEvent;
    /**
     * Set by EventsRefreshListener just before the sync thread starts; syncEvents posts to it when
     * done, whether or not the call succeeded.
     */
    Handler syncHandler;
    View rootView;
    /**
     * Row maps backing the adapter; index i matches index i of eventIds.
     */
    ArrayList<Map> list = new ArrayList<Map>();
    ListView listView;
    SwipeRefreshLayout swipeLayout;
    RelativeLayout emptyListTextLayout;
    List params = new ArrayList();
    /**
     * Row last tapped, set by EventItemClickListener and returned to the normal colour by
     * ClearItemHighlightTask.
     */
    RelativeLayout selectedLayout;
    /**
     * Today as yyyy-MM-dd. Because each part is zero-padded, text comparison with event_date_sort
     * follows calendar order, e.g. month 09 sorts before 10.
     */
    String today;
    /**
     * "upcomings" or any other value, which means the archive. loadEvents keeps the list type it
     * loads here; it is reloaded on every resume.
     */
    String currentTab = "upcomings";

    /**
     * Синхронизация событий
     */
    final void syncEvents() {
        // Runs on EventsSyncThread, off the UI thread. The reload is requested through syncHandler.
        params = new ArrayList();
        // A failure anywhere, from the network call to JSON parsing or an insert, skips the
        // remaining events; rows already inserted stay.
        try {

            JSONObject resultObject = ApiClient.getInstance(getActivity()).callApi("synchronizeEvents", params);

            // A result other than 1 inserts nothing but still triggers the reload below.
            if (resultObject.getInt("result") == 1) {

                // Save events to SQLite
                for (int i = 0; i < resultObject.getJSONArray("events").length(); i++) {

                    // At first, check for Event existing in DB
                    String sql = "Select * from " + DatabaseHelper.TABLE_EVENTS +
                            " where id="
                            + resultObject.getJSONArray("events").getJSONObject(i).getInt("id");
                    // Events already stored under this id are left untouched; sync only adds new
                    // ids and does not update existing rows.
                    Cursor c = database.rawQuery(sql, null);
                    if (c.getCount() <= 0) {
                        String eventDateSort = "";
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        // Only the date part before the first space is kept, reparsed and
                        // reformatted as zero-padded yyyy-MM-dd, e.g. month 3 and day 7 become 03
                        // and 07, so string comparisons in loadEvents hold. If parsing fails the
                        // column is stored empty.
                        try {
                            eventDateSort = formatter.
                                    format(formatter
                                            .parse(resultObject.getJSONArray("events").getJSONObject(i).getString("event_date")
                                                    .split(" ")[0]));
                        } catch (Exception e) {
                        }


                        ContentValues cv = new ContentValues();
                        cv.put("id", resultObject.getJSONArray("events").getJSONObject(i).getInt("id"));
                        cv.put("contact_id", resultObject.getJSONArray("events").getJSONObject(i).getString("contact_id"));
                        cv.put("event_name", resultObject.getJSONArray("events").getJSONObject(i).getString("event_name"));
                        cv.put("event_type", resultObject.getJSONArray("events").getJSONObject(i).getString("event_type"));
                        cv.put("event_date", resultObject.getJSONArray("events").getJSONObject(i).getString("event_date"));
                        cv.put("event_date_sort", eventDateSort);
                        cv.put("event_access", resultObject.getJSONArray("events").getJSONObject(i).getString("event_access"));
                        cv.put("video", resultObject.getJSONArray("events").getJSONObject(i).getString("event_video"));
                        // Both list queries keep only rows with is_for_me = 0, so every synced
                        // event can appear in a tab.
                        cv.put("is_for_me", 0);
                        database.insert(DatabaseHelper.TABLE_EVENTS, null, cv);

                    }
                    c.close();
                }
            }
            // The reload runs on the UI thread through EventsRefreshHandler rather than here,
            // since views must be touched only on that thread.
            syncHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            // Turn off refresh circle (on the UI thread, through syncHandler)
            syncHandler.sendEmptyMessage(0);
            sendMessage(R.string.error_connection);
        }
    }


    /**
     * Receive List of Events, formatting them and insert to ListView
     */
    public void loadEvents(String listType) {
        // Remembered so a swipe refresh and onResume reload the same tab.
        currentTab = listType;
        // Fresh lists keep list and eventIds aligned with the new result set, which
        // EventItemClickListener relies on to map a tapped position to an id.
        list = new ArrayList<Map>();
        eventIds = new ArrayList<String>();
        Cursor c;
        boolean displaySwitcher = true;

        // Upcoming takes event_date_sort on or after today and the archive earlier days, so
        // today's events are upcoming. In both queries the LEFT JOIN keeps events without a usable
        // users row and COALESCE labels them 'empty', GROUP BY e.id keeps one row per event when
        // several users rows share a contact_id, and ascending date order puts same-day events
        // next to each other for the adapter's date headers and dividers.
        if (listType.equals("upcomings")) {
            // Counts past events only to decide whether the archive switcher is shown; with none
            // it is hidden here and in the adapter's first row.
            Cursor cursorArchived = database.rawQuery("SELECT COUNT(*) FROM events" +
                            " WHERE is_for_me = 0" +
                            " AND event_date_sort < '" + today + "'",
                    null
            );
            
            cursorArchived.moveToFirst();
            int archivedCount = cursorArchived.getInt(0);
            cursorArchived.close();

            if (archivedCount == 0) {
                ((RelativeLayout)rootView.findViewById(R.id.switcher)).setVisibility(View.GONE);
                displaySwitcher = false;
            } else {
                ((RelativeLayout)rootView.findViewById(R.id.switcher)).setVisibility(View.VISIBLE);
                displaySwitcher = true;
            }

            // Upcomings
            c = database.rawQuery(
                    "SELECT e.*, COALESCE(u.avatar, 'empty') AS avatar" +
                            " FROM events e" +
                            " LEFT JOIN users u ON (u.contact_id = e.contact_id AND u.avatar != '')" +
                            " WHERE is_for_me = 0" +
                            " AND e.event_date_sort >= '" + today + "'" +
                            " GROUP BY e.id ORDER BY e.event_date_sort ASC",
                    new String[]{}
            );
        } else {
            // Archive
            c = database.rawQuery("SELECT e.*, COALESCE(u.avatar, 'empty') AS avatar" +
                            " FROM events e" +
                            " LEFT JOIN users u ON (u.contact_id = e.contact_id AND u.avatar != '')" +
                            " WHERE is_for_me = 0 AND e.event_date_sort < '" + today + "'" +
                            " GROUP BY e.id ORDER BY e.event_date_sort ASC",
                    new String[]{}
            );
        }

        String[] eventTypesConstants = getResources().getStringArray(R.array.events_list_constants);
        String[] eventTypes = getResources().getStringArray(R.array.events_list);

        // moveToFirst is false for an empty result, which leads to the empty-list branch.
        if (c.moveToFirst()) {
            // Скрываем надпись Empty List
            emptyListTextLayout.setVisibility(View.GONE);

            int idColIndex = c.getColumnIndex("id");
            int contactIdIndex = c.getColumnIndex("contact_id");
            int nameIndex = c.getColumnIndex("event_name");
            int typeColIndex = c.getColumnIndex("event_type");
            int dateColIndex = c.getColumnIndex("event_date");
            int videoColIndex = c.getColumnIndex("video_sent");
            int avatarColIndex = c.getColumnIndex("avatar");

            do {
                // Id
                eventIds.add(c.getString(idColIndex));

                currentEvent = new HashMap();
                // The contact_id is passed to getContactName, which looks it up through the phone
                // content URI and falls back to an undefined-contact label.
                currentEvent.put("phone_display_name", getContactName(c.getString(contactIdIndex)));

                currentEvent.put("event_name", c.getString(nameIndex).replace("\n", " ").replace("\r", " "));

                // Process Date depending on Locale
                String[] dateTime = c.getString(dateColIndex).split(" ");
                // The date part is split on '-'; a month part of 03 gives index 2 of getMonths(),
                // the locale's third month name, and the label reads day, month name, year.
                String[] dateSlice = dateTime[0].split("\\-");
                String[] monthsAsText = new DateFormatSymbols().getMonths();
                String monthString = monthsAsText[Integer.parseInt(dateSlice[1]) - 1];
                String cleanDate = dateSlice[2] + " " + monthString + " " + dateSlice[0];
                currentEvent.put("event_date", cleanDate);

                // The value is 'empty' when COALESCE found no users row; the adapter then shows
                // the placeholder, otherwise it looks for the small_ file saved by AvatarManager.
                if (c.getString(avatarColIndex).equals("empty")) {
                    currentEvent.put("avatar", "empty");
                } else {
                    currentEvent.put("avatar", c.getString(avatarColIndex));
                }

                // Type
                Integer index = 0;
                // The type is matched by substring against the constants and the display name at
                // the same index is used; the last match wins.
                for (String eventsType : eventTypesConstants) {
                    if (eventsType.indexOf(c.getString(typeColIndex)) >= 0) {
                        currentEvent.put("event_type", eventTypes[index]);
                    }
                    index++;
                }
                // Video sent
                if (c.getInt(videoColIndex) == 1) {
                    // The adapter compares this text with the recorded string to choose the green
                    // or yellow label.
                    currentEvent.put("video_sent", getResources().getString(R.string.recorded));
                } else {
                    currentEvent.put("video_sent", getResources().getString(R.string.wait));
                }

                // Display Event Name at first line
                currentEvent.put("firstline", "<font color='#000000'>" +
                                currentEvent.get("event_type") + "</font>" +
                                " <font color='#bdbdbd'>" +
                                getString(R.string.upcoming_events_event_to) +
                                "</font> <font color='#ffbb01'>" + currentEvent.get("phone_display_name") + "</font>"
                );

                // The map is added once all keys are set; firstline holds font-coloured HTML that
                // the adapter renders with Html.fromHtml.
                list.add(currentEvent);
            } while (c.moveToNext());
        } else {
            // Если tab Upcomings
            if (listType.equals("upcomings")) {
                // With no rows the adapter never draws its first-row tab header, so the tab labels
                // are set on the fragment's own layout instead.
                rootView.findViewById(R.id.upcomingTextActive)
                        .setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.upcomingTextInactive)
                        .setVisibility(View.GONE);

                rootView.findViewById(R.id.archiveTextInactive)
                        .setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.archiveTextActive)
                        .setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.upcomingTextActive)
                        .setVisibility(View.GONE);
                rootView.findViewById(R.id.upcomingTextInactive)
                        .setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.archiveTextInactive)
                        .setVisibility(View.GONE);
                rootView.findViewById(R.id.archiveTextActive)
                        .setVisibility(View.VISIBLE);
            }

            // Показываем надпись Empty List
            emptyListTextLayout.setVisibility(View.VISIBLE);
        }
        c.close();

        // Массив имен атрибутов, из которых будут читаться данные
        String from[] = {"event_name", "avatar", "video_sent", "event_date", "firstline"};
        // Массив ID View-компонентов, в которые будут вставлять данные
        int to[] = {R.id.eventName, R.id.itemImage, R.id.eventVideoStatus, R.id.eventDate, R.id.firstline};

        // создаем адаптер
        adapter = new EventsListAdapter(
                getActivity(),
                list,
                R.layout.upcoming_events_item,
                from,
                to,
                listType,
                displaySwitcher
        );

        // определяем список и присваиваем ему адаптер
        listView = (ListView) rootView.findViewById(R.id.lvSimple);
        // A new adapter is built on every load; its getView overrides the avatar image after
        // SimpleAdapter binds the keys in from to the views in to.
        listView.setAdapter(adapter);

        // прикрепляем обработчик
        listView.setOnItemClickListener(new EventItemClickListener(this));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.upcoming_events_tab, container, false);

        // Свайп для синхронизации
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // The listener starts the sync thread, or stops the spinner and shows an error when
        // offline.
        swipeLayout.setOnRefreshListener(new EventsRefreshListener(this));
        // Set the color scheme of the SwipeRefreshLayout
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright);

        emptyListTextLayout = (RelativeLayout) rootView.findViewById(R.id.emptyListText);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");
        // today is fixed when the view is built, so loadEvents keeps splitting the tabs at that
        // day until the view is created again.
        today = dateFormat.format(calendar.getTime());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the current tab on every resume, so rows changed while the screen was away are
        // shown.
        loadEvents(currentTab);
    }
}
