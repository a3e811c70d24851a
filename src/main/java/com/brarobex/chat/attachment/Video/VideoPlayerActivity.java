/*
 * Plays a video through a VideoView with a MediaController and keeps the playback position across
 * pauses and recreation. onPause records the position in a field, onSaveInstanceState writes it to
 * the bundle, and onCreate reads it back before the prepared callback seeks to it.
 */
package com.brarobex.chat.attachment.Video;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

import com.As7ab.R;

/**
 * Plays the video file in the "videoPath" extra with play/pause and seek controls. With
 * "playVideo" "Y" it starts playing at once; otherwise it waits for the user.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private VideoView videoView;
    /**
     * Position in milliseconds, as returned by VideoView.getCurrentPosition; it stays 0 until
     * onPause or a restored bundle sets it.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        String videoPath = getIntent().getStringExtra("videoPath");
        final boolean playVideo = "Y".equals(getIntent().getStringExtra("playVideo"));
        // With no path the screen closes before any view is looked up, so videoView stays null,
        // which is why onPause checks it.
        if (videoPath == null) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position", 0);
        }

        videoView = (VideoView) findViewById(R.id.video_player_video_view);
        android.widget.MediaController controls = new android.widget.MediaController(this);
        controls.setAnchorView(videoView);
        videoView.setMediaController(controls);
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.seekTo(position);
                // A position above 0 can only come from onPause or a restored bundle, so playback
                // resumes even without playVideo; for example, rotating the screen at 12000 ms
                // seeks there and plays.
                if (playVideo || position > 0) {
                    videoView.start();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // The position is read before pausing so that onSaveInstanceState later stores where
            // playback stopped.
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }
}
