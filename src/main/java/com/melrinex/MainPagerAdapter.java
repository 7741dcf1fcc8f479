/*
 * Supplies the four main pager pages in order: upcoming events, my events, event types and
 * settings. getIconRes and getPressedIconRes return the normal and pressed tab icons for the same
 * index.
 */
package com.melrinex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {

	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return 4;
	}	
	
	public int getIconRes(int position) {
		// Positions outside 0 to 3 keep this events icon.
		int id = R.drawable.ic_events;
		switch (position) {
		case 0:
			id = R.drawable.ic_events;
			break;
		case 1:
			id = R.drawable.ic_congratulations;
			break;
		case 2:
			id = R.drawable.ic_create_event;
			break;
		case 3:
			id = R.drawable.ic_settings;
			break;
		}
		return id;
	}

	public int getPressedIconRes(int position) {
		int id = R.drawable.ic_events_pressed;
		switch (position) {
		case 0:
			id = R.drawable.ic_events_pressed;
			break;
		case 1:
			id = R.drawable.ic_congratulations_pressed;
			break;
		case 2:
			id = R.drawable.ic_create_event_pressed;
			break;
		case 3:
			id = R.drawable.ic_settings_pressed;
			break;
		}
		return id;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		switch (position) {
		case 0:
			fragment = new UpcomingEventsFragment();
			break;
		case 1:
			fragment = new MyEventsFragment();
			break;
		case 2:
			fragment = new EventTypesFragment();
			break;
		case 3:
			fragment = new SettingsFragment();
			break;
		default:
			fragment = new UpcomingEventsFragment();
			break;
		}
		return fragment;
	}

}
