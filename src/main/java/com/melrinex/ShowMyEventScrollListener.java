/*
 * Fades the action bar background in as this screen scrolls down, mapping vertical scroll offset
 * onto alpha 0–255.
 */
package com.melrinex;

import android.widget.ScrollView;

class ShowMyEventScrollListener implements OnScrollChangedListener {
    final ShowMyEventActivity activity;
    ShowMyEventScrollListener(ShowMyEventActivity activity) { this.activity = activity; }

    @Override
    public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
        int yRef = 350 - activity.actionBar.getHeight();
        int yAdj = Math.max(y, 0);
        int finalY = Math.min(yAdj, yRef);
        // Example: action bar height 100 gives yRef 250; a y of 500 is clamped to 250, giving full
        // alpha 255.
        float alphaAct = ((float) finalY) / yRef * 255;
        int result = (int) alphaAct;
        activity.actionBarBackground.setAlpha(result);
    }
}
