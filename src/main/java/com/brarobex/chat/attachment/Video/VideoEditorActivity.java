/*
 * onCreate reads the video's duration, size, frame size, rotation and bit rate once, and both bars
 * then span 0 to that duration in milliseconds. One listener serves both bars: it pushes a bar
 * back when it would cross the other, moves the preview on user drags, and refreshes the info
 * line. A tap on the video toggles playback, and while it plays stopAtEnd checks every 100 ms and
 * rewinds to the start once the chosen end is reached. onPause stops that check and the preview.
 * Send packs the current bar positions and the stored metadata into the result.
 */
package com.brarobex.chat.attachment.Video;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.As7ab.R;

import java.io.File;
import java.util.Locale;

/**
 * Lets the user keep a part of the video in the "videoPath" extra: two bars choose where it
 * starts and ends, the video shows the chosen frame and plays the part on a tap. Send returns the
 * choice (times in milliseconds) with the video's size, rotation and bit rate; "noVideoEditing" is
 * true when the whole video is kept, so the original file is sent as it is.
 */
public class VideoEditorActivity extends AppCompatActivity {

    private VideoView videoView;
    private SeekBar startSeekBar;
    private SeekBar endSeekBar;
    private TextView infoText;

    private String videoPath;
    /**
     * Bytes of the source file, the base of the proportional size estimate.
     */
    private long originalSize;
    /**
     * Milliseconds; 0 when the metadata is missing or unreadable, which leaves both bars with a
     * maximum of 0.
     */
    private int duration;
    private int originalWidth;
    private int originalHeight;
    private int rotationValue;
    private int bitrate;

    /**
     * Created with the activity, so stopAtEnd runs on the thread that creates the activity.
     */
    private final Handler handler = new Handler();

    // Pauses the preview when it reaches the chosen end.
    private final Runnable stopAtEnd = new Runnable() {
        @Override
        public void run() {
            // When playback was paused another way, the check ends without posting itself again.
            if (videoView.isPlaying()) {
                // With end 8000 and position 8050, the preview pauses and returns to the start.
                if (videoView.getCurrentPosition() >= endSeekBar.getProgress()) {
                    videoView.pause();
                    videoView.seekTo(startSeekBar.getProgress());
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editor);

        videoPath = getIntent().getStringExtra("videoPath");
        if (videoPath == null || !new File(videoPath).exists()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        originalSize = new File(videoPath).length();
        // Must come before the bars are set up, since their maximum is the duration it reads.
        readVideoInfo();

        videoView = (VideoView) findViewById(R.id.video_editor_video_view);
        startSeekBar = (SeekBar) findViewById(R.id.video_editor_start_seek);
        endSeekBar = (SeekBar) findViewById(R.id.video_editor_end_seek);
        infoText = (TextView) findViewById(R.id.video_editor_info);
        Button sendButton = (Button) findViewById(R.id.video_editor_send);

        startSeekBar.setMax(duration);
        endSeekBar.setMax(duration);
        startSeekBar.setProgress(0);
        // The listener is attached after these calls, so the initial values cause no seek and no
        // updateInfo.
        endSeekBar.setProgress(duration);

        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // the start stays before the end
                if (seekBar == startSeekBar && progress > endSeekBar.getProgress()) {
                    // The corrected setProgress calls the listener again with fromUser false,
                    // which refreshes the info but does not seek: start dragged to 6000 with end
                    // at 5000 lands on 5000.
                    startSeekBar.setProgress(endSeekBar.getProgress());
                    return;
                }
                if (seekBar == endSeekBar && progress < startSeekBar.getProgress()) {
                    endSeekBar.setProgress(startSeekBar.getProgress());
                    return;
                }
                // Clamped and programmatic changes leave the preview where it is.
                if (fromUser) {
                    videoView.pause();
                    videoView.seekTo(progress);
                }
                updateInfo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startSeekBar.setOnSeekBarChangeListener(rangeListener);
        endSeekBar.setOnSeekBarChangeListener(rangeListener);

        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Shows the frame at the chosen start once the video can seek.
                videoView.seekTo(startSeekBar.getProgress());
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    // Other touch actions are consumed too, so the ACTION_UP of the gesture still
                    // reaches this listener.
                    return true;
                }
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    int position = videoView.getCurrentPosition();
                    // Outside the chosen part, playback restarts at its start: start 3000, end
                    // 8000 and position 8000 seek to 3000.
                    if (position < startSeekBar.getProgress() || position >= endSeekBar.getProgress()) {
                        videoView.seekTo(startSeekBar.getProgress());
                    }
                    videoView.start();
                    // Starts the polling that pauses the preview at the chosen end.
                    handler.postDelayed(stopAtEnd, 100);
                }
                return true;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult();
            }
        });
        updateInfo();
    }

    private void readVideoInfo() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            duration = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            originalWidth = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            originalHeight = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotationValue = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            bitrate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        } catch (Exception e) {
            // Fields read before the failure keep their values; the rest stay 0.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int parseInt(String value) {
        try {
            // Null or non-numeric text becomes 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Size of the kept part, in proportion to its share of the whole video. */
    private long estimatedSize() {
        if (duration <= 0) {
            return originalSize;
        }
        // Computed in long: 10000000 bytes over 20000 ms with the part 5000 to 15000 gives
        // 10000000 * 10000 / 20000 = 5000000.
        return originalSize * (endSeekBar.getProgress() - startSeekBar.getProgress()) / duration;
    }

    private void updateInfo() {
        infoText.setText(formatTime(startSeekBar.getProgress()) + " - "
                + formatTime(endSeekBar.getProgress()) + "  ("
                + Formatter.formatShortFileSize(this, estimatedSize()) + ")");
    }

    private static String formatTime(int ms) {
        // 125400 ms gives 125 s, shown as "02:05"; minutes are not capped, so 3725000 ms shows
        // "62:05".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void sendResult() {
        long startTime = startSeekBar.getProgress();
        long endTime = endSeekBar.getProgress();
        // The end bar cannot pass duration, so the whole video means start 0 and end at the
        // maximum.
        boolean wholeVideo = startTime == 0 && endTime >= duration;

        Intent data = new Intent();
        data.putExtra("videoPath", videoPath);
        data.putExtra("startTime", startTime);
        data.putExtra("endTime", endTime);
        // The full duration is sent for the whole video, otherwise the length of the chosen part.
        data.putExtra("estimatedDuration", wholeVideo ? (long) duration : endTime - startTime);
        // The exact file size for the whole video, otherwise the proportional estimate.
        data.putExtra("estimatedSize", wholeVideo ? originalSize : estimatedSize());
        // the samples are copied, not re-encoded, so the result keeps the original frame size
        data.putExtra("resultWidth", originalWidth);
        data.putExtra("resultHeight", originalHeight);
        data.putExtra("rotationValue", rotationValue);
        data.putExtra("originalWidth", originalWidth);
        data.putExtra("originalHeight", originalHeight);
        data.putExtra("bitrate", bitrate);
        // True tells the caller to send the original file without cutting it.
        data.putExtra("noVideoEditing", wholeVideo);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the end check while paused; the null check covers an activity that finished in
        // onCreate before videoView was set.
        handler.removeCallbacks(stopAtEnd);
        if (videoView != null) {
            videoView.pause();
        }
    }
}
