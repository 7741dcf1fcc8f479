/*
 * Builds and shows a custom error dialog for each message: the text comes from the string resource
 * in msg.what and the title from the activity's errorResId, falling back to a generic error title.
 * The hide button's listener receives the dialog so it can close it.
 */
package com.melrinex;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class ErrorDialogHandler extends Handler {
    final BaseActivity bActivity;

    ErrorDialogHandler(BaseActivity activity) {
        bActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        final LinearLayout dialogLayout =(LinearLayout) bActivity.getLayoutInflater().inflate(R.layout.error_alert_dialog, null);
        final Dialog dialog = new Dialog(bActivity);

        // System title divider of the dialog, made transparent below
        int titleDividerID = dialog.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null );

        dialog.setContentView(dialogLayout);
        dialogLayout.findViewById(R.id.hideButton).setOnClickListener(new HideDialogOnClick(this, dialog));

        String errorTitleString = bActivity.getBaseContext().getResources().getString(R.string.error);

        // errorResId is cleared after one use, so a custom title applies to the next dialog only.
        if (bActivity.errorResId != 0) {
            errorTitleString = bActivity.getBaseContext().getResources().getString(bActivity.errorResId);
            bActivity.errorResId = 0;
        }
        TextView errorTitle = (TextView) dialogLayout.findViewById(R.id.errorMessageTitle);
        errorTitle.setText(errorTitleString);

        TextView errorMessage = (TextView) dialogLayout.findViewById(R.id.errorMessage);
        errorMessage.setText(bActivity.getBaseContext().getResources().getString(msg.what));

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // If the system divider identifier is not found it is 0 and no view comes back; the
        // resulting exception is caught so the dialog still appears.
        try {
            View dividerView = dialog.findViewById(titleDividerID);

            dividerView.setBackground(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {

        }
        dialog.show();
    }
}
