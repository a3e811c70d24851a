// Stand-in for the pjsua2 SIP engine: a snapshot of a call's state, taken by Call.getInfo.
package org.pjsip.pjsua2;

/**
 * Copies each medium at construction, so the snapshot keeps its media as they were when taken.
 */
public class CallInfo {
	private final pjsip_role_e role;
	private final pjsip_inv_state state;
	private final pjsip_status_code lastStatusCode;
	private final String remoteUri;
	private final CallMediaInfoVector media = new CallMediaInfoVector();

	CallInfo(pjsip_role_e role, pjsip_inv_state state, pjsip_status_code lastStatusCode, String remoteUri,
			CallMediaInfoVector callMedia) {
		this.role = role;
		this.state = state;
		this.lastStatusCode = lastStatusCode;
		this.remoteUri = remoteUri;
		for (CallMediaInfo m : callMedia.items)
			media.items.add(m.copy());
	}

	public pjsip_role_e getRole() { return role; }

	public pjsip_inv_state getState() { return state; }

	public String getStateText() { return state.name().substring("PJSIP_INV_STATE_".length()); }

	public String getRemoteUri() { return remoteUri; }

	public pjsip_status_code getLastStatusCode() { return lastStatusCode; }

	public String getLastReason() { return lastStatusCode == null ? "" : lastStatusCode.reason; }

	public CallMediaInfoVector getMedia() { return media; }
}
