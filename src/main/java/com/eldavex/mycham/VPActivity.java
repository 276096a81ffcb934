package com.eldavex.mycham;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

/**
 * Plays the stream of the "URL" extra. Leaving it returns RESULT_OK, which TVsActivity counts as
 * a play.
 */
public class VPActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("URL")));
        videoView.start();
        // The result is set as soon as playback starts, so any return from here, even an early
        // back press, reports RESULT_OK.
        setResult(RESULT_OK);
    }
}
