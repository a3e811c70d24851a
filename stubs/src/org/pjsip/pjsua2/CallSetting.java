// Stand-in for the pjsua2 SIP engine: how many audio and video media a call offers or answers with.
package org.pjsip.pjsua2;

public class CallSetting {
	long audioCount = 1;
	long videoCount;

	public void setAudioCount(long count) { audioCount = count; }

	public void setVideoCount(long count) { videoCount = count; }
}
