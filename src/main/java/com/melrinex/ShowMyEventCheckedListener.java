package com.melrinex;

import android.widget.CompoundButton;

class ShowMyEventCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final ShowMyEventActivity activity;
    ShowMyEventCheckedListener(ShowMyEventActivity activity) { this.activity = activity; }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // skipNextCheckedChange marks the next change as programmatic. It skips the dialog once and is then
        // cleared.
        if (activity.skipNextCheckedChange) {
            activity.skipNextCheckedChange = false;
        } else {
            // A user toggle opens the visibility dialog with the new checked state.
            activity.showVisibilityDialog(isChecked);
        }
    }
}
