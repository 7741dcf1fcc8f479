/*
 * Forwards every click, whatever view was tapped, to the owner's captureImage method.
 */
package com.melrinex;

import android.view.View;

class CaptureImageClickListener implements View.OnClickListener {
    final SettingsFragment owner;
    CaptureImageClickListener(SettingsFragment owner) { this.owner = owner; }
    @Override
    public void onClick(View v) { owner.captureImage(); }
}
