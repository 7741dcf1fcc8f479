/*
 * Shows a full-screen landscape camera screen that records one clip of at most 30 seconds to the
 * path from the "output" intent extra, then opens SubmitVideoActivity for that file. onResume
 * opens the camera chosen in onCreate, and onPause releases it together with any recorder, so the
 * camera is held only while the screen is in front. A record tap moves down three recorder setups,
 * from profile-based quality to a hand-set low bitrate to the basic low profile, trying the next
 * only when one throws. It finishes the screen if all three throw. A countdown label, an
 * accelerometer-driven turn-device hint and per-camera color-effect buttons run alongside
 * recording.
 */
package com.melrinex;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

@SuppressWarnings("deprecation")
public class RecordVideoActivity extends BaseActivity implements SensorEventListener, OnInfoListener {

	ImageButton recordButton;
	ImageButton backButton;
	ImageButton switchButton;
	ImageButton stopButton;
	/**
	 * Always 0 or 1. It is set in onCreate and toggled by onClickSwitchCamera, and it is passed to
	 * Camera.open and to every CamcorderProfile lookup.
	 */
	Integer cameraId;
	Camera camera;
	SurfaceView cameraView;
	SurfaceHolder surfaceHolder;
	MediaRecorder mediaRecorder;
	/**
	 * detectCameras only ever sets these flags to true, never back to false.
	 */
	Boolean hasFrontCamera = false;
	Boolean hasBackCamera = false;
	private Uri outputUri;
	TextView timerView;
	long recordStartTime;
	ImageView turnDeviceView;
	/**
	 * Starts at 2, which is neither 1 nor 0, so the first accelerometer reading always sets the
	 * hint's visibility.
	 */
	Integer orientationState = 2;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	/**
	 * The filter last picked by the user. It stays null when nothing has been picked since the
	 * last camera switch or restore.
	 */
	String colorEffect;
	/**
	 * Created while the activity is being constructed, so the timer ticks it posts run on that
	 * same thread.
	 */
	final Handler timerHandler = new Handler();
	Runnable timerRunnable = new RecordVideoTimerRunnable(this);
	
	/**
	 * The holder is kept because the recorder and camera both use it later as their preview
	 * display.
	 */
	private void setupSurface(){
		surfaceHolder = cameraView.getHolder();
	    surfaceHolder.addCallback(new SurfaceCallback(this));
	}
	
	/**
	 * Checks the facing of every camera id, so one camera can set at most one of the two flags.
	 */
	private void detectCameras(){
		int numberOfCameras = Camera.getNumberOfCameras();
	    for(int i = 0; i < numberOfCameras; i++){
	    	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	        Camera.getCameraInfo(i, cameraInfo);
	        if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing) {
	            hasFrontCamera = true;
	        }
	        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	        	hasBackCamera = true;
	        }
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// finish() only schedules closing, and the rest of onCreate still runs.
		if(Camera.getNumberOfCameras() == 0){
			this.finish();
		}
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.record_video);
		Intent intent = getIntent();
		// Only the path of this URI is used, as the recorder's output file.
		outputUri = Uri.parse(intent.getStringExtra("output"));
		detectCameras();
		// Only ids 0 and 1 are ever used. Id 1 is chosen when any front-facing camera exists and
		// there is a second camera, and onClickSwitchCamera toggles between the two.
		if(hasFrontCamera && Camera.getNumberOfCameras() > 1){
			cameraId = 1;
		} else{
			cameraId = 0;
		}
	    cameraView = (SurfaceView) findViewById(R.id.CameraView);
	    setupSurface();
        recordButton = (ImageButton) findViewById(R.id.buttonRecord);
        stopButton = (ImageButton) findViewById(R.id.buttonStop);
        backButton = (ImageButton) findViewById(R.id.buttonBack);
        switchButton = (ImageButton) findViewById(R.id.buttonSwitch);
        timerView = (TextView) findViewById(R.id.videoTimer);
        turnDeviceView = (ImageView) findViewById(R.id.turnDevice);
        // Jumps straight to the submit screen with request code 9, the same code stopRecording
        // uses, so onActivityResult handles both.
        if(intent.getBooleanExtra("open_show_video", false) == true){
        	Intent startShowVideoIntent = new Intent(this, SubmitVideoActivity.class);
    		startShowVideoIntent.putExtra("output", outputUri.toString());
    		startActivityForResult(startShowVideoIntent, 9);
        }
        errorResId = R.string.record_video_instructions_title;
        showError(R.string.record_video_instructions_text);
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The same listener is also registered in onResume and unregistered in onPause.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The recorder is released before the camera, because releaseRecorder calls camera.lock()
		// and needs the camera still open.
		releaseRecorder();
		if (camera != null) {
			camera.release();
		}
		camera = null;
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens whichever camera id onCreate or the last switch chose.
		camera = Camera.open(cameraId);
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending timer tick so none runs after the screen is gone.
		timerHandler.removeCallbacks(timerRunnable);
	}
		
	public void onClickStopVideo(View v) {
		stopRecording();
	}
	
	public void onClickRecordVideo(View v) {
		// On Lollipop and later, a chosen filter is cleared before recording, and
		// restoreColorEffect puts it back once the recorder has started.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			if(colorEffect != null){
				try{				
			    	Camera.Parameters cameraParameters = camera.getParameters();
			        cameraParameters.setSceneMode(Parameters.SCENE_MODE_AUTO);
			        cameraParameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
			        camera.setParameters(cameraParameters);
				} catch(Exception e){
					
				}				
			}
	    } 
		recordButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		switchButton.setVisibility(View.GONE);
		stopButton.setVisibility(View.VISIBLE);
		timerView.setVisibility(View.VISIBLE);
		// The start time is set before the first tick, so the label begins at 00:30.
		recordStartTime = System.currentTimeMillis();
		timerRunnable.run();
		try{
	    	// A false return (prepare failed) releases and stops here without a fallback. Only a
	    	// thrown exception, for example from setProfile or start, moves on to the low-bitrate
	    	// setup and then the basic one.
	    	if(prepareRecorderHighQuality()){
				mediaRecorder.start();
				restoreColorEffect();
	    	} else{
	    		releaseRecorder();
			}
		}catch(Exception e){
			try{
				releaseRecorder();
				if(prepareRecorderLowBitrate()){
					mediaRecorder.start();
					restoreColorEffect();
				} else{
					releaseRecorder();
				}
			} catch(Exception ex){
				try{
					// Calling release before each retry relocks the camera, because every prepare
					// method begins with camera.unlock().
					releaseRecorder();
					if(prepareRecorderBasic()){
						mediaRecorder.start();
						restoreColorEffect();
					} else{
						releaseRecorder();
					}
				} catch(Exception ex2){
					// All three setups threw, so the screen closes.
					this.finish();
				}
			}
		}
		
	}
	
	/**
	 * Stops the timer, restores the idle buttons, stops and releases any active recorder, then
	 * opens the submit screen for the output file. If stopping fails, the screen finishes instead.
	 */
	private void stopRecording(){
		timerHandler.removeCallbacks(timerRunnable);
		stopButton.setVisibility(View.GONE);
		timerView.setVisibility(View.GONE);
		recordButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
		switchButton.setVisibility(View.VISIBLE);	
		// mediaRecorder is null when recording never started, for example after a prepare failure.
		// Even then the submit screen still opens.
		if(mediaRecorder != null){
			try{
				mediaRecorder.stop();
				releaseRecorder();
			} catch(Exception ex){
				// MediaRecorder.stop() throws when no valid data was recorded. In that case the
				// screen finishes and the submit screen is never opened.
				this.finish();
				return;
			}
		}		
		Intent startShowVideoIntent = new Intent(this, SubmitVideoActivity.class);
		startShowVideoIntent.putExtra("output", outputUri.toString());
		startActivityForResult(startShowVideoIntent, 9);
	}
	
	/**
	 * Does nothing when there is no recorder, so repeated calls do no harm. Otherwise it resets
	 * and releases the recorder and then relocks the camera so preview and parameter calls can use
	 * it again.
	 */
	private void releaseRecorder() {		
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			camera.lock();
		}
	}

	/**
	 * MediaRecorder needs this order: unlock the camera, setCamera, the sources, the profile, the
	 * output settings, and prepare last. The setup prefers the 480p profile raised to 4,000,000
	 * bps at 640x480, then QUALITY_HIGH, then QUALITY_LOW.
	 */
	private boolean prepareRecorderHighQuality(){
		camera.unlock();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)){
			mediaRecorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P));
			mediaRecorder.setVideoEncodingBitRate(4000000);
			mediaRecorder.setVideoSize(640, 480);
		} else if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)){
			mediaRecorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
		} else{
			mediaRecorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW));
		}
		mediaRecorder.setOutputFile(outputUri.getPath());
		// 30000 ms is 30 seconds. When it is reached, onInfo gets MAX_DURATION_REACHED, which
		// matches the 30-second countdown in updateTimer.
		mediaRecorder.setMaxDuration(30000);
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		mediaRecorder.setOnInfoListener(this);
 
		try {
			mediaRecorder.prepare();
		} catch (Exception e) {
			releaseRecorder();
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * When 480p is supported, this sets values by hand instead of a profile: 300,000 bps video,
	 * mono 8000 Hz audio at 8000 bps, and MPEG-4 with AAC and H.264 at 24 fps. No video size is
	 * set. Otherwise it falls back to the HIGH or LOW profile, as the high-quality setup does.
	 */
	private boolean prepareRecorderLowBitrate(){
		camera.unlock();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)){
			mediaRecorder.setVideoEncodingBitRate(300000);
			mediaRecorder.setAudioEncodingBitRate(8000);
			mediaRecorder.setAudioSamplingRate(8000);
			mediaRecorder.setAudioChannels(1);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);  
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setVideoFrameRate(24);
		} else if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)){
			mediaRecorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
		} else{
			mediaRecorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW));
		}
		mediaRecorder.setOutputFile(outputUri.getPath());
		mediaRecorder.setMaxDuration(30000);
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		mediaRecorder.setOnInfoListener(this);
 
		try {
			mediaRecorder.prepare();
		} catch (Exception e) {
			releaseRecorder();
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * The last fallback uses the QUALITY_LOW profile without checking hasProfile first.
	 */
	private boolean prepareRecorderBasic(){
		camera.unlock();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		mediaRecorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW));
		mediaRecorder.setOutputFile(outputUri.getPath());
		mediaRecorder.setMaxDuration(30000);
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		mediaRecorder.setOnInfoListener(this);
 
		try {
			mediaRecorder.prepare();
		} catch (Exception e) {
			releaseRecorder();
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Maps the tapped button's id to a camera color effect and saves it in colorEffect for
	 * restoreColorEffect, then restarts the preview. An unknown id applies only the auto scene
	 * mode. Any exception, such as an unsupported effect, is swallowed, and the preview stays as
	 * it was.
	 */
	public void onClickChangeVideoFilter(View v) {
		try{
			Camera.Parameters parameters = camera.getParameters();		
			parameters.setSceneMode(Parameters.SCENE_MODE_AUTO);
			switch (v.getId()) {
				case R.id.videoFilterNone:
					parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
					colorEffect = Camera.Parameters.EFFECT_NONE;
					break;
				case R.id.videoFilterAqua:
					parameters.setColorEffect(Camera.Parameters.EFFECT_AQUA);
					colorEffect = Camera.Parameters.EFFECT_AQUA;
					break;
				case R.id.videoFilterBlackboard:
					parameters.setColorEffect(Camera.Parameters.EFFECT_BLACKBOARD);
					colorEffect = Camera.Parameters.EFFECT_BLACKBOARD;
					break;
				case R.id.videoFilterMono:
					parameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
					colorEffect = Camera.Parameters.EFFECT_MONO;
					break;
				case R.id.videoFilterNegative:
					parameters.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
					colorEffect = Camera.Parameters.EFFECT_NEGATIVE;
					break;
				case R.id.videoFilterPosterize:
					parameters.setColorEffect(Camera.Parameters.EFFECT_POSTERIZE);
					colorEffect = Camera.Parameters.EFFECT_POSTERIZE;
					break;
				case R.id.videoFilterSepia:
					parameters.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
					colorEffect = Camera.Parameters.EFFECT_SEPIA;
					break;
				case R.id.videoFilterSolarize:
					parameters.setColorEffect(Camera.Parameters.EFFECT_SOLARIZE);
					colorEffect = Camera.Parameters.EFFECT_SOLARIZE;
					break;
				case R.id.videoFilterWhiteboard:
					parameters.setColorEffect(Camera.Parameters.EFFECT_WHITEBOARD);
					colorEffect = Camera.Parameters.EFFECT_WHITEBOARD;
					break;
			}
			camera.setParameters(parameters);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch(Exception e){
			
		}		
	}
	
	public void onClickSwitchCamera(View v) {
		// Runs before camera.release(), because releaseRecorder calls camera.lock().
		releaseRecorder();
		camera.stopPreview();
		camera.release();
		camera = null;
		// Id 1 goes to 0, and id 0 goes to 1 only when there is a second camera. With one camera,
		// the screen reopens id 0.
		if(cameraId == 1){
			cameraId = 0;
		} else if(Camera.getNumberOfCameras() > 1){
			cameraId = 1;
		}
		camera = Camera.open(cameraId);
		try {
        	configureFocus();
			updateColorFilterButtons();
			camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception ex) {
            
        }
		// The newly opened camera has no filter applied, so the saved choice is dropped.
		colorEffect = null;
	}
	
	public void onClickButtonBack(View v) {
		this.finish();
	}
	
	/**
	 * Prefers continuous video focus, then auto focus, and otherwise leaves the focus mode
	 * unchanged.
	 */
	final void configureFocus(){
		Camera.Parameters cameraParameters = camera.getParameters();
	    List<String> focusModes = cameraParameters.getSupportedFocusModes();
	    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
	    	cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	    } else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
	    	cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	    }
	    camera.setParameters(cameraParameters);
	}
	
	/**
	 * Shows each filter button only when the current camera reports that effect, and hides the
	 * whole container when none are supported. If anything throws, such as when the effect list is
	 * null, the container is hidden too.
	 */
	final void updateColorFilterButtons(){
		try{
			Camera.Parameters parameters = camera.getParameters();
			List<String> colorFilters = parameters.getSupportedColorEffects();
			Integer numberOfColorFilters = 0;
			ImageButton aquaFilterButton = (ImageButton) findViewById(R.id.videoFilterAqua);
			if(colorFilters.contains(Parameters.EFFECT_AQUA)){
				aquaFilterButton.setVisibility(View.VISIBLE);
				numberOfColorFilters++;
			} else{
				aquaFilterButton.setVisibility(View.GONE);
			}
			ImageButton blackboardFilterButton = (ImageButton) findViewById(R.id.videoFilterBlackboard);
			if(colorFilters.contains(Parameters.EFFECT_BLACKBOARD)){
				blackboardFilterButton.setVisibility(View.VISIBLE);
				numberOfColorFilters++;
			} else{
				blackboardFilterButton.setVisibility(View.GONE);
			}
			ImageButton monoFilterButton = (ImageButton) findViewById(R.id.videoFilterMono);
			if(colorFilters.contains(Parameters.EFFECT_MONO)){
				monoFilterButton.setVisibility(View.VISIBLE);
				numberOfColorFilters++;
			} else{
				monoFilterButton.setVisibility(View.GONE);
			}
			ImageButton negativeFilterButton = (ImageButton) findViewById(R.id.videoFilterNegative);
			if(colorFilters.contains(Parameters.EFFECT_NEGATIVE)){
				negativeFilterButton.setVisibility(View.VISIBLE);
				numberOfColorFilters++;
			} else{
				negativeFilterButton.setVisibility(View.GONE);
			}
			ImageButton posterizeFilterButton = (ImageButton) findViewById(R.id.videoFilterPosterize);
			if(colorFilters.contains(Parameters.EFFECT_POSTERIZE)){
				posterizeFilterButton.setVisibility(View.VISIBLE);
				numberOfColorFilters++;
			} else{
				posterizeFilterButton.setVisibility(View.GONE);
			}
			ImageButton sepiaFilterButton = (ImageButton) findViewById(R.id.videoFilterSepia);
			if(colorFilters.contains(Parameters.EFFECT_SEPIA)){
				sepiaFilterButton.setVisibility(View.VISIBLE);
				numberOfColorFilters++;
			} else{
				sepiaFilterButton.setVisibility(View.GONE);
			}
			ImageButton solarizeFilterButton = (ImageButton) findViewById(R.id.videoFilterSolarize);
			if(colorFilters.contains(Parameters.EFFECT_SOLARIZE)){
				solarizeFilterButton.setVisibility(View.VISIBLE);
				numberOfColorFilters++;
			} else{
				solarizeFilterButton.setVisibility(View.GONE);
			}
			ImageButton whiteboardFilterButton = (ImageButton) findViewById(R.id.videoFilterWhiteboard);
			if(colorFilters.contains(Parameters.EFFECT_WHITEBOARD)){
				whiteboardFilterButton.setVisibility(View.VISIBLE);
				numberOfColorFilters++;
			} else{
				whiteboardFilterButton.setVisibility(View.GONE);
			}
			RelativeLayout colorFilterContainer = (RelativeLayout) findViewById(R.id.colorFilterContainer);
			if(numberOfColorFilters > 0){
				colorFilterContainer.setVisibility(View.VISIBLE);
			} else{
				colorFilterContainer.setVisibility(View.GONE);
			}
		} catch(Exception e){
			RelativeLayout colorFilterContainer = (RelativeLayout) findViewById(R.id.colorFilterContainer);
			colorFilterContainer.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Remaining time is 30 minus the whole seconds elapsed, held at 0. For example, 12,400 ms
	 * elapsed gives 12, which shows as 00:18. Each call posts timerRunnable again after 1000 ms,
	 * so the ticks go on until they are removed.
	 */
	public void updateTimer(){
		long timePassed = (System.currentTimeMillis() - recordStartTime);
		long seconds = 30 - (int) (timePassed / 1000);
		if(seconds <= 0){
			seconds = 0;
		}
		timerView.setText("00:" + String.format("%02d", seconds));
		timerHandler.postDelayed(timerRunnable, 1000);
	}
	
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
			stopRecording();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	        if(event.values[1] < 6.5 && event.values[1] > -6.5){
	        	if(orientationState != 1){
	        		orientationState = 1;
		        	turnDeviceView.setVisibility(View.GONE);
	        	}        
	        } else{
	        	if(orientationState != 0){
	        		orientationState = 0;
		        	turnDeviceView.setVisibility(View.VISIBLE);
	        	}
	        }       
	    }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
				
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked. Cancelled or other results leave the screen open.
		if (resultCode == RESULT_OK) {
			String resultValue = data.getStringExtra("result");
			if (resultValue.equals("back")) {
				this.finish();
			} else if (resultValue.equals("retake")) {
				// Stay on this screen so the user can record again
			} else if (resultValue.equals("video_recorded")) {
				// Returns RESULT_OK to the caller only when the submit screen reports the video as
				// recorded.
				setResult(RESULT_OK, new Intent());
				this.finish();
			}
		}
	}

	/**
	 * Reapplies the saved filter once recording has started, then clears colorEffect so it is
	 * applied only once.
	 */
	private void restoreColorEffect(){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			if(colorEffect != null){
				try{				
			    	Camera.Parameters cameraParameters = camera.getParameters();
			        cameraParameters.setSceneMode(Parameters.SCENE_MODE_AUTO);
			        cameraParameters.setColorEffect(colorEffect);
			        camera.setParameters(cameraParameters);
			        colorEffect = null;
				} catch(Exception e){
					
				}				
			}
	    }
	}
	
}
