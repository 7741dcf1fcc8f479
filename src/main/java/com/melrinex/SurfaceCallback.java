/*
 * Once the record screen's surface exists, it configures focus, refreshes the color filter
 * buttons, then starts the camera preview on that surface.
 */
package com.melrinex;

import android.view.SurfaceHolder;

/**
 * Starts the open camera's preview on the record screen's surface once the surface exists.
 */
class SurfaceCallback implements SurfaceHolder.Callback {
	final RecordVideoActivity activity;
	SurfaceCallback(RecordVideoActivity activity) { this.activity = activity; }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Any failure, such as a null camera, is swallowed, and the preview stays blank.
		try {
			activity.configureFocus();
			activity.updateColorFilterButtons();
			activity.camera.setPreviewDisplay(holder);
			activity.camera.startPreview();
		} catch (Exception ex) {
		}
	}

	/**
	 * Size and format changes are ignored, so the preview keeps the setup from surfaceCreated.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
