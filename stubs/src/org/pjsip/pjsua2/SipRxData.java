// Stand-in for the pjsua2 SIP engine: a received SIP message (only where it came from).
package org.pjsip.pjsua2;

public class SipRxData {
	private final String srcAddress;

	SipRxData(String srcAddress) { this.srcAddress = srcAddress; }

	public String getSrcAddress() { return srcAddress; }
}
