/*
 * Runs the app end to end as a JUnit test under Robolectric. It starts Backend, puts three
 * contacts in AddressBookProvider and builds the activity named by the package's launch intent,
 * then prints up to five screens in turn. For each screen it prints the class name and the visible
 * texts, then following waits up to five seconds for the activity that screen starts.
 */
package com.melrinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.AddressBookProvider;

/**
 * The app's start (README): Robolectric has no launcher of its own, so this starts the backend
 * stand-in, puts a few contacts in the phone's address book, starts the manifest's launcher
 * activity and follows the screens the app opens, printing each one and its texts.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Backend.start();
        AddressBookProvider.add("Anna Smith", "+1 555-0101");
        AddressBookProvider.add("Boris Brown", "+44 7700 900123");
        AddressBookProvider.add("Clara Jones", "+49 151 2345678");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before their texts are printed.
        Activity screen = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The loop stops after five screens, or earlier once following returns null because the
        // current screen started nothing in time.
        for (int step = 0; screen != null && step < 5; step++) {
            System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finishing)" : ""));
            printTexts(screen.getWindow().getDecorView());
            screen = following(screen);
        }
    }

    private static Activity following(Activity from) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs posted work, such as a handler that starts the next
            // activity; between polls the 50 ms sleep lets other threads post more.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null) {
                return Robolectric.buildActivity(from.getClassLoader().loadClass(started.getComponent()
                        .getClassName()).asSubclass(Activity.class), started).setup().get();
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree
        // prints nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
