/*
 * Fades in the create-event screen's action bar background as the scroll view moves, mapping
 * scroll offset to drawable alpha.
 */
package com.melrinex;

import android.widget.ScrollView;

class CreateEventScrollAlphaListener implements OnScrollChangedListener {
	final CreateEventActivity activity;
	
	CreateEventScrollAlphaListener(CreateEventActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY) {
		// Full opacity is reached after scrolling 400 dp, in pixels, minus the action bar height.
		int maxScroll= activity.dipToPixels(400)-activity.actionBar.getHeight();
	    // Clamping y to 0..maxScroll keeps alpha within 0..255; e.g. maxScroll 600 and y 300 give
	    // 127.
	    int scrolled= Math.min(Math.max(y, 0), maxScroll);
	    int alpha = (int)( (float)scrolled / (float)maxScroll * 255f );
	    activity.backgroundDrawable .setAlpha(alpha);
	}   
}
