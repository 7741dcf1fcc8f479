/*
 * Checks the video recording and submit screens under Robolectric's camera, sensor and media
 * shadows. Each test sets up cameras, then builds RecordVideoActivity with the output Uri in its
 * intent and drives it through its click handlers. The submit screen is built from the intent the
 * record screen launched, and its result is handed back through receiveResult. FailingRecorder
 * replaces the MediaRecorder shadow in one test so that the recorder's first start and every stop
 * fail.
 */
package com.melrinex;

import static com.melrinex.EventVideosTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

public class RecordVideoTest extends AppTest {

    /**
     * The same file Uri string serves as the output extra and as the expected recorder path and
     * submit extra.
     */
    private final String output = Uri.fromFile(new File(DeviceInfo.VIDEO_DIR, "to_1_2.mp4")).toString();

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theRecordScreenRecordsUpToThirtySeconds() throws Exception {
        EventVideosTest.camera(app);
        // Lists only none, mono and sepia as effects on camera 1, so the mono filter shows and the
        // aqua one stays hidden.
        Camera front = Camera.open(1);
        Camera.Parameters p = front.getParameters();
        p.set("effect-values", "none,mono,sepia");
        front.setParameters(p);
        front.release();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered so the activity has a sensor to receive the orientation
        // events sent below.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        RecordVideoActivity r = Robolectric.buildActivity(RecordVideoActivity.class,
                new Intent().putExtra("output", output)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.record_video_instructions_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.errorMessageTitle)).getText().toString());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(r.cameraView).getFakeSurfaceHolder();
        // The fake holder's callbacks are invoked by hand so the activity gets its surface and
        // starts the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(r.camera).isPreviewing());
        assertEquals(View.VISIBLE, visibility(r, R.id.videoFilterMono));
        assertEquals(View.GONE, visibility(r, R.id.videoFilterAqua));
        // Switching opens camera 0, which had no effect list set here, and the filter row
        // disappears.
        click(r, "onClickSwitchCamera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, visibility(r, R.id.colorFilterContainer));

        // Gravity along y, as when held upright, shows the turn-device hint; gravity along x hides
        // it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0, 9.8f, 0}).build());
        assertEquals(View.VISIBLE, visibility(r, R.id.turnDevice));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {9.8f, 0, 0}).build());
        assertEquals(View.GONE, visibility(r, R.id.turnDevice));

        click(r, "onClickRecordVideo");
        assertEquals(View.VISIBLE, visibility(r, R.id.buttonStop));
        assertEquals(View.GONE, visibility(r, R.id.buttonRecord));
        // The countdown starts at the 30-second limit.
        assertEquals("00:30", text(r, R.id.videoTimer));
        ShadowMediaRecorder recorder = shadowOf(r.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(Uri.parse(output).getPath(), recorder.getOutputPath());
        // Both wall-clock time and looper time pass one second, so the countdown ticks to 00:29
        // whichever clock it reads.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:29", text(r, R.id.videoTimer));

        // Reporting the maximum duration stops the take, opens the submit screen with the same
        // output and leaves no timer tick pending.
        recorder.getInfoListener().onInfo(r.mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        Intent submit = shadowOf(r).getNextStartedActivity();
        assertEquals(SubmitVideoActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals(output, submit.getStringExtra("output"));
        assertEquals(View.VISIBLE, visibility(r, R.id.buttonRecord));
        assertFalse(r.timerHandler.hasCallbacks(r.timerRunnable));
        click(r, "onClickButtonBack");
        assertTrue(r.isFinishing());
    }

    @Test
    public void theSubmitScreenPlaysAndReturnsRetakeBackOrRecorded() throws Exception {
        EventVideosTest.camera(app);
        RecordVideoActivity r = Robolectric.buildActivity(RecordVideoActivity.class,
                new Intent().putExtra("output", output).putExtra("open_show_video", true)).setup().get();
        Intent sub = shadowOf(r).getNextStartedActivity();

        SubmitVideoActivity s = Robolectric.buildActivity(SubmitVideoActivity.class, sub).setup().get();
        assertEquals(output, shadowOf(s.videoView).getVideoURIString());
        click(s, "onClickButtonPlayVideo");
        assertEquals(View.GONE, s.playButton.getVisibility());
        assertTrue(s.videoView.isPlaying());
        // Simulated playback completion brings the play button back.
        shadowOf(s.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, s.playButton.getVisibility());
        click(s, "onClickRetakeVideo");
        assertEquals("retake", shadowOf(s).getResultIntent().getStringExtra("result"));
        // A retake result keeps the record screen open for another take.
        shadowOf(r).receiveResult(sub, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertFalse(r.isFinishing());

        // A fresh submit screen is built from the same intent for each path, since the previous
        // one has already set its result.
        s = Robolectric.buildActivity(SubmitVideoActivity.class, sub).setup().get();
        click(s, "onClickSubmitVideo");
        // Declining the confirmation keeps the screen open; accepting sets RESULT_OK with result
        // video_recorded.
        EventVideosTest.confirm(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(s.isFinishing());
        click(s, "onClickSubmitVideo");
        EventVideosTest.confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals("video_recorded", shadowOf(s).getResultIntent().getStringExtra("result"));

        s = Robolectric.buildActivity(SubmitVideoActivity.class, sub).setup().get();
        click(s, "onClickButtonBack");
        assertEquals("back", shadowOf(s).getResultIntent().getStringExtra("result"));
        // A back result makes the record screen finish too.
        shadowOf(r).receiveResult(sub, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertTrue(r.isFinishing());
    }

    @Test
    public void aSingleCameraStaysOpenAndLeavingEndsTheTimer() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only a front camera at id 0 exists, with one 480p profile, so switching has no other
        // camera to open.
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P, 2, 2, 1000000, 30, 640, 480, 3, 96000, 1, 44100));
        ActivityController<RecordVideoActivity> c = Robolectric.buildActivity(RecordVideoActivity.class,
                new Intent().putExtra("output", output)).setup();
        RecordVideoActivity r = c.get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        click(r, "onClickSwitchCamera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        click(r, "onClickRecordVideo");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(r.mediaRecorder).getState());
        // Tearing the screen down mid-recording must leave no timer tick pending.
        c.pause().stop().destroy();
        assertFalse(r.timerHandler.hasCallbacks(r.timerRunnable));
    }

    /** A recorder whose first start and every stop fail, as a device's can. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Static so the test can read the recorder whose start failed; the test resets it to null
         * first, since it outlives each test.
         */
        static MediaRecorder failed;
        @RealObject MediaRecorder real;

        @Implementation
        protected void start() {
            // Only the first start fails: that recorder is kept and the call throws, while later
            // starts record normally.
            if (failed == null) {
                failed = real;
                throw new IllegalStateException();
            }
            super.start();
        }

        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void aFailedStartFallsBackOnAFreshRecorderAndAFailedStopCloses() {
        EventVideosTest.camera(app);
        FailingRecorder.failed = null;
        RecordVideoActivity r = Robolectric.buildActivity(RecordVideoActivity.class,
                new Intent().putExtra("output", output)).setup().get();
        click(r, "onClickRecordVideo");
        // The failed recorder has been released and a new one is recording in its place.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(FailingRecorder.failed).getState());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(r.mediaRecorder).getState());
        // A failing stop finishes the screen without opening the submit screen.
        click(r, "onClickStopVideo");
        assertTrue(r.isFinishing());
        assertEquals(null, shadowOf(r).getNextStartedActivity());
    }
}
