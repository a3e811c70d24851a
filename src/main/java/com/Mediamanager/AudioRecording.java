package com.Mediamanager;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import com.brarobex.Permissions;

import java.io.File;

/**
 * Records voice notes from the microphone into AMR 3GPP files. One recording runs at a time.
 */
public class AudioRecording {
	private static final String TAG = "AudioRecording";
	private static AudioRecording instance;
	private MediaRecorder recorder;

	public static synchronized AudioRecording getInstance() {
		if (instance == null)
			instance = new AudioRecording();
		return instance;
	}

	/**
	 * Starts recording into fileName when the microphone permission is held. Otherwise the
	 * permission is requested under Permissions.AUDIO_RECORDING_PERMISSION, and the activity's
	 * result callback starts the recording through startRealRecording.
	 *
	 * @return 0 when recording started, another value when it did not
	 */
	public int startRecording(String fileName, Activity activity) {
		if (new Permissions(activity).CheckAudioRecordingPermissions(Permissions.AUDIO_RECORDING_PERMISSION) != 0)
			return -1;
		return startRealRecording(fileName, activity);
	}

	/**
	 * @return 0 when recording started, -1 when the recorder could not start
	 */
	public synchronized int startRealRecording(String fileName, Activity activity) {
		releaseRecorder();
		File file = new File(fileName);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(fileName);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.e(TAG, "Cannot record to " + fileName, e);
			releaseRecorder();
			return -1;
		}
		return 0;
	}

	/**
	 * Ends the recording. With save true the file is finished so it can be sent; with save false
	 * the recording is dropped and the caller deletes the file.
	 */
	public synchronized void stopRecording(boolean save, Context context) {
		if (recorder == null)
			return;
		if (save) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stop throws when nothing was recorded yet; the file then holds no usable audio.
				Log.e(TAG, "Recording too short", e);
			}
		}
		releaseRecorder();
	}

	private void releaseRecorder() {
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}
}
