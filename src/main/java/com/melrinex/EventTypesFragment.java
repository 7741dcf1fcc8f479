/*
 * Builds a tab of tappable event-type cards from two parallel string resources and flows them into
 * rows that fit the screen width. onCreateView pairs each display name with its code. layoutCards
 * then measures a sample card, derives an even gap between cards and adds the cards row by row. A
 * tap records the chosen code in eventType and starts CreateEventActivity. A successful result
 * with request code 3 shows a toast and opens ShowEventActivity with that same code.
 */
package com.melrinex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventTypesFragment extends BaseFragment {
    /**
     * Holds one map per event type, with "event_name" and "event_type" keys; index i matches
     * eventTypeValues[i] and the card built for position i.
     */
    ArrayList events;
    /**
     * Scratch map used while filling events; after onCreateView it points at the last entry.
     */
    Map eventMap;
    /**
     * Codes from events_list_constants; EventTypeClickListener looks up the code for a tapped
     * position here.
     */
    String[] eventTypeValues;
    /**
     * Code of the last tapped card, set by EventTypeClickListener and read in onActivityResult.
     */
    String eventType;
    View rootView;
    /**
     * Horizontal gap in pixels placed before each card, recomputed by layoutCards.
     */
    Integer cardSpacing;

    public EventTypesFragment() {
        events = new ArrayList();
        cardSpacing = 0;
    }

    /**
     * events must hold at least one entry, since the sample card reads position 0. The column
     * count is the screen width divided by one card's measured width, and the leftover space is
     * split into columns + 1 gaps. Math.round changes nothing here, because the quotients are
     * already ints. For a width of 1080 and a card width of 500 this gives 2 columns and a gap of
     * (1080 - 1000) / 3 = 26.
     */
    private void layoutCards(LinearLayout container) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Integer width = Integer.valueOf(size.x);
        cardSpacing = 0;
        // The sample card is only measured and never attached to a view.
        Integer sample = Integer.valueOf(createEventCard(0).getMeasuredWidth());
        Integer columns = Integer.valueOf(Math.round(width.intValue() / sample.intValue()));
        cardSpacing = Integer.valueOf(Math.round(Integer.valueOf(width.intValue() - columns.intValue() * sample.intValue()).intValue() / (columns.intValue() + 1)));
        if (events.size() > 0) {
            LinearLayout rowLayout = new LinearLayout(getActivity());
            rowLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            int rowWidth = 0;
            for (int i = 0; i < events.size(); i++) {
                LinearLayout event = createEventCard(Integer.valueOf(i));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Each card gets the gap on its left and 15 dp below it, the same margins on every
                // row.
                params.setMargins(cardSpacing.intValue(), 0, 0, dpToPx(Integer.valueOf(15)));
                // rowWidth counts each card's width plus its gap; once it reaches the screen
                // width, the current row is closed and this card starts a new one. With the
                // numbers above, two cards sum to 1052, the third brings the total to 1578 and
                // starts row two, and rowWidth resets to 500 without the gap.
                rowWidth += event.getMeasuredWidth() + cardSpacing.intValue();
                if (rowWidth >= width.intValue()) {
                    container.addView(rowLayout);
                    rowLayout = new LinearLayout(getActivity());
                    rowLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.addView(event, params);
                    rowWidth = event.getMeasuredWidth();
                } else {
                    rowLayout.addView(event, params);
                }
            }
            // The last row is added after the loop, whether or not it is full.
            container.addView(rowLayout);
        }
    }

    /**
     * Maps an event code to its round background drawable; any code not listed here gets
     * bg_other_round.
     */
    private Integer getEventIcon(String eventCode) {
        Integer photo = Integer.valueOf(R.drawable.bg_other_round);
        if (eventCode.equals("birthday")) {
            photo = Integer.valueOf(R.drawable.bg_birthday_round);
        } else if (eventCode.equals("new_year")) {
            photo = Integer.valueOf(R.drawable.bg_new_year_round);
        } else if (eventCode.equals("babys")) {
            photo = Integer.valueOf(R.drawable.bg_babys_round);
        } else if (eventCode.equals("sporting_achievement")) {
            photo = Integer.valueOf(R.drawable.bg_sport_round);
        } else if (eventCode.equals("valentines_day")) {
            photo = Integer.valueOf(R.drawable.bg_valentines_day_round);
        } else if (eventCode.equals("wedding")) {
            photo = Integer.valueOf(R.drawable.bg_wedding_round);
        } else if (eventCode.equals("christmas")) {
            photo = Integer.valueOf(R.drawable.bg_christmas_round);
        } else if (eventCode.equals("graduation")) {
            photo = Integer.valueOf(R.drawable.bg_graduation_round);
        } else if (eventCode.equals("march_8")) {
            photo = Integer.valueOf(R.drawable.bg_march_8_round);
        }
        return photo;
    }

    /**
     * Builds one card for events[pos]: its icon above its name in a fixed 165 x 35 dp label, with
     * a click listener bound to pos.
     */
    private LinearLayout createEventCard(Integer pos) {
        LinearLayout eventCard = new LinearLayout(getActivity());
        eventCard.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        eventCard.setOrientation(LinearLayout.VERTICAL);
        eventCard.setGravity(Gravity.CENTER);
        eventCard.setClickable(true);
        eventCard.setOnClickListener(new EventTypeClickListener(this, pos));
        eventCard.setBackground(getResources().getDrawable(R.drawable.create_card_bg));
        ImageView eventImageView = new ImageView(getActivity());
        eventImageView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        eventImageView.setImageDrawable(getResources().getDrawable(getEventIcon(((Map) events.get(pos.intValue())).get("event_type").toString()).intValue()));
        eventImageView.setPadding(dpToPx(Integer.valueOf(15)), dpToPx(Integer.valueOf(10)), dpToPx(Integer.valueOf(15)), 0);
        TextView textView = new RobotoTextView(getActivity(), null, android.R.attr.textColorLink);
        textView.setText(((Map) events.get(pos.intValue())).get("event_name").toString());
        textView.setTextColor(getResources().getColor(R.color.events_type));
        textView.setTextSize(12F);
        textView.setWidth(dpToPx(Integer.valueOf(165)));
        textView.setHeight(dpToPx(Integer.valueOf(35)));
        textView.setGravity(Gravity.CENTER);
        // The Roboto font is loaded from assets again for every card built.
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf"));
        textView.setId(R.id.event_name);

        eventCard.addView(eventImageView);
        eventCard.addView(textView);
        // Measuring with 0, 0 uses UNSPECIFIED specs, so getMeasuredWidth returns the card's
        // natural size before layout; layoutCards relies on this.
        eventCard.measure(0, 0);
        return eventCard;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 3 is handled; data must carry "event_id" and
        // "phone_display_name".
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3) {
                Toast.makeText(getActivity(), getResources().getString(R.string.event_created), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getActivity(), ShowEventActivity.class);
                intent.putExtra("event_id", data.getStringExtra("event_id"));
                // The result carries no event code, so the one stored at tap time is used.
                intent.putExtra("event_type", this.eventType);
                intent.putExtra("phone_display_name", data.getStringExtra("phone_display_name"));
                startActivity(intent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_event_tab, container, false);
        // The list is rebuilt on each view creation, so cards aren't duplicated when the view is
        // recreated.
        events = new ArrayList();
        String eventTypes[] = getResources().getStringArray(R.array.events_list);
        eventTypeValues = getResources().getStringArray(R.array.events_list_constants);
        int k = 0;
        // Names and codes are paired by index, so events_list_constants needs at least as many
        // items as events_list, or this loop throws.
        for (String eventName : eventTypes) {
            eventMap = new HashMap();
            eventMap.put("event_name", eventName);
            eventMap.put("event_type", eventTypeValues[k]);
            events.add(eventMap);
            k++;
        }

        layoutCards((LinearLayout) rootView.findViewById(R.id.containerLayout));
        return rootView;
    }


}
