/*
 * Forwards every click, whatever view was tapped, to the owner's showBirthdayDialog method.
 */
package com.melrinex;

import android.view.View;

class BirthdayClickListener implements View.OnClickListener {
    final SettingsFragment owner;
    BirthdayClickListener(SettingsFragment owner) { this.owner = owner; }
    @Override
    public void onClick(View v) { owner.showBirthdayDialog(); }
}
