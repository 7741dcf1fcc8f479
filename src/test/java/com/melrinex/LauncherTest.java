package com.melrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTest {

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void withoutSessionTheLauncherGoesThroughTheSplashToTheTutorial() {
        assertEquals(MainActivity.class.getName(), launcher().getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        assertTrue(main.isFinishing());
        SplashActivity splash = next(main, SplashActivity.class);
        TutorialActivity tutorial = next(splash, TutorialActivity.class);
        assertTrue(splash.isFinishing());
        assertTrue(tutorial.isOpenedFromRegister());
    }

    @Test
    public void withSessionTheLauncherShowsFourTabs() {
        prefs().edit().putString("melrinex_access_token", "token").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        ActionBar bar = main.getActionBar();
        assertEquals(4, bar.getTabCount());
        String[] titles = {"Upcoming", "My events", "Create", "Settings"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.title)).getText().toString());
        }
        assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
