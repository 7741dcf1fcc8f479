/*
 * Shows one event from the local events table and lets the user record, upload, download and play
 * the videos tied to it. loadEvent reads the row for the intent's event id once, fills and themes
 * the views, and when online starts a ShowEventLoadThread. refreshEventCounts asks the API for
 * counts and newer video names, writes changes back to the database and signals two handlers to
 * redraw. updateVideoLayouts works out which record, upload, uploading, play and downloading
 * panels show from the video name fields and from UploadService and DownloadService state, and is
 * rerun on resume and after recording. Button clicks set a pressed background and run a runnable
 * 100 ms later.
 */
package com.melrinex;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Most members have package or final access so the helper listeners, handlers, runnables and
 * threads built with this activity can read its fields and call its methods.
 */
public class ShowEventActivity extends BaseActivity {

    TextView uploadProgressText, downloadingMyVideoText, downloadingAnswerVideoText, downloadingGeneratedVideoText;
    /**
     * Copy of the row's video_visible column, where 1 lets the generated video panel show;
     * refreshEventCounts only ever moves it from 0 to 1.
     */
    Integer videoVisible;
    /**
     * video, answerVideo and generatedVideo are file names under DeviceInfo.VIDEO_DIR, and a null
     * or empty name means that video does not exist yet, which every visibility check in
     * updateVideoLayouts relies on. viewerCount and recordedVideoCount come from the API, or are
     * "-" when the call fails.
     */
    String eventId, eventType, eventName, video, answerVideo, extraText, generatedVideo, viewerCount, recordedVideoCount;
    /**
     * Output location handed to the recorder; kept in the saved state bundle so it survives the
     * activity being recreated while the recorder is in front.
     */
    Uri fileUri;
    /**
     * Shared by loadEvent and onResume, reassigned on each query and closed once its columns are
     * read.
     */
    Cursor cursor;
    /**
     * Rebuilt on every refreshEventCounts call, so earlier parameters never carry over.
     */
    List requestParams;

    /**
     * Both flags are set to true by refreshEventCounts when the server reports a video name
     * different from the stored one; nothing in this class resets them.
     */
    boolean videoUpdated = false;
    boolean answerUpdated = false;
    /**
     * Starts true, becomes false in loadEvent once the event time has passed, and is then
     * overwritten by the API's can_sent_video flag; onActivityResult refuses to upload while it is
     * false.
     */
    boolean canSendVideo = true;
    /**
     * Set by startVideoUpload and consumed in onResume, which rereads the video column once the
     * upload service no longer lists this event.
     */
    private boolean uploadPending = false;

    LinearLayout recordVideoLayout, showVideoLayout, playAnswerLayout, helpTextLayout, uploadVideoLayout, eventVideoLayout,
                    uploadingVideoLayout, downloadingGeneratedVideoLayout, downloadingAnswerVideoLayout, downloadingMyVideoLayout;
    Button playAnswerButton, playVideoButton, playEventButton;
    FrameLayout recordVideoFrame, uploadVideoFrame, uploadingVideoFrame, downloadingGeneratedVideoFrame, downloadingAnswerVideoFrame,
                downloadingMyVideoFrame;

    ActionBar actionBar;
    Drawable actionBarBackground;

    ProgressBar uploadProgressBar, downloadingMyVideoProgressBar, downloadingAnswerVideoProgressBar, downloadingGeneratedVideoProgressBar;

    /**
     * Both receive empty message 0 from refreshEventCounts; they are created in loadEvent, so
     * refreshEventCounts relies on loadEvent having run first.
     */
    Handler generatedVideoHandler, refreshHandler;

    /**
     * Attached to the NotifyingScrollView in loadEvent so scroll changes reach
     * ScrollAlphaListener.
     */
    private OnScrollChangedListener scrollListener = new ScrollAlphaListener(this);

    /**
     * Custom implementation of the Drawable.Callback.
     */
    private Drawable.Callback drawableCallback = new DrawableCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_event);

        actionBar = getActionBar();
        // A single space keeps the bar's title blank; the event name is shown in its own TextView
        // instead.
        actionBar.setTitle(" ");

        Intent intent = getIntent();

        // eventId must be set before loadEvent binds it in the query, and it must hold a decimal
        // integer, because the notification ids and service lookups parse it with
        // Integer.parseInt.
        eventId = intent.getStringExtra("event_id");
        loadEvent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_show_event, menu);
        return true;
    }

    /**
     * Delete opens a confirmation dialog whose yes and cancel buttons share one
     * HideEventDialogListener; every other item, including the up arrow enabled in loadEvent,
     * closes the screen.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
            case R.id.delete:
                DialogInterface.OnClickListener dialogClickListener = new HideEventDialogListener(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.show_event_hide).setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.cancel, dialogClickListener).show();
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
        // Replaces the stored intent so later getIntent calls return the newest one.
        setIntent(intent);

        String newEventId = intent.getStringExtra("event_id");
        // All fields and views are tied to one event, so a different id starts a fresh instance
        // and finishes this one; the same id leaves the current screen untouched.
        if(!newEventId.equals(eventId)) {
            Intent newIntent = new Intent(this, ShowEventActivity.class);
            newIntent.putExtra("event_id", newEventId);
            startActivity(newIntent);
            finish();
        }
    }

    /**
     * Both are registered in onResume and unregistered in onPause, so each register is
     * matched by one unregister.
     */
    private final UploadReceiver uploadReceiver = new ShowEventUploadReceiver(this);
    private final DownloadStatusReceiver downloadReceiver = new ShowEventDownloadListener(this);

    @Override
    protected void onPause() {
        super.onPause();

        /**
         * Stop listening for state updates.
         */
        uploadReceiver.unregister(this);
        downloadReceiver.unregister(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the recorder output location saved in onSaveInstanceState.
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    @Override
    protected void onResume() {
        super.onResume();

        /**
         * Listen for state updates.
         */
        uploadReceiver.register(this);
        downloadReceiver.register(this);

        // When an upload started here has finished and the service no longer lists the event, the
        // row's video column is reread so the screen picks up whatever name it now holds; clearing
        // uploadPending makes this happen once per upload.
        if(uploadPending && !UploadService.isRunning(Integer.valueOf(eventId))) {
            cursor = database.rawQuery("SELECT e.* FROM "+DatabaseHelper.TABLE_EVENTS+" e "+
                    "WHERE e.id = ? "+
                    "LIMIT 1", new String[]{eventId});
            // The query is limited to one row, and only the video column is refreshed; the other
            // fields keep their loadEvent values.
            cursor.moveToFirst();
            video = cursor.getString(cursor.getColumnIndex("video"));
            cursor.close();
            uploadPending = false;
        }

        // Rerun on every resume because uploads and downloads may have started or finished while
        // the screen was paused.
        updateVideoLayouts();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the recorder output location so onRestoreInstanceState can bring it back.
        outState.putParcelable("file_uri", fileUri);
    }

    /**
     * Reads the event row once, fills every text view, binds all layout fields, sets the themed
     * backgrounds and action bar, and starts the background load; every other method that touches
     * the layout fields depends on this binding.
     */
    private void loadEvent(Intent intent) {
        // The LEFT JOIN keeps the event even when no user row matches, and COALESCE turns a
        // missing or empty avatar into the sentinel 'empty' that the avatar check below tests for.
        cursor = database.rawQuery("SELECT e.*, COALESCE(u.avatar, 'empty') AS avatar FROM "+DatabaseHelper.TABLE_EVENTS+" e "+
                                    "LEFT JOIN users u ON (u.contact_id = e.contact_id AND u.avatar != '') "+
                                    "WHERE e.id = ?", new String[]{eventId});
        if(cursor != null && cursor.moveToFirst()) {
            eventName = cursor.getString(cursor.getColumnIndex("event_name"));
            TextView eventTextView = (TextView) findViewById(R.id.eventName);
            eventTextView.setText(eventName);
            eventType = cursor.getString(cursor.getColumnIndex("event_type"));
            String event_date = cursor.getString(cursor.getColumnIndex("event_date"));
            TextView dateTextView = (TextView) findViewById(R.id.eventDate);
            // Expects event_date as "yyyy-MM-dd HH:mm"; splitting on the space and then on "-"
            // gives year, month and day, and a month part of 03 picks months[2], the third month
            // name in the device locale.
            String[] dateAndTime = event_date.split(" ");
            String[] dateParts = dateAndTime[0].split("\\-");
            DateFormatSymbols dfs = new DateFormatSymbols();
            String[] months = dfs.getMonths();
            String month = months[Integer.parseInt(dateParts[1])-1];
            dateTextView.setText(dateParts[2]+" "+month+" "+dateParts[0]);

            // A past event time disables sending a video; if parsing fails the exception is
            // swallowed and canSendVideo keeps its previous value, which starts as true.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date eventDate = sdf.parse(event_date);
                if(System.currentTimeMillis() > eventDate.getTime()) {
                    canSendVideo = false;
                } else {
                    canSendVideo = true;
                }
            } catch (Exception e) {

            }

            String eventAccess = cursor.getString(cursor.getColumnIndex("event_access"));
            TextView eventAccessTextView = (TextView) findViewById(R.id.eventAccess);
            eventAccessTextView.setText(getEventAccessName(eventAccess));

            String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
            String contactName = getContactName(contactId);
            TextView firstLine = (TextView) findViewById(R.id.firstline);
            String[] eventsNames = getResources().getStringArray(R.array.events_list_constants);
            String[] eventsTitles = getResources().getStringArray(R.array.events_list);
            // Each constant that contains eventType as a substring selects the title at the same
            // index, so the last match wins and no match leaves the title empty; both string
            // arrays must stay in the same order.
            Integer ind = 0;
            String eventTitle = "";
            for(String name : eventsNames) {
                if(name.indexOf(this.eventType) >= 0)
                    eventTitle = eventsTitles[ind];
                ind++;
            }
            // The title, the linking word and the contact name are given three colours through
            // inline HTML font tags.
            firstLine.setText(Html.fromHtml("<font color='#000000'>"+eventTitle+"</font> <font color='#bdbdbd'>"+getString(R.string.upcoming_events_event_to)+"</font> <font color='#ffbb01'>"+contactName+"</font>"));

            String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            // The sentinel from the query means there is no avatar. A real name is shown only when
            // its "big_" PNG already exists in AVATAR_DIR, and only then does tapping the image
            // get a listener.
            if(!avatar.equals("empty")) {
                ImageView imageView = (ImageView)findViewById(R.id.itemImage);
                File avatarFile = new File(DeviceInfo.AVATAR_DIR, "big_" + avatar + ".png");
                if(avatarFile.exists()) {
                    imageView.setImageURI(Uri.fromFile(avatarFile));

                    imageView.setOnClickListener(new AvatarClickListener(this, avatar));
                }
            }

            video = cursor.getString(cursor.getColumnIndex("video"));
            answerVideo = cursor.getString(cursor.getColumnIndex("answer_video"));

            recordVideoLayout = (LinearLayout) findViewById(R.id.recordVideoLayout);
            showVideoLayout = (LinearLayout) findViewById(R.id.showVideoLayout);
            playAnswerLayout = (LinearLayout) findViewById(R.id.playAnswerLayout);
            uploadVideoLayout = (LinearLayout) findViewById(R.id.uploadVideoLayout);
            eventVideoLayout = (LinearLayout) findViewById(R.id.eventVideoLayout);
            uploadingVideoLayout = (LinearLayout) findViewById(R.id.uploadingVideoLayout);
            helpTextLayout = (LinearLayout) findViewById(R.id.helpTextLayout);
            playVideoButton = (Button) findViewById(R.id.playVideo);
            playEventButton = (Button) findViewById(R.id.playEventVideo);
            recordVideoFrame = (FrameLayout) findViewById(R.id.recordVideoFrameLayout);
            uploadVideoFrame = (FrameLayout) findViewById(R.id.uploadVideoFrameLayout);
            uploadingVideoFrame = (FrameLayout) findViewById(R.id.uploadingVideoFrameLayout);
            playAnswerButton = (Button) findViewById(R.id.playAnswerVideo);

            uploadProgressBar = (ProgressBar) findViewById(R.id.uploadProgress);
            uploadProgressText = (TextView) findViewById(R.id.uploadProgressText);

            downloadingMyVideoText = (TextView) findViewById(R.id.downloadingMyVideoText);
            downloadingGeneratedVideoText = (TextView) findViewById(R.id.downloadingGeneratedVideoText);
            downloadingAnswerVideoText = (TextView) findViewById(R.id.downloadingAnswerVideoText);

            downloadingMyVideoLayout = (LinearLayout) findViewById(R.id.downloadingMyVideoLayout);
            downloadingGeneratedVideoLayout = (LinearLayout) findViewById(R.id.downloadingGeneratedVideoLayout);
            downloadingAnswerVideoLayout = (LinearLayout) findViewById(R.id.downloadingAnswerVideoLayout);

            downloadingMyVideoFrame = (FrameLayout) findViewById(R.id.downloadingMyVideoFrameLayout);
            downloadingGeneratedVideoFrame = (FrameLayout) findViewById(R.id.downloadingGeneratedVideoFrameLayout);
            downloadingAnswerVideoFrame = (FrameLayout) findViewById(R.id.downloadingAnswerVideoFrameLayout);

            downloadingMyVideoProgressBar = (ProgressBar) findViewById(R.id.downloadingMyVideoProgressBar);
            downloadingGeneratedVideoProgressBar = (ProgressBar) findViewById(R.id.downloadingGeneratedVideoProgressBar);
            downloadingAnswerVideoProgressBar = (ProgressBar) findViewById(R.id.downloadingAnswerVideoProgressBar);

            // Must follow the view binding above. On first load generatedVideo is still null here,
            // so the generated video panel is settled by updateGeneratedVideoLayout below, and
            // only when video_visible is 1.
            updateVideoLayouts();

            generatedVideoHandler = new ShowEventGeneratedVideoHandler(this);

            videoVisible = cursor.getInt(cursor.getColumnIndex("video_visible"));
            generatedVideo = cursor.getString(cursor.getColumnIndex("generated_video"));

            // Integer against int unboxes, so this compares values; when the flag is 0 the
            // generated panel keeps its layout default.
            if(videoVisible == 1) {
                updateGeneratedVideoLayout();
            }

            // Closed only after the last column is read; no cursor access follows.
            cursor.close();

            LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.backgroundRepeatLinearLayout);
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);
            LinearLayout textLayout = (LinearLayout) findViewById(R.id.textLinearLayout);
            // Defaults used for any event type not matched below; the padding values are in dp and
            // converted by dipToPixels.
            Integer backgroundSrc = R.drawable.bg_other_texture_xml,
                    mainSrc = R.drawable.bg_other_main_xml,
                    textSrc = R.drawable.bg_other_text_xml,
                    paddingTop = 85,
                    paddingBottom = 135;
            if(eventType.equals("birthday")) {

                backgroundSrc = R.drawable.bg_birthday_texture_xml;
                mainSrc = R.drawable.bg_birthday_main_xml;
                textSrc = R.drawable.bg_birthday_text_xml;
                paddingTop = 105;
                paddingBottom = 130;

            } else if(eventType.equals("new_year")) {

                backgroundSrc = R.drawable.bg_new_year_texture_xml;
                mainSrc = R.drawable.bg_new_year_main_xml;
                textSrc = R.drawable.bg_new_year_text_xml;
                paddingTop = 115;
                paddingBottom = 125;

            } else if(eventType.equals("babys")) {

                backgroundSrc = R.drawable.bg_babys_texture_xml;
                mainSrc = R.drawable.bg_babys_main_xml;
                textSrc = R.drawable.bg_babys_text_xml;
                paddingTop = 60;
                paddingBottom = 170;

            } else if(eventType.equals("sporting_achievement")) {

                backgroundSrc = R.drawable.bg_sport_texture_xml;
                mainSrc = R.drawable.bg_sport_main_xml;
                textSrc = R.drawable.bg_sport_text_xml;
                paddingTop = 80;
                paddingBottom = 160;

            } else if(eventType.equals("valentines_day")) {

                backgroundSrc = R.drawable.bg_valentines_day_texture_xml;
                mainSrc = R.drawable.bg_valentines_day_main_xml;
                textSrc = R.drawable.bg_valentines_day_text_xml;
                paddingTop = 165;
                paddingBottom = 120;

            } else if(eventType.equals("wedding")) {

                backgroundSrc = R.drawable.bg_wedding_texture_xml;
                mainSrc = R.drawable.bg_wedding_main_xml;
                textSrc = R.drawable.bg_wedding_text_xml;
                paddingTop = 80;
                paddingBottom = 170;

            } else if(eventType.equals("christmas")) {

                backgroundSrc = R.drawable.bg_christmas_texture_xml;
                mainSrc = R.drawable.bg_christmas_main_xml;
                textSrc = R.drawable.bg_christmas_text_xml;
                paddingTop = 150;
                paddingBottom = 130;

            } else if(eventType.equals("graduation")) {

                backgroundSrc = R.drawable.bg_graduation_texture_xml;
                mainSrc = R.drawable.bg_graduation_main_with_padding_xml;
                textSrc = R.drawable.bg_graduation_text_xml;
                paddingTop = 120;
                paddingBottom = 80;

            } else if(eventType.equals("march_8")) {

                backgroundSrc = R.drawable.bg_march_8_texture_xml;
                mainSrc = R.drawable.bg_march_8_main_xml;
                textSrc = R.drawable.bg_march_8_text_with_number_xml;
                paddingTop = 120;
                paddingBottom = 140;

            }

            backgroundLayout.setBackground(getResources().getDrawable(backgroundSrc));
            mainLayout.setBackground(getResources().getDrawable(mainSrc));
            textLayout.setBackground(getResources().getDrawable(textSrc));

            // 30 dp is always added to the bottom padding, so a birthday's 130 becomes 160 dp.
            textLayout.setPadding(0, dipToPixels(paddingTop), 0, dipToPixels(paddingBottom + 30));

            // Translucent black that starts fully transparent (alpha 0), so the action bar is
            // invisible over the header until scrolling changes its alpha.
            actionBarBackground = new ColorDrawable(Color.parseColor("#66000000"));
            actionBarBackground.setAlpha(0);

            // Below JELLY_BEAN_MR1 the drawable is given drawableCallback so its invalidations go
            // to that callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                actionBarBackground.setCallback(drawableCallback);

            actionBar.setBackgroundDrawable(actionBarBackground);

            NotifyingScrollView scrollView = (NotifyingScrollView) findViewById(R.id.scroll);
            scrollView.setOnScrollChangedListener(scrollListener);

            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Created before the load thread starts so that refreshEventCounts can signal it.
            refreshHandler = new ShowEventCountsHandler(this);

            // Offline the thread is never started, so the counts and server-side video names stay
            // unloaded for this screen.
            if(ApiClient.getInstance(this).isNetworkAvailable()) {
                new ShowEventLoadThread(this).start();
            }
        } else {
            // A missing row shows an error toast and closes the screen before any layout field is
            // bound.
            cursor.close();
            Toast.makeText(this, getResources().getString(R.string.show_event_error_open), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The blocks run in order and later ones override earlier visibility. For example, with a
     * recorded file, an empty video and an upload running, the first block shows the upload panel
     * and the third block hides it again in favour of the uploading panel.
     */
    private void updateVideoLayouts() {
        File file = getRecordedVideoFile();
        // A recording on disk that has not yet been sent (no video name) offers upload. Otherwise
        // an empty name offers recording and a present name offers playback.
        if(file != null && file.exists() && (video == null || TextUtils.isEmpty(video))) {
            uploadVideoLayout.setVisibility(View.VISIBLE);
            recordVideoLayout.setVisibility(View.GONE);
            showVideoLayout.setVisibility(View.GONE);
        } else {
            if(video == null || TextUtils.isEmpty(video)) {
                recordVideoLayout.setVisibility(View.VISIBLE);
                showVideoLayout.setVisibility(View.GONE);
                uploadVideoLayout.setVisibility(View.GONE);
            } else {
                recordVideoLayout.setVisibility(View.GONE);
                showVideoLayout.setVisibility(View.VISIBLE);
                uploadVideoLayout.setVisibility(View.GONE);
            }
        }

        // With no answer video the help text shows only if there is no generated video either;
        // once an answer exists the help text is hidden.
        if(answerVideo == null || TextUtils.isEmpty(answerVideo)) {
            playAnswerLayout.setVisibility(View.GONE);

            if(generatedVideo == null || TextUtils.isEmpty(generatedVideo)) {
                helpTextLayout.setVisibility(View.VISIBLE);
            }
        } else {
            playAnswerLayout.setVisibility(View.VISIBLE);
            helpTextLayout.setVisibility(View.GONE);
        }

        // The uploading panel needs the service to list this event and the unsent local file to
        // exist.
        if (UploadService.isRunning(Integer.parseInt(eventId)) && file != null && file.exists() && (video == null || TextUtils.isEmpty(video))) {
            uploadingVideoLayout.setVisibility(View.VISIBLE);
            uploadVideoLayout.setVisibility(View.GONE);
        }else {
            uploadingVideoLayout.setVisibility(View.GONE);
        }

        // An active download of the user's own video replaces its play panel; otherwise the play
        // panel comes back only when a video name exists.
        if(DownloadService.isActive(Integer.parseInt(getMyVideoNotificationId()))) {
            showVideoLayout.setVisibility(View.GONE);
            downloadingMyVideoLayout.setVisibility(View.VISIBLE);
        } else {
            downloadingMyVideoLayout.setVisibility(View.GONE);
            if(video != null && !TextUtils.isEmpty(video))
                showVideoLayout.setVisibility(View.VISIBLE);
        }

        // The generated and answer video panels follow the same rule, keyed by their own
        // notification ids.
        if(DownloadService.isActive(Integer.parseInt(getGeneratedVideoNotificationId()))) {
            eventVideoLayout.setVisibility(View.GONE);
            downloadingGeneratedVideoLayout.setVisibility(View.VISIBLE);
        } else {
            downloadingGeneratedVideoLayout.setVisibility(View.GONE);
            if(generatedVideo != null && !TextUtils.isEmpty(generatedVideo))
                eventVideoLayout.setVisibility(View.VISIBLE);
        }

        if(DownloadService.isActive(Integer.parseInt(getAnswerVideoNotificationId()))) {
            playAnswerLayout.setVisibility(View.GONE);
            downloadingAnswerVideoLayout.setVisibility(View.VISIBLE);
        } else {
            downloadingAnswerVideoLayout.setVisibility(View.GONE);
            if(answerVideo != null && !TextUtils.isEmpty(answerVideo))
                playAnswerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the file in whatever app handles video; the path is built by concatenating VIDEO_DIR
     * and the name directly.
     */
    final void playLocalVideo(String video) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);

        File file = new File(DeviceInfo.VIDEO_DIR + video);
        intent.setDataAndType(Uri.fromFile(file), "video/*");
        startActivity(intent);
    }

    /**
     * Shows either the generated video panel or the help text, never both.
     */
    final void updateGeneratedVideoLayout() {
        if(generatedVideo == null || TextUtils.isEmpty(generatedVideo)) {
            eventVideoLayout.setVisibility(View.GONE);
            helpTextLayout.setVisibility(View.VISIBLE);
        } else {
            eventVideoLayout.setVisibility(View.VISIBLE);
            helpTextLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the API for this event's counts and newer video names, writes any changes to the local
     * row and to the fields, then always sends message 0 to refreshHandler, including on failure,
     * so the counts view is updated in every case.
     */
    final void refreshEventCounts() {
        requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("event_id", eventId));
        try {
            JSONObject json = ApiClient.getInstance(this).callApi("loadEventCounts", requestParams);
            if(json.getInt("result") == 1) {
                viewerCount = json.getString("event_count_people_see");
                recordedVideoCount = json.getString("event_count_recorded_videos");

                // A new own-video name is taken only when it is non-empty, differs from the stored
                // one and resolves inside the video directory; the row is also marked as sent.
                if(!json.getString("event_video").equals("") && !json.getString("event_video").equals(video) && isInVideoDir(json.getString("event_video"))) {
                    video = json.getString("event_video");
                    ContentValues valuesMyVideo = new ContentValues();
                    valuesMyVideo.put("video", video);
                    valuesMyVideo.put("video_sent", 1);

                    database.update(DatabaseHelper.TABLE_EVENTS, valuesMyVideo, "id = ?", new String[]{eventId});
                    videoUpdated = true;
                }
                // The generated video is adopted only on the first change from hidden to visible.
                // The row, the fields and generatedVideoHandler are updated together, so the panel
                // can be redrawn through the handler.
                if(json.getInt("event_video_visible") == 1 && videoVisible == 0 && !TextUtils.isEmpty(json.getString("event_generated_video")) && isInVideoDir(json.getString("event_generated_video"))) {
                    ContentValues valuesGeneratedVideo = new ContentValues();
                    valuesGeneratedVideo.put("video_visible", 1);
                    valuesGeneratedVideo.put("generated_video", json.getString("event_generated_video"));

                    database.update(DatabaseHelper.TABLE_EVENTS, valuesGeneratedVideo, "id = ?", new String[]{eventId});
                    videoVisible = 1;
                    generatedVideo = json.getString("event_generated_video");
                    generatedVideoHandler.sendEmptyMessage(0);
                }
                // Same rule as the own video: non-empty, changed and inside the video directory;
                // answerUpdated records that a new name arrived.
                if(!json.getString("event_answer_video").equals("") && !json.getString("event_answer_video").equals(answerVideo) && isInVideoDir(json.getString("event_answer_video"))) {
                    answerVideo = json.getString("event_answer_video");
                    ContentValues valuesAnswerVideo = new ContentValues();
                    valuesAnswerVideo.put("answer_video", answerVideo);

                    database.update(DatabaseHelper.TABLE_EVENTS, valuesAnswerVideo, "id = ?", new String[]{eventId});
                    answerUpdated = true;
                }

                // The server's flag overrides the time check made in loadEvent.
                if(json.getInt("can_sent_video") == 1) {
                    canSendVideo = true;
                } else {
                    canSendVideo = false;
                }

                refreshHandler.sendEmptyMessage(0);
            } else {
                // A non-1 result or any exception, including a missing JSON key, shows "-" for
                // both counts.
                viewerCount = "-";
                recordedVideoCount = "-";
                refreshHandler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            viewerCount = "-";
            recordedVideoCount = "-";
            refreshHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Deletes any earlier recording so the file only exists after a new one is made; the delete
     * result is ignored.
     */
    final void startRecordVideo() {
        File file = getRecordedVideoFile();
        if(file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {

            }
        }

        fileUri = Uri.fromFile(file);

        Intent intent = new Intent(this, RecordVideoActivity.class);
        // The recorder receives the output location as a string extra, and open_show_video is
        // false.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri.toString());
        intent.putExtra("open_show_video", false);
        // Request code 9 is the one onActivityResult checks.
        startActivityForResult(intent, 9);
    }

    /**
     * Creates VIDEO_DIR when missing and returns null only if that fails. The name depends on
     * event and user, so event 7 and user 42 give "to_7_42.mp4", and a later recording for the
     * same event reuses the same file.
     */
    final File getRecordedVideoFile() {
        File mediaStorageDir = new File(DeviceInfo.VIDEO_DIR);
        if (!mediaStorageDir.exists()) {
            if (! mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        return new File(mediaStorageDir.getPath() + File.separator + "to_" + eventId + "_"+ApiClient.getInstance(this).getUserId()+".mp4");
    }

    /**
     * Asks the server to hide the event. The progress dialog is dismissed once the call returns,
     * and a result of 1 deletes the local row and closes the screen; any other result leaves the
     * screen open with no message.
     */
    final void hideEvent() {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("action", "hideEvent"));
        nameValuePairs.add(new BasicNameValuePair("event_id", eventId));
        try {
            JSONObject json = ApiClient.getInstance(this).callApi("hideEvent", nameValuePairs);

            dismissProgressDialog();

            if (json.getInt("result") == 1) {
                database.delete(DatabaseHelper.TABLE_EVENTS, "id = ?", new String[]{eventId});
                finish();
            }
        } catch (Exception e) {
            // Thrown exceptions, including JSON ones, show a connection error.
            showError(R.string.error_connection);
        }
    }

    /**
     * Switches straight to the uploading panel at 0%, then hands the recorded file to
     * UploadService.
     */
    private void startVideoUpload() {
        uploadingVideoLayout.setVisibility(View.VISIBLE);
        uploadVideoLayout.setVisibility(View.GONE);
        recordVideoFrame.setVisibility(View.GONE);
        uploadProgressBar.setMax(100);
        uploadProgressBar.setProgress(0);
        uploadProgressText.setText(getString(R.string.show_event_uploading_video_text)+" 0%");

        // Settings for the service: which event and file, the notification titles, and the class
        // name of this screen.
        HashMap<String, String> crudQuery = new HashMap<String, String>();
        crudQuery.put("event_id", eventId);
        crudQuery.put("event_name", eventName);
        crudQuery.put("filename", getRecordedVideoFile().getName());
        crudQuery.put("notification_error_title", getString(R.string.upload_error));
        crudQuery.put("notification_success_title", getString(R.string.upload_success));
        crudQuery.put("notification_pending_title", getString(R.string.uploading));
        crudQuery.put("classname", "ShowEventActivity");

        // Form fields sent with the file, including the access token and user identity from
        // ApiClient.
        ArrayList postValues = new ArrayList();
        postValues.add(new NameValue("event_id", eventId));
        postValues.add(new NameValue("action", "saveVideo"));
        postValues.add(new NameValue("access_token", ApiClient.getInstance(this).getAccessToken()));
        postValues.add(new NameValue("phone_number", ApiClient.getInstance(this).getPhoneNumber()));
        postValues.add(new NameValue("user_id", ApiClient.getInstance(this).getUserId()));

        UploadService.startUpload(this, crudQuery, postValues);

        // Lets onResume reread the video column once this upload has finished.
        uploadPending = true;
    }

    /**
     * Resolves both the video directory and the name to canonical paths and accepts the name only
     * if it lands strictly inside the directory. With base /v, "a.mp4" gives /v/a.mp4 and passes,
     * "../a.mp4" gives /a.mp4 and fails, and "" gives /v itself, which lacks the trailing
     * separator and fails; null or an IOException also fails.
     */
    private boolean isInVideoDir(String name) {
        if (name == null) return false;
        try {
            File base = new File(DeviceInfo.VIDEO_DIR).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rejects names outside the video directory with an error, then shows the downloading panel at
     * 0% and starts DownloadService under this video's notification id.
     */
    final void downloadMyVideo() {
        if(!isInVideoDir(video)) {
            showError(R.string.show_event_error_open);
            return;
        }
        showVideoLayout.setVisibility(View.GONE);
        downloadingMyVideoLayout.setVisibility(View.VISIBLE);
        downloadingMyVideoProgressBar.setProgress(0);
        downloadingMyVideoText.setText(getString(R.string.show_event_downloading_video_text)+" 0%");

        HashMap<String, String> crudQuery = new HashMap<String, String>();
        crudQuery.put("event_id", eventId);
        crudQuery.put("notification_id", getMyVideoNotificationId());
        crudQuery.put("event_name", eventName);
        crudQuery.put("filename", video);
        // The download URL is a fixed base followed by the stored file name.
        crudQuery.put("fileurl", "http://upload.eventvideos.example/videos/" + video);
        crudQuery.put("notification_error_title", getString(R.string.upload_error));
        crudQuery.put("notification_success_title", getString(R.string.download_success));
        crudQuery.put("notification_pending_title", getString(R.string.downloading));
        crudQuery.put("classname", "ShowEventActivity");

        DownloadService.start(this, crudQuery);
    }

    /**
     * Same flow as downloadMyVideo, for the generated video and its notification id.
     */
    private void downloadGeneratedVideo() {
        if(!isInVideoDir(generatedVideo)) {
            showError(R.string.show_event_error_open);
            return;
        }
        eventVideoLayout.setVisibility(View.GONE);
        downloadingGeneratedVideoLayout.setVisibility(View.VISIBLE);
        downloadingGeneratedVideoProgressBar.setProgress(0);
        downloadingGeneratedVideoText.setText(getString(R.string.show_event_downloading_video_text)+" 0%");

        HashMap<String, String> crudQuery = new HashMap<String, String>();
        crudQuery.put("event_id", eventId);
        crudQuery.put("notification_id", getGeneratedVideoNotificationId());
        crudQuery.put("event_name", eventName);
        crudQuery.put("filename", generatedVideo);
        crudQuery.put("fileurl", "http://upload.eventvideos.example/videos/" + generatedVideo);
        crudQuery.put("notification_error_title", getString(R.string.upload_error));
        crudQuery.put("notification_success_title", getString(R.string.download_success));
        crudQuery.put("notification_pending_title", getString(R.string.downloading));
        crudQuery.put("classname", "ShowEventActivity");

        DownloadService.start(this, crudQuery);
    }

    /**
     * Same flow as downloadMyVideo, for the answer video and its notification id.
     */
    private void downloadAnswerVideo() {
        if(!isInVideoDir(answerVideo)) {
            showError(R.string.show_event_error_open);
            return;
        }
        playAnswerLayout.setVisibility(View.GONE);
        downloadingAnswerVideoLayout.setVisibility(View.VISIBLE);
        downloadingAnswerVideoProgressBar.setProgress(0);
        downloadingAnswerVideoText.setText(getString(R.string.show_event_downloading_video_text)+" 0%");

        HashMap<String, String> crudQuery = new HashMap<String, String>();
        crudQuery.put("event_id", eventId);
        crudQuery.put("notification_id", getAnswerVideoNotificationId());
        crudQuery.put("event_name", eventName);
        crudQuery.put("filename", answerVideo);
        crudQuery.put("fileurl", "http://upload.eventvideos.example/videos/" + answerVideo);
        crudQuery.put("notification_error_title", getString(R.string.upload_error));
        crudQuery.put("notification_success_title", getString(R.string.download_success));
        crudQuery.put("notification_pending_title", getString(R.string.downloading));
        crudQuery.put("classname", "ShowEventActivity");

        DownloadService.start(this, crudQuery);
    }

    /**
     * Each video type derives its own id from the event id: event 7 gives 861 for the answer
     * video, 868 for the own video and 7 for the generated video. The same ids are used to start,
     * check and cancel downloads.
     */
    final String getAnswerVideoNotificationId() {
        return (123 * Integer.parseInt(eventId)) + "";
    }

    final String getMyVideoNotificationId() {
        return (124 * Integer.parseInt(eventId)) + "";
    }

    final String getGeneratedVideoNotificationId() {
        return eventId;
    }

    /**
     * Only the recorder's request code 9 is handled; a cancelled or failed recording just
     * recomputes the panels.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 9) {
            if (resultCode == RESULT_OK) {
                // A recording is uploaded only while sending is still allowed and the network is
                // available.
                if(canSendVideo) {
                    if (ApiClient.getInstance(this).isNetworkAvailable()) {
                        startVideoUpload();
                    } else {
                        // Offline, an unsent recording on disk leaves the upload panel showing so
                        // the user can try again later.
                        File file = getRecordedVideoFile();
                        if (file.exists() && (video == null || TextUtils.isEmpty(video))) {
                            uploadVideoLayout.setVisibility(View.VISIBLE);
                            recordVideoLayout.setVisibility(View.GONE);
                            showVideoLayout.setVisibility(View.GONE);
                        }
                        showError(R.string.error_no_internet_connection);
                    }
                } else {
                    showError(R.string.show_event_record_video_timeout);
                }
            } else {
                updateVideoLayouts();
            }
        }
    }

    public void onClickCancelAnswerVideoDownload(View v) {
        // Each cancel handler restores its play panel right away and asks DownloadService to stop
        // the download keyed by the matching notification id.
        downloadingAnswerVideoLayout.setVisibility(View.GONE);
        playAnswerLayout.setVisibility(View.VISIBLE);
        DownloadService.cancel(Integer.parseInt(getAnswerVideoNotificationId()));
    }

    public void onClickCancelGeneratedVideoDownload(View v) {
        downloadingGeneratedVideoLayout.setVisibility(View.GONE);
        eventVideoLayout.setVisibility(View.VISIBLE);
        DownloadService.cancel(Integer.parseInt(getGeneratedVideoNotificationId()));
    }

    public void onClickCancelMyVideoDownload(View v) {
        downloadingMyVideoLayout.setVisibility(View.GONE);
        showVideoLayout.setVisibility(View.VISIBLE);
        DownloadService.cancel(Integer.parseInt(getMyVideoNotificationId()));
    }

    public void onClickCancelVideoUpload(View v) {
        // Removes the event from the upload service's running list, shows the pressed state, and
        // runs ShowEventResetRunnable 100 ms later.
        UploadService.removeRunning(Integer.parseInt(eventId));
        uploadingVideoFrame.setBackground(getResources().getDrawable(R.drawable.btn_orange_pressed));
        new Handler().postDelayed(new ShowEventResetRunnable(this), 100);
    }

    public void onClickPlayAnswerVideo(View v) {
        // A file already in VIDEO_DIR plays at once; otherwise it is downloaded when online, or an
        // error shows.
        File file = new File(DeviceInfo.VIDEO_DIR, answerVideo);
        if(file.exists()) {
            playLocalVideo(answerVideo);
        } else if (ApiClient.getInstance(this).isNetworkAvailable()) {
            downloadAnswerVideo();
        } else {
            showError(R.string.error_no_internet_connection);
        }
    }

    public void onClickPlayEventVideo(View v) {
        // Same choice as the answer video, for the generated video.
        File file = new File(DeviceInfo.VIDEO_DIR, generatedVideo);
        if(file.exists()) {
            playLocalVideo(generatedVideo);
        } else if (ApiClient.getInstance(this).isNetworkAvailable()) {
            downloadGeneratedVideo();
        } else {
            showError(R.string.error_no_internet_connection);
        }
    }

    public void onClickPlayVideo(View v) {
        // Each of these click handlers sets a pressed background and posts its runnable 100 ms
        // later.
        playVideoButton.setBackground(getResources().getDrawable(R.drawable.btn_green_pressed));
        new Handler().postDelayed(new ShowEventPlayVideoRunnable(this), 100);
    }

    public void onClickRecordVideo(View v) {
        recordVideoFrame.setBackground(getResources().getDrawable(R.drawable.btn_orange_pressed));
        new Handler().postDelayed(new ShowEventCameraCheckRunnable(this), 100);
    }

    public void onClickUploadVideo(View v) {
        uploadVideoFrame.setBackground(getResources().getDrawable(R.drawable.btn_orange_pressed));
        new Handler().postDelayed(new ShowEventRecordVideoRunnable(this), 100);
    }
}
