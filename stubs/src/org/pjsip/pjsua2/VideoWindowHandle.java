// Stand-in for the pjsua2 SIP engine: wraps the WindowHandle given to a video window or preview.
package org.pjsip.pjsua2;

public class VideoWindowHandle {
	private final WindowHandle handle = new WindowHandle();

	public WindowHandle getHandle() { return handle; }
}
