/*
 * Handles upload broadcasts for the user's answer video and acts only when the broadcast's event
 * id equals the activity's eventId. Progress moves the bar and percentage text. A server response
 * replaces the record and upload sections with the answer player. Finished brings back the
 * upload-answer layout.
 */
package com.melrinex;

import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

class ShowMyEventUploadReceiver extends UploadReceiver{
    final ShowMyEventActivity activity;
    ShowMyEventUploadReceiver(ShowMyEventActivity activity) { super(); this.activity = activity; }

    @Override
    public void onUploadProgress(String eventId, int progress) {
        // The broadcast's eventId must be non-null, since equals is called on it.
        if (eventId.equals(activity.eventId)) {
            activity.uploadProgress.setProgress(progress);

            activity.uploadProgressText.setText(activity.getString(R.string.show_event_uploading_video_text) + " " + progress + "%");
        }
    }

    @Override
    public void onUploadResponse(String eventId, int code, String text) {
        if (eventId.equals(activity.eventId)) {
            // Unlike onUploadFinished, a response hides the upload-answer and record layouts and
            // leaves only the player, whether or not parsing succeeds.
            activity.uploadProgress.setProgress(0);
            activity.uploadingVideoLayout.setVisibility(View.GONE);
            activity.uploadAnswerVideoLayout.setVisibility(View.GONE);
            activity.recordAnswerLayout.setVisibility(View.GONE);
            activity.playMyAnswerLayout.setVisibility(View.VISIBLE);
            try {
                JSONObject jsonResponse = new JSONObject(text);

                // The server's "filename" becomes uploadedAnswerVideo and answerVideo. On a parse failure
                // or missing key, neither changes and no toast is shown.
                activity.uploadedAnswerVideo = jsonResponse.getString("filename");

                // answerVideo takes the same uploaded name, so the answer player refers to the
                // uploaded file.
                activity.answerVideo = activity.uploadedAnswerVideo;
                Toast.makeText(activity, activity.getResources().getString(R.string.show_event_success_uploading), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onUploadFinished(String eventId) {
        if (eventId.equals(activity.eventId)) {
            activity.uploadProgress.setProgress(0);
            activity.uploadingVideoLayout.setVisibility(View.GONE);
            activity.uploadAnswerVideoLayout.setVisibility(View.VISIBLE);
        }
    }
}
