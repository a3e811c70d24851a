// Stand-in for the pjsua2 SIP engine: an audio port (of a call, the microphone or the speaker) in the
// conference bridge. It keeps the ports it sends to and its receive level; no sound flows.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AudioMedia extends Media {
	final List<AudioMedia> sinks = new ArrayList<AudioMedia>();
	float rxLevel = 1f;

	AudioMedia() {}

	public static AudioMedia typecastFromMedia(Media media) { return (AudioMedia) media; }

	public void startTransmit(AudioMedia sink) throws Exception {
		if (!sinks.contains(sink))
			sinks.add(sink);
	}

	public void adjustRxLevel(float level) throws Exception { rxLevel = level; }
}
