// Stand-in for the pjsua2 SIP engine: TLS settings of a transport.
package org.pjsip.pjsua2;

public class TlsConfig {
	boolean verifyServer;
	private String caListFile = "";

	public void setVerifyServer(boolean verifyServer) { this.verifyServer = verifyServer; }

	public void setCaListFile(String caListFile) { this.caListFile = caListFile; }

	public String getCaListFile() { return caListFile; }
}
