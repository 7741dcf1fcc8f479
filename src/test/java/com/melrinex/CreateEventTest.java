/*
 * Walks the create event flow across its screens. A card on the create tab starts
 * CreateEventActivity, whose date and time dialogs, destination picker and friends picker fill the
 * form; submitting stores the event and pushes it to the chosen friends. Each child activity is
 * built from the intent its parent started for result, and returnTo delivers the child's result
 * back to the parent. A second scenario submits an incomplete form and checks each refusal in the
 * order the form raises them. The main scenario shifts the default time zone, which is restored
 * after every test.
 */
package com.melrinex;

import static com.melrinex.ContactSyncTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AddressBookProvider;

/** The create tab, the create event form, its destination and friends pickers, and submitting. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateEventTest extends AppTest {

    /**
     * Captured when the instance is created, before any test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // TimeZone.setDefault is JVM-wide, so without this reset the shifted zone would leak into
        // later tests.
        TimeZone.setDefault(zone);
    }

    private static View click(Activity activity, String handler) {
        // The view is found by the name of its onClick handler rather than an id, searching from
        // the window's decor view.
        View view = TestViews.withOnClick(activity.getWindow().getDecorView(), handler);
        view.performClick();
        // Idling the main looper for 100 ms lets work posted by the click, such as starting an
        // activity or showing a dialog, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return view;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row each time.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String errorShown() {
        // Expects the newest dialog to be the error dialog with an errorMessage view; anything
        // else throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.errorMessage)).getText().toString();
    }

    /** Picks a child activity's result up where the user's screen would. */
    private static void returnTo(Activity parent, IntentForResult started, Activity child) {
        // The child must have called finish, or there would be no result to deliver.
        assertTrue(child.isFinishing());
        // Delivers the child's result code and intent back against the request intent that started
        // it.
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void aCardOpensTheFormWhosePickersFillTheEventThatSubmitCreates() throws Exception {
        String bob = phone();
        String cat = phone();
        String dan = phone();
        signIn(bob, "Bob");
        signIn(cat, "Cat");
        signIn(dan, "Dan");
        signIn(phone(), "Ann");
        AddressBookProvider.add("Bob Brown", bob);
        AddressBookProvider.add("Cat Cole", cat);
        AddressBookProvider.add("Dan Dole", dan);
        // Eve is never signed in, so she stays an unregistered contact.
        AddressBookProvider.add("Eve Short", "55501");
        // Sync runs before any screen opens, so the pickers already know who is registered.
        ApiClient.getInstance(app).syncContacts();
        // The phone's clock reads 22 o'clock, so 12:30 tomorrow is between 13.5 and 14.5 hours ahead.
        int offset = Math.floorMod(22 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        // Read after the zone change, so "tomorrow" is the next day in the shifted zone.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);

        prefs().edit().putBoolean("is_first_time_tutorial_open_1", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item 2 of the pager is the create tab; idling lets the pager attach its fragment.
        main.pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        EventTypesFragment tab = (EventTypesFragment) MainActivity.findPagerFragment(main.pager, main.tabsAdapter);
        // containerLayout holds rows of cards, flattened here row by row, so index 5 is the sixth
        // card counted across rows.
        ViewGroup rows = (ViewGroup) tab.rootView.findViewById(R.id.containerLayout);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int j = 0; j < ((ViewGroup) rows.getChildAt(i)).getChildCount(); j++) {
                cards.add(((ViewGroup) rows.getChildAt(i)).getChildAt(j));
            }
        }
        assertEquals(10, cards.size());
        assertEquals("Wedding", ((TextView) cards.get(5).findViewById(R.id.event_name)).getText().toString());
        cards.get(5).performClick();
        // The card starts the form for a result; building the form from that same intent lets
        // returnTo match it later.
        IntentForResult formStart = shadowOf(main).getNextStartedActivityForResult();
        CreateEventActivity form = Robolectric.buildActivity(CreateEventActivity.class, formStart.intent).setup().get();
        assertEquals(R.drawable.bg_wedding_text_xml,
                shadowOf(form.findViewById(R.id.bgTextLayout).getBackground()).getCreatedFromResId());

        click(form, "onClickChangeDateEvent");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(date, DialogInterface.BUTTON_POSITIVE);
        // The label reads the day, the full month name in the default locale and the year, with no
        // padding.
        assertEquals(day.get(Calendar.DAY_OF_MONTH) + " " + new DateFormatSymbols().getMonths()[day.get(Calendar.MONTH)]
                + " " + day.get(Calendar.YEAR), text(form, R.id.eventDateText));
        click(form, "onClickChangeTimeEvent");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(12, 30);
        press(time, DialogInterface.BUTTON_POSITIVE);
        assertEquals("12:30", text(form, R.id.eventTimeText));

        click(form, "onClickSelectDestination");
        IntentForResult destinationStart = shadowOf(form).getNextStartedActivityForResult();
        CreateEventSelectDestinationActivity destination = Robolectric.buildActivity(
                CreateEventSelectDestinationActivity.class, destinationStart.intent).setup().get();
        ListView contacts = destination.contactListView;
        // All four contacts are listed: row 0 carries the registered mark and row 3 does not.
        assertEquals(4, contacts.getAdapter().getCount());
        assertEquals(View.VISIBLE, row(contacts, 0).findViewById(R.id.userExist).getVisibility());
        assertEquals(View.INVISIBLE, row(contacts, 3).findViewById(R.id.userExist).getVisibility());
        // The registered-only filter leaves three rows; switchUserListAll restores the full list
        // before searching.
        click(destination, "switchUserListMelrinex");
        assertEquals(3, contacts.getAdapter().getCount());
        click(destination, "switchUserListAll");
        // "sh" leaves one row. Picking it raises a confirmation instead of returning, and the
        // negative button keeps the picker open.
        destination.onQueryTextChange("sh");
        assertEquals(1, contacts.getAdapter().getCount());
        contacts.performItemClick(row(contacts, 0), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(destination.getString(R.string.select_destination_alert_number), shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(destination.isFinishing());
        // "co" leaves Cat Cole, whose pick returns to the form without a dialog.
        destination.onQueryTextChange("co");
        contacts.performItemClick(row(contacts, 0), 0, 0);
        returnTo(form, destinationStart, destination);
        assertEquals("Cat Cole (" + cat + ")", text(form, R.id.destinationValue));

        // The friends button stays hidden until item 2 of the access choices is picked.
        assertEquals(View.GONE, form.selectFriendsButton.getVisibility());
        click(form, "onClickSelectEventVisible");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Me and selected friends", text(form, R.id.eventAccess));
        assertEquals(View.VISIBLE, form.selectFriendsButton.getVisibility());

        click(form, "onClickButtonSelectFriends");
        IntentForResult friendsStart = shadowOf(form).getNextStartedActivityForResult();
        CreateEventSelectFriendsActivity friends = Robolectric.buildActivity(
                CreateEventSelectFriendsActivity.class, friendsStart.intent).setup().get();
        ListView registered = friends.listView;
        // Bob, Cat and Dan are registered, but with Cat as the destination only two rows are
        // listed.
        assertEquals(2, registered.getAdapter().getCount());
        // Row 0 is tapped once and row 1 three times; an odd tap count leaves a row selected, so
        // the counter reads 2.
        for (int i : new int[] {0, 1, 1, 1}) {
            registered.performItemClick(row(registered, i), i, 0);
        }
        assertEquals("2", text(friends, R.id.count_selected));
        // The search narrows the list to one row while the selection of two is kept, and both
        // reach the form.
        friends.onQueryTextChange("do");
        assertEquals(1, registered.getAdapter().getCount());
        click(friends, "onClickSelectFriends");
        returnTo(form, friendsStart, friends);
        ListView selected = form.selectedFriendsList;
        assertEquals(2, selected.getAdapter().getCount());
        row(selected, 1).findViewById(R.id.removeItem).performClick();
        assertEquals(1, selected.getAdapter().getCount());
        assertEquals("Bob Brown", form.selectedFriendNames.get(0));

        ((EditText) form.findViewById(R.id.event_name)).setText("Cat's wedding");
        click(form, "onClickCreateEvent");
        // Submitting completes asynchronously; isFinishing turns true once the form has set its
        // result.
        waitUntil(form::isFinishing);
        String eventId = shadowOf(form).getResultIntent().getStringExtra("event_id");
        Cursor stored = DatabaseHelper.getDatabase(app).rawQuery("SELECT event_name, event_access FROM events"
                + " WHERE is_for_me = 0 AND id = ?", new String[] {eventId});
        assertTrue(stored.moveToFirst());
        assertEquals("Cat's wedding", stored.getString(0));
        assertEquals("selected_contacts", stored.getString(1));
        // Pushes are read per registration id: Bob, still selected, gets one naming the event, and
        // Dan, removed, gets none.
        assertTrue(Backend.pushes("reg-" + bob).toString().contains("Cat's wedding"));
        assertEquals(0, Backend.pushes("reg-" + dan).size());

        // Handing the form's result to the main screen shows the toast and opens the new event.
        returnTo(main, formStart, form);
        assertEquals("Event created", ShadowToast.getTextOfLatestToast());
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowEventActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(eventId, show.getStringExtra("event_id"));
    }

    @Test
    public void submitRefusesWhatTheFormLacks() throws Exception {
        signIn(phone(), "Ann");
        // The form is started directly with an event type, without a card or picker.
        CreateEventActivity form = Robolectric.buildActivity(CreateEventActivity.class,
                new Intent().putExtra("event_type", "birthday")).setup().get();
        // Each submit reports only the first failing check. So the fields are filled one at a
        // time: the name, then friends for access item 2, then a destination for access item 0.
        click(form, "onClickCreateEvent");
        assertEquals("Enter the event name.", errorShown());
        ((EditText) form.findViewById(R.id.event_name)).setText("Party");
        click(form, "onClickSelectEventVisible");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click(form, "onClickCreateEvent");
        assertEquals("Select at least one friend.", errorShown());
        click(form, "onClickSelectEventVisible");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(form, "onClickCreateEvent");
        assertEquals("Choose the contact the event is for.", errorShown());

        click(form, "onClickSelectDestination");
        IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        // The picker's result is delivered without building the picker, carrying a contact id,
        // phone number and display name.
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("contact_id", "1")
                .putExtra("phone_number", phone()).putExtra("phone_display_name", "Cat"));
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 1);
        // The listeners are called directly with a null view; one hour ahead is too close for the
        // form.
        form.dateListener.onDateSet(null, soon.get(Calendar.YEAR), soon.get(Calendar.MONTH), soon.get(Calendar.DAY_OF_MONTH));
        form.timeListener.onTimeSet(null, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        click(form, "onClickCreateEvent");
        assertEquals("The event must be at least 3 hours from now.", errorShown());

        // One more day clears the time rule, so only the network check is left to fail, with the
        // form kept open.
        soon.add(Calendar.DAY_OF_MONTH, 1);
        form.dateListener.onDateSet(null, soon.get(Calendar.YEAR), soon.get(Calendar.MONTH), soon.get(Calendar.DAY_OF_MONTH));
        ContactSyncTest.network(app, false);
        click(form, "onClickCreateEvent");
        assertEquals("No internet connection.", errorShown());
        assertFalse(form.isFinishing());
    }
}
