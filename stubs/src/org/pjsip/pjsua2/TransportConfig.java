// Stand-in for the pjsua2 SIP engine: settings of a SIP transport. readObject reads the
// "TransportConfig" container: {"port": n}.
package org.pjsip.pjsua2;

public class TransportConfig {
	private long port;
	private final TlsConfig tlsConfig = new TlsConfig();

	public void setPort(long port) { this.port = port; }

	public long getPort() { return port; }

	public TlsConfig getTlsConfig() { return tlsConfig; }

	public void readObject(ContainerNode node) throws Exception {
		port = node.readContainer("TransportConfig").readNumber("port", port);
	}
}
