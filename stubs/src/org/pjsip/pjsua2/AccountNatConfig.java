// Stand-in for the pjsua2 SIP engine: NAT settings of an account.
package org.pjsip.pjsua2;

/**
 * Plain holder of NAT settings, each kept as given without checks.
 */
public class AccountNatConfig {
	int contactRewriteUse = 1;
	int sdpNatRewriteUse;
	int viaRewriteUse = 1;
	int contactUseSrcPort = 1;
	String sipOutboundInstanceId = "";
	String sipOutboundRegId = "";
	boolean iceEnabled;

	public void setContactRewriteUse(int use) { contactRewriteUse = use; }

	public void setSdpNatRewriteUse(int use) { sdpNatRewriteUse = use; }

	public void setViaRewriteUse(int use) { viaRewriteUse = use; }

	public void setContactUseSrcPort(int use) { contactUseSrcPort = use; }

	public void setSipOutboundInstanceId(String id) { sipOutboundInstanceId = id; }

	public void setSipOutboundRegId(String id) { sipOutboundRegId = id; }

	public void setIceEnabled(boolean enabled) { iceEnabled = enabled; }
}
