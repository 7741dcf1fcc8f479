/*
 * Keeps the action bar's navigation selection in step with the pager, so selecting a page selects
 * the navigation item at the same index.
 */
package com.melrinex;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;

class MainPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
	
	final MainActivity activity;
	final ActionBar actionBar;
	
	MainPageChangeListener(MainActivity activity, ActionBar actionBar) {
		this.activity = activity;
		this.actionBar = actionBar;
	}

	@Override
	public void onPageSelected(int position) {
		actionBar.setSelectedNavigationItem(position);
	}
}
