package com.melrinex;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Кастомизация списка записей */
public class EventsListAdapter extends SimpleAdapter {

      /**
       * This is the same list handed to SimpleAdapter, so a position indexes the row SimpleAdapter
       * binds.
       */
      private Context context;
      private List items;
      int placeholderIcon;
      String listType;
      boolean showSwitcher = false;


      /**
       * Defines the resources of every UI element in the List View.
       * @param context The current context.
       * @param items ArrayList of items in this list.
       * @param resource The resource ID for a layout file of a list item.
       * @param from An array of strings that details which item from the map to add to each view.
       * @param to An array of the IDs of views that we display.
       * @param listType Selected list tab
       * @param showSwitcher Flag to show switcher or don't show it (if no archived events)
       */
      public EventsListAdapter (Context context, List items, int resource, String[] from, int[] to, String listType, boolean showSwitcher) {
            super(context, items, resource, from, to);
            this.context = context;
            this.items = items;
            // Shown when an item has no avatar or its small file is not on disk.
            this.placeholderIcon = R.drawable.ic_list_name;
            this.listType = listType;
            this.showSwitcher = showSwitcher;
      }


      /**
       * Each toggled view gets its visibility set in both branches because convertView may be a
       * recycled row that still holds another row's state.
       */
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            String currentElementDate = ((Map)items.get(position)).get("event_date").toString();
            // Defaults to the current date and is replaced only when a row exists above.
            String previousElementDate = ((Map)items.get(position)).get("event_date").toString();

            if (position > 0) {
                  previousElementDate = ((Map)items.get(position - 1)).get("event_date").toString();

                  // Switcher invisible for all items except first
                  view.findViewById(R.id.switcher)
                          .setVisibility(View.GONE);
            } else {
                  // Switcher visible only for first item

                  if(showSwitcher)
                        view.findViewById(R.id.switcher)
                                .setVisibility(View.VISIBLE);
                  else
                        view.findViewById(R.id.switcher)
                                .setVisibility(View.GONE);

                  // The tab labels in the first row mirror the active tab. "upcomings" highlights
                  // the upcoming label; any other value highlights the archive label.
                  if (listType.equals("upcomings")) {
                        view.findViewById(R.id.upcomingTextActive)
                                .setVisibility(View.VISIBLE);
                        view.findViewById(R.id.upcomingTextInactive)
                                .setVisibility(View.GONE);

                        view.findViewById(R.id.archiveTextInactive)
                                .setVisibility(View.VISIBLE);
                        view.findViewById(R.id.archiveTextActive)
                                .setVisibility(View.GONE);
                  } else {
                        view.findViewById(R.id.upcomingTextActive)
                                .setVisibility(View.GONE);
                        view.findViewById(R.id.upcomingTextInactive)
                                .setVisibility(View.VISIBLE);

                        view.findViewById(R.id.archiveTextInactive)
                                .setVisibility(View.GONE);
                        view.findViewById(R.id.archiveTextActive)
                                .setVisibility(View.VISIBLE);
                  }
            }

            // Hide Date label for repeated date
            if (previousElementDate.equals(currentElementDate) && position > 0) {
                  // A row whose date equals the row above hides its date header. For example, if
                  // rows 2 and 3 share a date, only row 2 shows it.
                  view.findViewById(R.id.event_date_layout)
                          .setVisibility(View.GONE);
            } else {
                  view.findViewById(R.id.event_date_layout)
                          .setVisibility(View.VISIBLE);
            }

            // Draw dash divider for events in one day
            Integer nextElementPosition = position + 1;
            // The size check must come first so the last row never reads past the list. For
            // example, with size 3 and position 2, next is 3, which equals size, so no divider is
            // drawn.
            if (
                    items.size() != nextElementPosition
                    &&
                    ((Map)items.get(nextElementPosition)).get("event_date").toString().equals(currentElementDate)
            ) {
                  view.findViewById(R.id.listItemDivider)
                          .setVisibility(View.VISIBLE);
            } else {
                  view.findViewById(R.id.listItemDivider)
                          .setVisibility(View.GONE);
            }


            // Avatar
            String itemImage = ((Map)items.get(position)).get("avatar").toString();
            ImageView imageViewLogo = (ImageView) view.findViewById(R.id.itemImage);
            // "empty" is the marker the fragment's SQL COALESCE gives contacts without an avatar.
            if (itemImage.equals("empty")) {
                  imageViewLogo.setImageDrawable(context.getResources().getDrawable(placeholderIcon));
            } else {
                  // Check if avatar exists
                  if (new File(DeviceInfo.AVATAR_DIR, "small_" + itemImage + ".png").exists()) {
                        imageViewLogo.setImageURI(Uri.fromFile(new File(DeviceInfo.AVATAR_DIR, "small_" + itemImage + ".png")));
                  } else {
                        imageViewLogo.setImageDrawable(context.getResources().getDrawable(placeholderIcon));
                  }
            }

            TextView videoStatus = (TextView) view.findViewById(R.id.eventVideoStatus);
            // This compares against the localized "recorded" string the fragment puts in
            // video_sent, so both must use R.string.recorded.
            if (((Map)items.get(position)).get("video_sent").equals(context.getResources().getString(R.string.recorded))) {
                  videoStatus.setBackground(context.getResources().getDrawable(R.drawable.green_label));
                  videoStatus.setTextColor(context.getResources().getColor(R.color.events_status_sent));
            } else {
                  videoStatus.setBackground(context.getResources().getDrawable(R.drawable.yellow_label));
                  videoStatus.setTextColor(context.getResources().getColor(R.color.events_status_wait));
            }

            TextView firstline = (TextView)view.findViewById(R.id.firstline);

            // firstline holds the HTML font tags built by the fragment and is rendered as styled
            // text.
            firstline.setText(Html.fromHtml(((Map) items.get(position)).get("firstline").toString()));

            // Draw last item
            if (position + 1 == items.size()) {
                  // Shown only on the final row, where position + 1 == size.
                  view.findViewById(R.id.lastItem)
                          .setVisibility(View.VISIBLE);
            } else {
                  view.findViewById(R.id.lastItem)
                          .setVisibility(View.GONE);
            }

            return view;
      }
}
