/*
 * Extends ScrollView to pass every scroll offset change on to one optional listener, and to switch
 * over-scrolling off by giving zero as both maximum over-scroll distances.
 */
package com.melrinex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NotifyingScrollView extends ScrollView {

    private OnScrollChangedListener scrollListener;
    private boolean overScrollEnabled = true;

    public NotifyingScrollView(Context context) {
        super(context);
    }
    public NotifyingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NotifyingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The parent updates first, and then the listener gets this view along with the new and old
     * offsets.
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
    
    /**
     * When disabled, both maximums become 0, so content can't be pulled past its edges. The
     * deltas, positions and ranges pass through unchanged.
     */
    @Override
    protected boolean overScrollBy (int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
    	return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, (overScrollEnabled? maxOverScrollX : 0), (overScrollEnabled? maxOverScrollY : 0), isTouchEvent);
    }

    /**
     * Only one listener is held. A new one replaces the old, and null stops the callbacks.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }   
    
    public void setOverScrollEnabled(boolean enabled) {
    	overScrollEnabled = enabled;
    }

}
