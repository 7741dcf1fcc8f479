/*
 * Restores the normal background of the events row that EventItemClickListener tinted, run after
 * the delay posted from the click.
 */
package com.melrinex;

class ClearItemHighlightTask implements Runnable {
    private final EventItemClickListener clickListener;

    ClearItemHighlightTask(EventItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        clickListener.fragment.selectedLayout.setBackgroundColor(clickListener.fragment.getResources().getColor(R.color.events_item_bg));
    }
}
