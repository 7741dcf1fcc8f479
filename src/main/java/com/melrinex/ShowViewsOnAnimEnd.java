/*
 * When the animation ends, makes the fragment's gallery and photo buttons visible; animation start
 * and repeat do nothing.
 */
package com.melrinex;

import android.view.View;
import android.view.animation.Animation;

class ShowViewsOnAnimEnd implements Animation.AnimationListener {
    final SettingsFragment owner;
    ShowViewsOnAnimEnd(SettingsFragment owner) { this.owner = owner; }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Both buttons appear only after the animation has finished, not while it runs.
        owner.galleryButton.setVisibility(View.VISIBLE);
        owner.photoButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
