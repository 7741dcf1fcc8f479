/*
 * Exercises push handling by running the app's real ApiClient against Backend under several
 * signed-in sessions and feeding the queued pushes through GCMIntentService. as stores a session
 * in prefs and installs a matching client, which call and upload use for form and multipart
 * requests; deliverAll replays what Backend queued for a phone. Results are read from the
 * notification shadow and straight from the events table through event. Because as rewrites the
 * stored session, the last as before delivery decides whose device receives.
 */
package com.melrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.AddressBookProvider;

public class PushTest extends AppTest {

    /**
     * Event date in the backend's year-month-day hour:minute form, set far ahead so the event is
     * still upcoming.
     */
    static final String FUTURE = "2099-5-20 12:00";

    /** Makes this session the stored one and returns the app's API client for it. */
    ApiClient as(JSONObject session) throws Exception {
        prefs().edit().putString("melrinex_access_token", session.getString("access_token"))
                .putString("melrinex_phone_number", session.getString("phone_number"))
                .putString("melrinex_user_id", session.getString("user_id")).commit();
        // Also replaces the shared ApiClient.instance, so app code that reaches the client through
        // that field acts as this session too.
        return ApiClient.instance = new ApiClient(app);
    }

    /**
     * Fields alternate name and value, e.g. ("event_id", "5") becomes one pair; an odd count
     * throws on fields[i + 1].
     */
    JSONObject call(JSONObject session, String action, String... fields) throws Exception {
        List<BasicNameValuePair> p = new ArrayList<>();
        for (int i = 0; i < fields.length; i += 2) {
            p.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        return as(session).callApi(action, p);
    }

    JSONObject upload(JSONObject session, String action, String... fields) throws Exception {
        RecordingMultipartEntity body = new RecordingMultipartEntity(bytes -> { });
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64 by 64 RGB JPEG is encoded in memory and sent as the image part named
        // picture.jpg; the entity's callback ignores what it is handed.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        body.addPart("image", new ByteArrayBody(jpeg.toByteArray(), "picture.jpg"));
        for (int i = 0; i < fields.length; i += 2) {
            body.addPart(fields[i], new StringBody(fields[i + 1]));
        }
        return as(session).uploadMultipart(action, body);
    }

    /**
     * Has owner create a public birthday event about the phone in about, dated FUTURE with a zero
     * offset and contact id 0, and returns the new event_id.
     */
    int createEvent(JSONObject owner, String about) throws Exception {
        JSONObject o = call(owner, "createEvent", "event_name", "Party", "event_type", "birthday",
                "event_access", "public", "destination_phone_number", about, "event_date", FUTURE,
                "gmt", "+00:00", "contact_id", "0");
        return o.getInt("event_id");
    }

    /** Delivers one push as the push service does: GCMIntentService with the JSON in "message". */
    static void deliver(String json) {
        Intent intent = new Intent().putExtra("message", json);
        // create, handleIntent and destroy run the service's whole life synchronously, so its work
        // is done when deliver returns.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent().destroy();
    }

    static List<String> deliverAll(String phone) {
        // Backend keys queued pushes by reg- plus the phone; they are delivered in order and
        // returned so a test can replay one.
        List<String> pushes = Backend.pushes("reg-" + phone);
        pushes.forEach(PushTest::deliver);
        return pushes;
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    String event(int id, String column) {
        try (Cursor c = DatabaseHelper.getDatabase(app).rawQuery("select * from events where id = ?",
                new String[] {String.valueOf(id)})) {
            // Yields the column only when exactly one row matches, otherwise the row count, e.g.
            // rows: 0, so a failed assertion shows why.
            return c.moveToFirst() && c.getCount() == 1 ? c.getString(c.getColumnIndex(column)) : "rows: " + c.getCount();
        }
    }

    static String phone() {
        return SettingsTest.phone();
    }

    @Test
    public void aGreeterHearsOfNewEventsAnswersSharedVideosAndReminders() throws Exception {
        String dest = phone(), me = phone();
        JSONObject dana = signIn(dest, "Dana");
        JSONObject olga = signIn(phone(), "Olga");
        JSONObject mine = signIn(me, "Me");
        // Dana is put in the address book and synced into my contacts, so the event Olga creates
        // about Dana's phone reaches me under Dana's name.
        long danaId = AddressBookProvider.add("Dana", "+" + dest);
        call(mine, "synchronizeContacts", "contacts", "+" + dest + "|:|" + danaId + "|:|:|");
        int id = createEvent(olga, dest);

        List<String> pushes = deliverAll(me);
        Notification n = notifications().getNotification(id);
        assertEquals("Birthday - Dana", title(n));
        assertEquals("Congratulate Dana with Birthday", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ShowEventActivity.class.getName(), opens(n).getComponent().getClassName());
        assertEquals(String.valueOf(id), opens(n).getStringExtra("event_id"));
        assertEquals("Party", event(id, "event_name"));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        deliver(pushes.get(0));
        assertEquals(0, notifications().size());
        assertEquals("Party", event(id, "event_name"));

        upload(mine, "saveVideo", "event_id", String.valueOf(id));
        String answer = upload(dana, "saveAnswerVideo", "event_id", String.valueOf(id)).getString("filename");
        deliverAll(me);
        assertEquals(app.getString(R.string.notifications_answer_video_title), title(notifications().getNotification(id)));
        assertEquals(answer, event(id, "answer_video"));

        call(dana, "setEventVideoVisibility", "event_id", String.valueOf(id));
        deliverAll(me);
        assertEquals("Dana has shared the greeting video", title(notifications().getNotification(id)));
        assertEquals("1", event(id, "video_visible"));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A reminder push built by hand carries only the event id, yet the title still names Dana.
        deliver("{\"type\":\"user_event_reminder\",\"event\":{\"event_id\":" + id + "}}");
        assertEquals("Dana - event reminder", title(notifications().getNotification(id)));
    }

    @Test
    public void aGroupGreetingForMeIsStoredWithThreeFacesAndOpensMyEvent() throws Exception {
        String me = phone();
        JSONObject mine = signIn(me, "Me");
        List<JSONObject> friends = new ArrayList<>();
        // Each friend uploads an avatar and lists my phone as contact 1, giving the event about me
        // three faces.
        for (String name : new String[] {"Ann", "Bob", "Cid"}) {
            JSONObject friend = signIn(phone(), name);
            upload(friend, "uploadAvatar");
            call(friend, "synchronizeContacts", "contacts", "+" + me + "|:|1|:|:|");
            friends.add(friend);
        }
        int id = createEvent(friends.get(0), me);
        upload(friends.get(0), "saveVideo", "event_id", String.valueOf(id));
        // Switches the stored session back to me so the pushes are handled as my device.
        as(mine);

        deliverAll(me);
        Notification n = notifications().getNotification(id);
        assertEquals("You have been congratulated on Birthday", title(n));
        assertEquals(ShowMyEventActivity.class.getName(), opens(n).getComponent().getClassName());
        assertEquals("1", event(id, "is_for_me"));
        // The event avatar is stored as event_<id>.png and a non-empty small_event_<id>.png is
        // written to the avatar directory.
        assertEquals("event_" + id + ".png", event(id, "event_avatar"));
        assertTrue(new File(DeviceInfo.AVATAR_DIR, "small_event_" + id + ".png").length() > 0);
    }
}
