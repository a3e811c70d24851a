// Stand-in for the pjsua2 SIP engine: the platform window (an Android Surface) video is shown in.
package org.pjsip.pjsua2;

public class WindowHandle {
	Object window;

	public void setWindow(Object window) { this.window = window; }
}
