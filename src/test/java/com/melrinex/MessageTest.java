/*
 * Drives the operator-message flow against Backend. A message is queued for a signed-in phone and
 * pushed through PushTest.deliverAll, then MessageActivity is opened either from the
 * notification's intent or directly by id through open. Assertions read the preference flags that
 * the push and the screen update, the screen's views, and whether it finishes.
 */
package com.melrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessageTest extends AppTest {

    /**
     * Builds and fully sets up the screen for a message id passed as the message_id extra, the
     * same extra the notification's intent carries.
     */
    MessageActivity open(String messageId) {
        return Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("message_id", messageId)).setup().get();
    }

    @Test
    public void anOperatorMessageIsAnnouncedOpenedReadAndClosed() throws Exception {
        String phone = SettingsTest.phone();
        signIn(phone, "Me");
        String id = Backend.message(phone, "Maintenance", "We will be back soon.");
        PushTest.deliverAll(phone);
        assertTrue(prefs().getBoolean("has_new_message", false));
        // The default of true makes this fail when the key was never written, so the push must
        // store an explicit false.
        assertFalse(prefs().getBoolean("device_blocked_by_messahe", true));
        // The notification is posted under the message id parsed as an int, e.g. id 42 gives
        // notification 42.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Integer.parseInt(id));
        assertEquals(app.getString(R.string.new_message), PushTest.title(n));
        Intent intent = PushTest.opens(n);
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());

        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        // Waits until the opened screen has marked the message read; a missing key would read as
        // true and keep the wait going.
        waitUntil(() -> !prefs().getBoolean("has_new_message", true));
        assertEquals("Maintenance", SettingsTest.text(message.getWindow().getDecorView(), R.id.messageTitleView));
        assertEquals("We will be back soon.", SettingsTest.text(message.getWindow().getDecorView(), R.id.messageTextView));
        RegistrationTest.button(message, "onClickButton").performClick();
        // Advances the main looper 200 ms so work the click posted with a delay runs before
        // isFinishing is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(message.isFinishing());
    }

    @Test
    public void aBlockingMessageHasNoButtonAndIgnoresBack() throws Exception {
        String phone = SettingsTest.phone();
        signIn(phone, "Me");
        String id = Backend.message(phone, "Update", "Please update the app.");
        prefs().edit().putBoolean("device_blocked_by_messahe", true).commit();
        MessageActivity message = open(id);
        // Waits for the message text to load, so the button and back checks run against the filled
        // screen.
        waitUntil(() -> message.textView.getText().length() > 0);
        assertEquals(View.GONE, message.findViewById(R.id.messageButton).getVisibility());
        message.onBackPressed();
        assertFalse(message.isFinishing());
    }

    @Test
    public void withoutNetworkTheMessageShowsTheError() throws Exception {
        signIn(SettingsTest.phone(), "Me");
        // A null active network makes the app see no connection before it asks for message 1.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_no_internet_connection), SettingsTest.error());
    }
}
