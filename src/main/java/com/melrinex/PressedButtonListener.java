/*
 * On click, gives removeAccountView the pressed red background, then schedules
 * ResetButtonBackground 100 ms later to restore it and ask for confirmation.
 */
package com.melrinex;

import android.os.Handler;
import android.view.View;

class PressedButtonListener implements View.OnClickListener {
    final SettingsFragment owner;
    PressedButtonListener(SettingsFragment owner) { this.owner = owner; }
    @Override
    public void onClick(View v) {
        owner.removeAccountView.setBackground(owner.getResources().getDrawable(R.drawable.btn_round_red_pressed));
        (new Handler()).postDelayed(new ResetButtonBackground(this), 100);
    }
}
