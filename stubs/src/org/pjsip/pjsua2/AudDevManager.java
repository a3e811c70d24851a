// Stand-in for the pjsua2 SIP engine: the sound devices, as ports of the conference bridge.
package org.pjsip.pjsua2;

public class AudDevManager {
	private final AudioMedia capture = new AudioMedia();
	private final AudioMedia playback = new AudioMedia();

	AudDevManager() {}

	public AudioMedia getCaptureDevMedia() throws Exception { return capture; }

	public AudioMedia getPlaybackDevMedia() throws Exception { return playback; }
}
