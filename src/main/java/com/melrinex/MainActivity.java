/*
 * Main screen that pairs a ViewPager, fed by MainPagerAdapter, with action-bar tabs.
 * MainPageChangeListener follows swipes, and onTabSelected/onTabUnselected move the pager and
 * switch each tab between its pressed and normal icon and colour. onCreate builds the tabs, starts
 * ContactService and decides whether the tutorial is due. onResume then checks the stored access
 * token, shows the tutorial once, opens MessageActivity when the push handler has set message
 * flags, and syncs contacts. The View-taking methods are click handlers bound from layouts.
 */
package com.melrinex;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends FragmentActivity implements
		ActionBar.TabListener {

	MainPagerAdapter tabsAdapter;
	ViewPager pager;
	SharedPreferences prefs;
	String accessToken;
	/**
	 * Set in onCreate from the preference flag and consumed once in onResume.
	 */
	boolean showTutorial = false;

	// find fragment in view pager
	public static Fragment findPagerFragment(ViewPager pager,
			FragmentPagerAdapter adapter) {
		try {
			Method method = adapter.getClass().getSuperclass()
					.getDeclaredMethod("makeFragmentName", int.class, long.class);

			Field managerField = adapter.getClass().getSuperclass()
					.getDeclaredField("mFragmentManager");
			managerField.setAccessible(true);

			FragmentManager fragmentManager = (FragmentManager) managerField.get(adapter);
			method.setAccessible(true);

			return fragmentManager.findFragmentByTag((String) method.invoke(null, pager.getId(),
					(long) pager.getCurrentItem()));
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns a string resource id. Positions 0–3 each have a title, and any other position falls
	 * back to tab_upcoming.
	 */
	private Integer getTabTitle(int position) {
		Integer tabTitle = R.string.tab_upcoming;

		switch (position) {
		case 0:
			tabTitle = R.string.tab_upcoming;
			break;
		case 1:
			tabTitle = R.string.tab_my_events;
			break;
		case 2:
			tabTitle = R.string.tab_create_event;
			break;
		case 3:
			tabTitle = R.string.tab_settings;
			break;
		}

		return tabTitle;
	}

	// call share activity for invite friends
	final void shareInvite() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.invite_friend_title));
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				this.getString(R.string.invite_friend_text));

		startActivity(Intent.createChooser(sendIntent, this.getResources()
				.getString(R.string.invite_friend)));
	}

	// button creater event click
	public void onClickCreateEvent(View v) {
		// change tab
		pager.setCurrentItem(2);
	}

	// animate bg for buttons
	public void onClickInviteFriend(View v) {
		// Shows the pressed background at once. TutorialButtonRunnable runs 100 ms later on the
		// main thread's Handler.
		v.setBackground(this.getResources().getDrawable(
				R.drawable.tutorial_button_bg_pressed));

		new Handler().postDelayed(new TutorialButtonRunnable(this, v), 100);
	}

	// click sharing app
	public void onClickSettingsInviteFriend(View v) {
		// share dialog
		this.shareInvite();
	}

	// on create
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// finish when not the task root, unless opened after registration
		if (!isTaskRoot()
				&& (getIntent().getBooleanExtra("register_complete", false) == false)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_main);

		// The header layout is made visible only on API 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
		}

		// Create the adapter that will return a fragment for each section of the app.
		tabsAdapter = new MainPagerAdapter(getSupportFragmentManager());

		// Set up the action bar.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(false);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Set up the ViewPager with the sections adapter.
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(tabsAdapter);
		// When swiping between different sections, select the corresponding
		// tab.
		pager.setOnPageChangeListener(new MainPageChangeListener(this, actionBar));

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < tabsAdapter.getCount(); i++) {
			// Create a tab with a custom view holding its title and icon,
			// with this Activity as its TabListener.

			ActionBar.Tab tab = actionBar.newTab();
			// Each tab gets its own custom view. The title comes from getTabTitle and the normal
			// icon from the adapter, which onTabSelected swaps for the pressed icon.
			tab.setCustomView(R.layout.tab)
					.setTabListener(this);

			TextView textView = ((TextView) tab.getCustomView().findViewById(R.id.title));
			textView.setText(this.getTabTitle(i));

			ImageView iconView = (ImageView) tab.getCustomView().findViewById(
					R.id.icon);
			iconView.setImageResource(tabsAdapter.getIconRes(i));

			actionBar.addTab(tab);
		}

		// preferences for saving setting
		prefs = getSharedPreferences("melrinex_config", MODE_PRIVATE);
		
		// Analytics failures are ignored so they cannot stop the screen from opening.
		try {
			MelrinexApp.getTracker().setScreenName(
			this.getClass().getName());
		} catch (Exception e) {
		}

		// start contact service
		try {
			// Started on the application context, not tied to this activity's lifecycle.
			final Intent contactServiceIntent = new Intent(getApplicationContext(),
					ContactService.class);
			getApplicationContext().startService(contactServiceIntent);
		}
		catch (Exception e) {
			
		}

		// show the tutorial if it has not been opened yet
		if (getSharedPreferences("melrinex_config", MODE_PRIVATE).getBoolean(
				"is_first_time_tutorial_open_1", false) == false) {
			showTutorial = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The token is read from preferences only while the field is empty. With no token, the
		// user is sent to SplashActivity and this screen closes.
		if (TextUtils.isEmpty(accessToken)) {
			accessToken = prefs.getString("melrinex_access_token", "");
		}

		if (TextUtils.isEmpty(accessToken)) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
		else {
			if (showTutorial == true) {
				showTutorial = false;

				// save in shared preferences
				getSharedPreferences("melrinex_config", MODE_PRIVATE).edit()
						.putBoolean("is_first_time_tutorial_open_1", true)
						.commit();

				Intent tutorialIntent = new Intent(this, TutorialActivity.class);
				tutorialIntent.putExtra("opened_from_register", false);
				startActivity(tutorialIntent);
			}

			// While either flag is true, every resume opens MessageActivity with the stored
			// message id.
			if (getSharedPreferences("melrinex_config", MODE_PRIVATE).getBoolean(
					"has_new_message", false)
					|| getSharedPreferences("melrinex_config", MODE_PRIVATE)
							.getBoolean("device_blocked_by_messahe", false)) {
				Intent messageIntent = new Intent(this, MessageActivity.class);
				messageIntent.putExtra("message_id", getSharedPreferences("melrinex_config", MODE_PRIVATE).getString("message_id", ""));
				startActivity(messageIntent);
			}

			ApiClient.getInstance(this).syncContactsIfNeeded();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

	@SuppressWarnings("deprecation")
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Keeps the pager in step with the tab, then shows the pressed icon and active text
		// colour.
		pager.setCurrentItem(tab.getPosition());
		
		((ImageView) tab.getCustomView().findViewById(R.id.icon))
				.setImageResource(tabsAdapter.getPressedIconRes(tab
						.getPosition()));

		((TextView) tab.getCustomView().findViewById(R.id.title))
				.setTextColor(this.getResources().getColor(
						R.color.tab_text_color_active));
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		((ImageView) tab.getCustomView().findViewById(R.id.icon))
				.setImageResource(tabsAdapter.getIconRes(tab.getPosition()));

		((TextView) tab.getCustomView().findViewById(R.id.title))
				.setTextColor(this.getResources().getColor(
						R.color.tab_text_color_inactive));
	}

	public void settingsClickFaq(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://app.example/#faq"));
		startActivity(browserIntent);
	}

	public void settingsClickTerms(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://app.example/terms"));
		startActivity(browserIntent);
	}

	public void settingsClickTutorial(View v) {
		Intent tutorialIntent = new Intent(this, TutorialActivity.class);
		tutorialIntent.putExtra("opened_from_register", false);
		startActivity(tutorialIntent);
	}

	/**
	 * Works only when the current page is an UpcomingEventsFragment. A null or different fragment
	 * throws, and the exception is swallowed.
	 */
	public void upcomingEventsSwitchArchive(View v) {
		try {
			((UpcomingEventsFragment) MainActivity.findPagerFragment(pager, tabsAdapter))
					.loadEvents("archive");
		}
		catch (Exception e) {}
	}

	public void upcomingEventsSwitchUpcoming(View v) {
		try {
			((UpcomingEventsFragment) MainActivity.findPagerFragment(pager, tabsAdapter))
					.loadEvents("upcomings");
		} catch (Exception e) {}
	}
}
