/*
 * Checks how the app starts from its launcher intent, using the shared preferences as session
 * state. Without melrinex_access_token MainActivity finishes at once and leads through the splash
 * to the registration tutorial; with one it shows four tabs, starts the tutorial once and opens
 * any pending message screen. The tutorial helpers page through TutorialActivity by handler name
 * and check the pager, the single lit indicator and the arrow buttons together. The last test
 * shows that a session the backend rejects is wiped, so the next launch goes back to the splash.
 */
package com.melrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LauncherTest extends AppTest {

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static int drawableRes(View image) {
        // Gives the drawable resource an ImageView was created from, which is how icons and
        // indicators are compared.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The page whose indicator is lit; fails unless exactly one is. */
    private static int litIndicator(TutorialActivity tutorial) {
        int lit = -1;
        // Indicator ids tutorialIndication0 to tutorialIndication5 are looked up by name; a second
        // lit one fails the assertion, and none lit returns -1, which fails the caller's check.
        for (int i = 0; i < 6; i++) {
            int id = tutorial.getResources().getIdentifier("tutorialIndication" + i, "id", tutorial.getPackageName());
            if (drawableRes(tutorial.findViewById(id)) == R.drawable.round_indication_active) {
                assertEquals(-1, lit);
                lit = i;
            }
        }
        return lit;
    }

    private static void page(TutorialActivity tutorial, String handler, int expected) {
        RegistrationTest.press(tutorial, handler);
        assertEquals(expected, tutorial.viewPager.getCurrentItem());
        assertEquals(expected, litIndicator(tutorial));
        // The back arrow is hidden only on page 0 and the forward arrow only on page 5, both as
        // INVISIBLE rather than GONE.
        assertEquals(expected == 0 ? View.INVISIBLE : View.VISIBLE, tutorial.findViewById(R.id.tutorialPrevButton).getVisibility());
        assertEquals(expected == 5 ? View.INVISIBLE : View.VISIBLE, tutorial.findViewById(R.id.tutorialNextButton).getVisibility());
    }

    @Test
    public void withoutSessionTheLauncherGoesThroughTheSplashToTheTutorial() {
        // The launcher resolves to MainActivity, which finishes straight away when no access token
        // is stored.
        assertEquals(MainActivity.class.getName(), launcher().getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        assertTrue(main.isFinishing());
        SplashActivity splash = next(main, SplashActivity.class);
        TutorialActivity tutorial = next(splash, TutorialActivity.class);
        assertTrue(splash.isFinishing());
        assertTrue(tutorial.isOpenedFromRegister());
    }

    @Test
    public void theTutorialFromRegistrationPagesWithItsIndicatorsAndEndsInSignUp() {
        Intent intent = new Intent(app, TutorialActivity.class).putExtra("opened_from_register", true);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        assertEquals(0, litIndicator(tutorial));
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.tutorialPrevButton).getVisibility());
        for (int i = 1; i <= 5; i++) {
            page(tutorial, "pagerNextClick", i);
        }
        page(tutorial, "pagerPrevClick", 4);
        page(tutorial, "pagerNextClick", 5);
        // Back on the last page doesn't close the tutorial; only sign up leaves it, opening
        // RegisterActivity.
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());
        Button signUp = (Button) RegistrationTest.button(tutorial, "signUpClick");
        assertEquals("Sign up", signUp.getText().toString());
        RegistrationTest.press(tutorial, "signUpClick");
        next(tutorial, RegisterActivity.class);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void theTutorialFromSettingsEndsWithBeginAndJustCloses() {
        // The tutorial flag is already set, so MainActivity doesn't start the tutorial itself;
        // page 3 is the settings tab.
        prefs().edit().putString("melrinex_access_token", "token").putBoolean("is_first_time_tutorial_open_1", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        main.pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        RegistrationTest.button(main, "settingsClickTutorial").performClick();
        TutorialActivity tutorial = next(main, TutorialActivity.class);
        tutorial.viewPager.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        // Opened from settings, the last page's button reads Begin and only finishes the tutorial,
        // starting nothing.
        assertEquals("Begin", ((Button) RegistrationTest.button(tutorial, "signUpClick")).getText().toString());
        RegistrationTest.press(tutorial, "signUpClick");
        assertTrue(tutorial.isFinishing());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }

    @Test
    public void withSessionTheLauncherShowsFourTabsTheTutorialOnceAndPendingMessages() {
        // Only a token is stored, so the first launch starts the tutorial, marked as not opened
        // from registration; the extra defaults to true here so a missing extra fails.
        prefs().edit().putString("melrinex_access_token", "token").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity main = controller.get();
        ActionBar bar = main.getActionBar();
        assertEquals(4, bar.getTabCount());
        String[] titles = {"Upcoming", "My events", "Create", "Settings"};
        int[] icons = {R.drawable.ic_events_pressed, R.drawable.ic_congratulations, R.drawable.ic_create_event, R.drawable.ic_settings};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.title)).getText().toString());
            assertEquals(icons[i], drawableRes(bar.getTabAt(i).getCustomView().findViewById(R.id.icon)));
        }
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertFalse(tutorial.getBooleanExtra("opened_from_register", true));

        // Choosing a tab moves the pager and swaps in the pressed icon; moving the pager selects
        // the matching tab.
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, main.pager.getCurrentItem());
        assertEquals(R.drawable.ic_create_event_pressed, drawableRes(bar.getTabAt(2).getCustomView().findViewById(R.id.icon)));
        main.pager.setCurrentItem(3);
        assertEquals(3, bar.getSelectedNavigationIndex());
        // A resume with no flags set starts nothing, so the tutorial is not shown again.
        controller.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivity());

        // A pending message starts a screen carrying its message_id; with that flag cleared,
        // device_blocked_by_messahe opens MessageActivity instead.
        prefs().edit().putBoolean("has_new_message", true).putString("message_id", "7").commit();
        controller.pause().resume();
        assertEquals("7", shadowOf(main).getNextStartedActivity().getStringExtra("message_id"));
        prefs().edit().putBoolean("has_new_message", false).putBoolean("device_blocked_by_messahe", true).commit();
        controller.pause().resume();
        assertEquals(MessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheContactService() {
        // The boot broadcast must lead to ContactService being started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ContactService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void whenTheBackendEndsTheSessionItIsClearedAndTheNextStartGoesToTheSplash() throws Exception {
        // A random seven-digit number from 5000000 to 8999999 gives a fresh account.
        String phone = "+1" + (5_000_000 + (int) (Math.random() * 4_000_000));
        String stale = signIn(phone, "Old Session").getString("access_token");
        // Signing in again with the same number leaves the first token as the stale one stored
        // below.
        signIn(phone, "Old Session");
        prefs().edit().putString("melrinex_access_token", stale).putBoolean("is_first_time_tutorial_open_1", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        UpcomingEventsFragment upcoming = (UpcomingEventsFragment) MainActivity.findPagerFragment(main.pager, main.tabsAdapter);
        // SwipeRefreshLayout has no public getter for its listener, so it is read by reflection
        // and triggered directly to make the fragment call the server with the stale token.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(upcoming.swipeLayout)).onRefresh();
        waitUntil(main::isFinishing);
        // The default x tells a cleared empty value apart from a missing key.
        assertEquals("", prefs().getString("melrinex_access_token", "x"));
        assertEquals("", prefs().getString("melrinex_user_id", "x"));

        MainActivity again = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        assertTrue(again.isFinishing());
        next(again, SplashActivity.class);
    }
}
