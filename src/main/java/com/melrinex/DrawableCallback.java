/*
 * Lets a changing drawable push itself back into the activity's action bar, since each invalidate
 * sets it again as the bar background. The scheduling callbacks do nothing, so frames a drawable
 * schedules are never run through this callback.
 */
package com.melrinex;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * Redraws the action bar background of its activity when the drawable changes.
 */
class DrawableCallback implements Drawable.Callback {
    final Activity activity;
    DrawableCallback(Activity activity) { this.activity = activity; }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        final ActionBar actionBar = activity.getActionBar();
        // Activities without an action bar return null, and then nothing happens.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void scheduleDrawable(Drawable drawable, Runnable runnable, long delay) {
    }

    @Override
    public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
    }
}
