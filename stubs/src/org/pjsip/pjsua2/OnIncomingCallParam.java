// Stand-in for the pjsua2 SIP engine: what Account.onIncomingCall gets (the new call's id).
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
	private final int callId;

	OnIncomingCallParam(int callId) { this.callId = callId; }

	public int getCallId() { return callId; }
}
