// Stand-in for the pjsua2 SIP engine: one log line given to the LogWriter.
package org.pjsip.pjsua2;

public class LogEntry {
	private final String msg;

	LogEntry(String msg) { this.msg = msg; }

	public String getMsg() { return msg; }
}
