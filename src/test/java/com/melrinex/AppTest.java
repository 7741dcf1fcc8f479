/*
 * A base class for the app's Robolectric tests, run with MelrinexTestRunner. Before each test it
 * clears the statics that hold the API client and database, and registers an emptied contacts
 * provider. Tests drive the app with waitUntil and next, which pump the main looper while the
 * app's background threads work. signIn creates a registered user at the backend and writes the
 * same preferences the app reads for its session.
 */
package com.melrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.AddressBookProvider;

/**
 * What every app test shares: a fresh app state (the app keeps its API client and database in
 * statics), the address book stand-in, and waiting for the app's threads.
 */
@RunWith(MelrinexTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Without this, the previous test's client and database would stay in these static fields.
        ApiClient.instance = null;
        DatabaseHelper.database = null;
        // Registered under the real contacts authority, so the app's queries on ContactsContract
        // URIs reach this provider.
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        AddressBookProvider.clear();
    }

    protected SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The file name must match the app's, or the session that signIn
        // stores is not seen.
        return app.getSharedPreferences("melrinex_config", 0);
    }

    /** Runs the main looper until the condition holds (the app's threads post to it). */
    protected static void waitUntil(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time counted from the call.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle runs every task already queued on the main looper, which is where the app's
            // threads post their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out");
            }
            try {
                // The short sleep gives background threads time to progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start the given screen, then starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Only the target class is checked, not the intent's extras.
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /** Registers a user at the backend stand-in and stores its session as the app does. */
    protected JSONObject signIn(String phone, String name) throws Exception {
        // Makes sure the server process runs before any request is sent.
        Backend.start();
        List<BasicNameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("action", "registerNewUser"));
        p.add(new BasicNameValuePair("phone_number", phone));
        // This call only makes the backend text a code to the phone; its answer is not used.
        ApiClient.postRequest("https://api.registration-service.example/", p);
        List<String> sms = Backend.smsTo(phone);
        // Keeps only the digits of the newest text, e.g. "Code: 1234" gives "1234".
        String code = sms.get(sms.size() - 1).replaceAll("\\D", "");
        p.clear();
        p.add(new BasicNameValuePair("action", "getAccessToken"));
        p.add(new BasicNameValuePair("phone_number", phone));
        p.add(new BasicNameValuePair("sms_code", code));
        // The session answer carries access_token, user_id and phone_number, all reused below.
        JSONObject session = ApiClient.postRequest("https://api.service.example/", p);
        p.clear();
        p.add(new BasicNameValuePair("action", "registerUserdata"));
        p.add(new BasicNameValuePair("phone_number", phone));
        p.add(new BasicNameValuePair("access_token", session.getString("access_token")));
        p.add(new BasicNameValuePair("user_id", session.getString("user_id")));
        p.add(new BasicNameValuePair("fullname", name));
        p.add(new BasicNameValuePair("birthday", "1990-1-1"));
        p.add(new BasicNameValuePair("registrationId", "reg-" + phone));
        // registerUserdata must answer with result 1, or the test fails here.
        assertEquals(1, ApiClient.postRequest("https://api.service.example/", p).getInt("result"));
        // commit writes synchronously, so the app can read the session as soon as signIn returns.
        prefs().edit().putString("melrinex_access_token", session.getString("access_token"))
                .putString("melrinex_phone_number", session.getString("phone_number"))
                .putString("melrinex_user_id", session.getString("user_id"))
                .putString("melrinex_fullname", name)
                .putString("melrinex_melrinex", "1990-1-1").commit();
        // Cleared again so that the next client is built after the session is in preferences.
        ApiClient.instance = null;
        assertNotNull(session);
        return session;
    }
}
