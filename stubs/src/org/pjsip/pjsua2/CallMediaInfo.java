// Stand-in for the pjsua2 SIP engine: one medium of a call as CallInfo reports it.
package org.pjsip.pjsua2;

/**
 * Describes one medium of a call. CallInfo calls copy so that each snapshot holds its own media.
 */
public class CallMediaInfo {
	final int index;
	final pjmedia_type type;
	pjsua_call_media_status status = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
	int videoIncomingWindowId = -1;
	int videoCapDev = -1;

	CallMediaInfo(int index, pjmedia_type type) { this.index = index; this.type = type; }

	CallMediaInfo copy() {
		CallMediaInfo c = new CallMediaInfo(index, type);
		c.status = status;
		c.videoIncomingWindowId = videoIncomingWindowId;
		c.videoCapDev = videoCapDev;
		return c;
	}

	public long getIndex() { return index; }

	public pjmedia_type getType() { return type; }

	public pjsua_call_media_status getStatus() { return status; }

	public int getVideoIncomingWindowId() { return videoIncomingWindowId; }

	public int getVideoCapDev() { return videoCapDev; }
}
