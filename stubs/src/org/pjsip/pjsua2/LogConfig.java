// Stand-in for the pjsua2 SIP engine: logging settings (levels, decoration bits, the writer).
package org.pjsip.pjsua2;

public class LogConfig {
	long level = 5;
	long consoleLevel = 4;
	long decor = pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue();
	LogWriter writer;

	public void setLevel(long level) { this.level = level; }

	public void setConsoleLevel(long consoleLevel) { this.consoleLevel = consoleLevel; }

	public void setWriter(LogWriter writer) { this.writer = writer; }

	public long getDecor() { return decor; }

	public void setDecor(long decor) { this.decor = decor; }
}
