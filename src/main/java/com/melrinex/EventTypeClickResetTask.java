/*
 * When run, returns a card's background to create_card_bg, undoing the pressed look set by
 * EventTypeClickListener.
 */
package com.melrinex;

import android.view.View;

class EventTypeClickResetTask
        implements Runnable {
    final EventTypeClickListener listener;
    final View view;

    EventTypeClickResetTask(EventTypeClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run() {
        view.setBackground(listener.fragment.getResources().getDrawable(R.drawable.create_card_bg));
    }
}
