/*
 * Forwards every click, whatever view was tapped, to the owner's pickImage method.
 */
package com.melrinex;

import android.view.View;

class PickImageClickListener implements View.OnClickListener {
    final SettingsFragment owner;
    PickImageClickListener(SettingsFragment owner) { this.owner = owner; }
    @Override
    public void onClick(View v) { owner.pickImage(); }
}
