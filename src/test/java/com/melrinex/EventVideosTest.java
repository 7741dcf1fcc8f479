/*
 * Exercises the two event screens under Robolectric against the app's own API client, checking
 * that greetings are recorded, uploaded, downloaded, played, hidden and shared. Helpers create
 * both users, then create an event at the server and copy it into the local events table. They
 * build the screen, click handlers by their onClick name, and chain the recorder and submit
 * screens' results back to the caller. Services are never run by Robolectric here, so runService
 * pulls the queued intent, calls onHandleIntent on the test thread and then idles the main looper.
 * The greeter, dest and destContact fields are set by users or myEvent, which must run before
 * event.
 */
package com.melrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.AddressBookProvider;

public class EventVideosTest extends AppTest {

    /**
     * Phone numbers of the sending and receiving test users; destContact is the receiver's
     * address-book id, sent as contact_id and stored with every event row.
     */
    String greeter, dest;
    long destContact;

    static String phone() {
        // Fresh numbers keep tests from sharing accounts: the suffix is 1_000_000 plus 0 to
        // 8_999_998, so always seven digits, from 1000000 to 9999998.
        return "+1555" + (1_000_000 + (int) (Math.random() * 8_999_999));
    }

    static void camera(android.app.Application app) {
        // Registers two cameras, using ids 0 and 1 as their facing values, each with a 480p
        // camcorder profile of 640x480, and declares the camera feature; without this call the
        // record button shows the no-camera error.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P,
                    ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P, 2, 2, 1000000, 30, 640, 480, 3, 96000, 1, 44100));
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    static void click(Activity a, String handler) {
        // Finds the view whose onClick names this handler, then advances the main looper by 100 ms
        // so posted and short-delayed work from the handler has run before the test checks the
        // screen.
        TestViews.withOnClick(a.getWindow().getDecorView(), handler).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String error() {
        // Idling first lets a pending dialog appear; a dialog must have been shown, since the
        // latest one is dereferenced directly.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.errorMessage)).getText().toString();
    }

    void users() throws Exception {
        greeter = phone();
        dest = phone();
        // The receiver signs in first so its account exists, and the greeter signs in last for the
        // calls that follow; only the receiver is added to the address book.
        signIn(dest, "Dora Dest");
        signIn(greeter, "Greta Greeter");
        destContact = AddressBookProvider.add("Dora Dest", dest);
    }

    /** Creates the event at the stand-in with the app's client and stores it as CreateEventActivity does. */
    String event(String date, String type) throws Exception {
        List<NameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("event_name", "Party"));
        p.add(new BasicNameValuePair("event_date", date));
        p.add(new BasicNameValuePair("event_type", type));
        p.add(new BasicNameValuePair("event_access", "individual"));
        p.add(new BasicNameValuePair("destination_phone_number", dest));
        p.add(new BasicNameValuePair("contact_id", String.valueOf(destContact)));
        p.add(new BasicNameValuePair("gmt", "+00:00"));
        // The server's answer supplies event_id, which becomes both the local row id and the value
        // returned.
        JSONObject r = ApiClient.getInstance(app).callApi("createEvent", p);
        // Stores the row with an empty video, so any video name the screen later shows must come
        // from the server's counts.
        ContentValues v = new ContentValues();
        v.put("id", r.getInt("event_id"));
        v.put("contact_id", destContact);
        v.put("event_name", "Party");
        v.put("event_type", type);
        v.put("event_date", date);
        v.put("event_access", "individual");
        v.put("video", "");
        v.put("is_for_me", 0);
        DatabaseHelper.getDatabase(app).insert(DatabaseHelper.TABLE_EVENTS, null, v);
        return r.getString("event_id");
    }

    ShowEventActivity show(String id) {
        ShowEventActivity show = Robolectric.buildActivity(ShowEventActivity.class,
                new Intent(app, ShowEventActivity.class).putExtra("event_id", id)).setup().get();
        // eventViews turns visible only after the counts load, so the returned screen already
        // holds the server's view and video numbers.
        waitUntil(() -> show.findViewById(R.id.eventViews).getVisibility() == View.VISIBLE);
        return show;
    }

    /** Records through RecordVideoActivity and SubmitVideoActivity and hands the result back. */
    static void record(Activity caller, boolean film) throws Exception {
        // The caller must already have started the recorder; its queued intent builds
        // RecordVideoActivity.
        Intent rec = shadowOf(caller).getNextStartedActivity();
        RecordVideoActivity r = Robolectric.buildActivity(RecordVideoActivity.class, rec).setup().get();
        if (film) {
            // With film, recording starts, 20000 zero bytes are written at the recorder's output
            // path so a non-empty clip exists, and recording stops; without it, the recorder is
            // expected to pass an existing clip straight to the submit screen.
            click(r, "onClickRecordVideo");
            Files.write(new File(shadowOf(r.mediaRecorder).getOutputPath()).toPath(), new byte[20000]);
            click(r, "onClickStopVideo");
        }
        Intent sub = shadowOf(r).getNextStartedActivity();
        SubmitVideoActivity s = Robolectric.buildActivity(SubmitVideoActivity.class, sub).setup().get();
        click(s, "onClickSubmitVideo");
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Results are handed back by hand in reverse order, submit screen to recorder and recorder
        // to caller, because separately built activities don't deliver results to each other.
        shadowOf(r).receiveResult(sub, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        shadowOf(caller).receiveResult(rec, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    void runService() {
        // A service intent must already be queued; anything not naming UploadService is run as
        // DownloadService, and onHandleIntent runs synchronously before the looper delivers its UI
        // updates.
        Intent i = shadowOf(app).getNextStartedService();
        if (i.getComponent().getClassName().equals(UploadService.class.getName())) {
            Robolectric.buildIntentService(UploadService.class, i).create().get().onHandleIntent(i);
        } else {
            Robolectric.buildIntentService(DownloadService.class, i).create().get().onHandleIntent(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Uploads a file for this event as the signed-in user through the app's multipart client. */
    String upload(String action, String id) throws Exception {
        File f = new File(app.getCacheDir(), "clip.mp4");
        Files.write(f.toPath(), new byte[5000]);
        // Posts event_id and a 5000-byte zero clip under the part name image, with a progress
        // listener that ignores updates; action picks saveVideo or saveAnswerVideo, and the
        // server's stored filename is returned for comparison with the screen's video fields.
        RecordingMultipartEntity e = new RecordingMultipartEntity(n -> { });
        e.addPart("event_id", new StringBody(id));
        e.addPart("image", new FileBody(f));
        return ApiClient.getInstance(app).uploadMultipart(action, e).getString("filename");
    }

    JSONObject api(String action, String id) {
        // Sends only event_id; used for loadEventCounts, setEventVideoVisibility and
        // synchronizeEvents.
        List<NameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("event_id", id));
        return ApiClient.getInstance(app).callApi(action, p);
    }

    /** An event for the destination, stored on the destination's phone from the push the greeting caused. */
    String myEvent() throws Exception {
        greeter = phone();
        dest = phone();
        signIn(greeter, "Greta Greeter");
        // Each user has the other in the address book, and the receiver syncs contacts while
        // signed in so the server can link the two before the greeter creates the event.
        AddressBookProvider.add("Greta Greeter", greeter);
        destContact = AddressBookProvider.add("Dora Dest", dest);
        signIn(dest, "Dora Dest");
        ApiClient.getInstance(app).syncContacts();
        signIn(greeter, "Greta Greeter");
        String id = event("2031-3-7 12:00", "birthday");
        // The greeting upload is what queues a push for the receiver.
        upload("saveVideo", id);
        // the greeter's row belongs on the greeter's phone
        DatabaseHelper.getDatabase(app).delete(DatabaseHelper.TABLE_EVENTS, null, null);
        signIn(dest, "Dora Dest");
        // Every push queued for the receiver's registration id is fed to GCMIntentService, which
        // stores the event on this device as the receiver's; the receiver stays signed in
        // afterwards.
        for (String m : Backend.pushes("reg-" + dest)) {
            Robolectric.buildIntentService(GCMIntentService.class).create().get().onMessage(app, new Intent().putExtra("message", m));
        }
        return id;
    }

    ShowMyEventActivity showMy(String id) {
        return Robolectric.buildActivity(ShowMyEventActivity.class,
                new Intent(app, ShowMyEventActivity.class).putExtra("event_id", id)).setup().get();
    }

    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // On gives a connected Wi-Fi network; off clears the active network, which the app reads
        // as no connection.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static Intent played(Activity a) {
        // Takes the next started activity and requires a view intent; callers check its data path
        // to learn which file would be played.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i;
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theEventScreenShowsTheEventAndTakesCountsAndNamesFromTheServer() throws Exception {
        users();
        String id = event("2031-3-7 12:00", "birthday");
        String mine = upload("saveVideo", id);
        // A users row with avatar av1 for the receiver, plus a 2x2 PNG named big_av1.png in the
        // avatar folder, lets the screen show the receiver's large avatar; clicking the image then
        // opens that file.
        ContentValues u = new ContentValues();
        u.put("contact_id", destContact);
        u.put("avatar", "av1");
        DatabaseHelper.getDatabase(app).insert(DatabaseHelper.TABLE_USERS, null, u);
        new File(DeviceInfo.AVATAR_DIR).mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, 1), "png", new File(DeviceInfo.AVATAR_DIR, "big_av1.png"));

        ShowEventActivity show = show(id);
        assertEquals("Party", text(show, R.id.eventName));
        assertEquals("7 March 2031", text(show, R.id.eventDate));
        assertEquals("Only me", text(show, R.id.eventAccess));
        assertEquals("Birthday for Dora Dest", text(show, R.id.firstline));
        assertEquals(R.drawable.bg_birthday_texture_xml,
                shadowOf(show.findViewById(R.id.backgroundRepeatLinearLayout).getBackground()).getCreatedFromResId());
        // Both counts read 1 from the server after the single upload, though the local row's video
        // is still empty.
        assertEquals("1", text(show, R.id.eventViews));
        assertEquals("1", text(show, R.id.eventCountVideos));
        assertEquals(mine, show.video);
        assertEquals(View.VISIBLE, visibility(show, R.id.showVideoLayout));
        show.findViewById(R.id.itemImage).performClick();
        assertTrue(played(show).getData().getPath().endsWith("big_av1.png"));
    }

    @Test
    public void aGreetingIsRecordedAndUploaded() throws Exception {
        users();
        camera(app);
        String id = event("2031-3-7 12:00", "birthday");
        ShowEventActivity show = show(id);
        click(show, "onClickRecordVideo");
        record(show, true);
        // Runs the upload that submitting queued; progress text ending in 100% shows the service
        // reported completion to the screen.
        runService();
        assertTrue(text(show, R.id.uploadProgressText).endsWith("100%"));
        assertEquals(View.VISIBLE, visibility(show, R.id.showVideoLayout));
        assertEquals(show.video, api("loadEventCounts", id).getString("event_video"));
        // After the upload the local row holds the server's video name and video_sent is 1.
        android.database.Cursor c = DatabaseHelper.getDatabase(app).rawQuery("SELECT video, video_sent FROM events WHERE id = ?", new String[]{id});
        c.moveToFirst();
        assertEquals(show.video, c.getString(0));
        assertEquals(1, c.getInt(1));
        click(show, "onClickPlayVideo");
        assertEquals(new File(DeviceInfo.VIDEO_DIR, show.video).getPath(), played(show).getData().getPath());
    }

    @Test
    public void recordingNeedsACameraAndAFutureEvent() throws Exception {
        users();
        ShowEventActivity show = show(event("2031-3-7 12:00", "birthday"));
        // No camera is registered yet, so the first future event gets the no-camera error; the
        // second event is in the past with a camera present, isolating the timeout error, and no
        // recorder is started.
        click(show, "onClickRecordVideo");
        assertEquals(app.getString(R.string.show_event_has_no_camera), error());
        camera(app);
        ShowEventActivity past = show(event("2020-3-7 12:00", "birthday"));
        click(past, "onClickRecordVideo");
        assertEquals(app.getString(R.string.show_event_record_video_timeout), error());
        assertEquals(null, shadowOf(past).getNextStartedActivity());
    }

    @Test
    public void cancellingStopsTheUpload() throws Exception {
        users();
        camera(app);
        String id = event("2031-3-7 12:00", "birthday");
        ShowEventActivity show = show(id);
        click(show, "onClickRecordVideo");
        record(show, true);
        // Cancel is clicked after the upload is queued but before the service runs, so the service
        // sees the cancel: the server counts no video, the upload button returns, and the recorded
        // file is kept.
        click(show, "onClickCancelVideoUpload");
        runService();
        assertEquals(View.VISIBLE, visibility(show, R.id.uploadVideoLayout));
        assertEquals(0, api("loadEventCounts", id).getInt("event_count_recorded_videos"));
        assertTrue(show.getRecordedVideoFile().exists());
    }

    @Test
    public void withoutNetworkTheRecordingWaitsForTheUploadButton() throws Exception {
        users();
        camera(app);
        String id = event("2031-3-7 12:00", "birthday");
        network(false);
        // Built without show(), which would wait for eventViews to become visible.
        ShowEventActivity show = Robolectric.buildActivity(ShowEventActivity.class,
                new Intent(app, ShowEventActivity.class).putExtra("event_id", id)).setup().get();
        click(show, "onClickRecordVideo");
        record(show, true);
        // Offline, submitting shows the no-connection error, leaves the upload button visible and
        // queues no service.
        assertEquals(app.getString(R.string.error_no_internet_connection), error());
        assertEquals(View.VISIBLE, visibility(show, R.id.uploadVideoLayout));
        assertEquals(null, shadowOf(app).getNextStartedService());

        network(true);
        // With the network back, the upload button starts the recorder again and record without
        // filming submits the kept clip.
        click(show, "onClickUploadVideo");
        record(show, false);
        runService();
        assertEquals(View.VISIBLE, visibility(show, R.id.showVideoLayout));
        assertEquals(1, api("loadEventCounts", id).getInt("event_count_recorded_videos"));
    }

    @Test
    public void answerAndGeneratedVideosDownloadBeforePlaying() throws Exception {
        users();
        String id = event("2031-3-7 12:00", "birthday");
        String generated = upload("saveVideo", id);
        // The receiver uploads an answer and makes the event's video visible, then the greeter
        // signs back in to view the event.
        signIn(dest, "Dora Dest");
        String answer = upload("saveAnswerVideo", id);
        api("setEventVideoVisibility", id);
        signIn(greeter, "Greta Greeter");
        // Registers free space on external storage so the downloads' space check passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);

        ShowEventActivity show = show(id);
        assertEquals(View.VISIBLE, visibility(show, R.id.playAnswerLayout));
        click(show, "onClickPlayAnswerVideo");
        // Playing first starts a download, shown by the downloading layout; once the service runs,
        // the file is played from the video folder.
        assertEquals(View.VISIBLE, visibility(show, R.id.downloadingAnswerVideoLayout));
        runService();
        assertTrue(text(show, R.id.downloadingAnswerVideoText).endsWith("100%"));
        assertEquals(new File(DeviceInfo.VIDEO_DIR, answer).getPath(), played(show).getData().getPath());
        // A second play uses the downloaded file and queues no further download.
        click(show, "onClickPlayAnswerVideo");
        assertEquals(answer, played(show).getData().getLastPathSegment());
        assertEquals(null, shadowOf(app).getNextStartedService());

        assertEquals(generated, show.generatedVideo);
        click(show, "onClickPlayEventVideo");
        // The generated video's download is cancelled before the service runs, so nothing is
        // played, the play layout returns and no partial file remains.
        click(show, "onClickCancelGeneratedVideoDownload");
        runService();
        assertEquals(View.VISIBLE, visibility(show, R.id.eventVideoLayout));
        assertEquals(null, shadowOf(show).getNextStartedActivity());
        assertTrue(!new File(DeviceInfo.VIDEO_DIR, generated).exists());

        // An answer name that climbs out of the video folder is refused with the open error and
        // starts no download.
        show.answerVideo = "../../outside.mp4";
        click(show, "onClickPlayAnswerVideo");
        assertEquals(app.getString(R.string.show_event_error_open), error());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void hidingAnEventRemovesItOnEitherScreen() throws Exception {
        users();
        String id = event("2031-3-7 12:00", "birthday");
        ShowEventActivity show = show(id);
        // The greeter hides the event from its screen; afterwards synchronizeEvents for it returns
        // an empty list.
        show.onMenuItemSelected(0, new RoboMenuItem(R.id.delete));
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitUntil(show::isFinishing);
        assertEquals("[]", api("synchronizeEvents", id).getJSONArray("events").toString());

        String mine = myEvent();
        ShowMyEventActivity my = showMy(mine);
        // The receiver hides its copy from the my-event screen, which leaves the local events
        // table empty.
        my.onMenuItemSelected(0, new RoboMenuItem(R.id.delete));
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitUntil(my::isFinishing);
        assertEquals(0, DatabaseHelper.getDatabase(app).rawQuery("SELECT * FROM events", null).getCount());
    }

    static void confirm(int button) {
        // Idles so the dialog is showing, clicks the chosen button, then idles again so the
        // click's work runs.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMissingEventShowsTheErrorAndCloses() {
        // finish() in onCreate: Android skips the rest of the lifecycle
        Intent intent = new Intent().putExtra("event_id", "0");
        assertTrue(Robolectric.buildActivity(ShowEventActivity.class, intent).create().get().isFinishing());
        assertEquals(app.getString(R.string.show_event_error_open), ShadowToast.getTextOfLatestToast());
        assertTrue(Robolectric.buildActivity(ShowMyEventActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void myEventPlaysTheGeneratedVideoAndSendsAnAnswer() throws Exception {
        String id = myEvent();
        camera(app);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ShowMyEventActivity my = showMy(id);
        assertEquals("Party", text(my, R.id.eventName));
        assertEquals("7 March 2031", text(my, R.id.eventDate));
        assertEquals("Birthday from Greta Greeter", text(my, R.id.firstline));
        // The greeter has no avatar on this device, so the placeholder contact image is shown.
        assertEquals(R.drawable.ic_big_placeholder_contact,
                shadowOf(((ImageView) my.findViewById(R.id.itemImage)).getDrawable()).getCreatedFromResId());

        // Playing the greeting first downloads it, then plays it from the video folder.
        click(my, "onClickPlayVideo");
        runService();
        assertEquals(new File(DeviceInfo.VIDEO_DIR, my.videoFile).getPath(), played(my).getData().getPath());

        click(my, "onClickRecordAnswerVudeo");
        // Records and uploads an answer; the server then reports the same answer name the screen
        // holds.
        record(my, true);
        runService();
        assertEquals(View.VISIBLE, visibility(my, R.id.playMyAnswerLayout));
        assertEquals(my.answerVideo, api("loadEventCounts", id).getString("event_answer_video"));
        click(my, "onClickPlayAnswerVideo");
        assertEquals(new File(DeviceInfo.VIDEO_DIR, my.answerVideo).getPath(), played(my).getData().getPath());
    }

    @Test
    public void theVisibilitySwitchAsksFirst() throws Exception {
        String id = myEvent();
        ShowMyEventActivity my = showMy(id);
        Switch sw = my.findViewById(R.id.videoVisibleSwitch);
        // The first click is declined, leaving the switch off and the server's visibility at 0;
        // the accepted second click hides the switch, shows the fixed text and sets visibility to
        // 1.
        sw.performClick();
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(!sw.isChecked());
        assertEquals(0, api("loadEventCounts", id).getInt("event_video_visible"));
        sw.performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> sw.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, visibility(my, R.id.videoVisibleText));
        assertEquals(1, api("loadEventCounts", id).getInt("event_video_visible"));
    }

    @Test
    public void shareOpensTheChooserWithTheLink() throws Exception {
        String id = myEvent();
        ShowMyEventActivity my = showMy(id);
        my.onMenuItemSelected(0, new RoboMenuItem(R.id.share));
        Intent[] chooser = new Intent[1];
        // Sharing may finish on a later looper pass, so the test polls until the chooser has been
        // started.
        waitUntil(() -> (chooser[0] = shadowOf(my).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a send intent whose text is the public video address ending in the
        // event's videoFile.
        assertEquals("http://upload.videogreets.example/videos/" + my.videoFile, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void oneServiceUploadsTwoEventsThenTheBigVideoDownloads() throws Exception {
        users();
        camera(app);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        String[] ids = {event("2031-3-7 12:00", "birthday"), event("2031-3-8 12:00", "birthday")};
        ShowEventActivity[] shows = new ShowEventActivity[2];
        for (int k = 0; k < 2; k++) {
            shows[k] = show(ids[k]);
            click(shows[k], "onClickRecordVideo");
            // Each recording queues its own upload start, in event order.
            record(shows[k], true);
        }
        // 1.5 MB, where about 4 MB are free
        Files.write(shows[1].getRecordedVideoFile().toPath(), new byte[1_500_000]);
        Intent first = shadowOf(app).getNextStartedService();
        // One UploadService instance handles both queued intents in turn; the first event then
        // leaves a notification under its numeric id whose content intent carries that event id.
        UploadService up = Robolectric.buildIntentService(UploadService.class, first).create().get();
        up.onHandleIntent(first);
        up.onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(shows[1], R.id.uploadProgressText).endsWith("100%"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Integer.parseInt(ids[0]));
        assertEquals(ids[0], shadowOf(n.contentIntent).getSavedIntent().getStringExtra("event_id"));

        File video = new File(DeviceInfo.VIDEO_DIR, shows[1].video);
        // With the local copy deleted, playing downloads the 1.5 MB video back in full, which fits
        // the registered free space.
        video.delete();
        click(shows[1], "onClickPlayVideo");
        runService();
        assertEquals(1_500_000, video.length());
    }

    @Test
    public void aServerVideoReachesARowWithNoVideo() throws Exception {
        users();
        String id = event("2031-3-7 12:00", "birthday");
        String mine = upload("saveVideo", id);
        ContentValues none = new ContentValues();
        // Clears the row's video to null; the screen still takes the video name and count from the
        // server.
        none.putNull("video");
        DatabaseHelper.getDatabase(app).update(DatabaseHelper.TABLE_EVENTS, none, "id = ?", new String[]{id});
        ShowEventActivity show = show(id);
        assertEquals("1", text(show, R.id.eventCountVideos));
        assertEquals(mine, show.video);
        assertEquals(View.VISIBLE, visibility(show, R.id.showVideoLayout));
    }
}
