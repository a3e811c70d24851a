/*
 * convertVideo opens the source with MediaExtractor, maps each audio and video track to a muxer
 * track, seeks to the start, and copies samples until the data or the chosen end runs out,
 * shifting their times so the output begins at zero. Cancellation is read once per sample from a
 * static map in ChatMessageLayout keyed by message id. The finally block releases extractor and
 * muxer on every path and deletes the output unless the copy loop ended and the muxer stopped. The
 * work runs on the caller's thread.
 */
package com.brarobex.chat.attachment.Video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.brarobex.chat.layout.ChatMessageLayout;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Prepares an outgoing video: copies the part the editor kept from the original file into the
 * file that is uploaded. The audio and video samples are copied as they are (no re-encoding).
 */
public class MediaController {

    private static final String TAG = "MediaController";

    /**
     * Writes info.originalPath from info.startTime to info.endTime (ms; endTime 0 = to the end)
     * into info.attachPath as MP4. The cut starts at the key frame at or before startTime. A cancel
     * of the message (its entry in canelVideoEncodingMessageMap set to "1") stops the work, deletes
     * the partial file and throws.
     */
    public void convertVideo(VideoEditedInfo info, String messageId) throws IOException {
        File outFile = new File(info.attachPath);
        if (outFile.getParentFile() != null) {
            // The result of mkdirs is not checked; a missing folder shows up when MediaMuxer opens
            // the path.
            outFile.getParentFile().mkdirs();
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        boolean done = false;
        try {
            extractor.setDataSource(info.originalPath);
            muxer = new MediaMuxer(info.attachPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int trackCount = extractor.getTrackCount();
            // Source track index to muxer track index, or -1 for tracks that are neither audio nor
            // video.
            int[] trackMap = new int[trackCount];
            // The largest sample size any kept track declares; with none declared, 1024 * 1024 =
            // 1048576 bytes is used.
            int bufferSize = -1;
            boolean hasTrack = false;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    // Tracks must be added before muxer.start.
                    trackMap[i] = muxer.addTrack(format);
                    hasTrack = true;
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                } else {
                    trackMap[i] = -1;
                }
            }
            if (!hasTrack) {
                throw new IOException("no audio or video track in " + info.originalPath);
            }
            if (bufferSize < 0) {
                bufferSize = 1024 * 1024;
            }
            // Other values, 0 included, leave the output without an orientation hint.
            if (info.rotationValue == 90 || info.rotationValue == 180 || info.rotationValue == 270) {
                muxer.setOrientationHint(info.rotationValue);
            }

            // Milliseconds to microseconds: startTime 2500 gives 2500000; endTime 0 gives
            // Long.MAX_VALUE so only the end of data stops the loop.
            long startUs = info.startTime * 1000;
            long endUs = info.endTime > 0 ? info.endTime * 1000 : Long.MAX_VALUE;
            if (startUs > 0) {
                // The cut can start before startTime: with key frames every 2 s and startTime
                // 2500, copying begins at the 2 s key frame.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            muxer.start();
            muxerStarted = true;
            long firstSampleUs = -1;
            while (true) {
                // A cancel throws from inside the loop, so the finally block releases everything
                // and deletes the partial file.
                if ("1".equals(ChatMessageLayout.canelVideoEncodingMessageMap.get(messageId))) {
                    throw new IOException("video conversion cancelled");
                }
                bufferInfo.offset = 0;
                bufferInfo.size = extractor.readSampleData(buffer, 0);
                if (bufferInfo.size < 0) {
                    break;
                }
                long sampleUs = extractor.getSampleTime();
                // Samples from all tracks arrive interleaved, so the first one past endUs ends
                // every track.
                if (sampleUs > endUs) {
                    break;
                }
                int track = trackMap[extractor.getSampleTrackIndex()];
                if (firstSampleUs < 0) {
                    // The first sample read after the seek becomes time zero: a first sample at
                    // 2000000 µs is written at 0, one at 2040000 µs at 40000.
                    firstSampleUs = sampleUs;
                }
                // Samples of dropped tracks, or earlier than the first one, are skipped so no
                // written time is negative.
                if (track >= 0 && sampleUs >= firstSampleUs) {
                    bufferInfo.presentationTimeUs = sampleUs - firstSampleUs;
                    // Carries the extractor's sync flag over as the muxer's key-frame flag.
                    bufferInfo.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(track, buffer, bufferInfo);
                }
                extractor.advance();
            }
            muxer.stop();
            // Cleared so the finally block does not stop the muxer a second time.
            muxerStarted = false;
            done = true;
        } finally {
            extractor.release();
            if (muxer != null) {
                if (muxerStarted) {
                    try {
                        // Stopping on a failure path may throw; it is ignored so release still
                        // runs and the first exception reaches the caller.
                        muxer.stop();
                    } catch (Exception ignored) {
                        // the muxer is released below either way
                    }
                }
                muxer.release();
            }
            if (!done) {
                // Also runs after a cancel or any failure, so no partial output stays behind.
                outFile.delete();
            }
        }
        Log.i(TAG, "video written to " + info.attachPath);
    }
}
