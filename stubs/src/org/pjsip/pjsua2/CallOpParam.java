// Stand-in for the pjsua2 SIP engine: parameters of makeCall, answer and hangup.
package org.pjsip.pjsua2;

public class CallOpParam {
	private final CallSetting opt = new CallSetting();
	pjsip_status_code statusCode;

	public CallSetting getOpt() { return opt; }

	public void setStatusCode(pjsip_status_code code) { statusCode = code; }

	/** Frees the native copy; the Java object keeps nothing else. */
	public void delete() {}
}
