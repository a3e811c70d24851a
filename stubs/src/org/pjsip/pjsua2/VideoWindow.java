// Stand-in for the pjsua2 SIP engine: the window that shows a call's incoming video.
package org.pjsip.pjsua2;

public class VideoWindow {
	final int id;
	VideoWindowHandle window;

	public VideoWindow(int win_id) { id = win_id; }

	public void setWindow(VideoWindowHandle win) throws Exception { window = win; }
}
