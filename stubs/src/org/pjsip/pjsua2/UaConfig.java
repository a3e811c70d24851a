// Stand-in for the pjsua2 SIP engine: user agent settings of the endpoint.
package org.pjsip.pjsua2;

public class UaConfig {
	String userAgent = "";

	public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
}
