package com.Mediamanager;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * Plays the call progress tones of a voice call on the voice call stream until stop is called.
 */
public class InCallTonePlayer {
	/**
	 * The other side is busy.
	 */
	public static final int TONE_BUSY = 2;
	/**
	 * The other side is being called.
	 */
	public static final int TONE_RING_BACK = 6;

	private static final int TONE_VOLUME = 80;

	private ToneGenerator toneGenerator;

	public synchronized void startPlay(int tone) {
		int toneType;
		switch (tone) {
			case TONE_BUSY:
				toneType = ToneGenerator.TONE_SUP_BUSY;
				break;
			case TONE_RING_BACK:
				toneType = ToneGenerator.TONE_SUP_RINGTONE;
				break;
			default:
				Log.w("InCallTonePlayer", "Unknown tone " + tone);
				return;
		}
		stop();
		try {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME);
			toneGenerator.startTone(toneType);
		} catch (RuntimeException e) {
			// The tone generator cannot be created while the audio system is busy.
			Log.e("InCallTonePlayer", "Cannot play tone " + tone, e);
			toneGenerator = null;
		}
	}

	public synchronized void stop() {
		if (toneGenerator != null) {
			toneGenerator.stopTone();
			toneGenerator.release();
			toneGenerator = null;
		}
	}
}
