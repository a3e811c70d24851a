// Stand-in for the pjsua2 SIP engine: the local camera preview of a capture device.
package org.pjsip.pjsua2;

public class VideoPreview {
	final int devId;
	boolean started;
	VideoWindowHandle window;

	public VideoPreview(int dev_id) { devId = dev_id; }

	public void start(VideoPreviewOpParam param) throws Exception {
		window = param.window;
		started = true;
	}

	public void stop() throws Exception { started = false; }
}
