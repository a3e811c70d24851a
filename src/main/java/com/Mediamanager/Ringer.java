package com.Mediamanager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Rings for an incoming voice call with the caller's ring tone, over and over, until stopRing.
 * Nothing sounds when the phone is set to silent or vibrate.
 */
public class Ringer {
	private final Context context;
	private MediaPlayer mediaPlayer;

	public Ringer(Context context) {
		this.context = context;
	}

	public synchronized void ring(String phoneNumber, Uri ringToneUri) {
		stopRing();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			Log.i("Ringer", "Ringer is silent for " + phoneNumber);
			return;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioStreamType(AudioManager.STREAM_RING);
			player.setDataSource(context, ringToneUri);
			player.setLooping(true);
			player.prepare();
			player.start();
			mediaPlayer = player;
			Log.i("Ringer", "Ringing for " + phoneNumber);
		} catch (Exception e) {
			Log.e("Ringer", "Cannot play ring tone " + ringToneUri, e);
			player.release();
		}
	}

	public synchronized void stopRing() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
