// Stand-in for the pjsua2 SIP engine: receiver of the library's log lines, registered in LogConfig.
package org.pjsip.pjsua2;

public abstract class LogWriter {
	public abstract void write(LogEntry entry);
}
