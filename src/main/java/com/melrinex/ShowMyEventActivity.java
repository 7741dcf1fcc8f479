/*
 * Shows one of the user's own events, read from the local events table by the "event_id" extra,
 * and manages the two videos tied to it: a generated video that can be downloaded and played, and
 * the user's answer video that can be recorded, uploaded, downloaded and played. onCreate loads
 * the row into fields, binds the views and themes the screen by event type. refreshLayouts then
 * picks which video sections are visible from those fields, the recording on disk, and the running
 * state reported by UploadService and DownloadService. Click handlers start recording, uploads,
 * downloads and cancellations; the receivers registered in onResume and unregistered in onPause
 * pass service progress back in. Sharing, hiding and making the video visible call the server and
 * update the local row.
 */
package com.melrinex;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ShowMyEventActivity extends BaseActivity {
    /**
     * Cursor over the event row; onCreate and onResume each open it and close it once the needed
     * columns are read, so it never stays open between calls.
     */
    Cursor c;
    String eventId;
    String eventName;
    String eventType;
    String videoFile;
    String answerVideo;
    Button playVideoButton;
    Switch videoVisibleSwitch;
    TextView videoVisibleText;
    LinearLayout recordVideoLayout;
    LinearLayout showVideoLayout;
    LinearLayout recordAnswerLayout;
    LinearLayout playMyAnswerLayout;
    LinearLayout downloadingGeneratedVideoLayout;
    LinearLayout downloadingAnswerVideoLayout;
    FrameLayout recordVideoFrame;
    FrameLayout uploadVideoFrame;
    FrameLayout uploadingVideoFrame;
    Handler videoVisibleHandler;
    Uri outputVideoUri;
    /**
     * Cleared by VideoVisibleHandler once the server has accepted the visibility change.
     */
    Boolean skipNextCheckedChange = false;
    ActionBar actionBar;
    LinearLayout uploadingVideoLayout;
    ProgressBar uploadProgress;

    TextView uploadProgressText;
    TextView downloadingGeneratedVideoText;
    TextView downloadingAnswerVideoText;
    ProgressBar downloadingGeneratedProgress;
    ProgressBar downloadingAnswerProgress;
    LinearLayout uploadAnswerVideoLayout;
    FrameLayout downloadingAnswerVideoFrame;
    FrameLayout downloadingGeneratedVideoFrame;

    /**
     * Set when an answer upload is handed to UploadService; onResume uses it to re-read
     * answer_video from the database once the service no longer reports this event as running,
     * then clears it.
     */
    private boolean uploadStarted = false;
    String uploadedAnswerVideo;


    /**
     * The same listener instance is given to both the yes and the no button.
     */
    void showVisibilityDialog(boolean checked) {
        DialogInterface.OnClickListener dialogClickListener = new ShowMyEventVisibilityDialogListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.my_events_set_video_visibility)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener)
                .show();
    }


    final void openVideo(String fileName) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(DeviceInfo.VIDEO_DIR + fileName));
        intent.setDataAndType(uri, "video/*");
        startActivity(intent);
    }


    /**
     * Sets the visibility of every video section from the recorded answer on disk, answerVideo
     * (the server file name from the events row), videoFile, and the running state of the upload
     * and download services. The four blocks run in order and later ones override earlier ones, so
     * upload and download states win over the plain record, upload or play choice made first.
     */
    private void refreshLayouts() {
        File f = answerVideoFile();

        // A local recording with no server name yet means the answer was recorded but not
        // uploaded, so only the upload button is shown.
        if (f != null && f.exists() && TextUtils.isEmpty(answerVideo)) {
            uploadAnswerVideoLayout.setVisibility(View.VISIBLE);
            recordAnswerLayout.setVisibility(View.GONE);
            playMyAnswerLayout.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(answerVideo)) {
            recordAnswerLayout.setVisibility(View.VISIBLE);
            playMyAnswerLayout.setVisibility(View.GONE);
            uploadAnswerVideoLayout.setVisibility(View.GONE);
        } else {
            recordAnswerLayout.setVisibility(View.GONE);
            playMyAnswerLayout.setVisibility(View.VISIBLE);
            uploadAnswerVideoLayout.setVisibility(View.GONE);
        }

        // Example: answer file on disk, answerVideo empty and an upload running for this event:
        // all other answer sections are hidden and only the progress section shows. eventId must
        // parse as an int here, or parseInt throws.
        if (UploadService.isRunning(Integer.parseInt(eventId)) && f != null && f.exists() && TextUtils.isEmpty(answerVideo)) {
            uploadingVideoLayout.setVisibility(View.VISIBLE);
            uploadAnswerVideoLayout.setVisibility(View.GONE);
            recordAnswerLayout.setVisibility(View.GONE);
            playMyAnswerLayout.setVisibility(View.GONE);
        } else {
            uploadingVideoLayout.setVisibility(View.GONE);
        }

        // When the generated video isn't downloading, its play section is shown only if the row
        // named a video; otherwise it keeps whatever visibility it already had.
        if (DownloadService.isActive(Integer.parseInt(generatedNotificationId()))) {
            showVideoLayout.setVisibility(View.GONE);
            downloadingGeneratedVideoLayout.setVisibility(View.VISIBLE);
        } else {
            downloadingGeneratedVideoLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(videoFile)) {
                showVideoLayout.setVisibility(View.VISIBLE);
            }
        }

        // Same rule for the answer download, tracked under the answer's own notification id; this
        // can re-show the play section that the upload block hid.
        if (DownloadService.isActive(Integer.parseInt(answerNotificationId()))) {
            playMyAnswerLayout.setVisibility(View.GONE);
            downloadingAnswerVideoLayout.setVisibility(View.VISIBLE);
        } else {
            downloadingAnswerVideoLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(answerVideo)) {
                playMyAnswerLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Builds the path of the local answer recording, answer_<eventId>_<userId>.mp4 under the video
     * directory; for event 7 and user 42 that is answer_7_42.mp4. Recorder, upload and
     * refreshLayouts all share this one name.
     */
    final File answerVideoFile() {
        File recDir = new File(DeviceInfo.VIDEO_DIR);

        if (!recDir.exists()) {
            // Null is returned only when the directory is missing and can't be created.
            if (!recDir.mkdirs()) return null;
        }

        return new File(recDir.getPath() + File.separator + "answer_" + eventId + "_" + ApiClient.getInstance(this).getUserId() + ".mp4");
    }


    /**
     * Starts the in-app recorder writing straight to the answer file; the result arrives in
     * onActivityResult under request code 10.
     */
    private void launchRecorder() {
        File f = answerVideoFile();

        // Removes any earlier take, so a file that exists afterwards comes from this recording; a
        // failed delete is ignored.
        if (f.exists()) {
            try {
                f.delete();
            } catch (Exception e) {
            }
        }

        outputVideoUri = Uri.fromFile(f);

        Intent intent = new Intent(this, RecordVideoActivity.class);
        // The output location travels as a URI string rather than a Uri object.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputVideoUri.toString());
        intent.putExtra("open_show_video", false);
        startActivityForResult(intent, 10);
    }


    /**
     * Blocking server call that hides the event. On result 1 the local events row is deleted and
     * the screen closes; any other result only dismisses the progress dialog, and an exception
     * shows a connection error.
     */
    final void hideEvent() {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("action", "hideEvent"));
            params.add(new BasicNameValuePair("event_id", eventId));
            JSONObject json = ApiClient.getInstance(this).callApi("hideEvent", params);
            dismissProgressDialog();

            if (json.getInt("result") == 1) {
                database.delete(DatabaseHelper.TABLE_EVENTS, "id = ?", new String[]{eventId});
                finish();
            }
        } catch (Exception e) {
            showError(R.string.error_connection);
        }
    }


    /**
     * Asks the server for a short link to the event video and opens the system share chooser with
     * it as plain text and the event name in the subject. Runs on ShareThread, so the network call
     * stays off the main thread.
     */
    final void shareEvent() {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("event_id", eventId));
            JSONObject json = ApiClient.getInstance(this).callApi("getShortUrlEventVideo", params);

            if (json.getInt("result") == 1) {
                String shortUrl = json.getString("short_url");
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "VideoGreets - " + eventName);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shortUrl);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.show_event_share)));
            } else {
                showError(R.string.error_try_later);
            }
        } catch (Exception e) {
            showError(R.string.error_connection);
        }

        // Reached after success, a server refusal or a caught exception alike, so the progress
        // dialog from the share menu item is dismissed in every one of those cases.
        dismissProgressDialog();
    }

    /**
     * Switches the answer area to the upload progress state at 0% and hands the recorded answer
     * file to UploadService. The receiver registered in onResume then moves the progress bar,
     * whose maximum of 100 makes progress read as a percentage.
     */
    private void uploadAnswerVideo() {
        uploadingVideoLayout.setVisibility(View.VISIBLE);
        uploadAnswerVideoLayout.setVisibility(View.GONE);
        recordAnswerLayout.setVisibility(View.GONE);
        playMyAnswerLayout.setVisibility(View.GONE);
        uploadProgress.setMax(100);
        uploadProgress.setProgress(0);
        uploadProgressText.setText(getString(R.string.show_event_uploading_video_text) + " 0%");

        // params carry the file name and notification titles for the service; data carries the
        // name-value pairs sent with the upload, including the access token, phone number and user
        // id from ApiClient.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("event_id", eventId);
        params.put("event_name", eventName);
        params.put("filename", answerVideoFile().getName());
        params.put("notification_error_title", getString(R.string.upload_error));
        params.put("notification_success_title", getString(R.string.upload_success));
        params.put("notification_pending_title", getString(R.string.uploading));
        params.put("classname", "ShowMyEventActivity");

        ArrayList<NameValue> data = new ArrayList<NameValue>();
        data.add(new NameValue("event_id", eventId));
        data.add(new NameValue("action", "saveAnswerVideo"));
        data.add(new NameValue("access_token", ApiClient.getInstance(this).getAccessToken()));
        data.add(new NameValue("phone_number", ApiClient.getInstance(this).getPhoneNumber()));
        data.add(new NameValue("user_id", ApiClient.getInstance(this).getUserId()));
        UploadService.startUpload(this, params, data);
        // Lets onResume reload answer_video after the service finishes, which flips the screen to
        // playback.
        uploadStarted = true;
    }


    /**
     * Shows the download progress state at 0% in place of the play button and starts
     * DownloadService for the generated video, keyed by generatedNotificationId so it can be found
     * again by refreshLayouts and cancelled.
     */
    private void downloadGeneratedVideo() {
        showVideoLayout.setVisibility(View.GONE);
        downloadingGeneratedVideoLayout.setVisibility(View.VISIBLE);
        downloadingGeneratedProgress.setProgress(0);
        downloadingGeneratedVideoText.setText(getString(R.string.show_event_downloading_video_text) + " 0%");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("event_id", eventId);
        params.put("notification_id", generatedNotificationId());
        params.put("event_name", eventName);
        params.put("filename", videoFile);
        // fileurl joins a fixed server prefix with the stored file name; filename is that same
        // name, the one onClickPlayVideo looks for under the video directory.
        params.put("fileurl", "http://upload.videogreets.example/videos/" + videoFile);
        params.put("notification_error_title", getString(R.string.upload_error));
        params.put("notification_success_title", getString(R.string.download_success));
        params.put("notification_pending_title", getString(R.string.downloading));
        params.put("classname", "ShowMyEventActivity");

        DownloadService.start(this, params);
    }


    /**
     * Mirrors downloadGeneratedVideo for the answer video, keyed by answerNotificationId so the
     * two downloads can run, show progress and be cancelled separately.
     */
    private void downloadAnswerVideo() {
        playMyAnswerLayout.setVisibility(View.GONE);
        downloadingAnswerVideoLayout.setVisibility(View.VISIBLE);
        downloadingAnswerProgress.setProgress(0);
        downloadingAnswerVideoText.setText(getString(R.string.show_event_downloading_video_text) + " 0%");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("event_id", eventId);
        params.put("notification_id", answerNotificationId());
        params.put("event_name", eventName);
        params.put("filename", answerVideo);
        params.put("fileurl", "http://upload.videogreets.example/videos/" + answerVideo);
        params.put("notification_error_title", getString(R.string.upload_error));
        params.put("notification_success_title", getString(R.string.download_success));
        params.put("notification_pending_title", getString(R.string.downloading));
        params.put("classname", "ShowMyEventActivity");

        DownloadService.start(this, params);
    }


    // Scaled so the answer download's notification id differs from the generated video's
    final String answerNotificationId() {
        // Example: event 7 gives "861" while the generated video uses "7". eventId must parse as
        // an int.
        return "" + Integer.parseInt(eventId) * 123;
    }


    /**
     * The generated video's download key is the event id itself.
     */
    final String generatedNotificationId() {
        return eventId;
    }


    /**
     * Blocking server call that makes the event video visible. On result 1 video_visible is set to
     * 1 in the local row and the switch is swapped for its text; otherwise an error is shown. The
     * progress dialog is dismissed after any of these outcomes.
     */
    public void makeVideoVisible() {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("event_id", eventId));

            if (ApiClient.getInstance(this).callApi("setEventVideoVisibility", params).getInt("result") == 1) {
                ContentValues values = new ContentValues();
                values.put("video_visible", 1);
                database.update(DatabaseHelper.TABLE_EVENTS, values, "id = ?", new String[]{eventId});
                // The view change goes through videoVisibleHandler, created on the main thread in
                // onCreate, so it runs there even when this method doesn't; that handler exists
                // only when the row was loaded with video_visible not 1, the only case where the
                // switch is shown.
                videoVisibleHandler.sendEmptyMessage(0);
            } else {
                showError(R.string.error_try_later);
            }
        } catch (Exception e) {
            showError(R.string.error_connection);
        }

        dismissProgressDialog();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_my_event);

        actionBar = getActionBar();
        actionBar.setTitle(" ");

        Intent intent = getIntent();
        eventId = intent.getStringExtra("event_id");

        // The LEFT JOIN brings in the contact's avatar only when that contact has a non-empty one;
        // with no match COALESCE yields the literal 'empty'.
        c = database.rawQuery("SELECT e.*, COALESCE(u.avatar, 'empty') AS avatar FROM " + DatabaseHelper.TABLE_EVENTS + " e LEFT JOIN users u ON (u.contact_id = e.contact_id AND u.avatar != '') " + "WHERE e.id = ?", new String[]{String.valueOf(eventId)});

        if (c != null && c.moveToFirst()) {
            try {
                eventName = c.getString(c.getColumnIndex("event_name"));
            } catch (Exception e) {
                // finish only schedules the close, so the code below still runs in this call.
                finish();
            }
            TextView eventNameText = (TextView) findViewById(R.id.eventName);
            eventNameText.setText(eventName);

            eventType = c.getString(c.getColumnIndex("event_type"));

            String date = c.getString(c.getColumnIndex("event_date"));
            TextView eventDate = (TextView) findViewById(R.id.eventDate);
            // Takes the part before the first space and splits it on '-', expecting
            // year-month-day; a month part of "03" selects getMonths()[2], and the text shows as
            // day, month name, year in the default locale.
            String mySqlDate = date.split(" ")[0];
            String[] dateParts = mySqlDate.split("\\-");
            DateFormatSymbols dfs = new DateFormatSymbols();
            String month = dfs.getMonths()[Integer.parseInt(dateParts[1]) - 1];
            eventDate.setText(dateParts[2] + " " + month + " " + dateParts[0]);

            String accessType = c.getString(c.getColumnIndex("event_access"));
            TextView eventAccess = (TextView) findViewById(R.id.eventAccess);
            eventAccess.setText(getEventAccessName(accessType));

            String contactName = getResources().getString(R.string.error_undefined_contact);

            // Public and selected-contacts events get a fixed label; any other access type names
            // one contact, looked up by contact_id.
            if (accessType.equals("public")) {
                contactName = getResources().getString(R.string.my_events_congrats_from_public);
            } else if (accessType.equals("selected_contacts")) {
                contactName = getResources().getString(R.string.my_events_congrats_from_selected_friends);
            } else {
                String contactId = c.getString(c.getColumnIndex("contact_id"));
                // Contact id "0" keeps the undefined-contact text.
                if (!contactId.equals("0")) contactName = getContactName(contactId);
            }

            TextView firstline = (TextView) findViewById(R.id.firstline);

            String displayText = "";
            String[] eventTypes = getResources().getStringArray(R.array.events_list_constants);
            String[] eventNames = getResources().getStringArray(R.array.events_list);
            Integer i = 0;

            // Substring match of eventType inside each constant, using the same index into the
            // display names, so the two arrays must be parallel; if several constants match, the
            // last one wins, and with no match the text stays empty.
            for (String type : eventTypes) {
                if (type.indexOf(eventType) >= 0) {
                    displayText = eventNames[i];
                }
                ++i;
            }

            // Event type in black, the "from" word in grey and the sender in orange.
            firstline.setText(Html.fromHtml("<font color='#000000'>" + displayText + "</font> <font color='#bdbdbd'>" + getString(R.string.upcoming_events_event_from) + "</font> <font color='#ffbb01'>" + contactName + "</font>"));
            String eventAvatar = c.getString(c.getColumnIndex("avatar"));
            ImageView itemImage = (ImageView) findViewById(R.id.itemImage);

            // Individual events use the contact's big_<avatar>.png; with no matching user the name
            // is built from 'empty', and the placeholder is shown when that file is absent.
            if (accessType.equals("individual")) {
                File f = new File(DeviceInfo.AVATAR_DIR, "big_" + eventAvatar + ".png");

                if (f.exists()) {
                    itemImage.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
                } else {
                    itemImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_big_placeholder_contact));
                }
            } else {
                // Other events use the row's event_avatar file when the column is non-empty, else
                // a group placeholder.
                if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("event_avatar")))) {
                    File f = new File(DeviceInfo.AVATAR_DIR, c.getString(c.getColumnIndex("event_avatar")));
                    itemImage.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
                } else {
                    itemImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_big_placeholder_groupe));
                }
            }

            Integer videoVisible = c.getInt(c.getColumnIndex("video_visible"));
            videoVisibleSwitch = (Switch) findViewById(R.id.videoVisibleSwitch);
            videoVisibleText = (TextView) findViewById(R.id.videoVisibleText);

            // Already visible: the switch is replaced by its text, and no handler or listener is
            // set up.
            if (videoVisible == 1) {
                videoVisibleSwitch.setVisibility(View.GONE);
                videoVisibleText.setVisibility(View.VISIBLE);
            } else {
                videoVisibleText.setVisibility(View.GONE);
                videoVisibleSwitch.setVisibility(View.VISIBLE);

                videoVisibleSwitch.setChecked(false);
                // Created before the listener is attached, so a checked change can always reach a
                // handler.
                videoVisibleHandler = new VideoVisibleHandler();
                videoVisibleSwitch.setOnCheckedChangeListener(new ShowMyEventCheckedListener(this));
            }

            uploadAnswerVideoLayout = (LinearLayout) findViewById(R.id.uploadAnswerVideoLayout);

            // Server file names of the generated and the answer video; either may be empty, which
            // refreshLayouts and the click handlers treat as not available.
            videoFile = c.getString(c.getColumnIndex("video"));
            answerVideo = c.getString(c.getColumnIndex("answer_video"));

            recordVideoLayout = (LinearLayout) findViewById(R.id.recordVideoLayout);
            showVideoLayout = (LinearLayout) findViewById(R.id.showVideoLayout);
            recordAnswerLayout = (LinearLayout) findViewById(R.id.recordAnswerLayout);
            playMyAnswerLayout = (LinearLayout) findViewById(R.id.playMyAnswerLayout);
            uploadingVideoLayout = (LinearLayout) findViewById(R.id.uploadingVideoLayout);
            uploadProgress = (ProgressBar) findViewById(R.id.uploadProgress);

            playVideoButton = (Button) findViewById(R.id.playVideo);

            recordVideoFrame = (FrameLayout) findViewById(R.id.recordVideoFrameLayout);
            uploadVideoFrame = (FrameLayout) findViewById(R.id.uploadVideoFrameLayout);
            uploadingVideoFrame = (FrameLayout) findViewById(R.id.uploadingVideoFrameLayout);
            uploadProgress = (ProgressBar) findViewById(R.id.uploadProgress);
            // Everything later reads from fields, so the cursor can close here.
            c.close();

            uploadProgressText = (TextView) findViewById(R.id.uploadProgressText);
            downloadingGeneratedVideoText = (TextView) findViewById(R.id.downloadingGeneratedVideoText);
            downloadingAnswerVideoText = (TextView) findViewById(R.id.downloadingAnswerVideoText);

            downloadingGeneratedVideoLayout = (LinearLayout) findViewById(R.id.downloadingGeneratedVideoLayout);
            downloadingAnswerVideoLayout = (LinearLayout) findViewById(R.id.downloadingAnswerVideoLayout);

            downloadingGeneratedVideoFrame = (FrameLayout) findViewById(R.id.downloadingGeneratedVideoFrameLayout);
            downloadingAnswerVideoFrame = (FrameLayout) findViewById(R.id.downloadingAnswerVideoFrameLayout);

            downloadingGeneratedProgress = (ProgressBar) findViewById(R.id.downloadingGeneratedVideoProgressBar);
            downloadingAnswerProgress = (ProgressBar) findViewById(R.id.downloadingAnswerVideoProgressBar);

            // Needs every layout and progress field bound above; running it earlier would hit
            // unassigned views.
            refreshLayouts();

            LinearLayout backgroundRepeatLinearLayout = (LinearLayout) findViewById(R.id.backgroundRepeatLinearLayout);
            LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);
            LinearLayout textLinearLayout = (LinearLayout) findViewById(R.id.textLinearLayout);

            // Theme and text padding for any event type not matched below.
            Integer texture = R.drawable.bg_other_texture_xml;
            Integer main = R.drawable.bg_other_main_xml;
            Integer textId = R.drawable.bg_other_text_xml;
            Integer paddingTop = 85;
            Integer paddingBottom = 135;

            if (eventType.equals("birthday")) {
                texture = R.drawable.bg_birthday_texture_xml;
                main = R.drawable.bg_birthday_main_xml;
                textId = R.drawable.bg_birthday_text_xml;
                paddingTop = 105;
                paddingBottom = 130;
            } else if (eventType.equals("new_year")) {
                texture = R.drawable.bg_new_year_texture_xml;
                main = R.drawable.bg_new_year_main_xml;
                textId = R.drawable.bg_new_year_text_xml;
                paddingTop = 115;
                paddingBottom = 125;
            } else if (eventType.equals("babys")) {
                texture = R.drawable.bg_babys_texture_xml;
                main = R.drawable.bg_babys_main_xml;
                textId = R.drawable.bg_babys_text_xml;
                paddingTop = 60;
                paddingBottom = 170;
            } else if (eventType.equals("sporting_achievement")) {
                texture = R.drawable.bg_sport_texture_xml;
                main = R.drawable.bg_sport_main_xml;
                textId = R.drawable.bg_sport_text_xml;
                paddingTop = 80;
                paddingBottom = 160;
            } else if (eventType.equals("valentines_day")) {
                texture = R.drawable.bg_valentines_day_texture_xml;
                main = R.drawable.bg_valentines_day_main_xml;
                textId = R.drawable.bg_valentines_day_text_xml;
                paddingTop = 165;
                paddingBottom = 120;
            } else if (eventType.equals("wedding")) {
                texture = R.drawable.bg_wedding_texture_xml;
                main = R.drawable.bg_wedding_main_xml;
                textId = R.drawable.bg_wedding_text_xml;
                paddingTop = 80;
                paddingBottom = 170;
            } else if (eventType.equals("christmas")) {
                texture = R.drawable.bg_christmas_texture_xml;
                main = R.drawable.bg_christmas_main_xml;
                textId = R.drawable.bg_christmas_text_xml;
                paddingTop = 150;
                paddingBottom = 130;
            } else if (eventType.equals("graduation")) {
                texture = R.drawable.bg_graduation_texture_xml;
                main = R.drawable.bg_graduation_main_with_padding_xml;
                textId = R.drawable.bg_graduation_text_xml;
                paddingTop = 120;
                paddingBottom = 80;
            } else if (eventType.equals("march_8")) {
                texture = R.drawable.bg_march_8_texture_xml;
                main = R.drawable.bg_march_8_main_xml;
                textId = R.drawable.bg_march_8_text_xml;
                paddingTop = 70;
                paddingBottom = 140;
            }

            backgroundRepeatLinearLayout.setBackground(getResources().getDrawable(texture));
            mainLinearLayout.setBackground(getResources().getDrawable(main));
            textLinearLayout.setBackground(getResources().getDrawable(textId));

            // Padding is in dip and converted by dipToPixels, with 30 added to the bottom; a
            // birthday's 130 becomes 160.
            textLinearLayout.setPadding(0, dipToPixels(paddingTop), 0, dipToPixels(paddingBottom + 30));

            // Starts fully transparent; the scroll listener raises and lowers the alpha as the
            // header image leaves and enters view.
            actionBarBackground = new ColorDrawable(Color.parseColor("#66000000"));
            actionBarBackground.setAlpha(0);
            // Before JELLY_BEAN_MR1 the callback re-sets the action bar background whenever the
            // drawable invalidates, so alpha changes show.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                actionBarBackground.setCallback(actionBarCallback);
            }
            actionBar.setBackgroundDrawable(actionBarBackground);

            ((NotifyingScrollView) findViewById(R.id.scroll)).setOnScrollChangedListener(scrollListener);
            // The home icon is hidden and the up arrow shown; that item lands in the default
            // branch of onMenuItemSelected.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            // No row for this id: the cursor is closed, an error toast is shown and the screen
            // closes without binding any views.
            c.close();
            Toast.makeText(this, getResources().getString(R.string.show_event_error_open), Toast.LENGTH_LONG).show();
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_show_my_event, menu);
        return true;
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                // Checked before starting the thread, so the progress dialog only appears when a
                // request will actually be made.
                if (ApiClient.getInstance(this).isNetworkAvailable()) {
                    showProgressDialog();
                    ShareThread thread = new ShareThread();
                    thread.start();
                } else {
                    showError(R.string.error_no_internet_connection);
                }
                break;

            case R.id.delete:
                // The same listener is used for both buttons of the hide confirmation.
                DialogInterface.OnClickListener dialogClickListener = new ShowMyEventHideDialogListener(this);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.show_event_hide)
                        .setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.cancel, dialogClickListener)
                        .show();
                break;

            default:
                finish();
                break;
        }

        return true;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String newId = intent.getStringExtra("event_id");

        if (!newId.equals(eventId)) {
            Intent i = new Intent(this, ShowMyEventActivity.class);
            i.putExtra("event_id", newId);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        uploadReceiver.unregister(this);
        downloadReceiver.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        uploadReceiver.register(this);
        downloadReceiver.register(this);

        // Once the upload has stopped, the answer file name is read back from the row, so a
        // finished upload shows the play section and a cancelled one the upload section.
        if (uploadStarted && !UploadService.isRunning(Integer.parseInt(eventId))) {
            c = database.rawQuery("SELECT e.* FROM " + DatabaseHelper.TABLE_EVENTS + " e " + "WHERE e.id = ? LIMIT 1", new String[]{eventId});
            c.moveToFirst();
            answerVideo = c.getString(c.getColumnIndex("answer_video"));
            c.close();
            uploadStarted = false;
        }

        refreshLayouts();
    }


    Drawable actionBarBackground;
    /**
     * getLocalVisibleRect writes the image's visible part, in its own coordinates, into
     * scrollBounds, replacing the preset top and bottom; that is then tested for overlap with the
     * image's frame in parent coordinates.
     */
    private boolean isProfileImageVisible(ImageView profileImage) {
        final Rect scrollBounds = new Rect();
        // 48 dip converted to pixels for the current display density.
        final int actionBarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        scrollBounds.top = actionBarSize;
        scrollBounds.bottom = actionBarSize;
        profileImage.getLocalVisibleRect(scrollBounds);
        return Rect.intersects(scrollBounds, new Rect(profileImage.getLeft(), profileImage.getTop(), profileImage.getRight(), profileImage.getBottom()));
    }


    /**
     * Used only before JELLY_BEAN_MR1: each invalidation sets the drawable as the action bar
     * background again, which makes alpha changes show; scheduling is not supported.
     */
    private Drawable.Callback actionBarCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable drawable) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(drawable);
            }
        }

        @Override
        public void scheduleDrawable(Drawable drawable, Runnable runnable, long delay) {
        }

        @Override
        public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        }
    };


    private OnScrollChangedListener scrollListener = new OnScrollChangedListener() {
        // Holds the running fade so a new one can cancel it before starting.
        ObjectAnimator animator;

        @Override
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
            // Computed before this pass changes the alpha: true while the bar isn't fully opaque
            // and the header image is out of view.
            final boolean crossedThreshold = actionBarBackground.getAlpha() < 255 && isProfileImageVisible((ImageView) findViewById(R.id.itemImage)) == false;

            // Checks run in order: back at the top the bar is cleared at once; under 10 pixels of
            // scroll, or while the image is still visible, it fades to 0; otherwise a bar below
            // 200 alpha goes to 250. Above 200 nothing changes.
            if (l == 0 && t == 0) {
                actionBarBackground.setAlpha(0);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    actionBarCallback.invalidateDrawable(actionBarBackground);
                }
            } else if (t < 10) {
                // Older versions animate the alpha with ObjectAnimator; newer ones set the
                // background and alpha directly without animation.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (animator != null) {
                        animator.cancel();
                    }
                    animator = ObjectAnimator.ofInt(actionBarBackground, "alpha", actionBarBackground.getAlpha(), 0);
                    animator.start();
                } else {
                    getActionBar().setBackgroundDrawable(actionBarBackground);
                    actionBarBackground.setAlpha(0);
                }
            } else if (isProfileImageVisible((ImageView) findViewById(R.id.itemImage))) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (animator != null) {
                        animator.cancel();
                    }
                    animator = ObjectAnimator.ofInt(actionBarBackground, "alpha", actionBarBackground.getAlpha(), 0);
                    animator.start();
                } else {
                    getActionBar().setBackgroundDrawable(actionBarBackground);
                    actionBarBackground.setAlpha(0);
                }
            } else if (actionBarBackground.getAlpha() < 200) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (animator != null) {
                        animator.cancel();
                    }
                    animator = ObjectAnimator.ofInt(actionBarBackground, "alpha", actionBarBackground.getAlpha(), 250);
                    animator.start();
                } else {
                    getActionBar().setBackgroundDrawable(actionBarBackground);
                    actionBarBackground.setAlpha(250);
                }
            }

            // Only above JELLY_BEAN_MR1, and only while crossedThreshold holds, the up icon
            // follows the bar: dark variant over a tinted bar, dots variant when it is fully
            // clear.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (crossedThreshold) {
                    if (actionBarBackground.getAlpha() > 0) {
                        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_previous_item_dark));
                    } else {
                        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_previous_item_dots));
                    }
                }
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                if (ApiClient.getInstance(this).isNetworkAvailable()) {
                    uploadAnswerVideo();
                } else {
                    showError(R.string.error_no_internet_connection);
                }
            } else {
                refreshLayouts();
            }
        }
    }


    /**
     * Keeps shareEvent's blocking network call off the main thread.
     */
    private class ShareThread extends Thread {
        @Override
        public void run() {
            shareEvent();
        }
    }


    /**
     * Progress receivers built around this activity; registered only between onResume and onPause.
     */
    private final UploadReceiver uploadReceiver = new ShowMyEventUploadReceiver(this);


    private final DownloadStatusReceiver downloadReceiver = new ShowMyEventDownloadListener(this);


    /**
     * Removes this event's entry from UploadService's running set, shows the pressed background,
     * and 100 ms later redraws; by then the running check fails, so the upload section hides and
     * the upload button returns.
     */
    public void onClickCancelVideoUpload(View v) {
        UploadService.removeRunning(Integer.parseInt(eventId));
        uploadingVideoFrame.setBackground(getResources().getDrawable(R.drawable.btn_orange_pressed));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayouts();
            }
        }, 100);
    }


    /**
     * Restores the play button at once and cancels the generated download under its notification
     * id.
     */
    public void onClickCancelGeneratedVideoDownload(View v) {
        downloadingGeneratedVideoLayout.setVisibility(View.GONE);
        showVideoLayout.setVisibility(View.VISIBLE);
        DownloadService.cancel(Integer.parseInt(generatedNotificationId()));
    }


    /**
     * Restores the answer play button and cancels the answer download under its notification id.
     */
    public void onClickCancelAnswerVideoDownload(View v) {
        downloadingAnswerVideoLayout.setVisibility(View.GONE);
        playMyAnswerLayout.setVisibility(View.VISIBLE);
        DownloadService.cancel(Integer.parseInt(answerNotificationId()));
    }


    /**
     * Plays the answer from the video directory when the file is there, otherwise downloads it
     * first when online.
     */
    public void onClickPlayAnswerVideo(View v) {
        File videoFile = new File(DeviceInfo.VIDEO_DIR, answerVideo);

        if (videoFile.exists()) {
            openVideo(answerVideo);
        } else {
            if (ApiClient.getInstance(this).isNetworkAvailable()) {
                downloadAnswerVideo();
            } else {
                showError(R.string.error_no_internet_connection);
            }
        }
    }


    /**
     * Plays the generated video from the video directory when the file is there, otherwise
     * downloads it first when online.
     */
    public void onClickPlayVideo(View v) {
        File file = new File(DeviceInfo.VIDEO_DIR, videoFile);

        if (file.exists()) {
            openVideo(videoFile);
        } else {
            if (ApiClient.getInstance(this).isNetworkAvailable()) {
                downloadGeneratedVideo();
            } else {
                showError(R.string.error_no_internet_connection);
            }
        }
    }


    /**
     * Opens the recorder only when the device reports a camera.
     */
    public void onClickRecordAnswerVudeo(View v) {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            launchRecorder();
        } else {
            showError(R.string.show_event_has_no_camera);
        }
    }


    /**
     * Shows the pressed background first and starts the upload 100 ms later.
     */
    public void onClickUploadAnswerVideo(View v) {
        uploadVideoFrame.setBackground(getResources().getDrawable(R.drawable.btn_orange_pressed));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadAnswerVideo();
            }
        }, 100);
    }


    /**
     * Runs on the main thread after makeVideoVisible succeeds: swaps the switch for its text and
     * clears skipNextCheckedChange.
     */
    private class VideoVisibleHandler extends Handler {
        public void handleMessage(Message msg) {
            videoVisibleSwitch.setVisibility(View.GONE);
            videoVisibleText.setVisibility(View.VISIBLE);
            skipNextCheckedChange = false;
        }
    }
}
