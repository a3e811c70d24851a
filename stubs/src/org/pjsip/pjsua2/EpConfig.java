// Stand-in for the pjsua2 SIP engine: endpoint settings given to libInit. readObject reads the
// "EpConfig" container: {"userAgent": text, "level": n, "consoleLevel": n}, each optional.
package org.pjsip.pjsua2;

public class EpConfig {
	private final LogConfig logConfig = new LogConfig();
	private final UaConfig uaConfig = new UaConfig();

	public LogConfig getLogConfig() { return logConfig; }

	public UaConfig getUaConfig() { return uaConfig; }

	public void readObject(ContainerNode node) throws Exception {
		ContainerNode c = node.readContainer("EpConfig");
		uaConfig.userAgent = c.readString("userAgent", uaConfig.userAgent);
		logConfig.level = c.readNumber("level", logConfig.level);
		logConfig.consoleLevel = c.readNumber("consoleLevel", logConfig.consoleLevel);
	}
}
