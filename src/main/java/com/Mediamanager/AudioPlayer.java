package com.Mediamanager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.brarobex.chat.layout.AudioChatMessageLayout;

/**
 * The one player for voice notes in a chat. Only one clip plays at a time: a new clip releases the
 * old player first. When a clip ends, the row that started it is set back to its stopped state.
 */
public class AudioPlayer {
	private static final String TAG = "AudioPlayer";
	private static AudioPlayer instance;
	private static MediaPlayer mediaPlayer;

	public static synchronized AudioPlayer getInstance() {
		if (instance == null)
			instance = new AudioPlayer();
		return instance;
	}

	public static MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	/**
	 * Prepares the clip at uri; on failure no player is kept, so the next play tries again.
	 */
	public void Create(Context context, Uri uri, final AudioChatMessageLayout audioChatMessageLayout) {
		Release();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(context, uri);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					AudioChatMessageLayout.isPlay = false;
					if (audioChatMessageLayout != null)
						audioChatMessageLayout.pauseAudio();
				}
			});
			player.prepare();
			mediaPlayer = player;
		} catch (Exception e) {
			Log.e(TAG, "Cannot play " + uri, e);
			player.release();
			mediaPlayer = null;
		}
	}

	public void Start() {
		if (mediaPlayer != null)
			mediaPlayer.start();
	}

	public void Pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.pause();
	}

	/**
	 * Position of the clip in milliseconds, or -1 when no clip is loaded.
	 */
	public int GetCurrentPosition() {
		if (mediaPlayer == null)
			return -1;
		return mediaPlayer.getCurrentPosition();
	}

	public void Release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
