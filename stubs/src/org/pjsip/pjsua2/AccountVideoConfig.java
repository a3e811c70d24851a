// Stand-in for the pjsua2 SIP engine: video settings of an account. -1 is the default capture device.
package org.pjsip.pjsua2;

public class AccountVideoConfig {
	boolean autoTransmitOutgoing;
	boolean autoShowIncoming;
	long startKeyframeInterval = 1000;
	private int defaultCaptureDevice = -1;
	int defaultRenderDevice = -2;

	public void setAutoTransmitOutgoing(boolean value) { autoTransmitOutgoing = value; }

	public void setAutoShowIncoming(boolean value) { autoShowIncoming = value; }

	public void setStartKeyframeInterval(long ms) { startKeyframeInterval = ms; }

	public int getDefaultCaptureDevice() { return defaultCaptureDevice; }

	public void setDefaultCaptureDevice(int dev) { defaultCaptureDevice = dev; }

	public void setDefaultRenderDevice(int dev) { defaultRenderDevice = dev; }
}
