/*
 * Fades the action bar background in as the event screen scrolls down, mapping vertical scroll
 * offset onto alpha 0–255.
 */
package com.melrinex;

import android.widget.ScrollView;

class ScrollAlphaListener implements OnScrollChangedListener {
    final ShowEventActivity activity;
    ScrollAlphaListener(ShowEventActivity activity) { this.activity = activity; }

    @Override
    public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
        int yRef = 350 - activity.actionBar.getHeight();
        int yAdj = Math.max(y, 0);
        int finalY = Math.min(yAdj, yRef);
        // Example: action bar height 150 gives yRef 200; y 100 gives 100/200*255 = 127.5, cast
        // down to 127.
        float alphaAct = ((float) finalY) / yRef * 255;
        int result = (int) alphaAct;
        activity.actionBarBackground.setAlpha(result);
    }
}
