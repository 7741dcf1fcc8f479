/*
 * Handles upload broadcasts for the event screen and acts only when the broadcast's event id
 * equals the activity's eventId. Progress moves the bar and percentage text. A server response
 * shows the video layout and reads the uploaded file name from the JSON body. Finished restores
 * the upload layout.
 */
package com.melrinex;

import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

class ShowEventUploadReceiver extends UploadReceiver {
    final ShowEventActivity activity;
    ShowEventUploadReceiver(ShowEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void onUploadProgress(String eventId, int progress) {
        // The broadcast's eventId must be non-null, since equals is called on it.
        if (eventId.equals(activity.eventId)) {
            activity.uploadProgressBar.setProgress(progress);
            activity.uploadProgressText.setText(activity.getString(R.string.show_event_uploading_video_text) + " " + progress + "%");
        }
    }

    @Override
    public void onUploadResponse(String eventId, int code, String text) {
        // The layouts switch before the body is parsed, so they change even when parsing fails.
        if (eventId.equals(activity.eventId)) {
            activity.uploadProgressBar.setProgress(0);
            activity.uploadingVideoLayout.setVisibility(View.GONE);
            activity.showVideoLayout.setVisibility(View.VISIBLE);
            try {
                // If the body isn't JSON or has no filename key, the exception is swallowed:
                // extraText, video and the toast are all skipped.
                JSONObject jsonResponse = new JSONObject(text);
                activity.extraText = jsonResponse.getString("filename");
                activity.video = activity.extraText;
                Toast.makeText(activity, activity.getResources().getString(R.string.show_event_success_uploading), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onUploadFinished(String eventId) {
        if (eventId.equals(activity.eventId)) {
            activity.uploadProgressBar.setProgress(0);
            activity.uploadingVideoLayout.setVisibility(View.GONE);
            activity.uploadVideoLayout.setVisibility(View.VISIBLE);
        }
    }
}
