// Stand-in for the pjsua2 SIP engine: the registrar's answer given to Account.onRegState.
package org.pjsip.pjsua2;

public class OnRegStateParam {
	private final pjsip_status_code code;
	private final int expiration;
	private final SipRxData rdata;

	OnRegStateParam(pjsip_status_code code, int expiration, SipRxData rdata) {
		this.code = code;
		this.expiration = expiration;
		this.rdata = rdata;
	}

	public pjsip_status_code getCode() { return code; }

	public String getReason() { return code.reason; }

	public int getExpiration() { return expiration; }

	public SipRxData getRdata() { return rdata; }
}
