/*
 * Full-screen landscape screen that previews the video named by the launching intent's "output"
 * extra and offers back, play, retake and save actions. Each action button first switches its own
 * background to a pressed image, then posts a runnable 100 ms later that does the actual work, so
 * the pressed state is drawn before anything else happens. The runnables and
 * SubmitVideoCompletionListener receive this activity as a back-reference.
 */
package com.melrinex;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

public class SubmitVideoActivity extends BaseActivity {

    VideoView videoView;
    ImageButton playButton;

    private Uri videoUri;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.submit_video);

        playButton = (ImageButton)findViewById(R.id.playVideo);

        // The "output" extra must be present: Uri.parse throws on a null string, so launching
        // without it makes onCreate fail.
        videoUri = Uri.parse(getIntent().getStringExtra("output"));
        videoView = (VideoView)findViewById(R.id.videoView);
        videoView.setVideoURI(videoUri);
        videoView.setMediaController(new MediaController(this));
        // Positions playback 100 ms into the clip rather than at its very start.
        videoView.seekTo(100);
        videoView.setOnCompletionListener(new SubmitVideoCompletionListener(this));

        Integer logoResId = R.drawable.logo;
    }

    public void onClickButtonBack(View view)
    {
        Intent returnIntent = new Intent();
        // The caller gets RESULT_OK here too, so it must read the "result" extra, not the result
        // code, to tell a back press from other outcomes.
        returnIntent.putExtra("result", "back");
        this.setResult(RESULT_OK, returnIntent);
        this.finish();
    }

    public void onClickButtonPlayVideo(View view)
    {
        // The pressed image stays on the button; resetting it, if at all, is left to
        // SubmitVideoPlayRunnable, which receives the view.
        view.setBackground(getResources().getDrawable(R.drawable.ic_play_video_pressed));
        new Handler().postDelayed(new SubmitVideoPlayRunnable(this, view), 100);
    }

    public void onClickRetakeVideo(View view)
    {
        view.setBackground(getResources().getDrawable(R.drawable.btn_retake_pressed));
        new Handler().postDelayed(new SubmitVideoRetakeRunnable(this, view), 100);
    }

    public void onClickSubmitVideo(View view)
    {
        view.setBackground(getResources().getDrawable(R.drawable.btn_save_pressed));
        new Handler().postDelayed(new SubmitVideoSaveRunnable(this, view), 100);
    }

}
