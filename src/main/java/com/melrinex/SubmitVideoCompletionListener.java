/*
 * When playback reaches its end, makes the activity's playButton visible again so the video can be
 * replayed.
 */
package com.melrinex;

import android.media.MediaPlayer;
import android.view.View;

class SubmitVideoCompletionListener implements MediaPlayer.OnCompletionListener {
    final SubmitVideoActivity activity;
    SubmitVideoCompletionListener(SubmitVideoActivity activity) { this.activity = activity; }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        activity.playButton.setVisibility(View.VISIBLE);
    }
}
