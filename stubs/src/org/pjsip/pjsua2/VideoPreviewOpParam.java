// Stand-in for the pjsua2 SIP engine: where a VideoPreview shows the camera.
package org.pjsip.pjsua2;

public class VideoPreviewOpParam {
	VideoWindowHandle window;

	public void setWindow(VideoWindowHandle window) { this.window = window; }
}
