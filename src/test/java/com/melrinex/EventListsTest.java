/*
 * Covers the main screen's upcoming events tab and my events tab. Events either come from the
 * server, created by another user with createEvent and fetched by a pull on the upcoming tab, or
 * are inserted straight into the events table before a reload. Assertions read the rows the
 * adapters build: names, "for" and "from" labels, video status, date headers, and whether the
 * image is an avatar file or a placeholder drawable. The failure paths cover a missing network and
 * a server call that fails after the account is deleted.
 */
package com.melrinex;

import static com.melrinex.ContactSyncTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.AddressBookProvider;

/** The upcoming events tab and the my events tab of the main screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventListsTest extends AppTest {

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // This is the local date shifted by offset days. Month and day are not zero-padded, and
        // callers append a time.
        return new SimpleDateFormat("yyyy-M-d").format(c.getTime());
    }

    /**
     * Every event is a public birthday with contact_id "0", sent in UTC through gmt "+00:00"; a
     * result other than 1 fails at once.
     */
    private static void createEvent(ApiClient user, String name, String date, String destination) throws Exception {
        List<BasicNameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("event_name", name));
        p.add(new BasicNameValuePair("event_date", date));
        p.add(new BasicNameValuePair("event_type", "birthday"));
        p.add(new BasicNameValuePair("event_access", "public"));
        p.add(new BasicNameValuePair("destination_phone_number", destination));
        p.add(new BasicNameValuePair("contact_id", "0"));
        p.add(new BasicNameValuePair("gmt", "+00:00"));
        assertEquals(1, user.callApi("createEvent", p).getInt("result"));
    }

    private ActivityController<MainActivity> main(int tab) {
        // The tutorial flag is set before every launch of the main screen here.
        prefs().edit().putBoolean("is_first_time_tutorial_open_1", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().pager.setCurrentItem(tab);
        // Idling lets the pager attach the selected tab's fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The controller is returned so a scenario can later drive pause and resume.
        return controller;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The drawable resource the row's image shows; 0 for an avatar file. */
    private static int placeholder(View row) {
        // getCreatedFromResId gives the resource id the shadowed drawable was made from.
        return shadowOf(((ImageView) row.findViewById(R.id.itemImage)).getDrawable()).getCreatedFromResId();
    }

    private static String errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.errorMessage)).getText().toString();
    }

    @Test
    public void upcomingTabRefreshesFromTheServerAndSplitsUpcomingFromArchive() throws Exception {
        // Cat uploads an avatar while Dan is never signed in, so only Cat's rows can show an
        // image.
        String cat = phone();
        String dan = phone();
        signIn(cat, "Cat");
        ContactSyncTest.uploadAvatar(new ApiClient(app), 0x00ff00);
        signIn(phone(), "Bob");
        ApiClient bob = new ApiClient(app);
        // Bob creates two events on the same day for Cat, one five days out for Dan and one two
        // days back.
        createEvent(bob, "Party", day(1) + " 18:00", cat);
        createEvent(bob, "Cake", day(1) + " 19:00", cat);
        createEvent(bob, "Later", day(5) + " 10:00", dan);
        createEvent(bob, "Old", day(-2) + " 10:00", cat);
        signIn(phone(), "Ann");
        AddressBookProvider.add("Cat C", cat);
        AddressBookProvider.add("Dan D", dan);
        ApiClient.getInstance(app).syncContacts();

        MainActivity main = main(0).get();
        UpcomingEventsFragment tab = (UpcomingEventsFragment) MainActivity.findPagerFragment(main.pager, main.tabsAdapter);
        // Nothing is fetched until a refresh, so the empty state shows first; its create button
        // moves the pager to tab 2.
        assertEquals(View.VISIBLE, tab.emptyListTextLayout.getVisibility());
        TestViews.withOnClick(tab.rootView, "onClickCreateEvent").performClick();
        assertEquals(2, main.pager.getCurrentItem());
        main.pager.setCurrentItem(0);

        ContactSyncTest.pull(tab.swipeLayout);
        waitUntil(() -> !tab.swipeLayout.isRefreshing());
        assertEquals(View.GONE, tab.emptyListTextLayout.getVisibility());
        ListView list = tab.listView;
        // Three rows are listed; the past event is not among them.
        assertEquals(3, list.getAdapter().getCount());
        View party = row(list, 0);
        assertEquals("Party", text(party, R.id.eventName));
        // The label joins the type's title with the address book name of the event's contact.
        assertEquals("Birthday for Cat C", text(party, R.id.firstline));
        assertEquals("Waiting", text(party, R.id.eventVideoStatus));
        // 0 means Cat's avatar file is shown rather than a drawable resource.
        assertEquals(0, placeholder(party));
        assertEquals(View.VISIBLE, party.findViewById(R.id.switcher).getVisibility());
        assertEquals(View.VISIBLE, party.findViewById(R.id.event_date_layout).getVisibility());
        // Cake falls on Party's day, so its date header is hidden; Later starts a new day and
        // shows one.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.event_date_layout).getVisibility());
        View later = row(list, 2);
        assertEquals(View.VISIBLE, later.findViewById(R.id.event_date_layout).getVisibility());
        assertEquals("Birthday for Dan D", text(later, R.id.firstline));
        // Dan has no avatar, so the ic_list_name placeholder appears.
        assertEquals(R.drawable.ic_list_name, placeholder(later));

        // The archive switch lives inside the row and is found by its onClick handler.
        TestViews.withOnClick(party, "upcomingEventsSwitchArchive").performClick();
        assertEquals(1, tab.listView.getAdapter().getCount());
        assertEquals("Old", text(row(tab.listView, 0), R.id.eventName));

        ContentValues recorded = new ContentValues();
        recorded.put("video_sent", 1);
        // Cake is marked recorded straight in the table; switching back to upcoming rebuilds the
        // list, so its status reads Recorded.
        DatabaseHelper.getDatabase(app).update("events", recorded, "event_name = 'Cake'", null);
        TestViews.withOnClick(row(tab.listView, 0), "upcomingEventsSwitchUpcoming").performClick();
        assertEquals("Recorded", text(row(tab.listView, 1), R.id.eventVideoStatus));

        tab.listView.performItemClick(row(tab.listView, 1), 1, 0);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowEventActivity.class.getName(), show.getComponent().getClassName());
        // The id at the clicked position is the one ShowEventActivity receives.
        assertEquals(tab.eventIds.get(1), show.getStringExtra("event_id"));
    }

    @Test
    public void upcomingRefreshWithoutNetworkStopsWithTheError() throws Exception {
        signIn(phone(), "Ann");
        MainActivity main = main(0).get();
        UpcomingEventsFragment tab = (UpcomingEventsFragment) MainActivity.findPagerFragment(main.pager, main.tabsAdapter);
        // The network goes down after the screen is up, so only the pull meets it.
        ContactSyncTest.network(app, false);
        ContactSyncTest.pull(tab.swipeLayout);
        // A plain idle is enough; the spinner is expected to be off right after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tab.swipeLayout.isRefreshing());
        assertEquals("No internet connection.", errorShown());
    }

    @Test
    public void refreshKeepsTheArchiveShown() throws Exception {
        signIn(phone(), "Ann");
        // One far-future and one far-past event are inserted directly with is_for_me 0.
        DatabaseHelper.getDatabase(app).execSQL("INSERT INTO events (id, contact_id, event_name, event_type,"
                + " event_date, event_date_sort, is_for_me) VALUES (?, ?, ?, ?, ?, ?, ?),"
                + " (?, ?, ?, ?, ?, ?, ?)", new Object[] {1, "0", "New", "birthday", "2099-01-01 10:00", "2099-01-01", 0,
                2, "0", "Old", "birthday", "2001-01-01 10:00", "2001-01-01", 0});
        MainActivity main = main(0).get();
        UpcomingEventsFragment tab = (UpcomingEventsFragment) MainActivity.findPagerFragment(main.pager, main.tabsAdapter);
        // The archive is chosen before the pull, and after the refresh the list still holds only
        // the past event.
        TestViews.withOnClick(row(tab.listView, 0), "upcomingEventsSwitchArchive").performClick();
        ContactSyncTest.pull(tab.swipeLayout);
        waitUntil(() -> !tab.swipeLayout.isRefreshing());
        assertEquals(1, tab.listView.getAdapter().getCount());
        assertEquals("Old", text(row(tab.listView, 0), R.id.eventName));
    }

    @Test
    public void failedRefreshStopsTheSpinnerAndShowsTheError() throws Exception {
        signIn(phone(), "Ann");
        MainActivity main = main(0).get();
        UpcomingEventsFragment tab = (UpcomingEventsFragment) MainActivity.findPagerFragment(main.pager, main.tabsAdapter);
        // The account is deleted from a separate client, so the tab's refresh call is expected to
        // fail.
        new ApiClient(app).callApi("deleteAccount", new ArrayList<>());
        List<Throwable> escaped = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions no thread handles are collected instead of ending the run, so a crash in the
        // refresh shows up as a failed assertion.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> escaped.add(e));
        try {
            ContactSyncTest.pull(tab.swipeLayout);
            // Stops at whichever comes first: the error dialog or an escaped exception.
            waitUntil(() -> ShadowDialog.getLatestDialog() != null || !escaped.isEmpty());
        } finally {
            // The previous handler is restored even if waiting throws, since the default handler
            // is JVM-wide.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing against an empty list prints any escaped exception in the failure message.
        assertEquals(new ArrayList<Throwable>(), escaped);
        assertFalse(tab.swipeLayout.isRefreshing());
        assertEquals(app.getString(R.string.error_connection), errorShown());
    }

    /**
     * Inserts a wedding row with is_for_me = 1 at 12:00 on date. The sort key is the date alone,
     * and the avatar is empty.
     */
    private void insertEventForMe(int id, String access, long contactId, String date) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("contact_id", contactId);
        v.put("event_name", "Mine " + id);
        v.put("event_type", "wedding");
        v.put("event_date", date + " 12:00");
        v.put("event_date_sort", date);
        v.put("event_access", access);
        v.put("is_for_me", 1);
        v.put("event_avatar", "");
        DatabaseHelper.getDatabase(app).insert("events", null, v);
    }

    @Test
    public void myEventsTabListsEventsForMeWithFromLabelsAndAvatars() throws Exception {
        String bob = phone();
        signIn(bob, "Bob");
        ContactSyncTest.uploadAvatar(new ApiClient(app), 0xff0000);
        signIn(phone(), "Ann");
        // Bob's address book id becomes the contact_id of the individual event below.
        long bobId = AddressBookProvider.add("Bob B", bob);
        ApiClient.getInstance(app).syncContacts();

        ActivityController<MainActivity> controller = main(1);
        MainActivity main = controller.get();
        MyEventsFragment tab = (MyEventsFragment) MainActivity.findPagerFragment(main.pager, main.tabsAdapter);
        // With no events, the empty layout shows, and its invite button opens a chooser wrapping a
        // text share.
        assertEquals(View.VISIBLE, tab.emptyLayout.getVisibility());
        TestViews.withOnClick(tab.rootView, "onClickInviteFriend").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.invite_friend_text), invite.getStringExtra(Intent.EXTRA_TEXT));

        // Two events share a date and one falls later; row 904 has is_for_me = 0 and must not
        // appear.
        insertEventForMe(901, "individual", bobId, "2030-05-01");
        insertEventForMe(902, "public", 0, "2030-05-01");
        insertEventForMe(903, "selected_contacts", 0, "2030-06-02");
        DatabaseHelper.getDatabase(app).execSQL("INSERT INTO events (id, is_for_me) VALUES (904, 0)");
        // Pausing and resuming is what makes the tab read the new rows.
        controller.pause().resume();

        ListView list = tab.listView;
        assertEquals(3, list.getAdapter().getCount());
        View individual = row(list, 0);
        // An individual event names its contact, Bob's address book name, and shows his avatar.
        assertEquals("Wedding from Bob B", text(individual, R.id.firstline));
        assertEquals(0, placeholder(individual));
        // Row 1 shares row 0's date, so its header is hidden.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.event_date_layout).getVisibility());
        assertEquals("Wedding from everyone", text(row(list, 1), R.id.firstline));
        // Public events read "from everyone" with the group placeholder; selected_contacts events
        // read "from your friends".
        assertEquals(R.drawable.ic_list_name_group, placeholder(row(list, 1)));
        assertEquals("Wedding from your friends", text(row(list, 2), R.id.firstline));

        // The click opens ShowMyEventActivity, not ShowEventActivity, passing the row's id as a
        // string.
        list.performItemClick(row(list, 2), 2, 0);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowMyEventActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("903", show.getStringExtra("event_id"));
    }
}
