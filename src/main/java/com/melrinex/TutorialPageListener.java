/*
 * Passes each newly selected tutorial page index to the activity's updateIndicators.
 */
package com.melrinex;

import android.support.v4.view.ViewPager;

class TutorialPageListener extends ViewPager.SimpleOnPageChangeListener {
    final TutorialActivity activity;
    TutorialPageListener(TutorialActivity activity) { super(); this.activity = activity; }

    @Override
    public void onPageSelected(int page) {
        activity.updateIndicators(page);
    }
}
