/*
 * Second half of the remove-account press: restores removeAccountView's plain red background, then
 * calls the fragment's confirmDeleteAccount.
 */
package com.melrinex;

class ResetButtonBackground implements Runnable {
    final PressedButtonListener owner;

    ResetButtonBackground(PressedButtonListener owner) { this.owner = owner; }

    @Override
    public void run() {
        owner.owner.removeAccountView.setBackground(owner.owner.getResources().getDrawable(R.drawable.btn_round_red));
        owner.owner.confirmDeleteAccount();
    }
}
