// Stand-in for the pjsua2 SIP engine: the SIP status codes that the app and the stand-in use, with their reason phrases.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
	PJSIP_SC_RINGING(180, "Ringing"),
	PJSIP_SC_OK(200, "OK"),
	PJSIP_SC_UNAUTHORIZED(401, "Unauthorized"),
	PJSIP_SC_REQUEST_TIMEOUT(408, "Request Timeout"),
	PJSIP_SC_BUSY_HERE(486, "Busy Here"),
	PJSIP_SC_REQUEST_TERMINATED(487, "Request Terminated"),
	PJSIP_SC_DECLINE(603, "Decline");

	private final int value;
	final String reason;

	pjsip_status_code(int value, String reason) { this.value = value; this.reason = reason; }

	public int swigValue() { return value; }
}
