/*
 * Pager adapter that serves tutorial pages straight from the list given at construction: page
 * count is the list size, and each position maps to the same list index.
 */
package com.melrinex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

class TutorialPagerAdapter extends FragmentPagerAdapter {
    final TutorialActivity activity;

     private List fragments;

    public TutorialPagerAdapter(TutorialActivity activity, FragmentManager fragmentManager, List fragments) {
        super(fragmentManager);
        this.activity = activity;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The list is untyped, so each element must be a Fragment or this cast throws
        // ClassCastException.
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }
}
