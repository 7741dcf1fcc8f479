/*
 * When the animation ends, hides the fragment's edit button and shows the accept button in its
 * place; animation start and repeat do nothing.
 */
package com.melrinex;

import android.view.View;
import android.view.animation.Animation;

class SwapViewsOnAnimEnd implements Animation.AnimationListener {
    final SettingsFragment owner;
    SwapViewsOnAnimEnd(SettingsFragment owner) { this.owner = owner; }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // INVISIBLE rather than GONE, so the edit button keeps its space in the layout.
        owner.editButton.setVisibility(View.INVISIBLE);
        owner.acceptButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
